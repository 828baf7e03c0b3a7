// Stand-in for Play Billing's BillingClient: connects at once, lists the subscriptions asked for and answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    /** Owned subscriptions: empty, so the user is unpaid; only tests add to it. */
    static final List<Purchase> OWNED = new CopyOnWriteArrayList<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Play Billing's build(), which throws when no purchases listener is set, this stub
         * builds with any settings.
         */
        public BillingClient build() {
            return new Local(listener);
        }
    }

    /** Answers every call on a background thread, as the Play service does. */
    private static final class Local extends BillingClient {
        private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
        private final PurchasesUpdatedListener listener;

        Local(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        private static void async(Runnable r) {
            new Thread(r, "BillingClient").start();
        }

        @Override
        public void startConnection(BillingClientStateListener l) {
            async(() -> l.onBillingSetupFinished(OK));
        }

        /**
         * Does nothing in this stub, so the client keeps answering calls; Play Billing closes its
         * connection to the Play service.
         */
        @Override
        public void endConnection() {
        }

        /**
         * The params are ignored and every flow is refused with BILLING_UNAVAILABLE; Play Billing
         * opens the purchase screen instead.
         */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            BillingResult r = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Purchases are not available on this device");
            async(() -> listener.onPurchasesUpdated(r, null));
            return r;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
            async(() -> {
                for (Purchase p : OWNED) {
                    if (p.purchaseToken.equals(params.purchaseToken)) {
                        p.acknowledged = true;
                        l.onAcknowledgePurchaseResponse(OK);
                        return;
                    }
                }
                l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No such purchase"));
            });
        }

        /**
         * Details are made up for any id asked for; Play Billing returns only products set up for
         * the app.
         */
        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
            List<ProductDetails> list = new ArrayList<>();
            for (QueryProductDetailsParams.Product p : params.productList) {
                list.add(new ProductDetails(p.productId, p.productType));
            }
            async(() -> l.onProductDetailsResponse(OK, list));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
            List<Purchase> list = ProductType.SUBS.equals(params.productType) ? new ArrayList<>(OWNED) : new ArrayList<>();
            async(() -> l.onQueryPurchasesResponse(OK, list));
        }

        /**
         * Always empty in this stub; Play Billing returns the user's past purchases.
         */
        @Override
        public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
            async(() -> l.onPurchaseHistoryResponse(OK, Collections.emptyList()));
        }
    }
}
