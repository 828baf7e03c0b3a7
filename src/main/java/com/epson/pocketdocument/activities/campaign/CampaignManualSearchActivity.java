/*
 * Lets the user type a printer serial number instead of discovering it on the network, and checks
 * its first four characters against the active campaign's target prefixes. The confirm button is
 * enabled only while the field holds exactly ten characters. A match opens CampaignJoinActivity
 * with the campaign id and prefix; any other input shows an error dialog. The campaign is loaded
 * once in onCreate, and every touch hides the soft keyboard.
 */
package com.epson.pocketdocument.activities.campaign;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class CampaignManualSearchActivity extends AppCompatActivity {

    private LinearLayout mMainLayout;
    private EditText mSerialNoEditText;
    private Button mConfirmButton;
    private InputMethodManager mInputMethodManager;
    private DocumentServerConnection.CampaignInfo mTargetCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaignmanualsearch);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        mMainLayout = findViewById(R.id.campaign_manualsearch);
        mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mSerialNoEditText = findViewById(R.id.campaign_manualsearch_input_serialno);
        mSerialNoEditText.setEnabled(true);
        // The watcher uses mConfirmButton, which is assigned further down; afterTextChanged only
        // runs once the user edits the field, after onCreate has finished.
        mSerialNoEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the length is checked, not the characters; e.g. nine characters leave
                // confirm disabled, ten enable it, and eleven disable it again.
                if (editable.length() == 10) {
                    mConfirmButton.setEnabled(true);
                } else {
                    mConfirmButton.setEnabled(false);
                }
            }
        });

        mConfirmButton = findViewById(R.id.campaign_manualsearch_confirm);
        mConfirmButton.setEnabled(false);
        mConfirmButton.setOnClickListener((v) -> {
            Log.w("PRINTAPP", mSerialNoEditText.getText().toString());

            // With no active campaign, a press only logs and shows nothing to the user.
            if (mTargetCampaign == null) {
                Log.w("PRINTAPP", "キャンペーンなし");
                return;
            }

            // Four characters are available here because confirm is only enabled at length ten;
            // the prefix keeps the user's casing, and CampaignJoinActivity uppercases it.
            String serialNumberPrefix = mSerialNoEditText.getText().subSequence(0, 4).toString();
            boolean isTarget = false;

            // Compared ignoring case; the loop stops at the first matching target.
            for (DocumentServerConnection.CampaignTarget target : mTargetCampaign.targetList) {
                Log.w("PRINTAPP", target.serialPrefix);
                if (serialNumberPrefix.toUpperCase().equals(
                        target.serialPrefix.toUpperCase()
                )) {
                    Log.w("PRINTAPP", "対象プリンタ");
                    isTarget = true;
                    break;
                }
            }

            if (isTarget) {
                /* 対象デバイスと判定 */
                Intent intent = new Intent(this, CampaignJoinActivity.class);
                intent.putExtra(
                        CampaignJoinActivity.INTENT_KEY_CAMPAIGN_ID,
                        mTargetCampaign.id
                );
                intent.putExtra(
                        CampaignJoinActivity.INTENT_KEY_SERIALNO_PREFIX,
                        serialNumberPrefix
                );
                startActivityForResult(intent, 0);
            } else {
                /* 対象外のデバイスと判定 */
                new AlertDialog.Builder(this)
                        .setMessage(R.string.campaign_serial_number_input_error)
                        .setPositiveButton("OK", (dialogInterface, i) -> {})
                        .create().show();
            }
        });

        /* 有効なキャンペーンが存在するかどうか */
        Date currentDate = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
        // Assigned after the click listener is set; the listener reads the field when pressed, so
        // it sees this value.
        mTargetCampaign = (new MySharedPreferences(getBaseContext()))
                .getActiveCampaignInfo(currentDate);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, CampaignTopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Every touch, including taps on the text field itself, first hides the keyboard and moves
     * focus to the main layout, then is dispatched as usual.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        mInputMethodManager.hideSoftInputFromWindow(mMainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mMainLayout.requestFocus();
        return super.dispatchTouchEvent(motionEvent);
    }
}
