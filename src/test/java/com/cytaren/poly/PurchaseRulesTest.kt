/*
 * Checks how PurchaseManager turns the purchases BillingClient reports into its static flags and
 * matching preferences, how billing descriptions compare, and that both billing screens toast each
 * error code. buy puts purchases in place before a PurchaseManager is built, because construction
 * already reads them; the restore calls read them again and report through a BillingCallback. The
 * flags, the purchases and AppSettings are static, so every test starts and ends with
 * resetBilling.
 */
package com.cytaren.poly

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.SettingActivity
import com.cytaren.poly.activity.SubActivity
import com.cytaren.poly.billing.BaseBillingEnum
import com.cytaren.poly.billing.BillingCallback
import com.cytaren.poly.billing.BillingErrorCode
import com.cytaren.poly.billing.BillingErrorCode.*
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PrefsHelper
import com.cytaren.poly.widget.Commodity
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Modifier

/** Issue 5, the rules PurchaseManager applies to what the billing stand-in owns, and the error toasts. */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun pref(key: String) = PrefsHelper.getPrefs(app).getBoolean(key, false)

    /**
     * Records every callback as a string in call order, so a test can assert exactly which calls
     * arrived.
     */
    private class Calls : BillingCallback {
        val log = ArrayList<String>()
        override fun onDone() { log += "done" }
        override fun onError(error: BillingErrorCode) { log += error.name }
        override fun onPurchase(billing: BaseBillingEnum) { log += "purchase ${billing.sku}" }
        // Answers yes to every retry question and logs the sku it was asked about.
        override fun shouldRetry(m: BaseBillingEnum) = true.also { log += "retry ${m.sku}" }
    }

    @Before @After
    fun reset() = resetBilling()

    @Test
    fun onlyPurchasedNonConsumableInAppMakesVip() {
        // vip is only pending, while coins is owned but built without consume = false.
        buy(INAPP, "vip", PENDING); buy(INAPP, "coins")
        val pm = PurchaseManager(app, arrayOf(Commodity.VIP.commodityInfo, BaseBillingEnum("coins")))
        // The pending vip leaves vip false, yet owning coins sets purchased and inapped.
        assertEquals(listOf(false, true, true), listOf(PurchaseManager.vip, PurchaseManager.purchased, PurchaseManager.inapped))
        BillingClient.clearTestPurchases(); buy(INAPP, "vip")
        val calls = Calls()
        // Restoring finds vip owned and writes isVip; the callback is only asked whether to retry
        // vip, with no onPurchase or onDone.
        pm.restoreInappPurchases(calls)
        assertEquals(listOf(true, true), listOf(PurchaseManager.vip, pref("isVip")))
        assertEquals(listOf("retry vip"), calls.log)
    }

    @Test
    fun activeSubscriptionMakesSubscribeUserUntilNoLongerOwned() {
        val pm = PurchaseManager(app, Commodity.all)
        // Built with nothing owned, every subscription flag is false.
        assertFalse(PurchaseManager.purchased || PurchaseManager.subscribeUser || PurchaseManager.subscribed)
        buy(SUBS, "subscribe")
        val calls = Calls()
        pm.restoreSubscriptions(calls)
        // The second restore finds the same subscription and reports no second onPurchase.
        pm.restoreSubscriptions(calls)
        assertEquals(listOf(true, true, true, true), listOf(PurchaseManager.subscribeUser, pref("isSubscribeUser"),
            PurchaseManager.subscribed, pref("isSubscribed")))
        assertEquals(listOf("purchase subscribe"), calls.log)
        BillingClient.clearTestPurchases()
        // With the subscription gone, subscribeUser and its pref are cleared but subscribed stays
        // true, and the callback gets onDone.
        pm.restoreSubscriptions(calls)
        assertEquals(listOf(false, false, true), listOf(PurchaseManager.subscribeUser, pref("isSubscribeUser"), PurchaseManager.subscribed))
        assertEquals(listOf("purchase subscribe", "done"), calls.log)
    }

    /** Pending purchases are skipped as owned ones, so only the history sets these flags. */
    @Test
    fun historySetsPurchasedInappedGiftedNoAdSubscribedTrialed() {
        buy(INAPP, "gift", PENDING); buy(SUBS, "sub", PENDING)
        PurchaseManager(app, arrayOf(BaseBillingEnum("gift", isGift = true, isNoAd = true), BaseBillingEnum("sub", false)))
        val keys = listOf("isPurchased", "isInapped", "isGifted", "isNoAd", "isSubscribed", "isTrialed")
        // Each of the six preferences is written true from the history alone.
        assertEquals(keys.map { true }, keys.map { pref(it) })
        // subscribeUser stays false, as no subscription is owned.
        assertEquals(List(5) { true } + false, with(PurchaseManager) { listOf(purchased, inapped, gifted, noAd, subscribed, subscribeUser) })
    }

    @Test
    fun billingEnumsAreEqualBySku() {
        // Equality looks at the sku alone, so differing flags still compare equal.
        assertEquals(Commodity.VIP.commodityInfo, BaseBillingEnum("vip", isGift = true, isNoAd = true))
        assertEquals(Commodity.SUBSCRIBE.commodityInfo, BaseBillingEnum("subscribe", false))
        assertNotEquals(Commodity.VIP.commodityInfo, BaseBillingEnum("subscribe", consume = false))
    }

    @Test
    fun everyErrorCodeShowsItsToastOnSettingsAndSubscription() {
        val toasts = mapOf(PURCHASE_ERROR to R.string.sub_info_buy_fail, SUBSCRIBE_ERROR to R.string.sub_info_subscribe_fail,
            INITIATE_ERROR to R.string.sub_info_fail_init, CONNECT_ERROR to R.string.sub_info_connect_fail, TRY_LATER to R.string.sub_info_try_soon)
        // Comparing with every enum value makes an error code without a toast fail here.
        assertEquals(BillingErrorCode.values().toSet(), toasts.keys)
        for (screen in listOf(SettingActivity::class.java, SubActivity::class.java)) {
            // Both screens are BillingCallbacks, so onError is called on them directly.
            val callback = Robolectric.buildActivity(screen).setup().get() as BillingCallback
            for ((code, text) in toasts) {
                callback.onError(code)
                assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast())
            }
        }
    }

    companion object {
        /**
         * state defaults to PURCHASED, so buy(type, sku) adds an owned purchase.
         */
        fun buy(type: String, sku: String, state: Int = PURCHASED) = BillingClient.addTestPurchase(Purchase(type, sku, state))

        /** Statics that outlive a test: the store's purchases, PurchaseManager's flags, the settings. */
        fun resetBilling() {
            BillingClient.clearTestPurchases()
            // Clears the shared instance a test may have left set.
            PurchaseManager.instance = null
            // Every static Boolean field of PurchaseManager is cleared by reflection, so a flag
            // added later is reset too.
            PurchaseManager::class.java.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Boolean::class.java }
                .forEach { it.isAccessible = true; it.setBoolean(null, false) }
            // AppSettings goes back to the values the tests assume: music, sound and vibration on,
            // group 1.
            AppSettings.musicOn = true; AppSettings.soundOn = true; AppSettings.vibratorOn = true; AppSettings.currentGroup = 1
            MobileAds.testFill = false
        }
    }
}
