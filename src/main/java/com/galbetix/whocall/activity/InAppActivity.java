package com.galbetix.whocall.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;
import com.galbetix.whocall.R;
import com.galbetix.whocall.adapter.CommentsAdapter;
import com.galbetix.whocall.adapter.NotesAdapter;
import com.galbetix.whocall.app.AppInfo;
import com.galbetix.whocall.connection.CommentCallback;
import com.galbetix.whocall.connection.Request;
import com.galbetix.whocall.connection.RequestPostCallback;
import com.galbetix.whocall.database.NotesManager;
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
 * Base of the screens for one number, passed in the "phone" extra. Holds the application object,
 * turns on the action bar's up button, offers the full version, and keeps the number's notes and
 * comments.
 */
public class InAppActivity extends AppCompatActivity {

    protected AppInfo appInfo;
    private CommentsAdapter adapter;
    private LinearLayout noteContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInfo = (AppInfo) getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the up arrow in the action bar; the home button goes back.
     */
    void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Lists what the full version adds, with a button that asks the billing service to buy it.
     * When the purchase does not go through the user is told so; once bought, the screen is
     * rebuilt so it shows what the full version allows.
     */
    void showFullVersionBenefitsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.full_version_benefits_title)
                .setMessage(R.string.full_version_benefits)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (BillingStandIn.buyFullVersion()) {
                            recreate();
                        } else {
                            Toast.makeText(InAppActivity.this,
                                    getText(R.string.full_version_not_bought),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Wires the notes and the comment form of the header and adds the header to resultList, whose
     * rows are the comments, so the details scroll together with the comments.
     */
    void initNotesAndComments(final View header) {
        final EditText userNameInput = (EditText) header.findViewById(R.id.userNameInput);
        final EditText commentInput = (EditText) header.findViewById(R.id.commentInput);
        header.findViewById(R.id.sendComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only comments of four or more characters are sent. For example, "abc" shows the
                // wrongComment toast and nothing is posted.
                if (commentInput.getText().toString().length() > 3) {
                    // fill params with comment and user name
                    final Map<String, String> params = new HashMap<>();
                    params.put("user_name", userNameInput.getText().toString());
                    params.put("phone", getIntent().getStringExtra("phone"));
                    params.put("user_imei", AppInfo.getIMEI());
                    params.put("comment", commentInput.getText().toString());
                    // sending comment to the server
                    Request.postInfo(params, new RequestPostCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(InAppActivity.this, getText(R.string.comment_success),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure() {
                            // A failed post is only logged. The user gets no message and the typed
                            // comment stays in the field.
                            Log.e("InAppActivity", "onFailure: ");
                        }
                    });
                } else {
                    Toast.makeText(InAppActivity.this, getText(R.string.wrongComment),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        noteContainer = (LinearLayout) header.findViewById(R.id.noteContainer);
        CheckBox hideNoteCheckBox = (CheckBox) header.findViewById(R.id.hide_note_chk);
        hideNoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking hides both the note list and the add-note row. Unchecking brings both
                // back.
                int visibility = isChecked ? View.GONE : View.VISIBLE;
                noteContainer.setVisibility(visibility);
                header.findViewById(R.id.add_note_rl).setVisibility(visibility);
            }
        });
        header.findViewById(R.id.add_note_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show dialog to allow adding the note
                DialogsUtil.showInputDialog(InAppActivity.this, getString(R.string.add_note),
                        InputType.TYPE_CLASS_TEXT, "", new OnInputChangedListener() {
                            @Override
                            public void onInputChanged(String input) {
                                // An empty dialog input adds nothing.
                                if (input.length() != 0) {
                                    NotesDBEntity note = new NotesDBEntity();
                                    note.setPhone(getIntent().getStringExtra("phone"));
                                    note.setNote(input);
                                    // The local time is stored without a year, for example "03/07
                                    // 14:05".
                                    note.setDate(new SimpleDateFormat("MM/dd HH:mm").format(new Date()));
                                    NotesManager.addNote(note);
                                    // Notes are reloaded from storage rather than appended, so the
                                    // list matches what NotesManager holds.
                                    updateNotes();
                                }
                            }
                        });
            }
        });
        updateNotes();
        ListView list = (ListView) findViewById(R.id.resultList);
        // On older Android versions, header views had to be added before setAdapter.
        list.addHeaderView(header);
        adapter = new CommentsAdapter(this);
        list.setAdapter(adapter);
    }

    /**
     * Reloads the notes of the number from storage and shows them again.
     */
    public void updateNotes() {
        noteContainer.removeAllViews();
        ArrayList<NotesDBEntity> listEntities = NotesManager.readNotes(getIntent().getStringExtra("phone"));
        NotesAdapter notesAdapter = new NotesAdapter(this, listEntities);
        // add all the notes to parent element of type LinearLayout
        for (int currentPos = 0; currentPos < listEntities.size(); currentPos++) {
            noteContainer.addView(notesAdapter.getView(currentPos, null, null));
        }
    }

    /**
     * Loads the comments posted for the number.
     */
    void updateComments() {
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
                    Toast.makeText(InAppActivity.this, getText(R.string.server_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
