/*
 * Shows a small prompt that asks the user for a phone number of exactly a fixed number of digits,
 * with its title, message, hint and digit count taken from the Bundle under
 * QgConstants.qgPayloadKey. Two overlapping send buttons stand for the state of the input. The
 * white one shows while the length is wrong and only shows a toast. The black one shows once the
 * length equals digitLimit; it logs the number as the profile value "qgPhoneNumber" through QG,
 * cancels the notification and closes the activity. The keyboard's send action presses whichever
 * button matches the current length, so typing and tapping go through the same check.
 */
package com.syleza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class QuickReplyActivity extends Activity {

    /**
     * Used both as the input's length cap and as the exact length the black button needs, so the
     * two always agree; the payload may replace it through "qgNumDigits".
     */
    private int digitLimit = 10;
    private String hintText = "Enter your 10 digit mobile number";

    /**
     * Looks up layouts and ids by name in the host app's package at runtime; getIdentifier returns
     * 0 when no resource of that name and type exists.
     */
    private int resourceId(String name, String type) {
        return this.getResources().getIdentifier(name, type, this.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(resourceId("activity_quick_reply", "layout"));
        final ImageButton sendWhiteButton = (ImageButton) findViewById(resourceId("send_btn_white", "id"));
        final ImageButton sendBlackButton = (ImageButton) findViewById(resourceId("send_btn_black", "id"));
        // The black button starts hidden, so only the white button responds until the input
        // reaches digitLimit.
        sendBlackButton.setVisibility(View.INVISIBLE);
        final EditText text = (EditText) findViewById(resourceId("edit_text", "id"));
        Intent intent = getIntent();
        Bundle data = intent != null ? intent.getBundleExtra(QgConstants.qgPayloadKey) : null;
        if(data != null) {
            TextView title = (TextView) findViewById(resourceId("title", "id"));
            TextView message = (TextView) findViewById(resourceId("message", "id"));
            title.setText(data.getString("title"));
            message.setText(data.getString("message"));
            // A payload without "qgHint" keeps the default hint.
            this.hintText = data.getString("qgHint", hintText);
            // getInt falls back to 10 when the key is absent or its value is not an int.
            this.digitLimit = data.getInt("qgNumDigits", 10);
        }

        text.setHint(hintText);
        // Because the filter stops input at digitLimit characters, the equality checks below mean
        // "complete": with a limit of 10, nine digits show the white button and ten show the black
        // one.
        text.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(digitLimit)
        });
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // The request is made right away and again 100 ms later on the main looper, so
                    // it applies again after this focus change has been handled.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }, 100);
                }
            }
        });
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // The buttons are toggled as a pair so that exactly one of them is visible at any
                // time.
                if(s.length() == digitLimit) {
                    sendWhiteButton.setVisibility(View.INVISIBLE);
                    sendBlackButton.setVisibility(View.VISIBLE);
                } else {
                    sendWhiteButton.setVisibility(View.VISIBLE);
                    sendBlackButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        text.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is handled; other actions return false and keep default
                // handling.
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    // The check is repeated here rather than reading button visibility, so it
                    // matches the afterTextChanged rule.
                    if(text.getText().length() == digitLimit) {
                        sendBlackButton.performClick();
                    }
                    else {
                        sendWhiteButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });

        // The QG instance is fetched once while the activity is created and is captured by the
        // send listener.
        final QG instance = QG.getInstance(this);
        sendBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = text.getText().toString();
                // The number is stored as a long, so leading zeros are dropped: "0987654321" is
                // logged as 987654321.
                instance.logProfile("qgPhoneNumber", Long.parseLong(phoneNumber));
                // Removes the notification posted under NotificationRenderer.NOTIFICATION_ID
                // before the activity closes.
                NotificationJobIntentService.cancelNotification(QuickReplyActivity.this, NotificationRenderer.NOTIFICATION_ID);
                finish();
            }
        });
        sendWhiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is built from digitLimit, so with the default it reads "Number must
                // be 10 digits long".
                Toast.makeText(QuickReplyActivity.this, "Number must be " + digitLimit + " digits long", Toast.LENGTH_LONG).show();
            }
        });

        // The window background is made transparent, so only the layout's own views are drawn over
        // what lies behind the activity.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
