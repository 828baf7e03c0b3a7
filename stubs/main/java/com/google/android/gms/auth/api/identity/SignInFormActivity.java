// Stand-in for the Google account chooser: a plain form that returns an unsigned Google id token for the e-mail a person gives.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SignInFormActivity extends Activity {
    static final String EXTRA_AUDIENCE = "audience";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_AUTO_SELECT = "auto_select";
    static final String EXTRA_ID_TOKEN = "id_token";
    private static final String PREFS = "gms_identity_accounts";

    /** The accounts that have signed in through this form before. */
    static Set<String> usedAccounts(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getStringSet("accounts", Collections.emptySet());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(EXTRA_EMAIL);
        if (getIntent().getBooleanExtra(EXTRA_AUTO_SELECT, false)) {
            signIn(account);
            return;
        }
        setTitle("Sign in with Google");
        EditText email = new EditText(this);
        email.setHint("E-mail address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(account);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            String e = email.getText().toString().trim();
            if (e.contains("@")) {
                signIn(e);
            } else {
                email.setError("Enter an e-mail address");
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        layout.addView(cancel);
        setContentView(layout);
    }

    /** Remembers the account and returns it with an unsigned id token ("alg":"none", empty signature). */
    private void signIn(String email) {
        Set<String> used = new HashSet<>(usedAccounts(this));
        used.add(email);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putStringSet("accounts", used).apply();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("aud", getIntent().getStringExtra(EXTRA_AUDIENCE));
        // A name-based UUID of the lower-cased e-mail, so one address gives the same sub in any
        // letter case; in Google's tokens sub is the account's numeric id.
        claims.put("sub", UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString());
        claims.put("email", email);
        // Expires one hour ahead, in seconds; unlike Google's tokens there is no iat or
        // email_verified claim.
        claims.put("exp", System.currentTimeMillis() / 1000 + 3600);
        String token = base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(new JSONObject(claims).toString()) + ".";
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID_TOKEN, token).putExtra(EXTRA_EMAIL, email));
        finish();
    }

    private static String base64Url(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
