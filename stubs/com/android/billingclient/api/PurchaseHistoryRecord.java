// Stand-in for the Google Play Billing Library: one past purchase, as the purchase history lists it.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String sku;

    PurchaseHistoryRecord(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
