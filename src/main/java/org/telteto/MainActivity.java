/*
 * Entry screen that resolves the firmware file names bundled in the app's assets, then sends the
 * user to RobotResetActivity with the chosen connection method. The names go into static fields of
 * MyApplication, where UpgradingActivity later reads them to build the upgrade URL, so this lookup
 * has to run before any upgrade starts.
 */
package org.telteto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import org.telteto.Activity.RobotResetActivity;
import org.telteto.tools.AssertUtil;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "=====" + this.getClass().getSimpleName() + "===== ";
    private Button btn_smarklink, btn_ap;
    private String path = ""; // Company

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.activity_main_title);
        __init__();
    }

    private void __init__() {
        btn_smarklink = findViewById(R.id.btn_fast_upgrade);
        btn_ap = findViewById(R.id.btn_ap_upgrade);
        btn_smarklink.setOnClickListener(this);
        btn_ap.setOnClickListener(this);

        path = BuildConfig.Company;
        // Searches the asset folder named by BuildConfig.Company for a file matching each module
        // marker and BuildConfig.ModuleSuffix. What gets stored when nothing matches depends on
        // AssertUtil.
        MyApplication.Module_Version_Normal = AssertUtil.getInstance(this).findTargetFiles(BuildConfig.NormalModuleSimilar,
                BuildConfig.ModuleSuffix, path);
        MyApplication.Module_Version_AWS = AssertUtil.getInstance(this).findTargetFiles(BuildConfig.AWSModuleSimilar,
                BuildConfig.ModuleSuffix, path);
        Log.i(TAG, "Module_Version_Normal = " + MyApplication.Module_Version_Normal);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, RobotResetActivity.class);
        // The fast-upgrade button sends resetType 1 and the AP button sends 2. Any other view
        // still opens the reset screen, but without the extra.
        switch (v.getId()) {
            case R.id.btn_ap_upgrade:
                intent.putExtra("resetType", 2);

                break;
            case R.id.btn_fast_upgrade:
                intent.putExtra("resetType", 1);

                break;

            default:
                break;
        }
        startActivity(intent);


    }

}
