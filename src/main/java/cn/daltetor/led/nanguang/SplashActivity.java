/*
 * Empty subclass of SplashBaseActivity, so it behaves exactly as its base.
 */
package cn.daltetor.led.nanguang;

import cn.daltetor.nanguang.SplashBaseActivity;

public class SplashActivity extends SplashBaseActivity {
    
    
}
