/*
 * Uses the same paged row layout as the BiA screen, bound to the application's BiB light manager.
 * Here the first bar controls brightness as a percentage and the second controls CCT, displayed in
 * kelvin. Rows and controls are tagged the same way. Bar changes update the Light and send it
 * through the shared socket manager.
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

public class BiBChannelActivity extends LightCtrlActivityXlist implements SeekBar.OnSeekBarChangeListener{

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
			Light light = (Light)listAdapter.getItem(position);
			if(light != null){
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
				// Here the first bar, its text and its step buttons work on getBrightness, and the
				// second bar works on getCCT.
				percent.setText(Byte.toString(light.getBrightness()) + "%");
        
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
				btBar.setProgress(light.getBrightness());
				btBar.setOnSeekBarChangeListener(BiBChannelActivity.this);

				//当前色温
				TextView percent02 = (TextView)v.findViewById(R.id.currentCct);
				// The kelvin text is 3200 + 24 × CCT: 0 shows 3200K, 50 shows 4400K and 100 shows
				// 5600K.
				percent02.setText(String.format("%dK", 3200+24*light.getCCT()));
        
				//色温调节条
				SeekBar cctBar = (SeekBar)v.findViewById(R.id.seek02);
				cctBar.setTag(v);
				cctBar.setProgress(light.getCCT()); 
				cctBar.setOnSeekBarChangeListener(BiBChannelActivity.this);
			}
			return v;
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the manager is set during the superclass's onCreate;
		// createList reads the paging values from the cast manager.
		mLightManager = LightApplication.getInstance().mBiBLightManager;
		mNanguanManager=(NanguanLightManager)mLightManager;
		super.onCreate(savedInstanceState);
		createList();
	}
	
	public void createList(){
		super.createList();
		
		listData=LightApplication.getInstance().mBiBLightManager.getLights();
		listAdapter = new BiAdapter(
			this,
			listData, 
			R.layout.bi_b_channel,
			new String[0],
			new int[0]
		);
		listView.setAdapter(listAdapter);
		
		listAdapter.setPageListener(this);
		listAdapter.setPageSize(mNanguanManager.getMaxPage(), mNanguanManager.getPageSize());
		restoreListView();
	}
	
	RepeatingImageButton.RepeatListener mRepeatListener = new RepeatingImageButton.RepeatListener(){
		// Routes left/right to the brightness handlers and left2/right2 to the CCT handlers; other
		// ids are ignored.
		public void onRepeat(View v, long howlong, int repcount) {
			int id = v.getId();
			switch (id)
			{			
			//亮度降低
			case R.id.left:
				onBtDown(v);
				break;
			//亮度上升
			case R.id.right:
				onBtUp(v);
				break;		
			//色温降低
			case R.id.left2:
				onCctDown(v);
				break;					
			//色温上升	
			case R.id.right2:
				onCctUp(v);
				break;				
			}
		}
	};	
	
	/**
	 * The brightness text updates on every callback, while a change in the byte value updates the
	 * Light and sends it once. The kelvin text is recomputed only when CCT actually changes; for
	 * example, 49 to 50 turns 4376K into 4400K.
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
				if((byte)progress != light.getBrightness()){
					light.setBrightness((byte)progress);
					mSocketManager.updateLightState(light);
				}
			}
		}
		else if(sBar.getId() == R.id.seek02){
			Light light = (Light)rootView.getTag();
			if(light != null){
				//色温
				if((byte)progress != light.getCCT()){
					light.setCCT((byte)progress);

					TextView percent02 = (TextView)rootView.findViewById(R.id.currentCct);
					percent02.setText(String.format("%dK", 3200+24*light.getCCT()));
					mSocketManager.updateLightState(light);
				}
			}
		}
	}
	public void onStartTrackingTouch(SeekBar sBar){
	}
	
	public void onStopTrackingTouch(SeekBar sBar){
	}
	/**
	 * Left empty; the base version would also do nothing here, because its instanceof check fails
	 * on this screen.
	 */
	public void onBiBCh(View view){
  
  }
}
