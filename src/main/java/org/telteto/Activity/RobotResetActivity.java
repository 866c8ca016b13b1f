/*
 * Asks the user to reset the robot's Wi-Fi module, then broadcasts a version query through the
 * shared NetUtil and hands the first replying address to UpgradingActivity. NetUtil is started in
 * onCreate and stopped either on that reply or in onDestroy, with handedOn choosing which.
 */
package org.telteto.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.telteto.tools.NetUtil;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

public class RobotResetActivity extends AppCompatActivity implements View.OnClickListener, NetUtil.NetUtilListener {

    private NetUtil mNetUtil;
    private int resetType;
    /**
     * Set once onRecv has stopped NetUtil. onDestroy runs after the next screen is created, so
     * stopping the singleton again then could close a socket that screen has opened since.
     */
    private boolean handedOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_reset);
        __init__();
    }

    private void __init__() {
        // Type 2 picks the SoftAP text with BuildConfig.APName. Any other value, including a
        // missing extra (default 1), picks SmartLink.
        resetType = getIntent().getIntExtra("resetType", 1);
        ((TextView) findViewById(R.id.tv_reset_idea)).setText(resetType == 2 ? getString(R.string.reset_idea_ap, BuildConfig.APName) : getString(R.string.reset_idea_smartlink));
        findViewById(R.id.btn_next).setOnClickListener(this);
        mNetUtil = NetUtil.getInstance(this);
        mNetUtil.registerNetListener(this);
        mNetUtil.setSocketPort(BuildConfig.UDPPort);
        mNetUtil.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!handedOn) {
            mNetUtil.unregisterNetListener(this);
            mNetUtil.stop();
        }
    }

    @Override
    public void onClick(View v) {
        mNetUtil.refreshWifiInfo(this);
        String ip = mNetUtil.getInetAddress();
        mNetUtil.send("version:?\n\0".getBytes(), ip.substring(0, ip.lastIndexOf('.')) + ".255");
    }

    @Override
    public void onRecv(String tag, byte[] data) {
        // Any datagram containing "version" counts, and its sender (tag) becomes mTargetIP.
        if (!new String(data).contains("version")) return;
        handedOn = true;
        mNetUtil.unregisterNetListener(this);
        mNetUtil.stop();
        startActivity(new Intent(this, UpgradingActivity.class).putExtra("type", resetType).putExtra("mTargetIP", tag));
        finish();
    }

    @Override
    public void onSend(String tag, byte[] data) {}

    @Override
    public void onListLength(int mListSize) {}
}
