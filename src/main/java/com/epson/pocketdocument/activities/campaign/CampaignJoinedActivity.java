/*
 * Shows how many whole days remain in the joined campaign, computed from the expiry time in
 * seconds stored in MySharedPreferences. Its button opens a fixed web page through an ACTION_VIEW
 * intent.
 */
package com.epson.pocketdocument.activities.campaign;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;

public class CampaignJoinedActivity extends AppCompatActivity {

    private TextView mRemainingDaysTextView;
    private Button mHowToButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaignjoined);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        mRemainingDaysTextView = findViewById(R.id.campaign_remaining_days);

        // Both values are in seconds, so they can be subtracted directly.
        long systemCurrentSecond = System.currentTimeMillis() / 1000;
        long campaignExpirationSecond =
                new MySharedPreferences(this).getCampaignExpirationTime();
        // A stored expiry of 0 hides the count instead of showing a figure.
        if (campaignExpirationSecond == 0) {
            mRemainingDaysTextView.setVisibility(View.INVISIBLE);
        } else {
            // Days are floored by integer division and clamped at 0; e.g. 200,000 s left is about
            // 2.31 days and shows 2, and a past expiry shows 0 rather than a negative number.
            mRemainingDaysTextView.setText(getString(
                    R.string.campaign_remaining_days, String.valueOf(
                            Math.max(
                                    (int)((campaignExpirationSecond - systemCurrentSecond) / 60 / 60 / 24),
                                    0
                            )
                    )
            ));
        }

        mHowToButton = findViewById(R.id.campaign_joined_howto);
        mHowToButton.setOnClickListener((v) -> {
            // ACTION_VIEW hands the page address to whichever installed app handles it.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://campaign.example/homeprinter/2024/pocketdocument/"));
            startActivity(intent);
        });
    }
}
