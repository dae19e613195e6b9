/*
 * Turns each SearchItem into a row of title, content and URL. A row is inflated only when the list
 * view offers none to reuse. A reused row gets its cached text views back from its tag. getCount
 * and getView read the caller's list at each call.
 */
package com.galbetix.whocall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.dto.SearchItem;

import java.util.ArrayList;

/**
 * Lists web search results. It shows the caller's own list, so items the caller adds appear after
 * notifyDataSetChanged.
 */
public class SearchAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Kept as the caller's own ArrayList, not a copy; a null list makes getCount throw.
     */
    private ArrayList<SearchItem> mItems;

    public SearchAdapter(Context context, ArrayList<SearchItem> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SearchItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item inserted before a row changes that row's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_search, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.searchTitle);
            viewHolder.content = (TextView) convertView.findViewById(R.id.searchContent);
            viewHolder.url = (TextView) convertView.findViewById(R.id.searchUrl);
            convertView.setTag(viewHolder);
        } else {
            // The tag holds the holder set when this row was first inflated by this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SearchItem item = mItems.get(position);
        viewHolder.title.setText(item.getTitle());
        viewHolder.content.setText(item.getContent());
        viewHolder.url.setText(item.getUrl());
        return convertView;
    }

    /**
     * Caches the row's text views so a reused row avoids findViewById.
     */
    private static class ViewHolder {
        TextView title;
        TextView content;
        TextView url;
    }
}
