/*
 * Shows the result screen for a phone number: it inflates a header view, wires its share, upgrade
 * and web-search buttons, and on every resume fills in the number and any optional details from
 * the launching intent's string extras. initView runs once from onCreate, and bindInfo later
 * writes into the views that initView looked up, so that order must hold. After binding, a
 * non-null number is passed to PhonesManager.addPhone.
 */
package com.galbetix.whocall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbetix.whocall.R;
import com.galbetix.whocall.database.PhonesManager;

public class NoResultActivity extends InAppActivity {

	private TextView searchCounter, searchNumber, regionInfo, cityInfo,
			districtInfo, descInfo, operatorInfo, countryInfo;
	private LinearLayout regionField, cityField, districtField, descField,
			countryField, operatorField;
	private FrameLayout shareButton;
	private Button wantMoreButton, internetSearchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_result_activity);
		initView();
		setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home item takes the same path as the back key, so it also reaches the
		// finish call in onBackPressed.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * initialize view
	 */
	private void initView() {
		final View header = getLayoutInflater().inflate(R.layout.noresheader,
				null, false);
		searchNumber = (TextView) header.findViewById(R.id.searchNumberNoRes);
		shareButton = (FrameLayout) header.findViewById(R.id.shareButton);
		// Share opens TellAboutActivity with "myself" set to false and forwards this activity's
		// own "phone" extra unchanged, which may be null.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(NoResultActivity.this,
						TellAboutActivity.class);
				it.putExtra("myself", false);
				it.putExtra("phone",
						NoResultActivity.this.getIntent().getStringExtra(
								"phone"));
				startActivity(it);
			}
		});
		searchCounter = (TextView) header.findViewById(R.id.searchCounter);
		regionInfo = (TextView) header.findViewById(R.id.regionInfo);
		cityInfo = (TextView) header.findViewById(R.id.cityInfo);
		districtInfo = (TextView) header.findViewById(R.id.districtInfo);
		descInfo = (TextView) header.findViewById(R.id.descInfo);
		operatorInfo = (TextView) header.findViewById(R.id.operatorInfo);
		countryInfo = (TextView) header.findViewById(R.id.countryInfo);
		regionField = (LinearLayout) header.findViewById(R.id.regionField);
		cityField = (LinearLayout) header.findViewById(R.id.cityField);
		districtField = (LinearLayout) header.findViewById(R.id.districtField);
		descField = (LinearLayout) header.findViewById(R.id.descField);
		countryField = (LinearLayout) header.findViewById(R.id.countyField);
		operatorField = (LinearLayout) header.findViewById(R.id.operatorField);
		initNotesAndComments(header);

		wantMoreButton = (Button) header.findViewById(R.id.wantMoreButton);
		internetSearchButton = (Button) header
				.findViewById(R.id.internetSearchButton);

		// The upgrade button and its divider are made visible only when appInfo reports no full
		// version. Otherwise they keep whatever visibility the layout gives them, and the button
		// gets no click listener.
		if (!appInfo.isFullVersion()) {
			wantMoreButton.setVisibility(View.VISIBLE);
			header.findViewById(R.id.want_more_buttin_divider).setVisibility(
					View.VISIBLE);
			wantMoreButton.setText(getString(R.string.result_want_more_options_button_title));
			wantMoreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showFullVersionBenefitsDialog();
				}
			});
		}

		// Web search hands the raw "phone" extra to WebViewActivity.startWebActivity without
		// checking it for null.
		internetSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.startWebActivity(NoResultActivity.this,
						getIntent().getStringExtra("phone"));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindInfo();
		// This runs on every resume, not just the first launch, so the number is passed to
		// addPhone each time the screen comes back to the foreground.
		if (getIntent().getStringExtra("phone") != null)
			PhonesManager.addPhone(getIntent().getStringExtra("phone"));
	}

	/**
	 * binding info from Intent to activity parts
	 */
	private void bindInfo() {
		searchNumber.setText(getIntent().getStringExtra("phone"));
		String count = getIntent().getStringExtra("count");
		// A missing count or the exact string "0" leaves the counter as it was. For example, count
		// "5" turns each literal "count" inside the requested_count text into "5", because
		// String.replace substitutes every occurrence.
		if ((count != null) && !count.equals("0")) {
			searchCounter.setVisibility(View.VISIBLE);
			searchCounter.setText(getString(R.string.requested_count).replace(
					"count", getIntent().getStringExtra("count")));
		}
		// Each detail row is only ever switched to visible, never back to hidden. A row shown once
		// stays shown on later resumes even if its extra is absent.
		String region = getIntent().getStringExtra("region");
		if (region != null) {
			regionField.setVisibility(View.VISIBLE);
			regionInfo.setText(region);
		}
		String city = getIntent().getStringExtra("city");
		if (city != null) {
			cityField.setVisibility(View.VISIBLE);
			cityInfo.setText(city);
		}
		String district = getIntent().getStringExtra("district");
		if (district != null) {
			districtField.setVisibility(View.VISIBLE);
			districtInfo.setText(district);
		}
		String desc = getIntent().getStringExtra("desc");
		if (desc != null) {
			descField.setVisibility(View.VISIBLE);
			descInfo.setText(desc);
		}
		String country = getIntent().getStringExtra("country");
		if (country != null) {
			countryField.setVisibility(View.VISIBLE);
			countryInfo.setText(country);
		}
		String operator = getIntent().getStringExtra("operator");
		if (operator != null) {
			operatorField.setVisibility(View.VISIBLE);
			operatorInfo.setText(operator);
		}
		// Comments are refreshed after the detail fields, on every bind.
		updateComments();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// finish is called explicitly after the default back handling, and the home menu item also
		// ends up here.
		finish();
	}

}
