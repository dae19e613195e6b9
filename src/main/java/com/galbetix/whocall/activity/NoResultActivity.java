package com.galbetix.whocall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetix.whocall.R;
import com.galbetix.whocall.adapter.CommentsAdapter;
import com.galbetix.whocall.adapter.NotesAdapter;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.connection.CommentCallback;
import com.galbetix.whocall.connection.Request;
import com.galbetix.whocall.connection.RequestPostCallback;
import com.galbetix.whocall.database.NotesManager;
import com.galbetix.whocall.database.PhonesManager;
import com.galbetix.whocall.dto.Comment;
import com.galbetix.whocall.dto.NotesDBEntity;
import com.galbetix.whocall.util.DialogsUtil;
import com.galbetix.whocall.util.OnInputChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for one phone number, passed in the "phone" extra. It shows the details carried in the
 * intent, the locally stored notes for that number and the comments loaded from the server. It
 * also lets the user post a comment and add a note.
 */
public class NoResultActivity extends InAppActivity {

	private TextView searchCounter, searchNumber, regionInfo, cityInfo,
			districtInfo, descInfo, operatorInfo, countryInfo;
	private LinearLayout regionField, cityField, districtField, descField,
			countryField, operatorField;
	private FrameLayout shareButton, sendComment;
	private CommentsAdapter adapter;
	private EditText userNameInput, commentInput;
	private AppInfo appInfo;
	private NotesAdapter mNotesAdapter;
	private ArrayList<NotesDBEntity> listEntities;
	private LinearLayout noteContainer;
	private Button wantMoreButton, internetSearchButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_result_activity);
		appInfo = (AppInfo) getApplicationContext();
		initView();
		HashMap<String, String> params = new HashMap<>();
		params.put("infoScreen", "not found");
		setupActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		// All widgets below live in this header rather than the activity layout, so they are
		// looked up through it. The header is later added to the comment list, so the details
		// scroll together with the comments.
		final View header = getLayoutInflater().inflate(R.layout.noresheader,
				null, false);
		searchNumber = (TextView) header.findViewById(R.id.searchNumberNoRes);
		shareButton = (FrameLayout) header.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(NoResultActivity.this,
						TellAboutActivity.class);
				// Tells the next screen that the number is not the user's own.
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
		userNameInput = (EditText) header.findViewById(R.id.userNameInput);
		commentInput = (EditText) header.findViewById(R.id.commentInput);
		sendComment = (FrameLayout) header.findViewById(R.id.sendComment);
		sendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only comments of four or more characters are sent. For example, "abc" shows the
				// wrongComment toast and nothing is posted.
				if (commentInput.getText().toString().length() > 3) {
					// fill params with comment and user name
					final Map<String, String> params = new HashMap<>();
					params.put("user_name", userNameInput.getText().toString());
					params.put("phone",
							getIntent().getStringExtra("phone"));
					params.put("user_imei", AppInfo.getIMEI());
					params.put("comment", commentInput.getText()
							.toString());
					// sending comment to the server
					Request.postInfo(params, new RequestPostCallback() {
						@Override
						public void onSuccess() {
							HashMap<String, String> params = new HashMap<>();
							params.put("result", "success");
							Toast.makeText(NoResultActivity.this,
									getText(R.string.comment_success),
									Toast.LENGTH_SHORT).show();

						}

						@Override
						public void onFailure() {
							HashMap<String, String> params = new HashMap<>();
							params.put("result", "failure");
							// A failed post is only logged. The user gets no message and the typed
							// comment stays in the field.
							Log.e("InAppActivity", "onFailure: ");
						}
					});
				} else {
					Toast.makeText(NoResultActivity.this,
							getText(R.string.wrongComment),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		noteContainer = (LinearLayout) header.findViewById(R.id.noteContainer);
		CheckBox hideNoteCheckBox = (CheckBox) header
				.findViewById(R.id.hide_note_chk);
		hideNoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking hides both the note list and the add-note row. Unchecking brings both
				// back.
				if (isChecked) {
					noteContainer.setVisibility(View.GONE);
					header.findViewById(R.id.add_note_rl).setVisibility(
							View.GONE);
				} else {
					noteContainer.setVisibility(View.VISIBLE);
					header.findViewById(R.id.add_note_rl).setVisibility(
							View.VISIBLE);
				}
			}
		});
		listEntities = new ArrayList<>();
		listEntities = NotesManager.readNotes(getIntent().getStringExtra(
				"phone"));
		RelativeLayout addNoteLayout = (RelativeLayout) header
				.findViewById(R.id.add_note_rl);
		addNoteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show dialog to allow adding the note
				DialogsUtil.showInputDialog(NoResultActivity.this,
						getString(R.string.add_note),
						InputType.TYPE_CLASS_TEXT,
						"", new OnInputChangedListener() {
							@Override
							public void onInputChanged(String input) {
								// An empty dialog input adds nothing.
								if (input.length() != 0) {
									// create note instance and update notes
									NotesDBEntity note = new NotesDBEntity();
									note.setPhone(getIntent()
											.getStringExtra("phone"));
									note.setNote(input);
									// The local time is stored without a year, for example "03/07
									// 14:05".
									String currentTime = new SimpleDateFormat(
											"MM/dd HH:mm").format(new Date());
									note.setDate(currentTime);
									NotesManager.addNote(note);
									// Notes are reloaded from storage rather than appended, so the
									// list matches what NotesManager holds.
									updateNotes();
								}
							}
						});
			}
		});
		mNotesAdapter = new NotesAdapter(this, listEntities);
		// add all the notes to parent element of type LinearLayout
		for (int currentPos = 0; currentPos < listEntities.size(); currentPos++) {
			noteContainer.addView(mNotesAdapter.getView(currentPos, null, null));
		}
		ListView list = (ListView) findViewById(R.id.resultList);
		// On older Android versions, header views had to be added before setAdapter.
		list.addHeaderView(header);
		adapter = new CommentsAdapter(this);
		list.setAdapter(adapter);

		wantMoreButton = (Button) header.findViewById(R.id.wantMoreButton);
		internetSearchButton = (Button) header
				.findViewById(R.id.internetSearchButton);

		// The offer button and its divider are made visible only in the limited version. Otherwise
		// they keep the visibility set in the layout.
		if (!appInfo.isFullVersion()) {
			wantMoreButton.setVisibility(View.VISIBLE);
			findViewById(R.id.want_more_buttin_divider).setVisibility(
					View.VISIBLE);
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
				WebViewActivity.startWebActivity(NoResultActivity.this,
						getIntent().getStringExtra("phone"));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. Comments are fetched again each time the user returns, and the
		// number is recorded again when present.
		bindInfo();
		if (getIntent().getStringExtra("phone") != null)
			PhonesManager.addPhone(getIntent().getStringExtra("phone"));
	}

	/**
	 * updates notes
	 */
	public void updateNotes() {
		if (!listEntities.isEmpty()) {
			listEntities.clear();

		}
		if (noteContainer.getChildCount() != 0) {
			noteContainer.removeAllViews();
		}
		listEntities = NotesManager.readNotes(getIntent().getStringExtra(
				"phone"));
		mNotesAdapter = new NotesAdapter(this, listEntities);
		for (int currentPos = 0; currentPos < listEntities.size(); currentPos++) {
			noteContainer.addView(mNotesAdapter.getView(currentPos, null, null));
		}

	}

	/**
	 * binding info from Intent to activity parts
	 */
	private void bindInfo() {
		searchNumber.setText(getIntent().getStringExtra("phone"));
		String count = getIntent().getStringExtra("count");
		// A missing count or "0" leaves the counter at its layout visibility.
		if ((count != null) && !count.equals("0")) {
			searchCounter.setVisibility(View.VISIBLE);
			// The literal word "count" in the string resource is replaced by the number. For
			// example, a count of "12" turns "count" into "12".
			searchCounter.setText(getString(R.string.requested_count).replace(
					"count", getIntent().getStringExtra("count")));
		}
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
		updateComments();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * update info by phone number loads comments for phone
	 */
	private void updateComments() {
		Request.getCommentsByNumber(getIntent().getStringExtra("phone"),
				new CommentCallback() {
					@Override
					public void onFound(List<Comment> comments) {

						adapter.setComments(comments);
						adapter.notifyDataSetChanged();

					}

					@Override
					public void onNotFound() {

					}

					@Override
					public void onError() {
						if (AppInfo.isOnline()) {
							Toast.makeText(NoResultActivity.this, getText(R.string.server_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

}
