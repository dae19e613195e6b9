/*
 * Turns each comment into a row of user name, text and date. Rows are inflated only when the list
 * view has none to reuse, and a reused row gets its cached text views back from its tag. Every
 * read goes to the list handed to setComments, which is kept as given and not copied.
 */
package com.galbetix.whocall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.dto.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comments the lookup service holds for a number. It starts empty; setComments puts the
 * loaded ones in, and the caller then notifies the list.
 */
public class CommentsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Starts empty, so getCount is 0 before any comments load. Passing null to setComments would
     * make getCount throw.
     */
    private List<Comment> mComments = new ArrayList<>();

    public CommentsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setComments(List<Comment> comments) {
        mComments = comments;
    }

    @Override
    public int getCount() {
        return mComments.size();
    }

    @Override
    public Comment getItem(int position) {
        return mComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever a different list is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false applies the row's layout params without
            // adding it; the ListView adds the row itself.
            convertView = mInflater.inflate(R.layout.item_comment, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.userName = (TextView) convertView.findViewById(R.id.commentUserName);
            viewHolder.text = (TextView) convertView.findViewById(R.id.commentText);
            viewHolder.date = (TextView) convertView.findViewById(R.id.commentDate);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Comment comment = mComments.get(position);
        viewHolder.userName.setText(comment.getUserName());
        viewHolder.text.setText(comment.getComment());
        viewHolder.date.setText(comment.getDate());
        return convertView;
    }

    /**
     * Caches the row's text views so a reused row avoids findViewById.
     */
    private static class ViewHolder {
        TextView userName;
        TextView text;
        TextView date;
    }
}
