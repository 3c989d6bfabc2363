/*
 * Single-channel control screen: it binds the mono light manager's lights to rows with only a
 * brightness seek bar, two repeating step buttons and a percent label. onCreate sets the base
 * class's fields before super.onCreate, then builds the list. getView puts the Light on each row
 * and the row on each control, which the base class's step handlers rely on. The seek bar listener
 * is the one place that writes brightness and sends it through the socket manager, so the step
 * buttons reach the light only by moving the bar.
 */
package cn.daltetor.nanguang;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.model.Light;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.protocol.NanguanLightManager;
import cn.daltetor.widget.LightPageAdapter;
import cn.daltetor.widget.RepeatingImageButton;

import java.util.List;
import java.util.Map;

/**
 * 单色通道灯控制界面，也就是只有亮度，没有冷暖等选项
 * */
public class MonoChannelActivity extends LightCtrlActivityXlist implements SeekBar.OnSeekBarChangeListener {

    //指令响应器，多次触发
    RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener() {
        // While a step button is held, each repeat calls the base step handler, so brightness
        // moves one per repeat.
        @Override
        public void onRepeat(View v, long duration, int repeatcount) {
            int id = v.getId();
            switch (id) {
                case R.id.left:
                    onBtDown(v);
                    break;
                case R.id.right:
                    onBtUp(v);
                    break;
            }
        }
    };

    /**
     * 初始化
     * */
    protected void onCreate(Bundle savedInstanceState) {
        // 初始化单色通道的对象
        listData = LightApplication.getInstance().mMonoLightManager.getLights();
        // These must be set before super.onCreate, which reads mNanguanManager for the page label.
        mLightManager = LightApplication.getInstance().mMonoLightManager;
        mNanguanManager = (NanguanLightManager) mLightManager;

        super.onCreate(savedInstanceState);
        createList();
    }

    /**
     * 根据XList创建对应的列表
     * */
    public void createList() {
        super.createList();

        // Empty from and to arrays leave all binding to getView.
        listAdapter = new MonoAdapter(
                this,
                listData,
                R.layout.mono_channel,
                new String[]{},
                new int[]{});
        //绑定适配器
        listView.setAdapter(listAdapter);

        // The adapter gets the manager's page count and page size before the saved scroll row is
        // restored.
        listAdapter.setPageSize(mNanguanManager.getMaxPage(), mNanguanManager.getPageSize());
        listAdapter.setPageListener(this);
        // 恢复界面
        restoreListView();
    }

    /**
     * 进度条变化的响应器，拖动
     * */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The seek bar's tag is its row view, set in getView, and the row's tag is its Light.
        View parent = (View)seekBar.getTag();

        TextView percent = (TextView)parent.findViewById(R.id.percent);
        percent.setText(
                new StringBuilder(Integer.toString(progress))
                .append("%").toString()
        );

        Light light = (Light)parent.getTag();
        if (light != null) {
            byte bt = light.getBrightness();

            // Skips sending when the bar already matches the stored brightness, e.g. progress 40
            // with brightness 40. This covers getView calling setProgress on a recycled row.
            if (bt == (byte)progress) {
                return;
            }
            light.setBrightness((byte)progress);
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * 进度条拖动的时候触发的动作
     * */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 进度条拖动结束后触发的动作
     * */
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onMonoCh(View v) {
    }

    /**
     * 自定义的适配器
     * */
    class MonoAdapter extends LightPageAdapter {

        public MonoAdapter(Context context,
                           List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View line = super.getView(position, convertView, parent);

            // Takes the light from the outer listAdapter field, which createList points at this
            // adapter.
            Light light = (Light) listAdapter.getItem(position);

            if (light != null) {
                // Handlers find the light through this tag, so it must be set before the controls
                // are tagged.
                line.setTag(light); // 把灯光的对象绑定到当前视图

                TextView textName = (TextView)line.findViewById(R.id.name);
                textName.setText(NanGuangProtocol.getIdText(light.getId()));
                textName.setTag(line);

                RepeatingImageButton downBtn = (RepeatingImageButton)line.findViewById(R.id.left);
                downBtn.setRepeatListener(mRepeatListener, 100);
                downBtn.setTag(line);

                RepeatingImageButton upBtn = (RepeatingImageButton)line.findViewById(R.id.right);
                upBtn.setRepeatListener(mRepeatListener, 100);
                upBtn.setTag(line);

                TextView percent = (TextView)line.findViewById(R.id.percent);
                percent.setText(new StringBuilder(Byte.toString(light.getBrightness()))
                        .append("%").toString());

                SeekBar btBar = (SeekBar)line.findViewById(R.id.seek01);
                btBar.setTag(line);
                // Progress is set before this activity is attached as listener. On a recycled row
                // the previous listener, if any, sees a value equal to the new light's brightness,
                // so nothing is sent.
                btBar.setProgress(light.getBrightness());
                btBar.setOnSeekBarChangeListener(MonoChannelActivity.this);
            }
            return line;
        }
    }
}
