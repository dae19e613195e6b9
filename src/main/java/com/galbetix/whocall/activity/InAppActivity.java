package com.galbetix.whocall.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;
import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;

/**
 * Base of the result screens. Holds the application object, turns on the action bar's up
 * button and offers the full version.
 */
public class InAppActivity extends AppCompatActivity {

    protected AppInfo appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInfo = (AppInfo) getApplication();
    }

    /**
     * Shows the up arrow in the action bar. Subclasses handle android.R.id.home themselves.
     */
    void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Lists what the full version adds, with a button that asks the billing service to buy it.
     * When the purchase does not go through the user is told so; once bought, the screen is
     * rebuilt so it shows what the full version allows.
     */
    void showFullVersionBenefitsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.full_version_benefits_title)
                .setMessage(R.string.full_version_benefits)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (BillingStandIn.buyFullVersion()) {
                            recreate();
                        } else {
                            Toast.makeText(InAppActivity.this,
                                    getText(R.string.full_version_not_bought),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
