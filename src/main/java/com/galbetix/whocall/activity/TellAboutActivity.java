/*
 * Sends a name for a number. The send button trims the typed name and refuses an empty one with a
 * toast. Any other name is posted with the number through Request.postInfo. On success the form
 * closes, and on failure it stays open with the name still typed.
 */
package com.galbetix.whocall.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetix.whocall.R;
import com.galbetix.whocall.connection.Request;
import com.galbetix.whocall.connection.RequestPostCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Form that sends a name for a phone number to the lookup service. Extras: "phone", the number,
 * and "myself", true when the number is the user's own.
 */
public class TellAboutActivity extends InAppActivity {

    private EditText mNameInput;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tell_about);
        setupActionBar();
        setTitle(getIntent().getBooleanExtra("myself", false)
                ? R.string.tell_about_myself_title : R.string.tell_about_title);

        // Read once and captured by the listener, so every send posts the number the screen was
        // opened with. A missing extra shows an empty number and puts null in the parameters.
        final String phone = getIntent().getStringExtra("phone");
        ((TextView) findViewById(R.id.tellPhone)).setText(phone);
        mNameInput = (EditText) findViewById(R.id.tellNameInput);
        mSendButton = (Button) findViewById(R.id.tellSendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means a name of only spaces, such as "   ", counts as empty and
                // is not sent.
                String name = mNameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(TellAboutActivity.this, getText(R.string.tell_name_empty),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("phone", phone);
                params.put("name", name);
                Request.postInfo(params, new RequestPostCallback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(TellAboutActivity.this, getText(R.string.tell_success),
                                Toast.LENGTH_SHORT).show();
                        // finish returns to the screen that opened the form, so the success toast
                        // shows over it.
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(TellAboutActivity.this, getText(R.string.server_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
