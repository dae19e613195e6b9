/*
 * Shows the blocked-call history from BlockHistoryManager, with a footer that clears it when there
 * are more than ten entries. It also has a closable notice header on KitKat and later, and a link
 * to BlockListActivity. The history is held in a static list: onCreate replaces it, and the static
 * update() refills it in place. onResume asks the adapter to redraw.
 */
package com.galbetix.whocall.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.BlockListActivity;
import com.galbetix.whocall.adapter.BlockedHistoryListAdapter;
import com.galbetix.whocall.database.BlockHistoryManager;
import com.galbetix.whocall.dto.BlockHistoryDBEntity;

import java.util.ArrayList;

public class BlockListHistoryFragment extends BaseListFragment {
    public static final String PREF_SHOW_SMS_NOTIFICATION = "sms_notification";

    private BlockedHistoryListAdapter mAdapter;
    /**
     * Static, so it outlives fragment instances and can be refilled by update() without a fragment
     * reference.
     */
    private static ArrayList<BlockHistoryDBEntity> blockedHistoryList = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; mAdapter must already exist, which onCreate guarantees.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blockedHistoryList = BlockHistoryManager.read();
        mAdapter = new BlockedHistoryListAdapter(getActivity(), blockedHistoryList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_block_history, container, false);
        // The list adapter is set on the view's android.R.id.list ListView below rather than
        // through setListAdapter.
        setAdapterItemClick(mAdapter);

        final ListView list = (ListView) view.findViewById(android.R.id.list);
        // Checked once per view build: 11 entries add the footer, 10 do not, and after clearing,
        // the footer stays until the view is rebuilt.
        if (blockedHistoryList.size() > 10) {
            View footerView = inflater.inflate(R.layout.footer_view, null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                        public void onClick(View view) {
                            // Deletes the stored history first, then empties the in-memory list
                            // and redraws.
                            BlockHistoryManager.removeAll();
                            blockedHistoryList.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                    });
            // Added before setAdapter, because before KitKat ListView only accepts footers added
            // before its adapter is set.
            list.addFooterView(footerView);
        }

        // Below KitKat the header is never made visible here.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // A stored 0 (or the default when the key is absent) shows the header; closing it
            // stores 1 in the same preferences file, so later views keep it hidden.
            int showNotification = getActivity().getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE).
                    getInt(PREF_SHOW_SMS_NOTIFICATION, 0);

            if (showNotification == 0) {
                final View headerView = view.findViewById(R.id.include_block);
                headerView.setVisibility(View.VISIBLE);
                ImageView closeImage = (ImageView) headerView.findViewById(R.id.closeNotificationImageView);
                closeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        headerView.setVisibility(View.GONE);
                        getActivity().getSharedPreferences("WhoCallingPreferences", Context.MODE_PRIVATE).edit().
                                putInt(PREF_SHOW_SMS_NOTIFICATION, 1).apply();
                    }
                });
            }
        }

        list.setAdapter(mAdapter);

        TextView textView = (TextView) view.findViewById(R.id.block_history_tv);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BlockListActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Clears and reloads the static list in place instead of assigning a new one, so the list
     * object onCreate created stays the same.
     */
    public static void update() {
        if (!blockedHistoryList.isEmpty()) {
            blockedHistoryList.clear();
        }

        blockedHistoryList.addAll(BlockHistoryManager.read());

    }

}
