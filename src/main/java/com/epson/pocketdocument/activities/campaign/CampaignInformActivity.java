/*
 * Shows a free-trial notice in one of two modes that the launcher picks through a LaunchMode
 * extra. The pre-expiry mode shows its text alone. The expired mode adds a divider and a checkbox
 * whose state is written, inverted, to MySharedPreferences. The close button only finishes. The
 * other button finishes and opens SubscriptionActivity.
 */
package com.epson.pocketdocument.activities.campaign;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.SubscriptionActivity;

public class CampaignInformActivity extends AppCompatActivity {

    /**
     * Extra key whose value must be a LaunchMode, read back as a Serializable in onCreate.
     */
    public static String INTENT_KEY_LAUNCH_MODE = "launch_mode";
    public enum LaunchMode { LAUNCH_PREINFORM, LAUNCH_INFORM }

    private TextView mTitleTextView;
    private View mDivider;
    private CheckBox mDontShowAgain;
    private ImageButton mCloseImageView;
    private Button mHowToButton;
    private LaunchMode mLaunchMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_campaigninform);

        mLaunchMode = (LaunchMode) getIntent().getSerializableExtra(INTENT_KEY_LAUNCH_MODE);

        mTitleTextView = findViewById(R.id.campaign_inform_title);
        mDivider = findViewById(R.id.divider);
        mDontShowAgain = findViewById(R.id.campaign_inform_dont_show_again);
        // The stored value is the inverse of the box: ticking it sets the ask-again preference to
        // false.
        mDontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            new MySharedPreferences(getBaseContext())
                    .setAskShowingCampaignExpirationDialogAgain(!isChecked);
        });
        mCloseImageView = findViewById(R.id.campaign_inform_close);
        mCloseImageView.setOnClickListener((v) -> {
            finish();
        });
        mHowToButton = findViewById(R.id.campaign_inform_subscription);
        mHowToButton.setOnClickListener((v) -> {
            // finish() runs first, so pressing back on the subscription screen does not come back
            // to this notice.
            finish();
            startActivity(new Intent(this, SubscriptionActivity.class));
        });

        // Only the expired mode exposes the checkbox, so the preference can change only from that
        // mode.
        switch (mLaunchMode) {
            case LAUNCH_PREINFORM:
                mTitleTextView.setText(R.string.free_trial_infomation_body1);
                mDivider.setVisibility(View.GONE);
                mDontShowAgain.setVisibility(View.GONE);
                break;
            case LAUNCH_INFORM:
                mTitleTextView.setText(R.string.free_trial_infomation_body1_expired);
                mDivider.setVisibility(View.VISIBLE);
                mDontShowAgain.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
