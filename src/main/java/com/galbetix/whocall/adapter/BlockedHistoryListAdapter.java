/*
 * Lists block-history entries, each row showing its date, its phone number and an icon chosen by
 * its type, and lets the user act on an entry through a menu dialog. getView builds each row and
 * wires its menu icon. Clicking the icon records the row's position in mPosition and calls
 * showDialog with that row's entity. The dialog can place a call, open an SMS, show the stored
 * message content, or delete the entry. Deletion reads mPosition, so it depends on a menu click
 * having set it first.
 */
package com.galbetix.whocall.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.database.BlockHistoryManager;
import com.galbetix.whocall.dto.BlockHistoryDBEntity;
import com.galbetix.whocall.util.DialogsUtil;

import java.util.ArrayList;

public class BlockedHistoryListAdapter extends BaseAdapter {
    /**
     * Index of the row whose menu was last opened, and -1 until a menu is clicked. Only the delete
     * confirmation reads it.
     */
    private int mPosition = -1;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The constructor stores the caller's list reference, so removals in the delete path also
     * change the caller's list.
     */
    private ArrayList<BlockHistoryDBEntity> mBlockedList;

    public BlockedHistoryListAdapter(Context context, ArrayList<BlockHistoryDBEntity> list) {
        this.mContext = context;
        this.mBlockedList = list;
        mInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return mBlockedList.size();
    }

    @Override
    public BlockHistoryDBEntity getItem(int position) {
        return mBlockedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they shift when an entry above them is removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call and the recycled view is ignored, so no view state
        // carries over between rows.
        view = mInflater.inflate(R.layout.item_blocked_hitory, null);
        final TextView blockedPhone = (TextView) view.findViewById(R.id.item_blocked_phone_tv);
        final ImageView typeImageView = (ImageView) view.findViewById(R.id.item_blocked_type_iv);
        final TextView timeTextView = (TextView) view.findViewById(R.id.item_blocked_history_time_tv);
        final ImageView itemMenu=(ImageView)view.findViewById(R.id.item_blocked_iv);

        timeTextView.setText(mBlockedList.get(position).getDate());
        blockedPhone.setText(mBlockedList.get(position).getPhone());

        itemMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPosition=position;
                showDialog(mContext,mBlockedList.get(position));
            }
        });

        // Type 0 gets the incoming-call icon and type 1 the other icon. Any other type sets no
        // image, because there is no default branch.
        switch (mBlockedList.get(position).getType()) {
            case 0:
                typeImageView.setImageResource(R.drawable.ic_call_in);
                break;
            case 1:
                typeImageView.setImageResource(R.drawable.number_found_send_by_email);
        }

        return view;
    }

    /**
     * Type 1 entries get a different item list from the others. Item positions 0, 1, 2 and 3 map
     * to call, SMS, delete confirmation and message view, and which of these can be picked depends
     * on the length of the chosen string array.
     */
    public void showDialog(final Context context, final BlockHistoryDBEntity entity) {
        String[] list;
        if (entity.getType() == 1) {
            list = mContext.getResources().getStringArray(R.array.block_history_content);
        } else {
            list = mContext.getResources().getStringArray(R.array.block_history_dialog_array);
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // ACTION_CALL dials at once instead of opening the dialer, which Android
                        // allows only when call permission has been granted.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" +  entity.getPhone()));
                        context.startActivity(callIntent);
                        break;
                    case 1:
                        String smsTo = "smsto:" +  entity.getPhone();
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
                        context.startActivity(smsIntent);
                        break;
                    case 3:
                        DialogsUtil.showDialog(context,context.getString(R.string.sms_contnet),entity.getContent(),null);
                        break;
                    case 2:
                        DialogsUtil.showDialog(context, context.getString(R.string.remove_this_number), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The database row is removed by id first and the list entry
                                // second, because the id is read from the list entry at mPosition.
                                // Removing the list entry first would make that read return the
                                // following entry. notifyDataSetChanged then redraws the list.
                                BlockHistoryManager.remove(mBlockedList.get(mPosition).getId());
                                mBlockedList.remove(mPosition);
                                notifyDataSetChanged();
                            }
                        });
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
