/*
 * Splash screen activity for this package; onCreate only defers to SplashBaseActivity.
 */
package cn.daltetor.led.ledgo;

import android.os.Bundle;

import cn.daltetor.nanguang.SplashBaseActivity;

public class SplashActivity extends SplashBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
