package com.cytaren.poly.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

@SuppressWarnings("WeakerAccess")
public final class BillingSetupListener implements BillingClientStateListener {

    final PurchaseManager owner;

    BillingSetupListener(final PurchaseManager owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingServiceDisconnected() {
        owner.setConnecting(false);
    }

    @Override
    public void onBillingSetupFinished(final BillingResult resultCode) {
        // Only an OK result runs the history query, the owned query and querySkuDetails, in that
        // order; a null or failed result runs none.
        if (resultCode != null && resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            owner.queryPurchaseHistory();
            owner.queryOwnedPurchases();
            owner.querySkuDetails();
        }
        // Cleared on every outcome, success or not.
        owner.setConnecting(false);
    }
}
