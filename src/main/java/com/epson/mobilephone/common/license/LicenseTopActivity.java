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

/**
 * Screen to display EULA and Privacy Statement at application launch.
 */
public class LicenseTopActivity extends AppCompatActivity
    implements SimpleMessageDialogFragment.DialogCallback {
    
    /**
     * One fragment tag for both dialogs; the int id passed to newInstance tells them apart in
     * onButtonClicked.
     */
    private static final String DIALOG_ID = "dialog";
    private static final int DIALOG_ID_NEW_LICENSE = 1;
    private static final int DIALOG_ID_DISAGREE = 2;
    
    private LicenseInfo mLicenseInfo;
    private UserSurveyInfo mUserSurveyInfo;
    
    /** Key for {@link #mLicenseInfo} */
    private static final String KEY_LICENSE_INFO = "license_info";
    private static final String KEY_USER_SURVEY_INFO = "user_survey_info";

    /**
     * Only this request code ends the screen in onActivityResult.
     */
    private static final int REQUEST_CODE_USER_SURVEY_INVITATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_top);
        
        // click settings
        ((ViewGroup) findViewById(R.id.licenseViewGroup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDocumentDisplayActivity(LicenseInfo.DOCUMENT_TYPE_LICENSE);
            }
        });
        ((ViewGroup) findViewById(R.id.privacyStatementViewGroup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDocumentDisplayActivity(LicenseInfo.DOCUMENT_TYPE_PRIVACY_STATEMENT);
            }
        });
        ((Button) findViewById(R.id.agreeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgree();
            }
        });
        ((Button) findViewById(R.id.disagreeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisagree();
            }
        });

        // The click listeners above are already set, so each handler still checks mLicenseInfo for
        // null. A missing LicenseInfo extra ends the screen with RESULT_CANCELED.
        if (!initField(getIntent())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.appNameText)).setText(mLicenseInfo.getApplicationName(this));
        if(savedInstanceState == null) {// Do not perform processing if it is automatically reloaded during orientation change.
            showLicenseChangeDialogIfNeeded(this, mLicenseInfo, mUserSurveyInfo);
        }

    }
    
    /**
     * Set LicenseInfo to {@link #mLicenseInfo}.
     * @param intent The application is activated by using Intent
     * @return Returns "True" if the parameter setup was successful.
     */
    private boolean initField(Intent intent){
        if (intent == null) {
            return false;
        }
        mLicenseInfo = (LicenseInfo) intent.getSerializableExtra(KEY_LICENSE_INFO);
        if (mLicenseInfo == null) {
            return false;
        }
        mUserSurveyInfo = (UserSurveyInfo) intent.getSerializableExtra(KEY_USER_SURVEY_INFO);
        return true;
   }
    
    /**
     * Show dialog only if license has been updated. The number of times displayed depends on the case.
     * @param licenseInfo implementing {@link LicenseInfo}
     */
    private void showLicenseChangeDialogIfNeeded(final Context context , final LicenseInfo licenseInfo, UserSurveyInfo userSurveyInfo) {
        int licenseAgreement = licenseInfo.getLicenseAgreement(context);
        String licenseName;
        switch (licenseAgreement) {
        case LicenseInfo.LICENSE_MODE_EULA_AND_PRIVACY_CHANGED:
            licenseName = getString(R.string.EULA_Title) + "\n" + getString(R.string.Privacy_Statement_Title);
            break;
        case LicenseInfo.LICENSE_MODE_EULA_CHANGED:
            licenseName = getString(R.string.EULA_Title);
            break;
        case LicenseInfo.LICENSE_MODE_PRIVACY_STATEMENT_CHANGED:
            licenseName = getString(R.string.Privacy_Statement_Title);
            break;
        case LicenseInfo.LICENSE_MODE_AGREED_CURRENT_VERSION:
            // The result is set before the survey may start, so RESULT_OK is kept even if that
            // launch finishes early.
            setResult(RESULT_OK);
            // If the version is up to date but the user survay transition has failed, transition to the user survay.
            if(userSurveyInfo != null && userSurveyInfo.getResponseStatus(context) < 2) {
                startUserSurveyInvitationActivity();
            } else {
                finish();
            }
            return;
        // NOT_AGREED and unknown values show no dialog and keep the screen open for the buttons.
        default:
            return;
        }
        // This dialog only informs. onButtonClicked ignores its id, so closing it leaves the user
        // on this screen.
        SimpleMessageDialogFragment dialog =
            SimpleMessageDialogFragment.newInstance(getString(R.string.Update_Message) + "\n" + licenseName, DIALOG_ID_NEW_LICENSE);
        dialog.show(getSupportFragmentManager(), DIALOG_ID);
    }
    
    /**
     * When clicking the agree button.
     */
    private void onAgree() {
        if (mLicenseInfo == null) {
            finish();
            return;
        }
        
        // Agreement is stored before the survey step, so it persists however that step ends.
        mLicenseInfo.setLicenceAgreement(LicenseTopActivity.this);
        setResult(RESULT_OK);

        startUserSurveyInvitationActivity();

    }

    /**
     * Transition to user surveys.
     * If the user survay information is unknown or the user is not notified, transition to UserSurveyInvitationActivity.
     */
    private void startUserSurveyInvitationActivity(){
        // Every path here except the survey launch finishes the screen. The caller has already set
        // RESULT_OK.
        if(mLicenseInfo == null) {
            finish();
            return;
        }
        if(mUserSurveyInfo == null) {
            finish();
            return;
        }
        if(mUserSurveyInfo.getResponseStatus(this) >= 2) {
            // Because the user is already notified that there is no need to transition to UserSurveyInvitationActivity finish the process.
            finish();
            return;
        }
        // The survey's own result is ignored; onActivityResult always finishes with RESULT_OK.
        startActivityForResult(UserSurveyInvitationActivity.getStartWithDialogIntent(
                this, mUserSurveyInfo, mLicenseInfo), REQUEST_CODE_USER_SURVEY_INVITATION);

    }
    
    /**
     * Clicking the “Don't Agree” button completes the application, but
     * a dialog is displayed to make the choice more clear.
     */
    private void onDisagree() {
        SimpleMessageDialogFragment dialog =
             SimpleMessageDialogFragment.newInstance(getString(R.string.Disagree_License_Button_Message), DIALOG_ID_DISAGREE);
        dialog.show(getSupportFragmentManager(), DIALOG_ID);
    }
    
    /**
     * Display Activity for the selected document
     *
     * @param documentType Type defined in {@link LicenseInfo}
     */
    private void startDocumentDisplayActivity(@LicenseInfo.DocumentType int documentType) {
        if (mLicenseInfo == null) {
            return;
        }
        if (mLicenseInfo.getMediaType(documentType) == LicenseInfo.MEDIA_TYPE_FILE) {
            startActivity(InfoDisplayActivity.getStartIntent(this, mLicenseInfo, documentType));
        } else if (mLicenseInfo.getMediaType(documentType) == LicenseInfo.MEDIA_TYPE_WEB) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(mLicenseInfo.getUrlString(documentType))));
        }
    }
    /**
     * Prohibit operations outside of the dialog when the dialog is displayed
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Only the disagree dialog cancels. The new-license dialog id is ignored.
     */
    @Override
    public void onButtonClicked(int dialogId) {
        // Since there is no possible dialog other than TYPE_DISAGREE, switch processing is not performed.
        if (dialogId != DIALOG_ID_DISAGREE) {
            return;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case REQUEST_CODE_USER_SURVEY_INVITATION:
            // resultCode and data are not read, so any survey outcome still reports agreement.
            setResult(RESULT_OK);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     *  Returns the desired Activity startup Intent
     * @param packageContext packageContext
     * @param licenseInfo implementing {@link LicenseInfo}
     * @param userSurveyInfo implementing {@link UserSurveyInfo}
     * @return Startup Intent of this Activity
     */
    public static Intent getStartIntent(Context packageContext, LicenseInfo licenseInfo, UserSurveyInfo userSurveyInfo) {
        // userSurveyInfo may be null; agreeing then just finishes with RESULT_OK and skips the
        // survey.
        Intent intent = new Intent(packageContext,LicenseTopActivity.class);
        intent.putExtra(KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(KEY_USER_SURVEY_INFO, userSurveyInfo);
        return intent;
    }
    
}
