/*
 * Base screen for the channel light pages: it shows a paged list of Light rows and turns each
 * button, scroll, page and dialog event into a change on the current light manager or a call to
 * the socket manager. Subclasses must set listData, mLightManager and mNanguanManager before
 * calling super.onCreate, because onCreate reads mNanguanManager. They must then call createList
 * and assign listAdapter before onResume runs. Row buttons carry their row view as tag and the row
 * view carries its Light, so each handler reaches the light through two getTag calls. Scroll
 * position is kept per channel mode in LightApplication, and the power state is kept there for all
 * screens.
 */
package cn.daltetor.nanguang;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.protocol.NanguanLightManager;
import cn.daltetor.widget.LightPageAdapter;
import cn.daltetor.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 灯光控制的基类，使用XListView进行展示
 * */
public class LightCtrlActivityXlist extends BaseActivity
        implements SwipeListView.IXListViewListener, LightPageAdapter.LightPageListener {

    protected static final int VibrateInterval = 300;

    //页面显示行
    protected ArrayList<Light> listData = null;
    //页面适配器
    protected LightPageAdapter listAdapter = null;
    //视图
    protected SwipeListView listView = null;

    /**
     * Created in createList and used by onRefresh and onLoadMore to post page changes onto the UI
     * thread, so those two callbacks only work after createList.
     */
    private Handler mHandler;

    // 当前灯的管理器
    LightManager mLightManager;

    // 南光的灯控制管理器
    NanguanLightManager mNanguanManager;

    //页码显示的字符
    TextView mPageNumber;

    //标题
    TextView mSceneName;

    //开关状态，当前灯的数据
    int mPowerState = 0;

    /**
     * mCurrentName and mCurrentLight are set by onChangeId and read when the light id dialog
     * returns in onActivityResult.
     */
    TextView mCurrentName;
    Light mCurrentLight;
    ImageView mPowerImage;

    /**
     * Request codes used by onActivityResult to tell which InputDialog produced a result.
     */
    public final static int light_name_id = 1007;
    public final static int scene_name_id = 1008;
    public final static int light_page_id = 1009;

    /**
     * Shows the page as "current/max" from the Nanguan manager, e.g. current page 2 of 5 gives
     * "2/5".
     */
    void refreshPageNumber() {
        mPageNumber.setText(
                new StringBuilder(String.valueOf(mNanguanManager.getCurrentPage()))
                        .append("/")
                        .append(mNanguanManager.getMaxPage())
                        .toString()
        );
    }

    /**
     * 界面启动
     * */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.light_ctrl_xlist);

        //初始化
        init();

        mPageNumber = (TextView)findViewById(R.id.pageNumber);
        // The label starts as the channel suffix and is replaced by "current/max" the first time
        // refreshPageNumber runs.
        mPageNumber.setText(mNanguanManager.getChannelSuffix());

        mSceneName = (TextView)findViewById(R.id.sceneName);
        // A scene name passed as "arg1" shows the title, and without it the title keeps its layout
        // visibility.
        String sceneName = getIntent().getStringExtra("arg1");
        if (sceneName != null) {
            mSceneName.setVisibility(View.VISIBLE);
            mSceneName.setText(sceneName);
        }

        mPowerImage = (ImageView)findViewById(R.id.rightButton);
        // The power flag lives in LightApplication, so every channel screen opens with the same
        // icon.
        if (LightApplication.getInstance().mIsPower) {
            mPowerImage.setImageResource(R.drawable.power_on);
        } else {
            mPowerImage.setImageResource(R.drawable.power_off);
        }

        refreshWifi(this);
    }

    /**
     * 创建列表
     * */
    public void createList() {
        // 设置灯的管理器
        mSocketManager.setLightManager(mLightManager);

        // The line above points the socket manager at this screen's light manager before any row
        // can send an update.
        listView = (SwipeListView)findViewById(R.id.lightList);

        // Pull to refresh and pull to load more are switched off, but the listener is still
        // registered, so onRefresh and onLoadMore would map to previous and next page.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);

        mHandler = new Handler();

        listView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

            // onScrollStateChanged方法当滚动状态改变时候被调用。
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The position is saved only once scrolling stops, so a fling writes one value,
                // not one per frame.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // 保存位置
                    int row = listView.getFirstVisiblePosition();
                    // Each mode keeps its own saved row, so returning to a channel screen restores
                    // that channel's scroll position. Other modes are not saved.
                    switch (mNanguanManager.getMode()) {
                        case NanGuangProtocol.MONO_CHANNEL:
                            LightApplication.getInstance().mMonoVisibleRow = row;
                            break;
                        case NanGuangProtocol.BI_B_CHANNEL:
                            LightApplication.getInstance().mBiBVisibleRow = row;
                            break;
                        case NanGuangProtocol.TRIPLE_CHANNEL:
                            LightApplication.getInstance().mTripleVisibleRow = row;
                            break;
                        case NanGuangProtocol.BI_A_CHANNEL:
                            LightApplication.getInstance().mBiAVisibleRow = row;
                            break;
                    }
                }
            }
        });
    }

    /**
     * 恢复视图界面
     * */
    public void restoreListView() {
        // Mirrors the save in createList's scroll listener. A mode with no case keeps the list at
        // its default position.
        switch (mNanguanManager.getMode()) {
            case NanGuangProtocol.MONO_CHANNEL:
                listView.setSelection(LightApplication.getInstance().mMonoVisibleRow);
                break;
            case NanGuangProtocol.BI_B_CHANNEL:
                listView.setSelection(LightApplication.getInstance().mBiBVisibleRow);
                break;
            case NanGuangProtocol.TRIPLE_CHANNEL:
                listView.setSelection(LightApplication.getInstance().mTripleVisibleRow);
                break;
            case NanGuangProtocol.BI_A_CHANNEL:
                listView.setSelection(LightApplication.getInstance().mBiAVisibleRow);
                break;
        }
    }

    /**
     * 恢复界面时的处理
     * */
    protected void onResume() {
        // Redraws the rows from the current Light data, so values changed elsewhere show when the
        // screen returns.
        listAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     *  保存相关的处理函数
     * */
    public void onSave(View view) {
        // The entered name comes back through onActivityResult with scene_name_id.
        InputDialog.show(this, scene_name_id, R.string.pleaseInputSceneName, "", 32);
    }

    /**
     * 增加亮度的处理函数
     * */
    public void onBtUp(View view) {
        // When below 100, only the seek bar is moved, and the seek bar's change listener stores
        // and sends the new brightness. At 100 the value stays, and the unchanged light state is
        // sent again.
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte bt = light.getBrightness();
        if (bt < 100) {
            bt++;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek01);
            seekBar.setProgress(bt);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * 减小亮度的处理函数
     * */
    public void onBtDown(View view) {
        // Same pattern as onBtUp with the lower limit: above 0 the seek bar is stepped down, and
        // at 0 the current state is re-sent.
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte bt = light.getBrightness();
        if (bt > 0) {
            bt--;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek01);
            seekBar.setProgress(bt);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Steps the CCT seek bar (seek02) down by one. At 0 the unchanged light is sent again.
     */
    public void onCctDown(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte cct = light.getCCT();
        if (cct > 0) {
            cct--;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek02);
            seekBar.setProgress(cct);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Steps the CCT seek bar up by one, up to 100, re-sending the light once the value is 100.
     */
    public void onCctUp(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte cct = light.getCCT();
        if (cct < 100) {
            cct++;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek02);
            seekBar.setProgress(cct);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Works on the CCT value and seek02 and steps it down, the same as onCctDown.
     */
    public void onYelloUp(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte cct = light.getCCT();
        if (cct > 0) {
            cct--;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek02);
            seekBar.setProgress(cct);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Works on the CCT value and seek02 and steps it up, the same as onCctUp.
     */
    public void onBlueUp(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte cct = light.getCCT();
        if (cct < 100) {
            cct++;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek02);
            seekBar.setProgress(cct);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Steps the hue seek bar (seek03) down by one. At 0 it re-sends the light.
     */
    public void onRedUp(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte hue = light.getHue();
        if (hue > 0) {
            hue--;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek03);
            seekBar.setProgress(hue);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    /**
     * Steps the hue seek bar up by one, up to 100. At 100 it re-sends the light.
     */
    public void onGreenUp(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        byte hue = light.getHue();
        if (hue < 100) {
            hue++;
            SeekBar seekBar = (SeekBar)parent.findViewById(R.id.seek03);
            seekBar.setProgress(hue);
        } else {
            mSocketManager.updateLightState(light);
        }
    }

    public void onPowerOff(View view) {
    }

    /**
     * Without a connection, nothing changes, neither the flag nor the icon.
     */
    @Override
    public void onRightClick(View v) {
        // 检查是否能连接得上
        if (!mSocketManager.isConnected()) {
            Utils.showMessage(this, R.string.DeviceNotConnected);
            return;
        }

        // 切换状态
        boolean isPower = !LightApplication.getInstance().mIsPower;
        LightApplication.getInstance().mIsPower = isPower;
        if (isPower) {
            mPowerImage.setImageResource(R.drawable.power_on);
        } else {
            mPowerImage.setImageResource(R.drawable.power_off);
        }

        // 通知服务器开关所有的灯
        mSocketManager.turnOnAllLight(LightApplication.getInstance().mMonoLightManager, isPower);
        // All four channel managers get the switch command, not only the one this screen shows,
        // matching the single global power flag.
        mSocketManager.turnOnAllLight(LightApplication.getInstance().mBiALightManager, isPower);
        mSocketManager.turnOnAllLight(LightApplication.getInstance().mBiBLightManager, isPower);
        mSocketManager.turnOnAllLight(LightApplication.getInstance().mTripleLightManager, isPower);
    }

    /**
     * Remembers the light and its name view so the dialog result can be applied to them.
     */
    public void onChangeId(View view) {
        View parent = (View)view.getTag(); // 当前灯的父节点
        Light light = (Light)parent.getTag(); // 当前灯的数据
        mCurrentLight = light;
        mCurrentName = (TextView) parent.findViewById(R.id.name);
        // The current id is the dialog's initial value, and 1 and getMaxId() are passed along with
        // it.
        InputDialog.show(this, light_name_id, R.string.pleaseInputLightId, light.getId(), 1, mNanguanManager.getMaxId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == light_name_id) {
            if (resultCode == RESULT_OK) {
                String value = data.getStringExtra("value");
                if (value != null) {
                    // Short.parseShort throws NumberFormatException on text that is not a number.
                    short newValue = Short.parseShort(value);
                    mNanguanManager.changLightId(mCurrentLight, newValue);
                    // Redraws the rows so the renamed light shows its new id.
                    listAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == scene_name_id) {
            if (resultCode == RESULT_OK) {
                String value = data.getStringExtra("value");
                // Adds the channel suffix once. With suffix X, "Stage" and "StageX" become
                // "Stage-X" and "StageX-X", while "Stage-X" is kept as it is.
                if (!value.endsWith("-" + mNanguanManager.getChannelSuffix())) {
                    value += "-" + mNanguanManager.getChannelSuffix();
                }
                // The scene stores the current lights serialized through mLightProtocol.
                // createScene returning false shows sceneExists, and otherwise the new scene
                // opens.
                String info = mLightManager.getLightsData(mLightProtocol);
                if (LightApplication.getInstance().mSceneManager.createScene(this, value, info)) {
                    Utils.startActivity(this, SceneActivity.class, value);
                } else {
                    Utils.showMessage(this, R.string.sceneExists);
                }
            }
        } else if (requestCode == light_page_id) { // 设置页面
            if (resultCode == RESULT_OK) {
                String value = data.getStringExtra("value");
                int pageNumber = Integer.parseInt(value);
                // Pages from this dialog go through the adapter's goPage.
                listAdapter.goPage(pageNumber);
                listAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops both list indicators after a page move started by a pull gesture.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("now");
    }

    public void onPrevPage() {
        // A result of 0 from goPrevPage is treated as already on the first page.
        if (listAdapter.goPrevPage() == 0 ) {
            Utils.showMessage(this, R.string.isFirstPage);
        } else {
            refreshPageNumber();
            listAdapter.notifyDataSetChanged();
            // Each successful page move scrolls back to the first row of the new page.
            listView.setSelection(0);
        }
    }

    /**
     * Moves the adapter to pageNumber, updates the label, redraws and scrolls to the top.
     */
    public void gotoPage(int pageNumber) {
        listAdapter.goPage(pageNumber);
        refreshPageNumber();
        listAdapter.notifyDataSetChanged();
        listView.setSelection(0);
    }

    public void onNextPage() {
        // A negative result from goNextPage is treated as already on the last page.
        if (listAdapter.goNextPage() < 0 ) {
            Utils.showMessage(this, R.string.isLastPage);
        } else {
            refreshPageNumber();
            listAdapter.notifyDataSetChanged();
            listView.setSelection(0);
        }
    }

    @Override
    public void onRefresh() {
        // Posting runs the page change on the handler's thread after this callback returns.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onPrevPage();
                onLoad();
            }

        });
    }

    @Override
    public void onLoadMore() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onNextPage();
                onLoad();
            }

        });
    }

    /**
     * Adapter callback. It ignores data and pageSize and returns what the Nanguan manager's
     * addPage reports for pageNo.
     */
    @Override
    public int add(List<? extends Map<String, ?>> data, int pageNo, int pageSize) {
        return ((NanguanLightManager)mLightManager).addPage(pageNo);
    }

    /**
     * Adapter callback. The manager decides the resulting page, the label is updated to it, and
     * that page number is returned to the adapter.
     */
    @Override
    public int gotoPage(int pageNo, List<? extends Map<String, ?>> data) {
        int curPageNo = mNanguanManager.goPage(pageNo);
        refreshPageNumber();
        return curPageNo;
    }

    /**
     * Opens the page dialog starting at the current page, with 1 and the max page also passed. The
     * result is handled under light_page_id.
     */
    public void onLogoClick(View view) {
        InputDialog.show(this, light_page_id, R.string.pleaseInputPageNumber, mNanguanManager.getCurrentPage(), 1, mNanguanManager.getMaxPage());
    }

}
