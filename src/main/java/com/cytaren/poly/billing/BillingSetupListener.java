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
        PurchaseManager.setConnecting(owner, false);
    }

    @Override
    public void onBillingSetupFinished(final BillingResult resultCode) {
        // Only an OK result runs the history query, the owned query and handleSkuOf, in that
        // order; a null or failed result runs none.
        if (resultCode != null && resultCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // the mask arguments leave the trailing parameters at their defaults
            PurchaseManager.queryPurchaseHistory(owner, false, false, 3, null);
            PurchaseManager.queryOwnedPurchases(owner, false, false, 3, null);
            PurchaseManager.handleSkuOf(owner, false, false, null, 7, null);
        }
        // Cleared on every outcome, success or not.
        PurchaseManager.setConnecting(owner, false);
    }
}
