package com.epson.pocketdocument.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signs in with an Apple ID on the sign-in service's web page and returns the identity token taken
 * from the redirect. Back, an error or a redirect without a token give RESULT_CANCELED.
 */
public class AppleLoginActivity extends AppCompatActivity {
    public static final String EXTRA_KEY_ID_TOKEN = "id_token";

    /** Service id and redirect registered with the sign-in service (see SettingsScene's environment alert) */
    private static final String SERVICE_ID = "YOUR_APPLE_LOGIN_SERVICE_ID";
    private static final String REDIRECT_URL = "https://www.docviewer.example/AppleID_Device_CallbackURL";
    /** The system property points it at another sign-in service, such as a local stand-in. */
    private static final String AUTHORIZE_URL = System.getProperty("pocketdocument.apple.auth.url", "https://appleid.apple.com/auth/authorize");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URL)) return false;
                // The token comes in the query or, with response_mode fragment, in the fragment.
                Uri uri = Uri.parse(url);
                String idToken = uri.getQueryParameter("id_token");
                if (idToken == null && uri.getFragment() != null) {
                    idToken = Uri.parse("?" + uri.getFragment()).getQueryParameter("id_token");
                }
                if (idToken != null) {
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_ID_TOKEN, idToken));
                }
                finish();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) finish();
            }
        });
        setContentView(webView);
        webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
                .appendQueryParameter("client_id", SERVICE_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URL)
                .appendQueryParameter("response_type", "code id_token")
                .appendQueryParameter("response_mode", "fragment")
                .build().toString());
    }
}
