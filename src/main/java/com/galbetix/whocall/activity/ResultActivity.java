package com.galbetix.whocall.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.database.FieldsNameStorage;
import com.galbetix.whocall.database.PhonesManager;
import com.galbetix.whocall.util.FreeVersionLimits;
import com.galbetix.whocall.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Screen for a number the lookup service knows. InfoSearchManager passes the field names as
 * key0..keyN extras (an index may be skipped) and each field's value as an extra named after the
 * field. The free version shows paid fields as a placeholder and offers the full version. Notes
 * and comments work as on NoResultActivity.
 */
public class ResultActivity extends InAppActivity {

    private TextView searchNumber;
    private LinearLayout resultFields;
    private FrameLayout shareButton;
    private Button wantMoreButton, internetSearchButton;
    /**
     * Field names from the key extras, in index order, each once.
     */
    private Set<String> keys;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_activity);
        keys = readKeys();
        initView();
        bindInfo();
        setupActionBar();
    }

    /**
     * Collects every key&lt;i&gt; extra present. Each key extra comes with a value extra, so the
     * highest index is below the number of extras even when an index was skipped. A field named
     * under two indexes is kept once, at its first place.
     */
    private Set<String> readKeys() {
        Set<String> result = new LinkedHashSet<>();
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return result;
        }
        int i = 0;
        while (i < extras.size()) {
            String key = extras.getString("key" + i);
            if (key != null) {
                result.add(key);
            }
            i++;
        }
        return result;
    }

    /**
     * initialize view
     */
    private void initView() {
        // The widgets live in the header, which is added to the comment list, so the details
        // scroll together with the comments.
        final View header = getLayoutInflater().inflate(R.layout.result_header, null, false);
        searchNumber = (TextView) header.findViewById(R.id.searchNumber);
        resultFields = (LinearLayout) header.findViewById(R.id.resultFields);
        shareButton = (FrameLayout) header.findViewById(R.id.shareResultButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInfo();
            }
        });
        initNotesAndComments(header);

        wantMoreButton = (Button) header.findViewById(R.id.wantMoreButton);
        internetSearchButton = (Button) header.findViewById(R.id.internetSearchButton);
        // The offer shows only in the free version and only when the result holds fields the
        // full version would reveal.
        if (!appInfo.isFullVersion() && FreeVersionLimits.isPhoneInfoForFullVersionFound(keys)) {
            wantMoreButton.setVisibility(View.VISIBLE);
            wantMoreButton.setText(getString(R.string.result_want_more_options_button_title));
            wantMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFullVersionBenefitsDialog();
                }
            });
        }
        internetSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWebActivity(ResultActivity.this,
                        getIntent().getStringExtra("phone"));
            }
        });
    }

    /**
     * Shows the number and one labelled row per field. The free version takes its values from
     * FreeVersionLimits, so paid fields read as the hidden-value placeholder; the full version
     * shows the values from the intent.
     */
    private void bindInfo() {
        searchNumber.setText(getIntent().getStringExtra("phone"));
        Collection<String> shownKeys = new ArrayList<>(keys);
        Bundle values;
        if (appInfo.isFullVersion()) {
            FreeVersionLimits.removeUnnecessaryKeys(shownKeys, appInfo);
            values = getIntent().getExtras();
        } else {
            values = FreeVersionLimits.hideFieldsInFreeVersion(getIntent().getExtras(), shownKeys,
                    appInfo);
        }
        resultFields.removeAllViews();
        for (String key : shownKeys) {
            String value = values.getString(key);
            if (key.equals("phone") || value == null) {
                continue;
            }
            View row = getLayoutInflater().inflate(R.layout.item_result_field, resultFields, false);
            ((TextView) row.findViewById(R.id.fieldName)).setText(FieldsNameStorage.getFieldName(key));
            ((TextView) row.findViewById(R.id.fieldValue)).setText(value);
            resultFields.addView(row);
        }
    }

    /**
     * Sends the fields the current version may share, with their real values and the number
     * first, by e-mail.
     */
    private void shareInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        String phone = getIntent().getStringExtra("phone");
        if (phone != null) {
            info.put("phone", phone);
        }
        for (String key : FreeVersionLimits.removeUnnecessaryKeys(new ArrayList<>(keys), appInfo)) {
            String value = getIntent().getStringExtra(key);
            if (value != null && !info.containsKey(key)) {
                info.put(key, value);
            }
        }
        Utils.sendReceivedInfoByEmail(info, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Comments are fetched again each time the user returns to the screen.
        updateComments();
        if (getIntent().getStringExtra("phone") != null) {
            PhonesManager.addPhone(getIntent().getStringExtra("phone"));
        }
    }
}
