/*
 * Wraps a Google Play BillingClient for a fixed set of products and keeps the resulting
 * entitlements in companion-object flags that are mirrored into shared preferences. Construction
 * builds the product lookup and starts connecting. querySkuDetails fills the detail caches that
 * launchPurchaseFlow needs, and purchase results then arrive through onPurchasesUpdated. Owned
 * purchases and purchase history go through processPurchases or processPurchaseHistory, and both
 * call handleSku for each product to raise flags. The callback field is held only for one flow or
 * query and is reset afterwards.
 */
package com.cytaren.poly.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.cytaren.poly.util.PrefsHelper

/**
 * Listens for its own purchase updates, consume results and acknowledge results, so one instance
 * serves as the client's listener for all three.
 */
class PurchaseManager(private val context: Context, billingSkuArray: Array<BaseBillingEnum>) : PurchasesUpdatedListener,
        ConsumeResponseListener, AcknowledgePurchaseResponseListener
{
    // Filled only by SkuDetailsListener and keyed by product id. Until a details query answers,
    // these maps stay empty and launchPurchaseFlow reports INITIATE_ERROR.
    private val inappDetails: HashMap<String, SkuDetails> = HashMap()
    private val subsDetails: HashMap<String, SkuDetails> = HashMap()
    private val skus: Array<BaseBillingEnum>
    // If two entries share a product id, the later entry replaces the earlier one.
    private val skuMapBase: HashMap<String, BaseBillingEnum>
    private val billingClient: BillingClient
    // launchPurchaseFlow refuses with TRY_LATER while this is true.
    var connecting = false
    var hasSubSku = false
    var hasInappSku = false
    private var purchaseCallback: BillingCallback? = null

    init
    {
        skus = billingSkuArray
        skuMapBase = HashMap(billingSkuArray.size)
        for (eachSku in billingSkuArray)
        {
            // inappOrSub true marks an in-app product and false marks a subscription, so a mixed
            // array sets both flags.
            if (eachSku.inappOrSub) hasInappSku = true
            else hasSubSku = true
            skuMapBase[eachSku.sku] = eachSku
        }
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        // Raised before startConnection so that a purchase attempt made during setup is rejected
        // rather than sent to a client that is not ready.
        connecting = true
        billingClient.startConnection(BillingSetupListener(this))
    }

    private fun processPurchases(purchases: List<Purchase>?, checkInapps: Boolean = hasInappSku, checkSubscriptions: Boolean = hasSubSku) {
        purchases?.run {
            // Any non-empty purchase list, including pending or unknown items, marks the user as
            // having purchased.
            if (!purchased && isNotEmpty())
            {
                purchased = true
                PrefsHelper.putValue(context, "isPurchased", true)
            }
            var foundActiveSubscription = false
            for (purchase in purchases)
            {
                // Products missing from the lookup are skipped, and so are purchases that are not
                // yet PURCHASED, such as pending ones.
                val sku = skuMapBase[purchase.sku] ?: continue
                if (Purchase.PurchaseState.PURCHASED != purchase.purchaseState) continue

                // An in-app item reaches the subscription branch only when in-app checking is off.
                // For example, the INAPP query passes (true, false), so its items never touch
                // subscription flags.
                if (checkInapps && sku.inappOrSub)
                {
                    val sku = skuMapBase[purchase.sku]
                    if (!sku!!.consume && !vip)
                    {
                        PrefsHelper.putValue(context, "isVip", true)
                        vip = true
                    }
                    // With no callback set, shouldRetry is false, so the purchase is neither
                    // consumed nor acknowledged.
                    val shouldRetry = sku.run { purchaseCallback?.shouldRetry(this) ?: false }
                    if (shouldRetry)
                    {
                        // Consumable products are consumed so they can be bought again, and the
                        // others are only acknowledged.
                        if (sku.consume)
                        {
                            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                            billingClient.consumeAsync(consumeParams, this@PurchaseManager)
                        }
                        else
                        {
                            val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                            billingClient.acknowledgePurchase(acknowledgeParams, this@PurchaseManager)
                        }
                    }
                }
                else if (checkSubscriptions)
                {
                    val sku = skuMapBase[purchase.sku]
                    if (sku != null && !sku.inappOrSub)
                    {
                        foundActiveSubscription = true
                        if (!subscribeUser)
                        {
                            subscribeUser = true
                            PrefsHelper.putValue(context, "isSubscribeUser", true)
                            // onPurchase fires only on the first transition to subscriber, not on
                            // every later query that finds the same subscription.
                            purchaseCallback?.onPurchase(skuMapBase[purchase.sku]!!)
                        }
                        if (!subscribed)
                        {
                            PrefsHelper.putValue(context, "isSubscribed", true)
                            subscribed = true
                        }
                    }
                }
                // Runs for every known, completed purchase, whichever branch above applied.
                handleSku(checkInapps, checkSubscriptions, purchase.sku)
            }
            // When an active subscription was found, the loop has already set subscribeUser to
            // true, so a mismatch means the flag was true with nothing active. The flag is then
            // cleared and onDone is called.
            if (checkSubscriptions && foundActiveSubscription != subscribeUser)
            {
                subscribeUser = false
                PrefsHelper.putValue(context, "isSubscribeUser", false)
                purchaseCallback?.onDone()
            }
        }
    }

    // History records carry no purchase state, so every listed product is passed to handleSku. The
    // subscriptions flag decides which flag group applies.
    private fun processPurchaseHistory(purchases: List<PurchaseHistoryRecord>, subscriptions: Boolean) {
        purchases.run {
            if(!purchased && isNotEmpty())
            {
                purchased = true
                PrefsHelper.putValue(context, "isPurchased", true)
            }
            for (purchase in purchases)
            {
                handleSku(!subscriptions, subscriptions, purchase.sku)
            }
        }
    }

    // Raises persistent flags from one product's attributes. It returns early for ids outside the
    // configured set.
    private fun handleSku(checkInapps: Boolean, checkSubscriptions: Boolean, purchaseSku: String) {
        val sku = skuMapBase[purchaseSku] ?: return
        if(checkInapps)
        {
            if (!inapped && sku.inappOrSub)
            {
                PrefsHelper.putValue(context, "isInapped", true)
                inapped = true
            }
            if (!gifted && sku.isGift)
            {
                PrefsHelper.putValue(context, "isGifted", true)
                gifted = true
            }
            if (!noAd && sku.isNoAd)
            {
                PrefsHelper.putValue(context, "isNoAd", true)
                noAd = true
            }
            if (!vip && !sku.consume)
            {
                PrefsHelper.putValue(context, "isVip", true)
            }
        }
        if(checkSubscriptions)
        {
            if(!subscribed && !sku.inappOrSub)
            {
                PrefsHelper.putValue(context, "isSubscribed", true)
                subscribed = true
            }
            // A subscription counts as a trial even when isTrial is false.
            if(!trialed && (sku.isTrial || !sku.inappOrSub))
            {
                PrefsHelper.putValue(context, "isTrialed", true)
                trialed = true
            }
        }
    }

    private inner class PurchaseHistoryListener(private val inapp: Boolean) : PurchaseHistoryResponseListener
    {
        override fun onPurchaseHistoryResponse(queryResult: BillingResult?, purchaseHistoryList: MutableList<PurchaseHistoryRecord>?) {
            // A response code of 0 is OK. An error or a null list leaves all flags unchanged. The
            // in-app flag is inverted because processPurchaseHistory expects a subscriptions flag.
            if(queryResult?.responseCode == 0 && purchaseHistoryList != null) processPurchaseHistory(purchaseHistoryList, !inapp)
        }
    }

    // queryPurchases answers synchronously from the client's cache, so flags are updated before
    // this returns.
    @JvmOverloads fun queryOwnedPurchases(checkPurchases:Boolean = hasInappSku, checkSubscriptions:Boolean = hasSubSku)
    {
        if(checkPurchases)
        {
            billingClient.queryPurchases(SkuType.INAPP).run {
                if(responseCode == BillingClient.BillingResponseCode.OK)
                {
                    processPurchases(purchasesList, checkPurchases, false)
                }
            }
        }
        if(checkSubscriptions)
        {
            billingClient.queryPurchases(SkuType.SUBS).run {
                if(responseCode == BillingClient.BillingResponseCode.OK)
                {
                    processPurchases(purchasesList, false, checkSubscriptions)
                }
            }
        }
    }

    // The callback applies only to the synchronous query below. A null argument leaves any
    // existing callback in place, but the field is cleared afterwards in either case.
    fun restoreInappPurchases(billingCallback: BillingCallback?)
    {
        if(billingCallback != null) purchaseCallback = billingCallback
        queryOwnedPurchases(true, false)
        purchaseCallback = null
    }

    fun restoreSubscriptions(billingCallback: BillingCallback?)
    {
        if(billingCallback != null) purchaseCallback = billingCallback
        queryOwnedPurchases(false, true)
        purchaseCallback = null
    }

    // Both history queries are asynchronous, and their results go through PurchaseHistoryListener.
    @JvmOverloads fun queryPurchaseHistory(inapp:Boolean = hasInappSku, subscriptions:Boolean = hasSubSku)
    {
        if(inapp) billingClient.queryPurchaseHistoryAsync(SkuType.INAPP, PurchaseHistoryListener(true))
        if(subscriptions) billingClient.queryPurchaseHistoryAsync(SkuType.SUBS, PurchaseHistoryListener(false))
    }

    // The details type decides which cache each entry goes into. The listener is dropped after the
    // first response, whether that response succeeded or not.
    private inner class SkuDetailsListener(private var statusListener: BillingStatusListener?) : SkuDetailsResponseListener
    {
        override fun onSkuDetailsResponse(queryResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?) {
            if(queryResult?.responseCode == 0 && skuDetailsList != null)
            {
                for (skuDetails in skuDetailsList)
                {
                    (if(SkuType.INAPP == skuDetails.type) inappDetails else subsDetails)[skuDetails.sku] = skuDetails
                }
                // When both types are queried, each query has its own listener, so the same status
                // listener can receive onReady twice.
                statusListener?.onReady()
            }
            statusListener = null
        }
    }

    // Only products of the requested kind are sent, split by inappOrSub.
    @JvmOverloads fun querySkuDetails(inapp:Boolean = hasInappSku, subscription:Boolean = hasSubSku, billingStatusListener: BillingStatusListener? = null)
    {
        if(inapp)
        {
            val inappSkuList = ArrayList<String>()
            for (sku in skus)
            {
                if(sku.inappOrSub) inappSkuList.add(sku.sku)
            }
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(inappSkuList).setType(SkuType.INAPP).build(), SkuDetailsListener(billingStatusListener))
        }
        if(subscription)
        {
            val subsSkuList = ArrayList<String>()
            for (sku in skus)
            {
                if(!sku.inappOrSub) subsSkuList.add(sku.sku)
            }
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(subsSkuList).setType(SkuType.SUBS).build(), SkuDetailsListener(billingStatusListener))
        }
    }

    // Returns true when the flow started or the item was already owned. On failure it returns
    // false and, when a callback is given, reports a specific error code.
    fun launchPurchaseFlow(activity: Activity, commodity: BaseBillingEnum, callback: BillingCallback?, checkInapps: Boolean): Boolean
    {
        if(connecting)
        {
            callback?.onError(BillingErrorCode.TRY_LATER)
            return false
        }
        // Starts a reconnect but still fails this attempt. The caller has to retry after the
        // connection completes.
        if(!billingClient.isReady)
        {
            billingClient.startConnection(BillingConnectionListener(this))
            callback?.onError(BillingErrorCode.CONNECT_ERROR)
            return false
        }
        // Subscriptions also require device support. Without it, skuDetails is null and the
        // attempt fails with INITIATE_ERROR.
        val skuDetails = when
        {
            checkInapps -> inappDetails[commodity.sku]
            else -> if(billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)?.responseCode == BillingClient.BillingResponseCode.OK) subsDetails[commodity.sku] else null
        }
        if(skuDetails != null)
        {
            when(billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())?.responseCode)
            {
                BillingClient.BillingResponseCode.OK    ->  {
                                                                // The callback is kept until onPurchasesUpdated
                                                                // delivers the result and clears it.
                                                                purchaseCallback = callback
                                                                return true
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED    ->  {
                                                                                purchaseCallback = callback
                                                                                // An already-owned item is handled by re-reading
                                                                                // owned purchases of the same kind, which lets the
                                                                                // callback's shouldRetry consume or acknowledge it.
                                                                                queryOwnedPurchases(checkInapps, !checkInapps)
                                                                                purchaseCallback = null
                                                                                return true
                }
                else    ->  {
                                if(callback == null)
                                    return false
                                else
                                    callback.onError(if(checkInapps) BillingErrorCode.PURCHASE_ERROR else BillingErrorCode.SUBSCRIBE_ERROR)
                }
            }
        }
        else
        {
            if(callback == null)
                return false
            else
                callback.onError(BillingErrorCode.INITIATE_ERROR)
        }
        return false
    }


    // Returns the live cache rather than a copy, so later detail responses show up in it.
    fun getInappDetails(): HashMap<String, SkuDetails> {
        return inappDetails
    }

    fun getSubsDetails(): HashMap<String, SkuDetails> {
        return subsDetails
    }


    // Called by the client for every purchase result. Both OK and ITEM_ALREADY_OWNED are processed
    // for all configured product kinds.
    override fun onPurchasesUpdated(queryResult: BillingResult?, purchases: List<Purchase>?) {
        when(queryResult?.responseCode)
        {
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED    ->  {
                // When the client gives no list, owned purchases are queried directly instead.
                if(purchases == null)
                {
                    queryOwnedPurchases(hasInappSku, hasSubSku)
                    return
                }
                else
                    processPurchases(purchases, hasInappSku, hasSubSku)

            }
            // A cancel is reported as PURCHASE_ERROR even when the product was a subscription.
            // Other error codes are not reported to the callback.
            BillingClient.BillingResponseCode.USER_CANCELED    ->  purchaseCallback?.onError(BillingErrorCode.PURCHASE_ERROR)
        }
        // Reached on every path except the null-list query, so the callback serves one purchase
        // flow.
        purchaseCallback = null
    }

    override fun onConsumeResponse(billingResult: BillingResult?, purchaseToken: String?) {

    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult?) {

    }

    // Flags are shared across all instances and persisted under the keys that restoreFlags reads
    // back.
    companion object
    {
        var instance: PurchaseManager? = null
        var gifted = false
        var inapped = false
        var noAd = false
        var purchased = false
        var subscribeUser = false
        fun isSubscribeUser() = subscribeUser
        var subscribed = false
        // Private, so no getter is exposed to other code.
        private var trialed = false
        var vip = false

        // Flags are restored before the manager is created, so the processing paths see the
        // persisted state and skip writing values that are already set.
        fun init(context: Context, billingSkuArray: Array<BaseBillingEnum>) {
            restoreFlags(context)

            instance = PurchaseManager(context, billingSkuArray)
        }

        // Each stored value defaults to the current in-memory value, so a missing key leaves that
        // flag unchanged.
        fun restoreFlags(context: Context) {
            val prefs = PrefsHelper.getPrefs(context)
            subscribeUser = prefs.getBoolean("isSubscribeUser", subscribeUser)
            inapped = prefs.getBoolean("isInapped", inapped)
            gifted = prefs.getBoolean("isGifted", gifted)
            noAd = prefs.getBoolean("isNoAd", noAd)
            vip = prefs.getBoolean("isVip", vip)
            trialed = prefs.getBoolean("isTrialed", trialed)
            subscribed = prefs.getBoolean("isSubscribed", subscribed)
            purchased = prefs.getBoolean("isPurchased", purchased)
        }
    }
}
