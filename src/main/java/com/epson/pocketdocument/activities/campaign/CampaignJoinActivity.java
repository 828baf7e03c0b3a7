/*
 * Submits the user's campaign entry to the document server and confirms it by re-syncing the
 * subscription. The campaign id and uppercased serial prefix come from the launching intent.
 * Pressing join shows the progress panel and calls submitCampaign with the stored access token. On
 * success it waits 2000 ms, calls SubscriptionSync.initialSync, and after 4000 ms more reads the
 * plan and status from MySharedPreferences to choose the dialog. A failed submit hides the
 * progress panel and shows a network error.
 */
package com.epson.pocketdocument.activities.campaign;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.SubscriptionSync;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class CampaignJoinActivity extends AppCompatActivity {

    /**
     * Extra keys the auto and manual search screens use to pass the campaign id and the
     * four-character serial prefix.
     */
    public static String INTENT_KEY_CAMPAIGN_ID = "campaign_id";
    public static String INTENT_KEY_SERIALNO_PREFIX = "serialno_prefix";

    private Button mJoinButton;
    private LinearLayout mProgressLayout;
    private String mCampaignId, mSerialNoPrefix;
    /**
     * Handlers for the two waits after a successful submit; the second is created inside the first
     * runnable, so the plan check always follows the initialSync call.
     */
    private Handler mHandlerOnSuccess, mHandlerOnSync;
    private Runnable mRunnableOnSuccess, mRunnableOnSync;
    /**
     * Campaign active when join is pressed; used only to read termInDay for the expiry time.
     */
    private DocumentServerConnection.CampaignInfo mTargetCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaignjoin);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        mProgressLayout = findViewById(R.id.campaign_join_progress);
        mProgressLayout.setVisibility(View.INVISIBLE);

        mCampaignId = getIntent().getStringExtra(INTENT_KEY_CAMPAIGN_ID);
        // Missing extras become empty strings, so the request and toUpperCase never receive null.
        if (mCampaignId == null) mCampaignId = "";
        mSerialNoPrefix = getIntent().getStringExtra(INTENT_KEY_SERIALNO_PREFIX);
        if (mSerialNoPrefix == null) mSerialNoPrefix = "";
        // Uppercased here, so the prefix sent to the server does not depend on how the caller
        // cased it.
        mSerialNoPrefix = mSerialNoPrefix.toUpperCase();

        Log.w("PRINTAPP", mSerialNoPrefix);

        mJoinButton = findViewById(R.id.campaign_join_join);
        mJoinButton.setOnClickListener((v) -> {
            mProgressLayout.setVisibility(View.VISIBLE);

            // A new connection and listener are created on every press of the button.
            DocumentServerConnection conn = new DocumentServerConnection();
            conn.setOnSubmitCampaignCompletedListener(new DocumentServerConnection.OnSubmitCampaignCompletedListener() {
                @Override
                public void onSubmitCampaignSuccess() {
                    // A successful submit does not decide the outcome by itself: the result is
                    // judged from the plan and status stored after initialSync, read a fixed 4000
                    // ms after that call rather than on a completion callback.
                    mHandlerOnSuccess = new Handler();
                    mRunnableOnSuccess = () -> {
                        SubscriptionSync sub = SubscriptionSync.getInstance(CampaignJoinActivity.this);
                        sub.initialSync();

                        mHandlerOnSync = new Handler();
                        mRunnableOnSync = () -> {
                            mProgressLayout.setVisibility(View.INVISIBLE);

                            MySharedPreferences pref = new MySharedPreferences(getBaseContext());
                            BillingUtil.SubscriptionPlan plan = pref.getSubscriptionPlan();
                            BillingUtil.SubscriptionStatus status = pref.getSubscriptionStatus();

                            // Success needs both the CAMPAIGN plan and a status other than
                            // DISABLED.
                            if (plan == BillingUtil.SubscriptionPlan.CAMPAIGN &&
                                    status != BillingUtil.SubscriptionStatus.DISABLED) {
                                /* キャンペーン登録に成功 */
                                Date currentDate = Date.from(
                                        LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
                                // Joined and expiry times are stored in seconds since the epoch.
                                pref.setCampaignJoinedTime(currentDate.getTime() / 1000);
                                Log.w("PRINTAPP", String.valueOf(currentDate.getTime() / 1000));
                                // Falls back to 90 days when no campaign was active at press time;
                                // e.g. joining at 1,000,000 s with 90 days gives 1,000,000 + 90 ×
                                // 86,400 = 8,776,000 s.
                                int termInDay = 90;
                                if (mTargetCampaign != null) termInDay = mTargetCampaign.termInDay;
                                pref.setCampaignExpirationTime(
                                        (currentDate.getTime() / 1000) + (termInDay * 24 * 60 * 60));
                                Log.w("PRINTAPP", String.valueOf((currentDate.getTime() / 1000) +
                                        (termInDay * 24 * 60 * 60)));
                                // Resets the expiry-soon flag so that warning can appear again for
                                // this new period.
                                pref.setCampaignExpirationSoonDialogShown(false);

                                /* 申し込みが完了した旨をダイアログ表示 */
                                new AlertDialog.Builder(CampaignJoinActivity.this)
                                        .setMessage(R.string.campaign_complete)
                                        .setPositiveButton("OK", (dialogInterface, i) -> {
                                            // Sets the flag through MainActivity's static setter,
                                            // then returns to CampaignTopActivity with
                                            // force_finish set; CLEAR_TOP and SINGLE_TOP finish
                                            // the campaign screens above it.
                                            MainActivity.setShowAfterJoinedCampaignDialogRequested(true);
                                            Intent intent = new Intent(CampaignJoinActivity.this, CampaignTopActivity.class);
                                            intent.putExtra("force_finish", true);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        })
                                        .setCancelable(false)
                                        .create().show();
                            } else {
                                // A submit that succeeded but whose sync did not leave an enabled
                                // campaign plan is reported with the serial-number error text.
                                new AlertDialog.Builder(CampaignJoinActivity.this)
                                        .setMessage(R.string.campaign_serial_number_input_error)
                                        .setPositiveButton("OK", (dialogInterface, i) -> {
                                        })
                                        .create().show();
                            }
                        };
                        mHandlerOnSync.postDelayed(mRunnableOnSync, 4000);
                    };
                    mHandlerOnSuccess.postDelayed(mRunnableOnSuccess, 2000);
                }

                @Override
                public void onSubmitCampaignFail(DocumentServerConnection.Error error) {
                    // The error value is not inspected; every failure shows the same network
                    // message.
                    mProgressLayout.setVisibility(View.INVISIBLE);
                    new AlertDialog.Builder(CampaignJoinActivity.this)
                            .setMessage(R.string.campaign_fail_network)
                            .setPositiveButton("OK", (dialogInterface, i) -> {
                            })
                            .create().show();
                }
            });

            MySharedPreferences pref = new MySharedPreferences(getBaseContext());
            Date currentDate = Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant());
            // Looked up at press time, before the request is sent, so the success handler can read
            // termInDay from it.
            mTargetCampaign = pref.getActiveCampaignInfo(currentDate);
            conn.submitCampaign(pref.getAccessToken(), mCampaignId, mSerialNoPrefix);
        });
    }

    @Override
    public void onBackPressed() {
        // Same return path as the search screens: back goes to the existing CampaignTopActivity
        // and clears the screens above it.
        Intent intent = new Intent(this, CampaignTopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
