package com.galbetix.whocall.activity;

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
import com.galbetix.whocall.database.FieldsNameStorage;
import com.galbetix.whocall.database.NotesManager;
import com.galbetix.whocall.database.PhonesManager;
import com.galbetix.whocall.dto.Comment;
import com.galbetix.whocall.dto.NotesDBEntity;
import com.galbetix.whocall.util.DialogsUtil;
import com.galbetix.whocall.util.FreeVersionLimits;
import com.galbetix.whocall.util.OnInputChangedListener;
import com.galbetix.whocall.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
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
    private FrameLayout shareButton, sendComment;
    private CommentsAdapter adapter;
    private EditText userNameInput, commentInput;
    private NotesAdapter mNotesAdapter;
    private ArrayList<NotesDBEntity> listEntities;
    private LinearLayout noteContainer;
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
        userNameInput = (EditText) header.findViewById(R.id.userNameInput);
        commentInput = (EditText) header.findViewById(R.id.commentInput);
        sendComment = (FrameLayout) header.findViewById(R.id.sendComment);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only comments of four or more characters are sent.
                if (commentInput.getText().toString().length() > 3) {
                    final Map<String, String> params = new HashMap<>();
                    params.put("user_name", userNameInput.getText().toString());
                    params.put("phone", getIntent().getStringExtra("phone"));
                    params.put("user_imei", AppInfo.getIMEI());
                    params.put("comment", commentInput.getText().toString());
                    Request.postInfo(params, new RequestPostCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(ResultActivity.this,
                                    getText(R.string.comment_success),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure() {
                            // As on NoResultActivity, a failed post is only logged and the typed
                            // comment stays in the field.
                            Log.e("InAppActivity", "onFailure: ");
                        }
                    });
                } else {
                    Toast.makeText(ResultActivity.this, getText(R.string.wrongComment),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        noteContainer = (LinearLayout) header.findViewById(R.id.noteContainer);
        CheckBox hideNoteCheckBox = (CheckBox) header.findViewById(R.id.hide_note_chk);
        hideNoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking hides both the note list and the add-note row.
                int visibility = isChecked ? View.GONE : View.VISIBLE;
                noteContainer.setVisibility(visibility);
                header.findViewById(R.id.add_note_rl).setVisibility(visibility);
            }
        });
        listEntities = NotesManager.readNotes(getIntent().getStringExtra("phone"));
        RelativeLayout addNoteLayout = (RelativeLayout) header.findViewById(R.id.add_note_rl);
        addNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogsUtil.showInputDialog(ResultActivity.this, getString(R.string.add_note),
                        InputType.TYPE_CLASS_TEXT, "", new OnInputChangedListener() {
                            @Override
                            public void onInputChanged(String input) {
                                // An empty dialog input adds nothing.
                                if (input.length() != 0) {
                                    NotesDBEntity note = new NotesDBEntity();
                                    note.setPhone(getIntent().getStringExtra("phone"));
                                    note.setNote(input);
                                    // Local time without a year, for example "03/07 14:05".
                                    note.setDate(new SimpleDateFormat("MM/dd HH:mm")
                                            .format(new Date()));
                                    NotesManager.addNote(note);
                                    updateNotes();
                                }
                            }
                        });
            }
        });
        mNotesAdapter = new NotesAdapter(this, listEntities);
        for (int currentPos = 0; currentPos < listEntities.size(); currentPos++) {
            noteContainer.addView(mNotesAdapter.getView(currentPos, null, null));
        }
        ListView list = (ListView) findViewById(R.id.resultList);
        list.addHeaderView(header);
        adapter = new CommentsAdapter(this);
        list.setAdapter(adapter);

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

    /**
     * Reloads the notes of the number from storage and shows them again.
     */
    public void updateNotes() {
        noteContainer.removeAllViews();
        listEntities = NotesManager.readNotes(getIntent().getStringExtra("phone"));
        mNotesAdapter = new NotesAdapter(this, listEntities);
        for (int currentPos = 0; currentPos < listEntities.size(); currentPos++) {
            noteContainer.addView(mNotesAdapter.getView(currentPos, null, null));
        }
    }

    /**
     * Loads the comments posted for the number.
     */
    private void updateComments() {
        Request.getCommentsByNumber(getIntent().getStringExtra("phone"), new CommentCallback() {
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
                    Toast.makeText(ResultActivity.this, getText(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
