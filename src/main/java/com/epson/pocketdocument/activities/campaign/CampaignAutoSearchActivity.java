/*
 * Searches the local network for a printer whose serial number begins with one of the active
 * campaign's target prefixes, and on a match passes the campaign id and prefix to
 * CampaignJoinActivity. onCreate loads the campaign active at the current time from
 * MySharedPreferences. onResume resets the panels and starts a fresh NetworkPrinterSearcher only
 * when a campaign exists. onPause and onStop stop that searcher and cancel any pending delayed
 * steps. The manual button opens CampaignManualSearchActivity so the user can type the serial
 * instead.
 */
package com.epson.pocketdocument.activities.campaign;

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
import com.epson.pocketdocument.documentserver.DocumentServerConnection;
import com.epson.pocketdocument.printer.EpsonPrinter;
import com.epson.pocketdocument.printer.NetworkPrinterSearcher;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class CampaignAutoSearchActivity extends AppCompatActivity
        implements NetworkPrinterSearcher.OnPrinterFoundListener {

    private Button mManualSearchButton;
    private LinearLayout mTargetSearchingLayout, mTargetFoundLayout;
    private NetworkPrinterSearcher mNetworkPrinterSearcher;
    /**
     * Handlers and runnables for the two delayed steps after a match, kept in fields so onPause
     * and onStop can remove the pending callbacks before they run.
     */
    private Handler mHandlerShowSuccess, mHandlerNavigate;
    private Runnable mRunnableShowSuccess, mRunnableNavigate;
    /**
     * Campaign active when the screen was created, or null; null leaves the search unstarted in
     * onResume and makes onPrinterFound return early.
     */
    private DocumentServerConnection.CampaignInfo mTargetCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaignautosearch);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        mManualSearchButton = findViewById(R.id.campaign_autosearch_manualsearch);
        mManualSearchButton.setOnClickListener((v) -> {
            startActivityForResult(
                    new Intent(this, CampaignManualSearchActivity.class),
                    0
            );
        });
        mTargetSearchingLayout = findViewById(R.id.campaign_autosearch_searching);
        mTargetFoundLayout = findViewById(R.id.campaign_autosearch_found);

        // Looked up only here, so a campaign that starts or ends while this screen stays alive is
        // not seen until the activity is recreated.
        mTargetCampaign = (new MySharedPreferences(getBaseContext()))
                .getActiveCampaignInfo(Date.from(LocalDateTime.now().atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Same teardown as onPause; each step checks for null and then clears the field, so
        // running both on pause and then stop does nothing extra the second time.
        if (mNetworkPrinterSearcher != null) {
            mNetworkPrinterSearcher.stop();
            mNetworkPrinterSearcher = null;
        }
        if (mHandlerShowSuccess != null) {
            mHandlerShowSuccess.removeCallbacks(mRunnableShowSuccess);
            mHandlerShowSuccess = null;
        }
        mRunnableShowSuccess = null;

        if (mHandlerNavigate != null) {
            mHandlerNavigate.removeCallbacks(mRunnableNavigate);
            mHandlerNavigate = null;
        }
        mRunnableNavigate = null;
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing CampaignTopActivity in the task and
        // finishes the activities above it, instead of stacking a new copy.
        Intent intent = new Intent(this, CampaignTopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mNetworkPrinterSearcher != null) {
            mNetworkPrinterSearcher.stop();
            mNetworkPrinterSearcher = null;
        }
        if (mHandlerShowSuccess != null) {
            mHandlerShowSuccess.removeCallbacks(mRunnableShowSuccess);
            mHandlerShowSuccess = null;
        }
        mRunnableShowSuccess = null;

        if (mHandlerNavigate != null) {
            mHandlerNavigate.removeCallbacks(mRunnableNavigate);
            mHandlerNavigate = null;
        }
        mRunnableNavigate = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume, because an earlier match may have left the found panel showing.
        mTargetSearchingLayout.setVisibility(View.VISIBLE);
        mTargetFoundLayout.setVisibility(View.INVISIBLE);

        // A new searcher is built each time because onPause discarded the old one; the listener is
        // attached before start is called.
        mNetworkPrinterSearcher = new NetworkPrinterSearcher(this);
        mNetworkPrinterSearcher.setOnPrinterFoundListener(this);

        // Without a campaign the searcher is created but never started, so the searching panel
        // stays up with no result.
        if (mTargetCampaign != null) {
            mNetworkPrinterSearcher.start();
        }
    }

    @Override
    public void onPrinterFound(EpsonPrinter printer) {
        Log.w("PRINTAPP", printer.serialNumber);

        if (mTargetCampaign == null) {
            Log.w("PRINTAPP", "キャンペーンなし");
            return;
        }

        // Only the first four characters are compared, ignoring case; e.g. serial "ab12xyz" gives
        // "ab12", which matches a target prefix "AB12".
        String serialNumberPrefix = printer.serialNumber.substring(0, 4);
        // Every target is checked, and each match stops the search and schedules the success
        // sequence.
        mTargetCampaign.targetList.forEach(target -> {
            Log.w("PRINTAPP", target.serialPrefix);
            if (serialNumberPrefix.toUpperCase().equals(
                    target.serialPrefix.toUpperCase()
            )) {
                Log.w("PRINTAPP", "対象プリンタ");

                /* 対象のプリンタが検知されたら早急に次の画面へ */
                if (mNetworkPrinterSearcher != null) {
                    mNetworkPrinterSearcher.stop();
                }

                // Two chained delays: after 1000 ms the found panel replaces the searching panel,
                // and that runnable then schedules navigation 2000 ms later, so the join screen
                // opens about three seconds after the match.
                mHandlerShowSuccess = new Handler();
                mRunnableShowSuccess = () -> {
                    mTargetSearchingLayout.setVisibility(View.INVISIBLE);
                    mTargetFoundLayout.setVisibility(View.VISIBLE);

                    mHandlerNavigate = new Handler();
                    mRunnableNavigate = () -> {
                        Intent intent = new Intent(this, CampaignJoinActivity.class);
                        intent.putExtra(
                                CampaignJoinActivity.INTENT_KEY_CAMPAIGN_ID,
                                mTargetCampaign.id
                        );
                        intent.putExtra(
                                CampaignJoinActivity.INTENT_KEY_SERIALNO_PREFIX,
                                serialNumberPrefix
                        );
                        // The prefix keeps the printer's own casing here; CampaignJoinActivity
                        // uppercases it itself.
                        startActivityForResult(intent, 0);
                    };
                    mHandlerNavigate.postDelayed(mRunnableNavigate, 2000);
                };
                mHandlerShowSuccess.postDelayed(mRunnableShowSuccess, 1000);
            }
        });
    }
}
