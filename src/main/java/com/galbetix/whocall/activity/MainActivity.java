/*
 * Builds the main screen: three tabs that each swap a fragment into one container, a confirmation
 * dialog on a fresh start, a cancellable loading dialog, and two menu toggles stored as int
 * preferences. A static reference to the running instance lets AppInfo's static updateRequestPhone
 * reach the screen once the country list is loaded. The search tab stays empty until that list is
 * loaded, and is filled in at that point.
 */
package com.galbetix.whocall.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galbetix.whocall.R;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.fragments.BlockListHistoryFragment;
import com.galbetix.whocall.fragments.ConfirmationDialogFragment;
import com.galbetix.whocall.fragments.HistoryFragment;
import com.galbetix.whocall.fragments.RequestPhoneFragment;
import com.galbetix.whocall.util.InfoSearchManager;
import com.galbetix.whocall.util.PrefUtils;

/**
 * Main screen with three tabs: number search, call and SMS history, blocked calls and SMS. The
 * search tab is built once the country list is loaded.
 */
public class MainActivity extends AppCompatActivity {

    private static final String PREF_SHOW_POPUP = "showPopup";
    private static final String PREF_BLOCK_NOTIFICATION = "block_notification";

    /**
     * The running main screen, told by AppInfo when the country list is ready.
     */
    private static MainActivity mRunning;

    private TabLayout mTabs;
    private ProgressDialog mPreloaderDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Any earlier instance is replaced here, and updateRequestPhone reads mTabs through this
        // reference.
        mRunning = this;

        mTabs = (TabLayout) findViewById(R.id.tabs);
        mTabs.addTab(mTabs.newTab().setText(R.string.tab_search));
        mTabs.addTab(mTabs.newTab().setText(R.string.tab_history));
        mTabs.addTab(mTabs.newTab().setText(R.string.tab_blocked));
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
                // Looked up only after showTab, because its commitNow has already put the new
                // fragment in the container.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof RequestPhoneFragment) {
                    ((RequestPhoneFragment) fragment).updateFocus();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first added tab is selected before the listener is attached, so it is shown by this
        // call; position 0 stays empty if the country list is not loaded yet.
        showTab(mTabs.getSelectedTabPosition());

        // Shown only on a fresh start, since after a configuration change the fragment manager
        // brings the dialog back itself. With setCancelable false, back and outside touches do not
        // close it.
        if (!PrefUtils.getConfirmation(this) && savedInstanceState == null) {
            ConfirmationDialogFragment confirmation = new ConfirmationDialogFragment();
            confirmation.setCancelable(false);
            confirmation.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any loading dialog still open when the screen returns to the foreground is closed.
        setPreloaderDialogVisibility(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance may already have replaced the reference, so it is cleared only while it
        // still points here.
        if (mRunning == this) {
            mRunning = null;
        }
    }

    /**
     * Puts the tab's fragment in the container. The search tab stays empty until the country list
     * is loaded.
     */
    private void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            // Returning leaves the container untouched, so the fragment of the last tab stays
            // visible under the search tab until updateRequestPhone calls this again.
            if (!((AppInfo) getApplication()).isPhoneMasksDownloaded()) {
                return;
            }
            fragment = new RequestPhoneFragment();
        } else if (position == 1) {
            fragment = new HistoryFragment();
        } else {
            fragment = new BlockListHistoryFragment();
        }
        // The replace runs at once, so onTabSelected can find the new fragment right after. It
        // also does not throw when it runs after the state was saved, for example when the country
        // list arrives while the screen is stopped.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .commitNowAllowingStateLoss();
    }

    /**
     * Rebuilds the search tab of the running main screen when it is the one shown.
     */
    public static void updateRequestPhone() {
        // Only the search tab depends on the country list, so nothing happens on the other tabs;
        // the search tab is built fresh when the user picks it later.
        if (mRunning != null && mRunning.mTabs.getSelectedTabPosition() == 0) {
            mRunning.showTab(0);
        }
    }

    public View getMainView() {
        return findViewById(R.id.main_root);
    }

    /**
     * Cancelling the preloader keeps a late answer from opening a screen.
     */
    public void setPreloaderDialogVisibility(boolean visible) {
        if (visible) {
            // Built on first use and reused by later calls.
            if (mPreloaderDialog == null) {
                mPreloaderDialog = new ProgressDialog(this);
                mPreloaderDialog.setMessage(getString(R.string.loading));
                mPreloaderDialog.setCancelable(true);
                mPreloaderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        InfoSearchManager.setIsCanceled(true);
                    }
                });
            }
            mPreloaderDialog.show();
        } else if (mPreloaderDialog != null) {
            mPreloaderDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When neither preference has been saved, the default of 0 shows the popup item checked
        // and the notification item unchecked.
        menu.findItem(R.id.menu_show_popup).setChecked(PrefUtils.getPrefInt(this, PREF_SHOW_POPUP, 0) == 0);
        menu.findItem(R.id.menu_block_notification).setChecked(
                PrefUtils.getPrefInt(this, PREF_BLOCK_NOTIFICATION, 0) == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * showPopup 0 shows the caller popup; block_notification 1 notifies about blocked calls and SMS.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new state is the opposite of the shown check mark. For example, tapping the checked
        // popup item gives false, so showPopup is saved as 1.
        boolean checked = !item.isChecked();
        switch (item.getItemId()) {
            case R.id.menu_show_popup:
                item.setChecked(checked);
                PrefUtils.saveIntPref(this, PREF_SHOW_POPUP, checked ? 0 : 1);
                return true;
            case R.id.menu_block_notification:
                item.setChecked(checked);
                PrefUtils.saveIntPref(this, PREF_BLOCK_NOTIFICATION, checked ? 1 : 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
