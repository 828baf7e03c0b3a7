// Stand-in for Play Billing's PurchaseHistoryRecord: an entry of the purchase history (the stand-in's history is empty).
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private PurchaseHistoryRecord() {
    }
}
