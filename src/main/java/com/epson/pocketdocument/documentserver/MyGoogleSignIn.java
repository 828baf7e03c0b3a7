/*
 * Starts Google One Tap sign-in or sign-up through the Identity API and launches its account
 * picker for the calling activity. Both entry points share one routine, which differs only in
 * whether accounts are limited to those already authorized and whether auto-select is on. The
 * client is kept in a static field that getOneTapClient exposes. If the request or the launch
 * fails, the routine clears the merge-in-progress flag, shows an error dialog and hides the main
 * progress indicator.
 */
package com.epson.pocketdocument.documentserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.util.Log;

import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Google アカウントでのサインイン
 */
public class MyGoogleSignIn {
    private static String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    /**
     * This single client is shared by all callers, and each sign-in or sign-up call overwrites it.
     */
    private static SignInClient sOneTapClient;

    /**
     * Returns the client created by the most recent signIn or signUp call, or null if neither has
     * run yet.
     */
    public static SignInClient getOneTapClient() {
        return sOneTapClient;
    }

    /**
     * Sign-up lists every Google account on the device.
     */
    public static void signUp(final Activity activity, final int requestCode) {
        doSignUpSignIn(activity, requestCode, false);
    }

    /**
     * Sign-in also enables auto-select, so One Tap may proceed without asking when only one
     * authorized account is available.
     */
    public static void signIn(final Activity activity, final int requestCode) {
        doSignUpSignIn(activity, requestCode, true);
    }

    /**
     * サインインとサインアップが同じロジックになるので、OneTap の挙動のみを isSignIn で切り替えるようにする
     * @param activity      Ongoing activity
     * @param requestCode   Request code for the intent sender intent
     * @param isSignIn      isSignIn が true の場合は、すでに許可されたアカウントのみを出す
     */
    private static void doSignUpSignIn(final Activity activity, final int requestCode, boolean isSignIn) {
        // Because the client is created before the request is sent, getOneTapClient returns it
        // even if beginSignIn later fails.
        sOneTapClient = Identity.getSignInClient(activity);
        BeginSignInRequest signInRequest;
        if (isSignIn) {
            signInRequest = BeginSignInRequest.builder()
                    .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                            .setSupported(true)
                            .setServerClientId(SERVER_CLIENT_ID)
                            // Only show accounts previously used to sign in
                            .setFilterByAuthorizedAccounts(true)
                            .build())
                    .setAutoSelectEnabled(true)
                    .build();
        } else {
            signInRequest = BeginSignInRequest.builder()
                    .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                            .setSupported(true)
                            .setServerClientId(SERVER_CLIENT_ID)
                            // Show all accounts on the device
                            .setFilterByAuthorizedAccounts(false)
                            .build())
                    .build();
        }
        // The listeners are registered with the activity, so the Tasks API removes them if the
        // activity stops before beginSignIn completes.
        sOneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            // The picker's outcome comes back to the activity's onActivityResult
                            // under requestCode; no fill-in intent or flags are passed.
                            activity.startIntentSenderForResult(
                                    result.getPendingIntent().getIntentSender(), requestCode,
                                    null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            // A launch failure clears the merge flag, shows the failure dialog and
                            // hides the progress indicator.
                            new MySharedPreferences(activity).setMergeDocumentsOnGoing(false);
                            new AlertDialog.Builder(activity, R.style.DialogTheme)
                                    .setTitle(R.string.account_failed_to_login_google_title)
                                    .setMessage(R.string.account_failed_to_login_google_message)
                                    .setPositiveButton(R.string.ok, null)
                                    .show();
                            // The progress indicator is hidden only when the caller is a
                            // MainActivity.
                            if (activity instanceof MainActivity) {
                                ((MainActivity)activity).getFloatingWidget().hideGlobalProgress();
                            }
                            Log.e("ContentValues", "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // When beginSignIn itself fails, the same cleanup runs as for a failed
                        // launch, but the message is logged at debug level.
                        new MySharedPreferences(activity).setMergeDocumentsOnGoing(false);
                        new AlertDialog.Builder(activity, R.style.DialogTheme)
                                .setTitle(R.string.account_failed_to_login_google_title)
                                .setMessage(R.string.account_failed_to_login_google_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                        if (activity instanceof MainActivity) {
                            ((MainActivity)activity).getFloatingWidget().hideGlobalProgress();
                        }
                        Log.d("ContentValues", e.getLocalizedMessage());
                    }
                });
    }
}
