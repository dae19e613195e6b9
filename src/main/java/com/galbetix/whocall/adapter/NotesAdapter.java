/*
 * Lists notes with their text and date. Tapping a note opens a three-button dialog, prefilled with
 * its text, that can save an edit or delete the note. Both actions write through NotesManager and
 * then call updateNotes on the owning activity, which must be a ResultActivity or a
 * NoResultActivity. The adapter never changes its own list, so the display updates only through
 * that call.
 */
package com.galbetix.whocall.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.activity.NoResultActivity;
import com.galbetix.whocall.activity.ResultActivity;
import com.galbetix.whocall.database.NotesManager;
import com.galbetix.whocall.dto.NotesDBEntity;
import com.galbetix.whocall.util.DialogsUtil;
import com.galbetix.whocall.util.OnInputChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NotesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<NotesDBEntity> mList;
    private ResultActivity mResultActivity;
    private NoResultActivity mNoResultActivity;
    private Context mContext;

    public NotesAdapter(Context context, ArrayList<NotesDBEntity> list) {
        mList = list;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        // Any Context that is not a ResultActivity is cast to NoResultActivity, so any other
        // Context fails here with a ClassCastException. Exactly one of the two activity fields
        // ends up set.
        if (context instanceof ResultActivity) {
            mResultActivity = (ResultActivity) context;
        } else {
            mNoResultActivity = (NoResultActivity) context;
        }


    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated fresh on every call, and convertView is never reused.
        View view = mInflater.inflate(R.layout.item_note, null);
        final TextView noteTextView = (TextView) view.findViewById(R.id.item_note_tv);
        TextView dateTextView = (TextView) view.findViewById(R.id.item_date_tv);
        noteTextView.setText(mList.get(position).getNote());
        dateTextView.setText(mList.get(position).getDate());
        // Delete action: removes the note by the id of the row captured in position, then has the
        // activity reload the notes.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NotesManager.removeNote(mList.get(position).getId());
                if (mResultActivity == null) {
                    mNoResultActivity.updateNotes();
                } else {
                    mResultActivity.updateNotes();
                }
            }
        };
        final OnInputChangedListener changedListener = new OnInputChangedListener() {
            @Override
            public void onInputChanged(String text) {
                // A new entity carrying only the row's id, the new text and the current time is
                // passed to NotesManager.editNote.
                final NotesDBEntity note = new NotesDBEntity();
                note.setId(mList.get(position).getId());
                note.setNote(text);
                // The date is reset on every edit. It is formatted as month/day with a 24-hour
                // time and has no year.
                final String date = new SimpleDateFormat("MM/dd HH:mm").format(new Date());
                note.setDate(date);
                NotesManager.editNote(note);
                if (mResultActivity == null) {
                    mNoResultActivity.updateNotes();
                } else {
                    mResultActivity.updateNotes();
                }
            }
        };

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled from the row's TextView, which getView set from the same
                // list entry.
                DialogsUtil.showThreeButtonDialog(mContext,
                        mContext.getString(R.string.edit_note), InputType.TYPE_CLASS_TEXT, noteTextView.getText().toString(), changedListener, clickListener);
            }
        });

        return view;
    }
}
