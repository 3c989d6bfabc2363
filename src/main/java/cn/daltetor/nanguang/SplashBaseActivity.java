/*
 * Shows the splash layout and resets the application state. After a 2000 ms timer it opens
 * MenuActivity and finishes. onNext skips the wait through the same exec(), which first removes
 * the pending timer so the menu opens only once.
 */
package cn.daltetor.nanguang;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.Utils;

public class SplashBaseActivity extends Activity implements Runnable {

    private Handler mHandler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        LightApplication.getInstance().reset();
        
		mHandler= new Handler();
        mHandler.postDelayed(this, 2000);
    }
	
	/**
	 * Consumes every touch on the screen so that it has no effect.
	 */
	public boolean onTouchEvent(MotionEvent event) {  
		return true;  
	}  
	public void exec(){
		mHandler.removeCallbacks(this);
		Utils.startActivity(this, MenuActivity.class, null);
        finish();	
	}

	/**
	 * Leaving the splash (back) before the timer fires: the menu does not open after that.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(this);
		super.onDestroy();
	}

	@Override
	public void run() {
		exec();
	}
	
	public void onNext(View v){
		exec();
	}
}
