/*
 * Shows the result of a phone number lookup, reading the number, an optional region and country,
 * and a list of web search hits from the launching Intent's extras. onCreate builds the list and
 * its header first, then fills them, then sets up the action bar. The adapter is given the same
 * ArrayList that setFoundedInfoFields fills afterwards, and notifyDataSetChanged makes the list
 * show it. Tapping a hit opens its URL in a browser.
 */
package com.galbetix.whocall.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.adapter.SearchAdapter;
import com.galbetix.whocall.dto.SearchItem;

import java.util.ArrayList;

public class ResultGoogleActivity extends InAppActivity {

    /**
     * These views live in the list header, not the activity layout, so they are looked up on the
     * inflated header in initView.
     */
    private TextView searchNumber, regionInfo, countryInfo;
    private LinearLayout regionField, countryField;

    private ArrayList<SearchItem> searchItems;
    private SearchAdapter searchAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_activity);
        // initView must run before setFoundedInfoFields, which writes into the views and the list
        // that initView creates.
        initView();
        setFoundedInfoFields();
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void initView() {
        ListView list = (ListView) findViewById(R.id.resultList);
        // The header is added to the list, so it scrolls with the results and takes adapter
        // position 0.
        View header = getLayoutInflater().inflate(R.layout.result_google_header, null, false);

        searchNumber = (TextView) header.findViewById(R.id.searchNumber);

        regionField = (LinearLayout) header.findViewById(R.id.regionField);
        countryField = (LinearLayout) header.findViewById(R.id.countyField);

        regionInfo = (TextView) header.findViewById(R.id.regionInfo);
        countryInfo = (TextView) header.findViewById(R.id.countryInfo);

        list.setBackgroundColor(Color.WHITE);
        list.setDivider(getResources().getDrawable(R.drawable.call_list_divider));
        list.addHeaderView(header);

        searchItems = new ArrayList<SearchItem>();
        searchAdapter = new SearchAdapter(ResultGoogleActivity.this, searchItems);
        list.setAdapter(searchAdapter);
        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view, so items are shifted by one
                if (position != 0) {
                    // Positions after the header map back by one: position 3 reads searchItems
                    // index 2.
                    String url = searchItems.get(position - 1).getUrl();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });
    }

    private void setFoundedInfoFields() {
        searchNumber.setText(getIntent().getStringExtra("phone"));

        String region = getIntent().getStringExtra("region");
        // The region and country rows are made visible only when their extra is present; otherwise
        // they keep the visibility set in the layout.
        if (region != null) {
            regionField.setVisibility(View.VISIBLE);
            regionInfo.setText(region);
        }
        String country = getIntent().getStringExtra("country");
        if (country != null) {
            countryField.setVisibility(View.VISIBLE);
            countryInfo.setText(country);
        }

        // A missing "size" gives 0, so no hits are added. Every "title" + i and "content" + i
        // extra below that count must be present, because replaceAll is called on each.
        int size = getIntent().getIntExtra("size", 0);
        for (int i = 0; i < size; i++) {
            SearchItem item = new SearchItem();
            // bold tags are removed, keeping the text they mark
            item.setTitle(getIntent().getStringExtra("title" + i).replaceAll("<b>([^<]*)</b>", "$1"));
            // For example, "<b>555</b> line" becomes "555 line". A tag wrapping other markup
            // stays, because [^<]* cannot cross a '<'.
            item.setContent(getIntent().getStringExtra("content" + i).replaceAll("<b>([^<]*)</b>", "$1"));
            item.setUrl(getIntent().getStringExtra("url" + i));
            // Hits whose URL starts with "ftp" are dropped, so the list can hold fewer than size
            // entries.
            if (!item.getUrl().startsWith("ftp")) {
                searchItems.add(item);
            }
        }
        searchAdapter.notifyDataSetChanged();
    }
}
