/*
 * Billing failure kinds, each carrying a fixed message that getStr returns for display or logging.
 */
package com.cytaren.poly.billing;

public enum BillingErrorCode {
    PURCHASE_ERROR("Purchase fails"),
    SUBSCRIBE_ERROR("Failed to subscribe"),
    INITIATE_ERROR("Failed to initiate payment"),
    CONNECT_ERROR("Unable to connect to Google Play"),
    TRY_LATER("Please try after a while.");

    /**
     * Set once per constant in the constructor and never changed.
     */
    private final String str;

    BillingErrorCode(final String str) {
        this.str = str;
    }

    public final String getStr() {
        return str;
    }
}
