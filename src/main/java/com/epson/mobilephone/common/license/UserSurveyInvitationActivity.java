/*
 * Shows a user survey invitation screen, filling its body text, button labels and application name
 * from a UserSurveyInfo and a LicenseInfo passed as serializable intent extras, and falling back
 * to a raw text resource when no invitation text is available. Both the agree and disagree buttons
 * go through finishWithStatus, which records the choice, sets RESULT_OK or RESULT_CANCELED and
 * finishes. When launched through getStartWithDialogIntent, the back key is ignored and an update
 * message dialog may be shown on first creation. Tapping the privacy statement area opens either
 * an in-app display or a browser, depending on the LicenseInfo media type.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * ユーザアンケートに関するお知らせ画面
 *
 */
public class UserSurveyInvitationActivity extends AppCompatActivity implements
        SimpleMessageDialogFragment.DialogCallback {
    /**
     * Also used as the button number for the agree label; the disagree label uses 0.
     */
    private static final int DIALOG_ID_CHANGE_DIALOG = 1;

    private static final String PARAM_USER_SURVEY_INFO = "user_survey_info";
    private static final String PARAM_DISPLAY_CHANGE_DIALOG = "display_change_dialog";
    private static final String PARAM_LICENSE_INFO = "license_info";

    // 変更ダイアログを出すモードか（このモードでは戻るキーを無効にする）
    private boolean mDisplayChangeDialog;
    private UserSurveyInfo mUserSurveyInfo;
    private LicenseInfo mLicenseInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_survey_invitation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.GALicense);

        final Button disagreeButton = (Button) findViewById(R.id.disagreeButton);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finishWithStatus(false);
            }
        });

        final Button agreeButton = (Button) findViewById(R.id.agreeButton);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finishWithStatus(true);
            }
        });

        ViewGroup privacyStatementViewGroup = (ViewGroup) findViewById(R.id.privacyStatementViewGroup);

        privacyStatementViewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

               startPrivacyStatementDisplayActivity();

            }
        });

        final TextView analyticsContent = (TextView) findViewById(R.id.analytics_content);

        // Set before the intent check so that, if getIntent returns null, the back key still
        // works.
        mDisplayChangeDialog = false;

        final Intent intent = getIntent();

        if (intent != null) {
            mUserSurveyInfo = (UserSurveyInfo) intent.getSerializableExtra(PARAM_USER_SURVEY_INFO);

            mLicenseInfo = (LicenseInfo) intent.getSerializableExtra(PARAM_LICENSE_INFO);

            String analyticsString = null;

            if (mUserSurveyInfo != null) {
                analyticsString = mUserSurveyInfo.getUserSurveyInvitationText(this);
            }


            // Covers both a missing UserSurveyInfo and one that returns null text; Util gives an
            // empty string if the raw resource cannot be read.
            if (analyticsString == null) {
                analyticsString = Util.getStringFromRawResource(getApplicationContext(), R.raw.user_survey);
            }

            analyticsContent.setText(analyticsString);

            changeButtonText(agreeButton,DIALOG_ID_CHANGE_DIALOG, mUserSurveyInfo, this);
            changeButtonText(disagreeButton,0, mUserSurveyInfo, this);

            updateAppNameText(mLicenseInfo);

            mDisplayChangeDialog = intent.getBooleanExtra(PARAM_DISPLAY_CHANGE_DIALOG, false);
            if (mDisplayChangeDialog == true && savedInstanceState == null) {
                // 回転等で再生成された場合は、すでに表示されてるので、再度表示しない
                if (mUserSurveyInfo != null && mUserSurveyInfo.getResponseStatus(this) == 1) {
                    showUpdateDialog();
                }
            }

        }
    }

    private void startPrivacyStatementDisplayActivity() {

        if(mLicenseInfo == null){
            return;
        }

        // Media type 1 shows the statement inside InfoDisplayActivity, and media type 2 sends the
        // URL from getUrlString(2) to whatever handles ACTION_VIEW; any other value, like a null
        // LicenseInfo, makes the tap do nothing.
        if (mLicenseInfo.getMediaType(2) == 1){
            final Intent startIntent = InfoDisplayActivity.getStartIntent(this, mLicenseInfo, 2);

            startActivity(startIntent);
        } else if (mLicenseInfo.getMediaType(2) == 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLicenseInfo.getUrlString(2)));
            startActivity(intent);
        }

    }

    private void updateAppNameText(final LicenseInfo licenseInfo) {
        if(licenseInfo == null) {
            return;
        }

        // A null name leaves the layout's own text in appNameText.
        String appName = licenseInfo.getApplicationName(this);

        if(appName != null) {
            TextView appNameTextView = (TextView) this.findViewById(R.id.appNameText);
            appNameTextView.setText(appName);
        }
    }


    private void showUpdateDialog() {
        // 更新メッセージダイアログを表示
        final SimpleMessageDialogFragment dialog = SimpleMessageDialogFragment.newInstance(
                getString(R.string.Update_Message) + "\n" + getString(R.string.GALicense), DIALOG_ID_CHANGE_DIALOG);
        // The dialog id comes back through onButtonClicked, which does nothing, so the dialog only
        // informs; the user must still agree or disagree to leave.
        dialog.show(getSupportFragmentManager(), null);
    }

    private void changeButtonText(final Button button, final int buttonNum,
                                  final UserSurveyInfo userSurveyInfo, Context context) {
        if (userSurveyInfo == null) {
            return;
        }

        // Asked with 1 for agree and 0 for disagree; a null answer keeps the layout's default
        // label.
        String buttonStr = userSurveyInfo.getButtonString(context, buttonNum);

        if(buttonStr != null) {
            button.setText(buttonStr);
        }
    }

    private void finishWithStatus(final boolean agreed) {
        if (mUserSurveyInfo != null) {
            // Without a UserSurveyInfo, only the activity result carries the choice.
            mUserSurveyInfo.setUserSurveyAgreement(this, agreed);
        }

        setResult(agreed ? RESULT_OK : RESULT_CANCELED);

        finish();
    }

    @Override
    public void onBackPressed() {

        // 変更ダイアログ表示モードでは戻るを使わせない
        if (mDisplayChangeDialog) {
            return;
        }
        // Outside dialog mode, back counts as disagreeing: a refusal is stored and RESULT_CANCELED
        // returned.
        finishWithStatus(false);
    }

    /**
     * The two wrappers below fix displayUpdateDialog to true or false; the flag is stored under
     * PARAM_DISPLAY_CHANGE_DIALOG, which onCreate reads back.
     */
    private static Intent getStartIntent(final Context context, final UserSurveyInfo userSurveyInfo,
                                         final LicenseInfo licenseInfo,
                                         final boolean displayUpdateDialog) {
        final Intent intent = new Intent(context, UserSurveyInvitationActivity.class);
        intent.putExtra(PARAM_USER_SURVEY_INFO, userSurveyInfo);
        intent.putExtra(PARAM_DISPLAY_CHANGE_DIALOG, displayUpdateDialog);
        intent.putExtra(PARAM_LICENSE_INFO, licenseInfo);
        return intent;
    }

    /**
     * Package-private entry that starts in dialog mode, where back is ignored and the update
     * dialog may appear.
     */
    static Intent getStartWithDialogIntent(final Context context, final UserSurveyInfo userSurveyInfo,
                                         final LicenseInfo licenseInfo) {
        return getStartIntent(context, userSurveyInfo,licenseInfo, true);
    }

    public static Intent getStartIntent(final Context context, final UserSurveyInfo userSurveyInfo,
                                        final LicenseInfo licenseInfo) {
        return getStartIntent(context, userSurveyInfo, licenseInfo,false);
    }

    /**
     * Empty, so pressing the update dialog's button changes no state here.
     */
    @Override
    public void onButtonClicked(int dialog_id) {

    }
}
