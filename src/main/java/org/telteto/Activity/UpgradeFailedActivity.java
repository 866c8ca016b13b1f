/*
 * Failure screen whose retry button reopens the reset step with the same reset type.
 */
package org.telteto.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.torvalio.telteto.R;

public class UpgradeFailedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_failed);
        findViewById(R.id.btn_retry).setOnClickListener(v -> {
            // "type" holds the resetType that RobotResetActivity passed on, or 1 when absent.
            startActivity(new Intent(this, RobotResetActivity.class).putExtra("resetType", getIntent().getIntExtra("type", 1)));
            finish();
        });
    }
}
