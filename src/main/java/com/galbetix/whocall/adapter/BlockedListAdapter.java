/*
 * Shows blocked numbers, each with a label for its block mode and with the contact name when the
 * number matches a contact. getView resolves the name through the contacts PhoneLookup provider on
 * each bind and caches it on the entity. The row's menu icon stores the row index in mPosition and
 * opens showDialog. The dialog sets the call and SMS block flags or deletes the entry, writes the
 * change through BlockManager, and then refreshes the list.
 */
package com.galbetix.whocall.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.database.BlockManager;
import com.galbetix.whocall.dto.BlockDBEntity;

import java.util.ArrayList;

public class BlockedListAdapter extends BaseAdapter {
    /**
     * Index of the row whose menu was last clicked. showDialog's handler reads it, so showDialog
     * must follow a menu click that set it.
     */
    private int mPosition = -1;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<BlockDBEntity> mBlockedList;

    public BlockedListAdapter(Context context, ArrayList<BlockDBEntity> list) {
        this.mContext = context;
        this.mBlockedList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mBlockedList.size();
    }

    @Override
    public BlockDBEntity getItem(int position) {
        return mBlockedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        view = mInflater.inflate(R.layout.item_blocked, null);
        final TextView blockedTextView = (TextView) view.findViewById(R.id.item_blocked_phone_tv);
        final TextView blockedInfoTextView = (TextView) view.findViewById(R.id.item_blocked_info_tv);
        // Block states 0, 1 and 2 pick the matching entry of block_dialog_array as the label. That
        // is the same array the dialog offers, so the label reads like the option that sets it.
        // Other states leave the label as inflated.
        switch (mBlockedList.get(position).getBlockState()) {
            case 0:
                blockedInfoTextView.setText(mContext.getResources().getStringArray(R.array.block_dialog_array)[0]);
                break;
            case 1:
                blockedInfoTextView.setText(mContext.getResources().getStringArray(R.array.block_dialog_array)[1]);
                break;
            case 2:
                blockedInfoTextView.setText(mContext.getResources().getStringArray(R.array.block_dialog_array)[2]);
                break;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.item_blocked_iv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPosition = position;
                showDialog();
            }
        });

        //getting name
        String phone=mBlockedList.get(position).getNumber();
        // The lookup URI filters by the number, and the selection also requires the stored number
        // to equal it exactly, so a contact saved in a different format gives no name.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        Cursor cursor = mContext.getContentResolver().query(phoneUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, ContactsContract.PhoneLookup.NUMBER + "=?", new String[] { phone }, null);

        if(cursor.getCount()>0) {
            cursor.moveToFirst();
            // The name is written into the entity only when a match is found, so a later failed
            // lookup keeps the earlier name.
            mBlockedList.get(position).setName( cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)));
        }

        cursor.close();
        // A name that no lookup ever set stays null, and the row falls back to the raw number.
        if (mBlockedList.get(position).getName() != null) {
            blockedTextView.setText(mBlockedList.get(position).getName());
        } else {
            blockedTextView.setText(mBlockedList.get(position).getNumber());
        }

        return view;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(mContext.getResources().getStringArray(R.array.block_dialog_array), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Option 0 blocks both calls and SMS, option 1 only calls, and option 2
                        // only SMS. Each case sets both flags and then persists the entity through
                        // BlockManager.updateBlockState.
                        mBlockedList.get(mPosition).setBlock_call(1);
                        mBlockedList.get(mPosition).setBlock_sms(1);
                        BlockManager.updateBlockState(mBlockedList.get(mPosition));
                        break;
                    case 1:
                        mBlockedList.get(mPosition).setBlock_call(1);
                        mBlockedList.get(mPosition).setBlock_sms(0);
                        BlockManager.updateBlockState(mBlockedList.get(mPosition));
                        break;
                    case 2:
                        mBlockedList.get(mPosition).setBlock_call(0);
                        mBlockedList.get(mPosition).setBlock_sms(1);
                        BlockManager.updateBlockState(mBlockedList.get(mPosition));
                        break;
                    case 3:
                        // The database row is deleted before the list item, since its id is read
                        // from the list entry at mPosition.
                        BlockManager.deleteBlockedNumber(mBlockedList.get(mPosition).getId());
                        mBlockedList.remove(mPosition);
                        break;
                }
                // This runs for every option, so changed labels and a removed row show at once.
                notifyDataSetChanged();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
