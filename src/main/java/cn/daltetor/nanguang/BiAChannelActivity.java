/*
 * Shows the lights of the application's BiA light manager as a paged list, each row with two seek
 * bars and two pairs of repeating step buttons. The adapter stores each row's Light on the row
 * view and the row view on every control, so handlers walk from control to row to Light. Seek bar
 * changes write into the Light and send it through the shared socket manager. The step buttons
 * only move the seek bars and let that listener make the update.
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

public class BiAChannelActivity extends LightCtrlActivityXlist implements SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Binds rows by hand in getView; the empty from/to arrays passed in createList mean the parent
	 * adapter maps no fields itself.
	 */
	class BiAdapter extends LightPageAdapter{
		public BiAdapter(
			Context context,
			List<? extends Map<String, ?>> data,
			int resource,
			String[] from,
			int[] to
		){
			super(context, data, resource, from, to);
		}
		
		public View getView(int position, View convertView, ViewGroup parent){
			View v = super.getView(position, convertView, parent);
			// The Light comes from the activity's listAdapter; when it is null the row is returned
			// as inflated, without tags or listeners.
			Light light = (Light)listAdapter.getItem(position);
			if(light != null){
				// The row tag holds the Light and each child tag holds the row, so a handler given
				// any control can reach both the row's other views and its Light.
				v.setTag(light);
				//灯名
				TextView textName = (TextView)v.findViewById(R.id.name);
				textName.setText(NanGuangProtocol.getIdText(light.getId()));
				textName.setTag(v);
        
				//增小按钮Id
        RepeatingImageButton downBtn = (RepeatingImageButton)v.findViewById(R.id.left);
        downBtn.setRepeatListener(mRepeatListener, 100);
        downBtn.setTag(v);
        //增大按钮Id
        RepeatingImageButton upBtn = (RepeatingImageButton)v.findViewById(R.id.right);
        upBtn.setRepeatListener(mRepeatListener, 100);
        upBtn.setTag(v);
				//亮度百分比
        TextView percent = (TextView)v.findViewById(R.id.percent);
        // The first bar and its percentage show the Light's CCT value, though the comments call it
        // brightness; the second bar shows getCct5600K, also as a percentage.
        percent.setText(Byte.toString(light.getCCT()) + "%");
      
        //增小色温按钮Id
        RepeatingImageButton downBtn2 = (RepeatingImageButton)v.findViewById(R.id.left2);
        downBtn2.setRepeatListener(mRepeatListener, 100);
        downBtn2.setTag(v);
        //增大色温按钮Id
        RepeatingImageButton upBtn2 = (RepeatingImageButton)v.findViewById(R.id.right2);
        upBtn2.setRepeatListener(mRepeatListener, 100);
        upBtn2.setTag(v);

				//亮度调节条
				SeekBar btBar = (SeekBar)v.findViewById(R.id.seek01);
				btBar.setTag(v);
				// On a recycled row this bar may already carry the listener, but the row tag now
				// holds the new Light, so the change check in onProgressChanged finds an equal
				// value and sends nothing.
				btBar.setProgress(light.getCCT());
				btBar.setOnSeekBarChangeListener(BiAChannelActivity.this);

				//当前色温
				TextView percent02 = (TextView)v.findViewById(R.id.percent2);
				percent02.setText(String.format("%d%%", light.getCct5600K()));
        
				//色温调节条
				SeekBar cctBar = (SeekBar)v.findViewById(R.id.seek02);
				cctBar.setTag(v);
				cctBar.setProgress(light.getCct5600K()); 
				cctBar.setOnSeekBarChangeListener(BiAChannelActivity.this);
			}
			return v;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The manager is assigned before super.onCreate so it is set while the superclass's
		// onCreate runs; the cast gives createList access to the paging values.
		mLightManager = LightApplication.getInstance().mBiALightManager;
		mNanguanManager=(NanguanLightManager)mLightManager;
		super.onCreate(savedInstanceState);
		createList();
	}
	
	/**
	 * Calls the superclass first, then builds the adapter; page count and page size come from the
	 * manager, and restoreListView runs only after the adapter is attached.
	 */
	public void createList(){
		super.createList();
		
		listData=LightApplication.getInstance().mBiALightManager.getLights();
		listAdapter = new BiAdapter(
			this,
			listData, 
			R.layout.bi_a_channel,
			new String[0],
			new int[0]
		);
		listView.setAdapter(listAdapter);
		
		listAdapter.setPageListener(this);
		listAdapter.setPageSize(mNanguanManager.getMaxPage(), mNanguanManager.getPageSize());
		
		restoreListView();
	}
	
	//增减按钮的长按重复事件
	RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener() {
		// Dispatches by button id to the four step handlers; any other id is ignored.
		public void onRepeat(View v, long howlong, int repcount) {
			int id = v.getId();
			switch (id)
			{
			
			//亮度降低
			case R.id.left:
				onCctDown(v);
				break;	
			//亮度上升
			case R.id.right:
				onCctUp(v);
				break;
			
			//色温降低
			case R.id.left2:
				onCct5600KDown(v);
				break;					
			//色温上升	
			case R.id.right2:
				onCct5600KUp(v);
				break;
			}
		}
	};
	
	/**
	 * The first bar's percentage text is refreshed on every callback, but the Light is changed and
	 * sent only when the value, narrowed to byte, differs from the stored one. For example, with
	 * CCT at 40, moving to 41 calls setCCT(41) and one updateLightState, while a repeated callback
	 * at 41 sends nothing. The second bar refreshes its text only on such a change.
	 */
	public void onProgressChanged(SeekBar sBar, int progress, boolean autochange){
    View rootView = (View)sBar.getTag();
		//亮度
		if(sBar.getId() == R.id.seek01){
      TextView percent = (TextView)rootView.findViewById(R.id.percent);
      percent.setText(Integer.toString(progress) + "%");
      
			Light light = (Light)rootView.getTag();
      if(light != null){
        //亮度
        if((byte)progress != light.getCCT()){
          light.setCCT((byte)progress);
          mSocketManager.updateLightState(light);
        }
      }
    }
		else if(sBar.getId() == R.id.seek02){
			Light light = (Light)rootView.getTag();
			if(light != null){
				//色温
				if((byte)progress != light.getCct5600K()){
					light.setCct5600K((byte)progress);

          TextView percent02 = (TextView)rootView.findViewById(R.id.percent2);
          percent02.setText(String.format("%d%%", light.getCct5600K()));

          mSocketManager.updateLightState(light);
				}
			}
    }
	}
	public void onStartTrackingTouch(SeekBar sBar){
	}
	
	public void onStopTrackingTouch(SeekBar sBar){
	}
  
  //点击切换通道事件
  public void onBiACh(View view){
  
  }
  
  //降低亮度事件
	public void onCctDown(View view){
    View rootView = (View)view.getTag();
    Light light = (Light)rootView.getTag();
    byte brightness = light.getCCT();
    // Lowers the value by one through the seek bar, so onProgressChanged updates and sends it. At
    // 0 there is no step; the Light's current state is resent instead. For example, 5 becomes 4
    // through the bar, while 0 stays 0 and is sent again.
    if(brightness>0){
      brightness --;
      SeekBar iBar = (SeekBar)rootView.findViewById(R.id.seek01);
      iBar.setProgress(brightness);
    }
    else{
      mSocketManager.updateLightState(light);
    }
	}
  //增加亮度事件
	public void onCctUp(View view){
    View rootView = (View)view.getTag();
    Light light = (Light)rootView.getTag();
    byte brightness = light.getCCT();
    // Same as onCctDown with an upper limit of 100: 99 becomes 100 through the bar, while 100 is
    // resent unchanged.
    if(brightness<100){
      brightness ++;
      SeekBar iBar = (SeekBar)rootView.findViewById(R.id.seek01);
      iBar.setProgress(brightness);
    }
    else{
      mSocketManager.updateLightState(light);
    }
	}
  //降低色温事件
	public void onCct5600KDown(View view){
    View rootView = (View)view.getTag();
    Light light = (Light)rootView.getTag();
    byte r5600Cct = light.getCct5600K();
    // Steps the second bar's value down in the same way and resends the state unchanged at 0.
    if(r5600Cct>0){
      r5600Cct --;
      SeekBar iBar = (SeekBar)rootView.findViewById(R.id.seek02);
      iBar.setProgress(r5600Cct);
    }
    else{
      mSocketManager.updateLightState(light);
    }
	}
  //增加色温事件
	public void onCct5600KUp(View view){
    View rootView = (View)view.getTag();
    Light light = (Light)rootView.getTag();
    byte r5600Cct = light.getCct5600K();
    // Steps the second bar up and resends the state unchanged at 100.
    if(r5600Cct<100){
      r5600Cct ++;
      SeekBar iBar = (SeekBar)rootView.findViewById(R.id.seek02);
      iBar.setProgress(r5600Cct);
    }
    else{
      mSocketManager.updateLightState(light);
    }
	}
}
