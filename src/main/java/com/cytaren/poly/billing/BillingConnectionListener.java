/*
 * Billing client state listener that queries SKU details once setup finishes with an OK result,
 * and clears the owner's connecting flag both when setup finishes and on disconnect.
 */
package com.cytaren.poly.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

@SuppressWarnings("WeakerAccess")
public final class BillingConnectionListener implements BillingClientStateListener {

    final PurchaseManager owner;

    BillingConnectionListener(final PurchaseManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingServiceDisconnected() {
        owner.setConnecting(false);
    }

    @Override
    public void onBillingSetupFinished(final BillingResult resultCode) {
        // A null result counts as a failure and skips the query.
        if (resultCode != null && resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            owner.querySkuDetails();
        }
        // Cleared for every setup result, including a failed or null one.
        owner.setConnecting(false);
    }
}
