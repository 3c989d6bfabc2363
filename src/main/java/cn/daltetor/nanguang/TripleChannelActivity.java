/*
 * Control screen for lights with brightness, CCT and hue, one row per Light from
 * mTripleLightManager. Each row has three seek bars and repeat buttons. Every control's tag is its
 * row view, and the row's tag is its Light. onProgressChanged follows that chain from seek bar to
 * row to Light, stores the new value and sends the light through mSocketManager.updateLightState.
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

public class TripleChannelActivity extends LightCtrlActivityXlist implements SeekBar.OnSeekBarChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields name the same triple manager and are set before super.onCreate runs; the
		// cast gives createList getMaxPage and getPageSize.
		mLightManager= LightApplication.getInstance().mTripleLightManager;
		mNanguanManager= (NanguanLightManager) mLightManager;
		super.onCreate(savedInstanceState);

        createList();
    }
	
    public void createList(){
    	super.createList();
    	
		listData= LightApplication.getInstance().mTripleLightManager.getLights();
		// Empty from/to arrays mean the base adapter binds nothing, so getView fills every view by
		// hand.
		listAdapter= new TripleAdapter(this, listData, R.layout.triple_channel, new String[]{}, new int[]{});
		listView.setAdapter(listAdapter);
		listAdapter.setPageListener(this);
		// Paging follows the manager's page count and page size.
		listAdapter.setPageSize(mNanguanManager.getMaxPage(), mNanguanManager.getPageSize());
		
		restoreListView();
    }
    
    /**
     * Called repeatedly while a button is held, at the 100 passed at registration. It maps each
     * button id to a step action: left3 calls onRedUp and right3 calls onGreenUp.
     */
    RepeatingImageButton.RepeatListener mRepeatListener= new RepeatingImageButton.RepeatListener() {
		@Override
		public void onRepeat(View v, long duration, int repeatcount) {
			int id= v.getId();
			switch (id){
			case R.id.left:
				onBtDown(v);
				break;
			case R.id.right:
				onBtUp(v);
				break;
				
			case R.id.left2:
				onCctDown(v);
				break;
			case R.id.right2:
				onCctUp(v);
				break;
				
			case R.id.left3:
				onRedUp(v);
				break;
			case R.id.right3:
				onGreenUp(v);
				break;
				
			}
		}
	};

    class TripleAdapter extends LightPageAdapter{

		public TripleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View item= super.getView(position, convertView, parent);
			Light light= (Light) listAdapter.getItem(position);
			TextView textView;
			if (light != null){
				// The row carries its Light so that handlers given only a view can find it.
				item.setTag(light);
				
				//set id text
				textView= (TextView) item.findViewById(R.id.name);
				textView.setText(NanGuangProtocol.getIdText(light.getId()));
				textView.setTag(item);
				
				//attach listeners for brightness buttons
				RepeatingImageButton repeatButton= (RepeatingImageButton) item.findViewById(R.id.left);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);
				
				repeatButton= (RepeatingImageButton) item.findViewById(R.id.right);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);
				
				textView= (TextView) item.findViewById(R.id.percent);
				textView.setText(Byte.toString(light.getBrightness())+"%");
				
				SeekBar seekBar= (SeekBar) item.findViewById(R.id.seek01);
				seekBar.setTag(item);
				// setProgress can call back onProgressChanged on a recycled row. Its tags already
				// point at this Light, so the equality checks return early without sending.
				seekBar.setProgress(light.getBrightness());
				seekBar.setOnSeekBarChangeListener(TripleChannelActivity.this);
				
				textView= (TextView) item.findViewById(R.id.currentCct);
				// Maps the CCT step to kelvin as step*24+3200; for example, 0 gives 3200K and 25
				// gives 3800K.
				textView.setText(String.format("%dK", light.getCCT()*24+3200));
				seekBar= (SeekBar) item.findViewById(R.id.seek02);
				seekBar.setTag(item);
				seekBar.setProgress(light.getCCT());
				seekBar.setOnSeekBarChangeListener(TripleChannelActivity.this);
				
				textView= (TextView) item.findViewById(R.id.percent03);
				// Hue is shown as a signed offset from 50: 30 gives "-20", 50 gives "+0" and 70
				// gives "+20".
				textView.setText(String.format("%+d", light.getHue()-50));
				
				seekBar= (SeekBar) item.findViewById(R.id.seek03);
				seekBar.setTag(item);
				seekBar.setProgress(light.getHue());
				seekBar.setOnSeekBarChangeListener(TripleChannelActivity.this);
				
				repeatButton= (RepeatingImageButton) item.findViewById(R.id.left2);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);

				repeatButton= (RepeatingImageButton) item.findViewById(R.id.right2);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);
				
				repeatButton= (RepeatingImageButton) item.findViewById(R.id.left3);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);

				repeatButton= (RepeatingImageButton) item.findViewById(R.id.right3);
				repeatButton.setRepeatListener(mRepeatListener, 100);
				repeatButton.setTag(item);
			}
			return item;
		}
	}	

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		View item= (View) seekBar.getTag();
		Light light= (Light) item.getTag();
		TextView textView;
		if (light != null){
			switch (seekBar.getId()){
			case R.id.seek01:
				textView= (TextView) item.findViewById(R.id.percent);
				textView.setText(Integer.toString(progress)+"%");
				// The label is updated before the check, so it always shows the bar. Values are
				// compared as bytes, so progress above 127 would wrap.
				if (light.getBrightness() == (byte)progress) return;
				light.setBrightness((byte)progress);
				break;
			case R.id.seek02:
				// Unchanged values return early, so the light is sent only when a field actually
				// changes.
				if (light.getCCT() == (byte)progress) return;
				light.setCCT((byte)progress);
				textView= (TextView) item.findViewById(R.id.currentCct);
				textView.setText(String.format("%dK", progress*24+3200));
				break;
			case R.id.seek03:
				if (light.getHue() == (byte)progress) return;
				light.setHue((byte)progress);
				textView= (TextView) item.findViewById(R.id.percent03);
				textView.setText(String.format("%+d", progress-50));
				break;
			}
			// Sends the whole Light, with all three values, after any single field changes.
			mSocketManager.updateLightState(light);
		}
	}

	/**
	 * Values are sent as the bar moves, so the start of a drag needs no action.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Click handler that does nothing.
	 */
	public void onTripleCh(View view){
		
	}	
}
