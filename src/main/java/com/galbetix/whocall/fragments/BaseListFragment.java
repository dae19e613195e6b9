/*
 * Turns a tap on a list row into a phone-number lookup. A subclass registers its adapter through
 * setAdapterItemClick. On a click, the number is read from the row in a way that depends on that
 * adapter's runtime type. MainActivity's preloader is shown first, and then the number goes to
 * InfoSearchManager.searchInfo.
 */
package com.galbetix.whocall.fragments;

import android.database.Cursor;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galbetix.whocall.activity.MainActivity;
import com.galbetix.whocall.adapter.BlockedHistoryListAdapter;
import com.galbetix.whocall.adapter.BlockedListAdapter;
import com.galbetix.whocall.adapter.LastCallCursorAdapter;
import com.galbetix.whocall.util.InfoSearchManager;

public class BaseListFragment extends ListFragment {

    /**
     * Separate from the adapter ListFragment displays, and only written by setAdapterItemClick;
     * subclasses declare their own private mAdapter, which hides this one, so they must pass it
     * here.
     */
    public BaseAdapter mAdapter;
    /**
     * Kept between clicks, so if the adapter matches none of the three types, the previous number
     * (or null on the first click) is searched.
     */
    private String mNumber;

    public void setAdapterItemClick(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).setPreloaderDialogVisibility(true);
        }
        if (mAdapter instanceof BlockedListAdapter) {
            mNumber = ((BlockedListAdapter) mAdapter).getItem(position).getNumber();
        } else if (mAdapter instanceof BlockedHistoryListAdapter) {
            mNumber = ((BlockedHistoryListAdapter) mAdapter).getItem(position).getPhone();
        }

        // list positions for this adapter are shifted by one
        if (mAdapter instanceof LastCallCursorAdapter) {
            // For example, a tap on list position 1 reads adapter item 0.
            Cursor cursor = (Cursor) mAdapter.getItem(position - 1);
            mNumber = LastCallCursorAdapter.getNumber(cursor);
        }

        InfoSearchManager infoSearchManager = new InfoSearchManager(getActivity());
        infoSearchManager.searchInfo(mNumber);
    }
}
