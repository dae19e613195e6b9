/*
 * Fills history rows from either of two cursor shapes. A four-column cursor is treated as SMS and
 * read through address, body and date; any other cursor is treated as the call log and read
 * through type, name, number, duration and date. bindView picks the shape by column count, and
 * getNumber uses the same test so the menu handler reads the right number column. Each row's menu
 * icon carries its cursor position, and a click fetches that row again and passes its number to
 * HistoryFragment.showDialog.
 */
package com.galbetix.whocall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.fragments.HistoryFragment;

public class LastCallCursorAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    /**
     * Localized prefix for durations, read once so that getDuration doesn't fetch it for each row.
     */
    private String durationText;
    private Context context;

    public LastCallCursorAdapter(Context context) {
        // Starts with no cursor and flags 0, so there is no automatic requery and the caller must
        // swap in a cursor.
        super(context, null, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
        durationText = context.getResources().getString(R.string.duration);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.last_call_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.itemCallType = (ImageView) view.findViewById(R.id.itemIcCallState);
        holder.itemPhoneNumber = (TextView) view.findViewById(R.id.itemNumber);
        holder.itemDuration = (TextView) view.findViewById(R.id.itemDuration);
        holder.itemCallTime = (TextView) view.findViewById(R.id.itemTime);
        holder.itemMenu = (ImageView) view.findViewById(R.id.last_call_item_iv);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Exactly four columns selects the SMS layout: the SMS icon, the contact name or the
        // address, the message body in the duration slot, and a relative time.
        if (cursor.getColumnCount() == 4) {
            holder.itemCallType.setImageDrawable(context.getResources().getDrawable(R.drawable.number_found_send_by_email));
            holder.itemPhoneNumber.setText(getName(cursor.getString(cursor.getColumnIndex("address"))));
            holder.itemDuration.setText(cursor.getString(cursor.getColumnIndex("body")));
            holder.itemCallTime.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("date"))));
        } else {
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // Incoming, outgoing and missed calls get their icons. Other types show none, so a
            // recycled view doesn't keep the previous row's icon.
            switch (type) {
                case CallLog.Calls.INCOMING_TYPE:
                    holder.itemCallType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_in));
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    holder.itemCallType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_out));
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    holder.itemCallType.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_call_missed));
                    break;
                default:
                    holder.itemCallType.setImageDrawable(null);
                    break;
            }
            String name = cursor.getString(cursor.getColumnIndex("name"));
            // An empty name is treated like a missing one, so the raw number shows.
            if (name != null && !name.isEmpty()) {
                holder.itemPhoneNumber.setText(name);
            } else {
                holder.itemPhoneNumber.setText(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
            }
            holder.itemDuration.setText(getDuration(cursor.getLong(cursor.getColumnIndex("duration"))));
            // The third argument, 6000 ms, is the minimum resolution. Because it is under a
            // minute, spans shorter than a minute are still reported in seconds.
            holder.itemCallTime.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex("date")), System.currentTimeMillis(), 6 * 1000));
        }
        // The position is stored on the view because the listener outlives this bind. Reading the
        // tag at click time gives the row that the view shows at that moment.
        holder.itemMenu.setTag(cursor.getPosition());
        holder.itemMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] list = context.getResources().getStringArray(R.array.dialog_array);
                int position = (Integer) v.getTag();
                // CursorAdapter.getItem moves the adapter's cursor to that position and returns
                // it, so getNumber reads the clicked row.
                Cursor cursor = (Cursor) getItem(position);
                HistoryFragment.showDialog(context, list, getNumber(cursor));
            }
        });
    }

    /**
     * Takes seconds and formats them as minutes and seconds. For example, 125 s shows as " 02:05"
     * after durationText, in any time zone.
     */
    public String getDuration(long duration) {
        return durationText + String.format(" %02d:%02d", duration / 60, duration % 60);

    }

    /**
     * Uses the same four-column test as bindView, so both agree on which column holds the number.
     */
    public static String getNumber(Cursor cursor) {
        if (cursor.getColumnCount() == 4) {
            return cursor.getString(cursor.getColumnIndex("address"));
        } else {
            return cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        }
    }

    /**
     * Starts from the number itself and returns it unchanged when no contact matches, so an SMS
     * row with an unknown sender shows its address.
     */
    private String getName(String number) {
        String name = number;
        final Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(phoneUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // Only the first matching contact's name is used.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        cursor.close();
        return name;
    }

    static class ViewHolder {
        ImageView itemCallType;
        TextView itemPhoneNumber;
        TextView itemDuration;
        TextView itemCallTime;
        ImageView itemMenu;
    }
}
