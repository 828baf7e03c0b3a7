/*
 * Runs Google one-tap sign-up for the campaign flow. A tap on the sign-in button marks a document
 * merge as ongoing and starts sign-up with request code 1. onActivityResult extracts the
 * credential: with an ID token it stores the login type and email and hands the token to
 * MainActivity; a missing token or an ApiException clears the merge flag and shows the same
 * failure dialog.
 */
package com.epson.pocketdocument.activities.campaign;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.documentserver.MyGoogleSignIn;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

public class SignInForCampaignActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to signUp and matched in onActivityResult; results with other codes are ignored.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_UP = 1;

    private ImageButton mSignInButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_sign_in_for_campaign);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        mSignInButton = findViewById(R.id.sign_in_with_google_button);
        mSignInButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mSignInButton) {
            MySharedPreferences sharedPreferences = new MySharedPreferences(this);
            // Set before sign-up starts; each failure path below sets it back to false.
            sharedPreferences.setMergeDocumentsOnGoing(true);
            MyGoogleSignIn.signUp(this, REQUEST_CODE_GOOGLE_SIGN_UP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        MySharedPreferences sharedPreferences = new MySharedPreferences(this);

        SignInClient oneTapClient = MyGoogleSignIn.getOneTapClient();
        // With no one-tap client no credential can be read, so the result is ignored.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_UP && oneTapClient != null) {
            try {
                // Throws ApiException when the result holds no credential, for example after the
                // dialog is closed.
                SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(intent);
                String idToken = credential.getGoogleIdToken();
                // A credential without an ID token is treated as a failed login.
                if (idToken == null) {
                    sharedPreferences.setMergeDocumentsOnGoing(false);
                    new AlertDialog.Builder(this, R.style.DialogTheme)
                            .setTitle(R.string.account_failed_to_login_google_title)
                            .setMessage(R.string.account_failed_to_login_google_message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    // CampaignTopActivity reads this value to decide where Start leads.
                    sharedPreferences.setLoginType("login_type_google");
                    String mailAddress = credential.getId();
                    if (mailAddress != null) {
                        sharedPreferences.setUserMailAddress(mailAddress);
                    }
                    Intent launchIntent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP finishes the activities above an existing MainActivity in the
                    // task, so this and the campaign screens above it close.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.putExtra("launch_mode", "google_sign_in_for_campaign");
                    // The token travels only as an extra, alongside the launch mode that names
                    // this campaign sign-in path.
                    launchIntent.putExtra("google_id_token", idToken);
                    startActivity(launchIntent);
                }
            } catch (ApiException e) {
                // レスポンスが失敗(ステータスコードをチェック)
                switch (e.getStatusCode()) {
                    case CommonStatusCodes.CANCELED:
                        Log.d("ContentValues", "One-tap dialog was closed.");
                        break;
                    case CommonStatusCodes.NETWORK_ERROR:
                        Log.d("ContentValues", "One-tap encountered a network error.");
                        break;
                    default:
                        Log.d("ContentValues", "Couldn't get credential from result." + e.getLocalizedMessage());
                        break;
                }

                sharedPreferences.setMergeDocumentsOnGoing(false);
                new AlertDialog.Builder(this, R.style.DialogTheme)
                        .setTitle(R.string.account_failed_to_login_google_title)
                        .setMessage(R.string.account_failed_to_login_google_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }
}
