/*
 * Shows the subscription offer screen. The screen closes itself as soon as
 * PurchaseManager.subscribeUser is true. On create it queries owned purchases, restores
 * subscriptions and builds the labels. The labels are rebuilt after onPurchase and onDone, so a
 * successful purchase leads straight to finish. PurchaseManager.subscribed picks between a plain
 * price label and a free-trial label with a price tip. Billing errors are shown as toasts.
 */
package com.cytaren.poly.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.ant.droid.polyart3d.R
import com.cytaren.poly.billing.BaseBillingEnum
import com.cytaren.poly.billing.BillingCallback
import com.cytaren.poly.billing.BillingErrorCode
import com.cytaren.poly.billing.BillingStatusListener
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.widget.Commodity

class SubActivity : BaseActivity(), View.OnClickListener, BillingCallback, BillingStatusListener
{
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sub)
		
		findViewById<View>(R.id.back).setOnClickListener(this)
		findViewById<View>(R.id.free_trial).setOnClickListener(this)
		PurchaseManager.instance?.queryOwnedPurchases()
		PurchaseManager.instance?.restoreSubscriptions(this)
		
		updatePriceLabel()
	}
	
	private fun updatePriceLabel()
	{
		// This check runs before any views are touched, so the screen closes even when it is
		// reached from a purchase callback.
		if (PurchaseManager.subscribeUser)
		{
			finish()
			return
		}
		
		// Reads the SUBSCRIBE SKU from the subscription details. If it is missing, it queries
		// subscriptions only and falls back to the string resource.
		var price = PurchaseManager.instance?.getSubsDetails()?.get(Commodity.SUBSCRIBE.commodityInfo.sku)?.price
		
		if (price == null)
		{
			PurchaseManager.instance?.querySkuDetails(false, true, this)
		}
		if (price == null)
			price = getString(R.string.subscribe_price)
		// When subscribed is true, the button shows the formatted price and the tip is hidden.
		// Otherwise the button shows the free-trial text and the tip shows the price.
		if (PurchaseManager.subscribed)
		{
			findViewById<TextView>(R.id.free_trial).text = getString(R.string.sub_price, price)
			findViewById<View>(R.id.sub_tip).visibility = View.GONE
		}
		else
		{
			findViewById<TextView>(R.id.free_trial).setText(R.string.sub_free_trial)
			findViewById<View>(R.id.sub_tip).visibility = View.VISIBLE
			findViewById<TextView>(R.id.sub_tip).text = getString(R.string.sub_free_trial_tip, price)
		}
	}
	
	override fun onClick(v: View?)
	{
		when (v?.id)
		{
			R.id.back ->
			{
				onBackPressed()
			}
			R.id.free_trial ->
			{
				PurchaseManager.instance?.launchPurchaseFlow(
					this,
					Commodity.SUBSCRIBE.commodityInfo,
					this,
					false
				)
			}
			else ->
			{
			
			}
		}
	}
	
	override fun onReady()
	{
	
	}
	
	// Maps the same five error codes to toasts; any other code returns without showing one.
	override fun onError(errorCode: BillingErrorCode)
	{
		val resId = when (errorCode)
		{
			BillingErrorCode.PURCHASE_ERROR ->
				R.string.sub_info_buy_fail
			BillingErrorCode.SUBSCRIBE_ERROR ->
				R.string.sub_info_subscribe_fail
			BillingErrorCode.INITIATE_ERROR ->
				R.string.sub_info_fail_init
			BillingErrorCode.CONNECT_ERROR ->
				R.string.sub_info_connect_fail
			BillingErrorCode.TRY_LATER ->
				R.string.sub_info_try_soon
			else ->
				return
		}
		
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
	}
	
	override fun onPurchase(sku: BaseBillingEnum)
	{
		updatePriceLabel()
	}
	
	override fun onDone()
	{
		updatePriceLabel()
	}
	
	// Always returns false and, unlike the settings screen, does not refresh the label.
	override fun shouldRetry(sku: BaseBillingEnum): Boolean
	{
		return false
	}
}
