/*
 * Ties each product constant to the billing description PurchaseManager is built with; all gathers
 * those descriptions in declaration order, VIP then SUBSCRIBE.
 */
package com.cytaren.poly.widget

import com.cytaren.poly.billing.BaseBillingEnum

/**
 * The products on sale: VIP is a non-consumable in-app item, SUBSCRIBE a subscription with a trial.
 */
enum class Commodity(val commodityInfo: BaseBillingEnum) {
    VIP(BaseBillingEnum("vip", consume = false)),
    SUBSCRIBE(BaseBillingEnum("subscribe", isTrial = true));

    companion object {
        val all = values().map { it.commodityInfo }.toTypedArray()
    }
}
