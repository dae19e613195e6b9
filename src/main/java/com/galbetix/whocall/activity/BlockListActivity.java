package com.galbetix.whocall.activity;

import android.os.Bundle;

import com.galbetix.whocall.R;
import com.galbetix.whocall.fragments.BlockListFragment;

/**
 * Shows the blocked numbers and the block settings of BlockListFragment on a screen of their own.
 */
public class BlockListActivity extends InAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_list);
        setupActionBar();
        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.blockListContainer, new BlockListFragment())
                    .commit();
        }
    }
}
