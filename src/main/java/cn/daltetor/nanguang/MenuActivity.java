/*
 * Main menu: shows the current Wi-Fi name and opens the mono, bi A, bi B, triple and scene
 * screens. It also reacts to socket state broadcasts and Wi-Fi state changes. A set of boolean
 * flags decides whether a socket error becomes a dialog, a one-time toast or nothing. onStart and
 * onStop mark whether the screen is visible. stop(), a cancelled error dialog and a return from
 * Wi-Fi settings turn error dialogs off or back on. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package cn.daltetor.nanguang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.comm.WifiUtils;
import cn.daltetor.light.socket.SocketClient;

import com.umeng.analytics.MobclickAgent;

public class MenuActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell the error dialog apart from the Wi-Fi
     * settings screen.
     */
    static final int error_dialog_id = 1100;
    static final int wifi_dialog_id = 1102;

    TextView mWifiName;

    // 显示对话框
    boolean mIsShowDialog = false;

    //是否不需要显示对话框
    boolean mNoNeedShowing = false;

    //是否显示错误信息
    boolean mErrorTintShowing = false;

    //是否显示连接成功信息
    boolean mSuccessTintShowing = false;

    // 界面是否已经隐藏
    boolean mIsHide = false;

    /**
     * Registered for SOCKET_STATE_ERROR and SOCKET_STATE_CHANGED in initBroadcast and released in
     * clearReceiver.
     */
    LightReceiver mLightReceiver;

    /**
     * 初始化
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        mIsShowDialog = false;
        mLightReceiver = new LightReceiver();

        mWifiName = (TextView) findViewById(R.id.wifiName);


        initBroadcast();
        initWifiIcon(R.id.wifi_flag);

        // Passing null makes setWifiName look up the current SSID.
        setWifiName(null);
    }

    /**
     * A null name is replaced by the current SSID, while an empty string is shown as it is, which
     * clears the label.
     */
    void setWifiName(String wifiName) {
        if (wifiName == null) {
            wifiName = WifiUtils.getCurrentWifiSsid(this);
        }
        mWifiName.setText(wifiName);
    }

    public void onResume() {
        super.onResume();

        // 设置友盟
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 最后的处理
     */
    protected void onDestroy() {
        clearReceiver();
        super.onDestroy();
    }

    /**
     * Blocks further error dialogs before stopping the socket, so the error broadcast from the
     * stop does not pop up a dialog.
     */
    void stop() {
        mNoNeedShowing = true;
        LightApplication.getInstance().stopSocket();
    }

    /**
     * 初始化广播器
     */
    void initBroadcast() {
        //增加广播器来接收灯光传递的消息
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(SocketClient.SOCKET_STATE_ERROR);
        intentFilter.addAction(SocketClient.SOCKET_STATE_CHANGED);

        registerReceiver(mLightReceiver, intentFilter);
    }

    /**
     * 界面启动
     */
    protected void onStart() {
        Log.d("Menu", "onStart");

        mIsHide = false;
        super.onStart();
    }

    /**
     * 退出的时候清理广播器
     */
    void clearReceiver() {
        if (mLightReceiver != null) {
            // The field is set to null after unregistering, so a second call does nothing.
            unregisterReceiver(mLightReceiver);
            mLightReceiver = null;
        }
    }

    /**
     * 停止
     */
    protected void onStop() {
        Log.d("Menu", "onStop");
        // While the screen is stopped, socket errors become at most one toast instead of a dialog.
        mIsHide = true;
        super.onStop();
    }

    /**
     * Returns true, so each menu button opens its screen without any connection test.
     */
    boolean checkConnection() {
        return true;
    }

    public void onMenu01(View view) {
        if (checkConnection()) {
            Utils.startActivity(this, MonoChannelActivity.class, null);
        }
    }

    public void onMenu02(View view) {
        if (checkConnection()) {
            Utils.startActivity(this, BiAChannelActivity.class, null);
        }
    }

    public void onMenu03(View view) {
        if (checkConnection()) {
            Utils.startActivity(this, BiBChannelActivity.class, null);
        }
    }

    public void onMenu04(View view) {
        if (checkConnection()) {
            Utils.startActivity(this, TripleChannelActivity.class, null);
        }
    }

    public void onMenu05(View view) {

        if (checkConnection()) {
            Utils.startActivity(this, SceneActivity.class, null);
        }
    }

    //没有连接上灯的时候显示错误
    public void showMessaeg(String errorMsg) {
        // The error dialog is shown only once, until its result clears mIsShowDialog. It always
        // uses the canotConnect text, and errorMsg is not shown.
        if (!mNoNeedShowing && !mIsShowDialog) {
            InputDialog.showMessage(this, error_dialog_id, getString(R.string.canotConnect));
            mIsShowDialog = true;
        }
    }

    /**
     * WIFI设置界面
     */
    //启动WiFi设置界面
    public void onWifi(View view) {
        // The socket is stopped before the user goes to Wi-Fi settings, and it is restarted when
        // that screen returns connected.
        stop();
        WifiUtils.openWifiSetting(this, wifi_dialog_id);
    }

    //处理错误对话框和Wifi设置界面返回的结果
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == error_dialog_id) { //是否需要显示的错误消息
            // Clears the guard so a later error can show the dialog again.
            mIsShowDialog = false;
            if (resultCode == RESULT_CANCELED) {
                // Cancel turns error dialogs off until stop is undone by a return from Wi-Fi
                // settings. OK opens Wi-Fi settings.
                mNoNeedShowing = true; // 不显示对话框
            } else if (resultCode == RESULT_OK){
                onWifi(null);
            }
        }//从Wifi设置界面返回
        else if (requestCode == wifi_dialog_id) {
            // Refreshes the SSID label whether or not Wi-Fi is connected.
            setWifiName(null);
            if (WifiUtils.isWifiConnected(this)) {
                // Back on a network: re-arms the dialog and the one-shot fail and success toasts,
                // then waits one second before restarting the socket that onWifi stopped.
                mNoNeedShowing = false;
                mIsShowDialog = false;
                mErrorTintShowing = true;
                mSuccessTintShowing = true;
                SystemClock.sleep(1 * 1000);
                LightApplication.getInstance().startSocket();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        // Back exits the whole app through LightApplication.
        LightApplication.AppExit();
    }

    //处理Wifi消息的变化
    public void handleWifiMessage(Context context, Intent intent) {
        super.handleWifiMessage(context, intent);
        String action = intent.getAction();
        Log.d("Menu", "action=" + action +",android.net.wifi.WIFI_STATE_CHANGED");
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLED);
            Log.d("Menu", "handleWifiMessage wifiState=" + wifiState);

            // Disabling or disabled clears the SSID label and stops the socket, which also turns
            // off error dialogs.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING) {
                Log.d("Menu", "stop socket " + wifiState);
                setWifiName("");
                stop();
            } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                String wifiName = WifiUtils.getCurrentWifiSsid(this);
                Log.d("Menu", action + " start socket " + wifiState + wifiName);
                setWifiName(wifiName);
                LightApplication app = LightApplication.getInstance();
                if (app != null) {
                    // The connect toast appears only when startSocket reports true. mNoNeedShowing
                    // is not reset here, so error dialogs stay off after a stop.
                    if (app.startSocket()) {
                        Utils.showMessage(this, getString(R.string.connectDevice, wifiName)) ;
                    }
                }
            }
        }
    }

    // 光控消息接收器
    class LightReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SocketClient.SOCKET_STATE_ERROR)) {
                // While hidden, an error gives one fail toast, and only if a return from Wi-Fi
                // settings armed it.
                if (mIsHide) { //这个时候显示界面有问题
                    if (mErrorTintShowing) {
                        Utils.showMessage(context, getString(R.string.connectDeviceFail, WifiUtils.getCurrentWifiSsid(context)));
                        mErrorTintShowing = false;
                    }
                } else {
                    // While visible, errors go to showMessaeg, which applies its own once-only and
                    // suppression rules.
                    String errorMsg = intent.getStringExtra("message");
                    showMessaeg(errorMsg);
                }
            } else if (action.equals(SocketClient.SOCKET_STATE_CHANGED)) {
                // The success toast fires once per arming in onActivityResult, and later state
                // changes are ignored until it is armed again.
                if (mSuccessTintShowing) {
                    String wifiName = WifiUtils.getCurrentWifiSsid(context);
                    Utils.showMessage(context, getString(R.string.connectDeviceSuccess, wifiName));
                    mSuccessTintShowing = false;
                }
            }
        }

    }
}
