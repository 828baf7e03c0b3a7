// Stand-in for Google Identity Services' SignInClient: signs in through the local SignInFormActivity instead of Google Play services.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;

public final class SignInClient {
    private final Context context;

    SignInClient(Context context) {
        this.context = context;
    }

    /** Fails with CANCELED (16) when only authorized accounts may be offered and none has signed in yet. */
    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        BeginSignInRequest.GoogleIdTokenRequestOptions options = request.googleIdTokenRequestOptions;
        Set<String> used = SignInFormActivity.usedAccounts(context);
        if (options.filterByAuthorizedAccounts && used.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No authorized account")));
        }
        Intent intent = new Intent(context, SignInFormActivity.class)
                .putExtra(SignInFormActivity.EXTRA_AUDIENCE, options.serverClientId);
        // Only one remembered account, whichever the set yields first, goes to the form; Google
        // Identity Services lets the person choose among all authorized accounts.
        if (options.filterByAuthorizedAccounts) {
            String account = used.iterator().next();
            intent.putExtra(SignInFormActivity.EXTRA_EMAIL, account)
                    .putExtra(SignInFormActivity.EXTRA_AUTO_SELECT, request.autoSelectEnabled && used.size() == 1);
        }
        return Tasks.forResult(new BeginSignInResult(PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        String token = data == null ? null : data.getStringExtra(SignInFormActivity.EXTRA_ID_TOKEN);
        if (token == null) {
            throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        }
        return new SignInCredential(data.getStringExtra(SignInFormActivity.EXTRA_EMAIL), token);
    }
}
