/*
 * Shows the upgrade-success layout only; it reads no extras and starts no other screen.
 */
package org.telteto.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.torvalio.telteto.R;

public class UpgradeSuccActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_succ);
    }
}
