/*
 * Lists the saved light scenes from the application's shared scene manager and lets the user play
 * or delete one. A tap calls play() only when no scene is loading. play() then starts a worker
 * thread that picks a light manager from the scene name's suffix with getSceneType. If the scene
 * loads into that manager, the thread finishes this screen and opens the matching channel screen.
 * A long press shows a confirm dialog whose result comes back through onActivityResult, keyed by
 * the dialog id, and deletes the remembered row. The adapter marks the loading row with a pause
 * icon, and mHandler redraws the list for the worker thread.
 */
package cn.daltetor.nanguang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.model.LightScene;
import cn.daltetor.light.model.SceneManager;
import cn.daltetor.light.protocol.NanGuangProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SceneActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request codes matched in onActivityResult; the long press shows the dialog with
	 * delete_dialog_id.
	 */
	public static final int delete_dialog_id= 0x2004;
	public static final int play_dialog_id= 0x2005;
	
	protected ArrayList<LightScene> listData= null;  
	protected SimpleAdapter listAdapter= null;
	protected ListView listView= null;
	
	int mCurrentClickPosition;
	int mCurrentLongClickPosition;
	/**
	 * -1 means no scene is loading. onItemClick ignores taps until it is back to -1, and the
	 * adapter draws the pause icon on this row.
	 */
	int mCurrentPlayPosition;
	SceneManager mSceneManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.scene);
        init();

        mRightButton.setVisibility(View.INVISIBLE);
        createList();
    }
	
	void createList(){
		// listData holds what getList returns now; later loads and deletes reach the screen
		// through notifyDataSetChanged.
		mSceneManager= LightApplication.getInstance().mSceneManager;
		listData= mSceneManager.getList();
		// listData is passed as a list of maps, so each LightScene is a Map whose "name" entry
		// fills R.id.name.
		listAdapter= new ScenenAdapter(this, listData, R.layout.scene_item, new String[]{"name"}, new int[]{R.id.name});
    	listView= (ListView) findViewById(R.id.scenelist);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean ret= false;
				// A null scene returns false, so the long press is not consumed and no dialog
				// opens.
				LightScene scene= listData.get(position);
				if (scene != null){
					mCurrentLongClickPosition= position;
					String message= getString(R.string.deleteScene,scene.getName());
					InputDialog.showMessage(SceneActivity.this, delete_dialog_id, message);
					ret= true;
				}
				return ret;
			}
		});
	
		// Both start at -1 so that the first tap is accepted.
		mCurrentClickPosition= -1;
		mCurrentPlayPosition= -1;
		loadList();
	}
	
    /**
     * Picks the light type from the name's channel suffix; anything else is mono. For example,
     * "Studio Full-Sp" gives TRIPLE_CHANNEL. A null name throws.
     */
    public int getSceneType(String name){
        return name.endsWith(NanGuangProtocol.TRIPLE_CHANNEL_SUFFIX)?NanGuangProtocol.TRIPLE_CHANNEL
                :name.endsWith(NanGuangProtocol.BI_A_CHANNEL_SUFFIX)?NanGuangProtocol.BI_A_CHANNEL
                :name.endsWith(NanGuangProtocol.BI_B_CHANNEL_SUFFIX)?NanGuangProtocol.BI_B_CHANNEL:NanGuangProtocol.MONO_CHANNEL;

    }
    
	void loadList(){
		mSceneManager.load(this);
		listAdapter.notifyDataSetChanged();
	}
	
	void play(){
		// Reads mCurrentClickPosition, so onItemClick must set it first; the play_dialog_id path
		// uses whatever value was set last.
		final LightScene scene= mSceneManager.getList().get(mCurrentClickPosition);
		
		// Set before the thread starts, so the notifyDataSetChanged at the end draws the pause
		// icon and further taps are dropped.
		mCurrentPlayPosition= mCurrentClickPosition;
		
		mPlayThread= new Thread(){
			@Override
			public void run(){
        		// Runs off the UI thread. The activity finishes and the channel screen opens only
        		// when the scene loads into the matching manager. Otherwise this screen stays and
        		// the play index is cleared.
        		int type=getSceneType(scene.getName());
        		// For example, a name ending in TRIPLE_CHANNEL_SUFFIX loads into
        		// mTripleLightManager and opens TripleChannelActivity, passing the scene name.
        		switch (type){
        		case NanGuangProtocol.MONO_CHANNEL:
        			if(mSceneManager.load(SceneActivity.this, scene.getName(), mSocketManager, LightApplication.getInstance().mMonoLightManager)){
        				finish();
					    Utils.startActivity(SceneActivity.this, MonoChannelActivity.class, scene.getName());
					   
				    }
        			break;
        		case NanGuangProtocol.BI_B_CHANNEL:
        			if(mSceneManager.load(SceneActivity.this, scene.getName(), mSocketManager, LightApplication.getInstance().mBiBLightManager)){
        				finish();
					    Utils.startActivity(SceneActivity.this, BiBChannelActivity.class, scene.getName());
					   
				    }
        			break;
        		case NanGuangProtocol.TRIPLE_CHANNEL:
        			if(mSceneManager.load(SceneActivity.this, scene.getName(), mSocketManager, LightApplication.getInstance().mTripleLightManager)){
        				finish();
					    Utils.startActivity(SceneActivity.this, TripleChannelActivity.class, scene.getName());
					   
				    }
        			break;
        		case NanGuangProtocol.BI_A_CHANNEL:
        			if(mSceneManager.load(SceneActivity.this, scene.getName(), mSocketManager, LightApplication.getInstance().mBiALightManager)){
        				finish();
					    Utils.startActivity(SceneActivity.this, BiAChannelActivity.class, scene.getName());
					   
				    }
        			break;
        			
        		}
        		// A scene that did not load keeps this screen: its row shows play and taps play again.
        		if (!isFinishing()) {
        			mCurrentPlayPosition= -1;
        			// The worker does not touch the adapter; message 100 makes mHandler call
        			// notifyDataSetChanged on the thread that owns it.
        			mHandler.sendEmptyMessage(100);
        		}
			}
		};
		mPlayThread.start();
		// Runs on the UI thread right after start, so the row shows pause while the scene loads.
		listAdapter.notifyDataSetChanged();
	}
	  /**
	   * Same start as play(), but it calls mSceneManager.play and then clears the play index in
	   * every case, without switching screens.
	   */
	  void playOld(){
		final LightScene scene= mSceneManager.getList().get(mCurrentClickPosition);
		
		mCurrentPlayPosition= mCurrentClickPosition;
		
		mPlayThread= new Thread(){
			@Override
			public void run(){
			    mSceneManager.play(SceneActivity.this, scene.getName(), mSocketManager);
				
				mCurrentPlayPosition= -1;
				mHandler.sendEmptyMessage(100);
			}
		};
		mPlayThread.start();
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected  void onActivityResult(int requestCode, int resultCode, Intent data){
    	switch (requestCode){
    	case delete_dialog_id:
    		if (resultCode == Activity.RESULT_OK){
    			// Uses the row saved by the long press to choose the scene to delete.
    			LightScene scene= mSceneManager.getList().get(mCurrentLongClickPosition);
    			mSceneManager.deleteScene(this, scene);
    			listAdapter.notifyDataSetChanged();				
    	    }
    		break;
    	case play_dialog_id:
    		if (resultCode == Activity.RESULT_OK){
    			play();
    		}
    		break;
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	Thread mPlayThread= null;
	/**
	 * Created while the activity is constructed, so handleMessage runs on that thread, where the
	 * list may be redrawn.
	 */
	Handler mHandler= new Handler(){
		public void handleMessage(Message msg){
			listAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// A tap while a scene is loading does nothing.
		if (mCurrentPlayPosition < 0){
			mCurrentClickPosition= position;
			play();
		}
	}
	
	class ScenenAdapter extends SimpleAdapter{

		public ScenenAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			View item= super.getView(position, convertView, parent);
			ImageView imageView= (ImageView) item.findViewById(R.id.play_button);
			Log.d("tag", "scene position="+position+",play="+mCurrentPlayPosition);
			// Only the row equal to mCurrentPlayPosition gets the pause image; every other row is
			// reset to play, which covers recycled row views.
			if (position == mCurrentPlayPosition){
				imageView.setImageResource(R.drawable.tag_pause);
			}else{
				imageView.setImageResource(R.drawable.tag_play);
			}
			return item;
		}
	}
}
