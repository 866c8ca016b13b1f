/*
 * Drives a module firmware upgrade over the local network. It starts an HTTP server that hosts
 * firmware files, sends a version query to the device address passed in the intent, and reads the
 * device's replies through the NetUtil listener callbacks. A version reply older than
 * BuildConfig.ModuleVersion triggers an upgrade command that points the device at this phone's
 * server. An upgrade reply then decides between the success screen and a reset. A two-minute timer
 * posted at startup opens the failure screen unless a success reply cancels it first, and
 * onDestroy tears down the server, timer and listener that __init__ set up.
 */
package org.telteto.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.telteto.MyApplication;
import org.telteto.tools.AndroidHttpServer;
import org.telteto.tools.NetUtil;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

public class UpgradingActivity extends AppCompatActivity implements NetUtil.NetUtilListener {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = null;
    private TextView tv_connect_wifi, tv_upgrade_idea;
    private NetUtil mNetUtil = null;
    /**
     * Device address read from the "mTargetIP" extra, and every command goes to it. It becomes
     * null if the extra is absent.
     */
    private String mTargetIP = "";
    /**
     * Handler and runnable for the failure timeout are kept as fields so that both a success reply
     * and onDestroy can remove the pending runnable.
     */
    private Handler mFailedHandler = null;
    private Runnable mFailRunnable = null;
    private AndroidHttpServer mHttpServer = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrading);
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_upgrade_starting_title));
        __init__();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpServer != null && mHttpServer.isAlive()) {
            mHttpServer.stop();
            mHttpServer = null;
        }
        // Removing the pending timeout here stops it from opening the failure screen after this
        // activity is gone.
        mFailedHandler.removeCallbacks(mFailRunnable);
        mNetUtil.unregisterNetListener(this);
        mNetUtil.stop();
        mNetUtil = null;
    }

    @Override
    public void onSend(String tag, byte[] data) {
        Log.e(tag, Arrays.toString(data) + "\n" + new String(data));
    }

    @Override
    public void onRecv(String tag, byte[] data) {
        Log.e(tag, Arrays.toString(data) + "\n" + new String(data));
        String str = new String(data);
        int version = 0;
        if (str.contains("version")) {
            // "version:" is 8 characters, so t is the comma's index once that prefix is stripped.
            // For example, "version:ABC241,x" has its comma at 14, so t is 6, the stripped text is
            // "ABC241,x", the kept part is "ABC241", and the last three characters parse to 241.
            int t = str.indexOf(",") - 8;
            str = str.replace("version:", "");
            // Rejects replies with no comma (t becomes -9) or with fewer than three characters
            // before the comma, so the three-character substring below stays in range.
            if (t < 3 || t > str.length()) {
                Log.e(TAG, "unexpected version reply");
                return;
            }
            str = str.substring(0, t);
            try {
                version = Integer.parseInt(str.substring(str.length() - 3));
            } catch (NumberFormatException e) {
                Log.e(TAG, "unexpected version reply");
                return;
            }

            Log.e(TAG, String.valueOf(version));

            // Picks which hosted file to offer. Names without the BuildConfig.AWSModuleSimilar
            // marker get Module_Version_Normal and names with it get Module_Version_AWS. When the
            // version is not below BuildConfig.ModuleVersion, nothing is sent and the timeout
            // later opens the failure screen.
            if (!str.contains(BuildConfig.AWSModuleSimilar) && version < BuildConfig.ModuleVersion) {
                // normal module ota
                String data_str = "upgrade:http://" + mNetUtil.getInetAddress() + ":" + BuildConfig.ServerPort + "/" + MyApplication.Module_Version_Normal + "\n";
                Log.e(TAG, data_str);
                mNetUtil.send(data_str.getBytes(), mTargetIP);
            } else if (str.contains(BuildConfig.AWSModuleSimilar) && version < BuildConfig.ModuleVersion) {
                // AWS module ota
                String data_str = "upgrade:http://" + mNetUtil.getInetAddress() + ":" + BuildConfig.ServerPort + "/" + MyApplication.Module_Version_AWS + "\n";
                Log.e(TAG, data_str);
                mNetUtil.send(data_str.getBytes(), mTargetIP);
            }
        } else if (str.contains("upgrade:")) {
            // Skips the first eight characters, which is the text after "upgrade:" when the reply
            // begins with it.
            String upgradeResult = str.substring("upgrade".length() + 1);
            if (upgradeResult.toLowerCase().contains("ok")) {
                Log.e(TAG, "result = " + upgradeResult);
                mFailedHandler.removeCallbacks(mFailRunnable);
                startActivity(new Intent(UpgradingActivity.this, UpgradeSuccActivity.class));
                finish();
            } else if ((upgradeResult.toLowerCase().contains("fail") || upgradeResult.toLowerCase().contains("busy"))) {
                // Only NetUtil.reset is called here; the timeout stays armed.
                mNetUtil.reset();
            }
        }

    }

    @Override
    public void onListLength(int mListSize) {

    }

    @SuppressLint("SetTextI18n")
    private void __init__() {
        mContext = this;
        //IP = local IP
        mHttpServer = new AndroidHttpServer(getApplicationContext(), NetUtil.getInstance(this).getInetAddress(), BuildConfig.ServerPort);
        tv_connect_wifi = findViewById(R.id.tv_connect_wifi);
        tv_upgrade_idea = findViewById(R.id.tv_upgrade_idea);

        if (!mHttpServer.isAlive()) {
            try {
                // A start failure is only printed, and the version query below still goes out.
                mHttpServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mFailedHandler = new Handler();
        mNetUtil = NetUtil.getInstance(this);
        mNetUtil.registerNetListener(this);
        mNetUtil.refreshWifiInfo(UpgradingActivity.this);
        tv_connect_wifi.setText(getResources().getString(R.string.now_connect_wifi) + (mNetUtil.getSSID() == null ? "" : mNetUtil.getSSID()));
        mNetUtil.setSocketPort(BuildConfig.UDPPort);
        mNetUtil.start();


        // Values 1 and 2 set the connection-method label and any other value leaves it unset. The
        // value is also forwarded to the failure screen.
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case 1://smartLink
                tv_upgrade_idea.setText(getResources().getString(R.string.now_using_connect_idea) + " SmartLink");
                break;
            case 2://softAP
                tv_upgrade_idea.setText(getResources().getString(R.string.now_using_connect_idea) + " SoftAP");
                break;
        }

        mTargetIP = getIntent().getStringExtra("mTargetIP");

        Log.e(TAG, String.valueOf(mTargetIP));

        // Without a target address no query is sent, yet the failure timer below is still posted.
        if (mTargetIP != null) {
            byte[] cmd = "version:?\n".getBytes();
            byte[] _cmd = new byte[cmd.length + 1];
            System.arraycopy(cmd, 0, _cmd, 0, cmd.length); // command ends with a zero byte
            _cmd[cmd.length] = 0;
            mNetUtil.send(_cmd, mTargetIP);
        }



        // Captures type so the failure screen receives the same connection method. The delay is
        // 1000 * 120 = 120000 ms.
        mFailRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(mContext, UpgradeFailedActivity.class).putExtra("type", type));
                finish();
            }
        };
        //2分钟后视为升级失败
        mFailedHandler.postDelayed(mFailRunnable, 1000 * 120);


    }


}
