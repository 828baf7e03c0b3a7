// Stand-in for Google Identity Services' BeginSignInRequest: asks for a Google id token for a server client id.
package com.google.android.gms.auth.api.identity;

public final class BeginSignInRequest {
    GoogleIdTokenRequestOptions googleIdTokenRequestOptions;
    boolean autoSelectEnabled;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final BeginSignInRequest r = new BeginSignInRequest();

        public Builder setGoogleIdTokenRequestOptions(GoogleIdTokenRequestOptions options) {
            r.googleIdTokenRequestOptions = options;
            return this;
        }

        public Builder setAutoSelectEnabled(boolean enabled) {
            r.autoSelectEnabled = enabled;
            return this;
        }

        public BeginSignInRequest build() {
            return r;
        }
    }

    public static final class GoogleIdTokenRequestOptions {
        /**
         * Stored but never read by SignInClient or the form, which return an id token even when it
         * is false; Google Identity Services asks for an id token only when it is true.
         */
        boolean supported;
        String serverClientId;
        boolean filterByAuthorizedAccounts;

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final GoogleIdTokenRequestOptions o = new GoogleIdTokenRequestOptions();

            public Builder setSupported(boolean supported) {
                o.supported = supported;
                return this;
            }

            public Builder setServerClientId(String serverClientId) {
                o.serverClientId = serverClientId;
                return this;
            }

            public Builder setFilterByAuthorizedAccounts(boolean filter) {
                o.filterByAuthorizedAccounts = filter;
                return this;
            }

            public GoogleIdTokenRequestOptions build() {
                return o;
            }
        }
    }
}
