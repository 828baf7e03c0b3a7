// Stand-in for Google Identity Services' Identity: gives the sign-in client of the local sign-in form.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
