// Stand-in for the Google Play Billing Library: one owned purchase. Only a test makes one (and hands it to BillingClient.addTestPurchase).
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public final class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String skuType;
    private final String sku;
    private final int purchaseState;
    /**
     * A fresh random token for each object, unlike the real Purchase, which reads its token from
     * the purchase JSON the Play Store sends.
     */
    private final String purchaseToken = UUID.randomUUID().toString();

    /** Test-only: a purchase of sku, skuType a BillingClient.SkuType, purchaseState a PurchaseState; fresh token. */
    public Purchase(String skuType, String sku, int purchaseState) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    String getSkuType() {
        return skuType;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
