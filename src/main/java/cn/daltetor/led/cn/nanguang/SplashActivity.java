package cn.daltetor.led.cn.nanguang;

import cn.daltetor.nanguang.SplashBaseActivity;

/**
 * 启动页面 
 *
 */
public class SplashActivity extends SplashBaseActivity {

}
