/*
 * Shows the campaign landing screen. It starts a subscription sync, blocks touches behind a
 * progress overlay, and after a four-second delay reads the active campaign from preferences. It
 * then fills in the term, deadline, target models and how-to link, or hides them and disables
 * Start when no campaign is active. The delayed lookup is kept in a field that is nulled only
 * after it has run, so onStop can cancel it and onRestart can post it again. The Start button
 * sends the user to sign-in, an account-type notice or the auto-search screen, depending on the
 * stored account state.
 */
package com.epson.pocketdocument.activities.campaign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.documentserver.SubscriptionSync;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.StringJoiner;

public class CampaignTopActivity extends AppCompatActivity {
    /**
     * Intent extra read in onNewIntent; a true value closes this screen, and a missing extra
     * counts as false.
     */
    public static final String FORCE_FINISH = "force_finish";

    private LinearLayout mProgressLayout;
    private LinearLayout mTermLayout;
    private TextView mTermFromToTextView;
    private TextView mTermEndTextView;
    private TextView mTargetsTextView;
    private LinearLayout mInformationsLayout;
    private LinearLayout mHowtosLayout;
    private TextView mHowtosTextView;
    private Button mStartButton;

    private Handler mHandlerOnCreate;
    /**
     * Null once the lookup has run, which is how onRestart knows not to post it again.
     */
    private Runnable mRunnableOnCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaigntop);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        // Touches stay blocked until the delayed lookup finishes or the activity stops, and both
        // of those paths clear this flag.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mProgressLayout = findViewById(R.id.campaign_top_progress);
        mProgressLayout.setVisibility(View.VISIBLE);

        mTermLayout = findViewById(R.id.campaign_top_term);
        mTermFromToTextView = findViewById(R.id.campaign_top_term_fromto);
        mTermEndTextView = findViewById(R.id.campaign_top_term_end);
        mTargetsTextView = findViewById(R.id.campaign_top_targets);
        mInformationsLayout = findViewById(R.id.campaign_top_information);
        mHowtosLayout = findViewById(R.id.campaign_top_howto);
        mHowtosTextView = findViewById(R.id.campaign_top_url);
        // Same address that the how-to row opens when tapped.
        mHowtosTextView.setText("https://www.campaign.example/pocketdocument/");
        mStartButton = findViewById(R.id.campaign_top_start);

        SubscriptionSync subscriptionSync = SubscriptionSync.getInstance(this);
        // The campaign shown below is read from preferences after the delay, not taken from this
        // call.
        subscriptionSync.initialSync();

        mHandlerOnCreate = new Handler();
        mRunnableOnCreate = () -> {
            // 現在キャンペーンをやっているかどうかを確認
            MySharedPreferences prefs = new MySharedPreferences(getBaseContext());
            // The system zone only shapes the ZonedDateTime; the Date built from its instant is
            // the same moment in any zone.
            ZonedDateTime now = LocalDateTime.now().atZone(ZoneId.systemDefault());
            // A null result means no campaign covers the current moment.
            DocumentServerConnection.CampaignInfo campaignInfo = prefs.getActiveCampaignInfo(Date.from(now.toInstant()));
            // No campaign: only the no-target text stays meaningful, and Start is disabled so no
            // flow can begin.
            if (campaignInfo == null) {
                mTermLayout.setVisibility(View.GONE);
                mTargetsTextView.setText(R.string.campaign_top_no_target);
                mInformationsLayout.setVisibility(View.GONE);
                mHowtosLayout.setVisibility(View.GONE);
                mStartButton.setEnabled(false);
            } else {
                {
                    // 開催期間
                    mTermLayout.setVisibility(View.VISIBLE);
                    // Formats in the device's default time zone, so a date can differ from one
                    // seen in another zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                    // from, to and deadline are in seconds; the 1000L keeps the product long,
                    // since for example 1,700,000,000 s × 1000 is far past the int range.
                    Date fromDate = new Date(campaignInfo.from * 1000L);
                    Date toDate = new Date(campaignInfo.to * 1000L);
                    // Four arguments fill the term string: start date, its weekday, end date, its
                    // weekday.
                    String fromTo = getString(
                            R.string.campaign_top_term,
                            sdf.format(fromDate),
                            getDayOfWeek(fromDate),
                            sdf.format(toDate),
                            getDayOfWeek(toDate));
                    mTermFromToTextView.setText(fromTo);

                    // 締め切り日時
                    Date deadlineDate = new Date(campaignInfo.deadline * 1000L);
                    // Two arguments fill the deadline string: the date and its weekday.
                    String deadline = getString(
                            R.string.campaign_top_term_end,
                            sdf.format(deadlineDate),
                            getDayOfWeek(deadlineDate));
                    mTermEndTextView.setText(deadline);
                }

                {
                    // 対象のプリンター(型番名)
                    StringJoiner stringJoiner = new StringJoiner("\n");
                    // One model name per line; an empty target list leaves the text empty.
                    campaignInfo.targetList.forEach(target -> stringJoiner.add(target.modelName));
                    mTargetsTextView.setText(stringJoiner.toString());
                }

                // 「キャンペーンやり方」ページ
                mInformationsLayout.setVisibility(View.VISIBLE);
                mHowtosLayout.setVisibility(View.VISIBLE);
                // Opens the how-to page in whatever app handles ACTION_VIEW for the URL.
                mHowtosLayout.setOnClickListener(v -> {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.campaign.example/pocketdocument/")));
                });

                mStartButton.setEnabled(true);
                // Account state is read at click time, so changes made after the screen loaded are
                // taken into account.
                mStartButton.setOnClickListener(v -> {
                    MySharedPreferences sharedPreferences = new MySharedPreferences(CampaignTopActivity.this);
                    // Accounts whose settings are not done go to Google sign-in first.
                    if (!sharedPreferences.getAccountSettingsDone()) {
                        Intent intent = new Intent(CampaignTopActivity.this, SignInForCampaignActivity.class);
                        startActivityForResult(intent, 0);
                    } else if (sharedPreferences.getLoginType().equals("login_type_apple")) {
                        Intent intent = new Intent(CampaignTopActivity.this, CampaignIncorrectAccountTypeActivity.class);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(CampaignTopActivity.this, CampaignAutoSearchActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });
            }

            // Runs for both branches, so the screen always becomes usable once the lookup is done.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressLayout.setVisibility(View.INVISIBLE);
            mRunnableOnCreate = null;
        };
        // 4 * 1000 = 4000 ms; the no-argument Handler posts to the looper of the thread running
        // onCreate.
        mHandlerOnCreate.postDelayed(mRunnableOnCreate, 4 * 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra(FORCE_FINISH, false)) {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Posts the lookup again when onStop cancelled it before it ran.
        if (mHandlerOnCreate != null && mRunnableOnCreate != null) {
            // Restores the touch block and overlay that onStop cleared, because the reposted
            // runnable is what clears them again.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressLayout.setVisibility(View.VISIBLE);
            mHandlerOnCreate.postDelayed(mRunnableOnCreate, 4 * 1000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the pending lookup so it cannot touch the views after the activity stops. The
        // runnable is kept until it has run, so onRestart can post it again.
        if (mHandlerOnCreate != null) {
            mHandlerOnCreate.removeCallbacks(mRunnableOnCreate);
        }

        // Cleared even while the lookup is still pending, so a stopped screen never stays
        // untouchable; onRestart sets both back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        mProgressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps Calendar.DAY_OF_WEEK (1 = Sunday through 7 = Saturday) to a localized weekday string,
     * using the default time zone, and returns an empty string for any other value.
     */
    private String getDayOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return getString(R.string.campaign_top_dayofweek_sunday);
            case Calendar.MONDAY:
                return getString(R.string.campaign_top_dayofweek_monday);
            case Calendar.TUESDAY:
                return getString(R.string.campaign_top_dayofweek_tuesday);
            case Calendar.WEDNESDAY:
                return getString(R.string.campaign_top_dayofweek_wednesday);
            case Calendar.THURSDAY:
                return getString(R.string.campaign_top_dayofweek_thursday);
            case Calendar.FRIDAY:
                return getString(R.string.campaign_top_dayofweek_friday);
            case Calendar.SATURDAY:
                return getString(R.string.campaign_top_dayofweek_saturday);
        }
        return "";
    }
}
