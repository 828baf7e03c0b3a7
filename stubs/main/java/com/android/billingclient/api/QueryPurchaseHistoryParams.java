// Stand-in for Play Billing's QueryPurchaseHistoryParams: the product type whose purchase history is asked for.
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchaseHistoryParams p = new QueryPurchaseHistoryParams();

        public Builder setProductType(String productType) {
            p.productType = productType;
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return p;
        }
    }
}
