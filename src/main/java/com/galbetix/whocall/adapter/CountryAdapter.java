/*
 * Binds a country cursor to rows that show the country name and its code, both in Roboto Light.
 * The adapter starts with no cursor, so rows appear only after the caller supplies one. newView
 * caches the two TextViews in a ViewHolder tag, and bindView fills them from the
 * CountryManager.COUNTRY and CLEAN_MASK columns.
 */
package com.galbetix.whocall.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.database.CountryManager;

public class CountryAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    private Typeface tf;

    public CountryAdapter(Context context) {
        // Starts with a null cursor and with autoRequery set to true.
        super(context, null, true);
        this.inflater = LayoutInflater.from(context);
        // The font file is read from assets once here and reused for every row.
        this.tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.view_country,
                parent, false);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.countryName = (TextView) view.findViewById(R.id.countryName);
        viewHolder.countryCode = (TextView) view.findViewById(R.id.countryCode);
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.countryName.setTypeface(tf);
        viewHolder.countryCode.setTypeface(tf);
        // Both columns must be in the cursor. Otherwise getColumnIndex returns -1 and getString
        // fails.
        viewHolder.countryName.setText(cursor.getString(cursor.getColumnIndex(CountryManager.COUNTRY)));
        viewHolder.countryCode.setText(cursor.getString(cursor.getColumnIndex(CountryManager.CLEAN_MASK)));
    }

    private static class ViewHolder {
        TextView countryName;
        TextView countryCode;
    }
}
