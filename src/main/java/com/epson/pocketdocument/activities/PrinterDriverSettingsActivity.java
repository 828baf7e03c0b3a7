/*
 * Account and driver screen with buttons that open a driver download page and a web console in the
 * browser, open SubscriptionActivity, and start sign-in, sign-out or the resign flow. The account
 * buttons do no work themselves: they start MainActivity with FLAG_ACTIVITY_CLEAR_TOP and a
 * "launch_mode" extra naming the action. MySharedPreferences supplies the state.
 * getAccountSettingsDone decides which buttons are enabled, while the stored login type, mail
 * address, subscription plan, status and store fill the label and the dialogs. A Billing
 * connection started in onCreate serves the resign dialog's subscription button.
 */
package com.epson.pocketdocument.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.epson.flipview.FvDocumentFormat;
import com.epson.pocketdocument.Favorite;
import com.epson.pocketdocument.LocalFiles;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.billing.Billing;
import com.epson.pocketdocument.billing.BillingUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class PrinterDriverSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private Button mShowWebConsoleButton = null;
    private Button mShowSubscriptionButton = null;
    private Button mGetPrinterDriverButton = null;
    private ImageButton mSignInWithGoogleButton = null;
    private ImageButton mSignInWithAppleButton = null;
    private LinearLayoutCompat mSignOutLayout = null;
    private Button mSignOutButton = null;
    private Button mResignButton = null;
    private TextView mLoginTypeTextView = null;
    private MySharedPreferences mMySharedPreferences = null;

    /**
     * Connected in onCreate and used later only by the resign dialog's neutral button to open the
     * subscription management page.
     */
    private Billing mBilling = new Billing();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_driver_description);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mMySharedPreferences = new MySharedPreferences(this);

        mGetPrinterDriverButton = findViewById(R.id.get_pc_driver_button);
        mGetPrinterDriverButton.setOnClickListener(this);
        mShowSubscriptionButton = findViewById(R.id.subscription_button);
        // Console and subscription buttons stay disabled until account settings are done; their
        // listeners are still attached, but disabled buttons deliver no clicks.
        if (!mMySharedPreferences.getAccountSettingsDone()) {
            mShowSubscriptionButton.setEnabled(false);
        }
        mShowSubscriptionButton.setOnClickListener(this);
        mShowWebConsoleButton = findViewById(R.id.web_console_button);
        if (!mMySharedPreferences.getAccountSettingsDone()) {
            mShowWebConsoleButton.setEnabled(false);
        }
        mShowWebConsoleButton.setOnClickListener(this);
        mSignInWithGoogleButton = findViewById(R.id.sign_in_with_google_button);
        mSignInWithGoogleButton.setOnClickListener(this);
        mSignInWithAppleButton = findViewById(R.id.sign_in_with_apple_button);
        mSignInWithAppleButton.setOnClickListener(this);
        mLoginTypeTextView = findViewById(R.id.login_type_text_view);
        String loginTypeString = "";
        // Any stored login type other than the two known values, an empty one for example, is
        // overwritten with "login_type_google" and shown as Google.
        if (mMySharedPreferences.getLoginType().equals("login_type_google")) {
            loginTypeString += getString(R.string.signed_in_with_google);
        } else if (mMySharedPreferences.getLoginType().equals("login_type_apple")) {
            loginTypeString += getString(R.string.signed_in_with_apple);
        } else {
            mMySharedPreferences.setLoginType("login_type_google");
            loginTypeString += getString(R.string.signed_in_with_google);
        }
        // The stored mail address is appended on its own line in every case, after the sign-in
        // provider text.
        loginTypeString += "\n" + mMySharedPreferences.getUserMailAddress();
        mLoginTypeTextView.setText(loginTypeString);
        mSignOutLayout = findViewById(R.id.sign_out_layout);
        mSignOutButton = findViewById(R.id.sign_out_button);
        mSignOutButton.setOnClickListener(this);
        mResignButton = findViewById(R.id.resign_button);
        mResignButton.setOnClickListener(this);
        // Once account settings are done, both sign-in buttons are dimmed to 30% opacity and
        // disabled and the sign-out layout is shown; otherwise that layout keeps the visibility
        // set in the layout file.
        if (mMySharedPreferences.getAccountSettingsDone()) {
            mSignInWithGoogleButton.setAlpha(0.3f);
            mSignInWithGoogleButton.setEnabled(false);
            mSignInWithAppleButton.setAlpha(0.3f);
            mSignInWithAppleButton.setEnabled(false);
            mSignOutLayout.setVisibility(View.VISIBLE);
        }

        mBilling.startConnection(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the views stored in onCreate.
        if (v == mGetPrinterDriverButton) {
            Uri uri = Uri.parse("https://www.vendor.example/products/software/driver/");
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
        } else if (v == mShowWebConsoleButton) {
            Uri uri = Uri.parse("https://console.vendor.example/");
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
        } else if (v == mShowSubscriptionButton) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
        } else if (v == mSignInWithGoogleButton) {
            // The merge flag is stored before handing off to MainActivity with "google_sign_in";
            // with FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities
            // above it, this one included, are finished.
            mMySharedPreferences.setMergeDocumentsOnGoing(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("launch_mode", "google_sign_in");
            startActivity(intent);
        } else if (v == mSignInWithAppleButton) {
            // Same hand-off as the Google button, differing only in the "apple_sign_in" launch
            // mode.
            mMySharedPreferences.setMergeDocumentsOnGoing(true);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("launch_mode", "apple_sign_in");
            startActivity(intent);
        } else if (v == mSignOutButton) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogTheme).setTitle(R.string.account_logout_confirm);
            // サムネイルモードのドキュメントがあれば警告し、お気に入りのものは一覧表示
            List<FvDocumentFormat> favoriteThumbnailDocuments = new LinkedList<>();
            Set<String> favoriteDocuments = Favorite.getInstance(this).getAllDocuments();
            int numberOfThumbnailModeDocuments = 0;
            // Counts every local document in thumbnail mode and collects those whose id, turned
            // into a string, is in the favorites set of strings. For example, three thumbnail
            // documents with one favorite give a message with the count 3, then the favorites
            // notice and that one title.
            for (FvDocumentFormat doc : new LocalFiles(this).getDocumentList()) {
                if (doc.isInThumbnailMode()) {
                    numberOfThumbnailModeDocuments++;
                    if (favoriteDocuments.contains(doc.getDocumentId() + "")) {
                        favoriteThumbnailDocuments.add(doc);
                    }
                }
            }
            // With no thumbnail-mode documents the dialog shows only its title and buttons.
            if (numberOfThumbnailModeDocuments > 0) {
                String message = getString(R.string.account_logout_confirm_delete_thumbnail_mode_documents, numberOfThumbnailModeDocuments);
                if (!favoriteThumbnailDocuments.isEmpty()) {
                    message += getString(R.string.account_logout_confirm_favorite);
                    for (FvDocumentFormat document : favoriteThumbnailDocuments) {
                        message += "\n" + document.getTitle();
                    }
                }
                dialog.setMessage(message);
            }
            // Confirming hands the sign-out to MainActivity through the "sign_out" launch mode;
            // the negative button has no listener and only dismisses.
            dialog.setPositiveButton(R.string.account_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PrinterDriverSettingsActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("launch_mode", "sign_out");
                    startActivity(intent);
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        } else if (v == mResignButton) {
            BillingUtil.SubscriptionPlan subscriptionPlan = mMySharedPreferences.getSubscriptionPlan();
            BillingUtil.SubscriptionStatus subscriptionStatus = mMySharedPreferences.getSubscriptionStatus();
            String message = getString(R.string.account_resign_description);
            // A subscription counts only if the plan is neither FREE nor CAMPAIGN and the status
            // is not DISABLED; a BASIC plan with DISABLED status, for example, gets the plain
            // description only.
            boolean hasSubscription = subscriptionPlan != BillingUtil.SubscriptionPlan.FREE && subscriptionPlan != BillingUtil.SubscriptionPlan.CAMPAIGN && subscriptionStatus != BillingUtil.SubscriptionStatus.DISABLED;
            boolean purchasedGooglePlay = mMySharedPreferences.getSubscriptionStore() == BillingUtil.SubscriptionStore.GOOGLE_PLAY;
            // Any store other than GOOGLE_PLAY is labelled with the app store string.
            String purchasedStoreName = purchasedGooglePlay ? getString(R.string.subscription_purchased_google_play) : getString(R.string.subscription_purchased_app_store);
            if (hasSubscription) {
                // For a counted plan other than BASIC or PREMIUM the product name stays empty in
                // the formatted text.
                String productName = "";
                if (mMySharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.BASIC) {
                    productName = this.getString(R.string.subscription_product_basic);
                } else if (mMySharedPreferences.getSubscriptionPlan() == BillingUtil.SubscriptionPlan.PREMIUM) {
                    productName = this.getString(R.string.subscription_product_premium);
                }
                message += "\n\n" + String.format(getString(R.string.account_resign_description_subscription), productName, purchasedStoreName);
                if (purchasedGooglePlay) {
                    message += "\n\n" + getString(R.string.account_resign_description_subscription_google_play);
                }
            }
            // Destructive dialog theme marks this as the resign confirmation; its positive button
            // hands off to MainActivity with "resign".
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogThemeDestructive).setTitle(R.string.account_resign_confirm).setMessage(message);
            dialog.setPositiveButton(R.string.account_resign, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PrinterDriverSettingsActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("launch_mode", "resign");
                    startActivity(intent);
                }
            });
            // The extra button appears only for a counted subscription bought on Google Play, and
            // it opens the store's subscription page through mBilling without resigning.
            if (hasSubscription && purchasedGooglePlay) {
                dialog.setNeutralButton(R.string.account_resign_subscription, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBilling.startSubscriptionPage(PrinterDriverSettingsActivity.this);
                    }
                });
            }
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        }
    }
}
