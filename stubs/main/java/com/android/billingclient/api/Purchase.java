// Stand-in for Play Billing's Purchase: an owned subscription (made only by tests; see BillingClient.OWNED).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String packageName;
    private final List<String> products;
    final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    boolean acknowledged;

    Purchase(String packageName, String productId, boolean acknowledged) {
        this.packageName = packageName;
        products = Collections.singletonList(productId);
        this.acknowledged = acknowledged;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return "GPA." + purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always PURCHASED here; Play Billing can also report PENDING.
     */
    public @PurchaseState int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return true;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeveloperPayload() {
        return "";
    }

    /**
     * Empty here, so nothing can be verified against it; Play Billing gives a signature of the
     * purchase data.
     */
    public String getSignature() {
        return "";
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers();
    }

    /** The obfuscated ids of the purchase flow; the test-made purchases have none. */
    public static final class AccountIdentifiers {
        public String getObfuscatedAccountId() {
            return null;
        }

        public String getObfuscatedProfileId() {
            return null;
        }
    }
}
