// Stand-in for the Google Play Billing Library's client: no Play store here. It connects at once, owns only
// what a test gave it (addTestPurchase), has no sku details, and answers a purchase flow BILLING_UNAVAILABLE.
// Every answer is given at once, on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private boolean ready;

    private BillingClient() {
    }

    /** Test-only: the store now owns the purchase (until consumed) and lists it in the purchase history. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        owned.add(purchase);
        history.add(purchase);
    }

    /** Test-only: forgets every purchase addTestPurchase gave. */
    public static synchronized void clearTestPurchases() {
        owned.clear();
        history.clear();
    }

    private static synchronized List<Purchase> ofType(List<Purchase> from, String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : from) if (p.getSkuType().equals(skuType)) list.add(p);
        return list;
    }

    private static synchronized boolean ownsToken(String token, boolean consume) {
        for (Purchase p : owned) {
            if (!p.getPurchaseToken().equals(token)) continue;
            if (consume) owned.remove(p);
            return true;
        }
        return false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult result(int codeWhenReady) {
        return new BillingResult(ready ? codeWhenReady : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Any feature gives OK here once connected; the real client answers per feature from the Play
     * Store and may return FEATURE_NOT_SUPPORTED.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK).getResponseCode(),
                ready ? ofType(owned, skuType) : null);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> records = null;
        if (ready) {
            records = new ArrayList<>();
            for (Purchase p : ofType(history, skuType)) records.add(new PurchaseHistoryRecord(p.getSku()));
        }
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), ready ? new ArrayList<>() : null);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owns = ready && ownsToken(params.getPurchaseToken(), true);
        listener.onConsumeResponse(result(owns ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owns = ready && ownsToken(params.getPurchaseToken(), false);
        listener.onAcknowledgePurchaseResponse(
                result(owns ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here and build never asks for it, unlike the real library, whose build
         * throws IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            return new BillingClient();
        }
    }
}
