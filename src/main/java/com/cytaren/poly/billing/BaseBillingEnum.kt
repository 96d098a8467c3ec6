/*
 * Describes a billable product by SKU, with flags for inappOrSub, trial, gift, no-ads and
 * consumption that the two secondary constructors fill in.
 */
package com.cytaren.poly.billing

data class BaseBillingEnum(
        val sku: String,
        val inappOrSub: Boolean,
        val isTrial: Boolean,
        val isGift: Boolean,
        val isNoAd: Boolean,
        val consume: Boolean
) {

    /**
     * Sets inappOrSub, isGift and isNoAd to false and consume to true.
     */
    constructor(
            sku: String,
            isTrial: Boolean
    ) : this(sku, false, isTrial, false, false, true)

    /**
     * Sets inappOrSub to true and isTrial to false.
     */
    constructor(
            sku: String,
            isGift: Boolean = false,
            isNoAd: Boolean = false,
            consume: Boolean = true
    ) : this(sku, true, false, isGift, isNoAd, consume)

    // Entries with the same SKU are considered equal
    override fun equals(other: Any?): Boolean {
        return super.equals(other) || (other is BaseBillingEnum && sku == other.sku)
    }
}
