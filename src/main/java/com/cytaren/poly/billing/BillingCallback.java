/*
 * Callback for purchase flow results: completion, errors, purchases and a retry decision per
 * billing item.
 */
package com.cytaren.poly.billing;

public interface BillingCallback {
    void onDone();
    void onError(final BillingErrorCode error);
    void onPurchase(final BaseBillingEnum billing);
    boolean shouldRetry(final BaseBillingEnum m);
}
