/*
 * Shows the settings screen: switches for sound effects, music and vibration, links to the terms
 * and policy pages, and a button that buys the VIP item. Each switch starts from AppSettings.
 * Every change, whether made on the switch or by tapping its row, goes through onCheckedChanged,
 * which updates AppSettings, saves the value with PrefsHelper and plays a click sound. The
 * purchase button's label comes from PurchaseManager in onCreate and again on each shouldRetry
 * call, and the button is hidden once PurchaseManager.vip is true. Billing errors are shown as
 * toasts.
 */
package com.cytaren.poly.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import com.ant.droid.polyart3d.R
import com.cytaren.poly.gesture.MusicPlayer
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.billing.BaseBillingEnum
import com.cytaren.poly.billing.BillingCallback
import com.cytaren.poly.billing.BillingErrorCode
import com.cytaren.poly.billing.BillingStatusListener
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PrefsHelper
import com.cytaren.poly.widget.Commodity

class SettingActivity : BaseActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
	BillingCallback, BillingStatusListener
{
	// The switches are assigned in onCreate; reading them before that throws
	// UninitializedPropertyAccessException.
	private lateinit var soundEffectSwitch: SwitchCompat
	private lateinit var musicSwitch: SwitchCompat
	private lateinit var vibrateSwitch: SwitchCompat
	// Used only by vibrate(); the safe calls there skip vibrating while this is null.
	private var vibrator: Vibrator? = null
	
	override fun isAdEnabled(): Boolean
	{
		return false
	}
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_setting)
		findViewById<View>(R.id.setting_sound).setOnClickListener(this)
		findViewById<View>(R.id.setting_music).setOnClickListener(this)
		findViewById<View>(R.id.setting_vibrate).setOnClickListener(this)
		findViewById<View>(R.id.back).setOnClickListener(this)
		findViewById<View>(R.id.purchase_btn).setOnClickListener(this)
		
		val termText = findViewById<TextView>(R.id.terms)
		val policyText = findViewById<TextView>(R.id.policy)
		termText.setOnClickListener(this)
		policyText.setOnClickListener(this)
		// Assigning flags replaces the whole flag set, so anti-aliasing is turned back on in the
		// next line.
		termText.paint.flags = Paint.UNDERLINE_TEXT_FLAG
		termText.paint.isAntiAlias = true
		policyText.paint.flags = Paint.UNDERLINE_TEXT_FLAG
		policyText.paint.isAntiAlias = true
		soundEffectSwitch = this.findViewById(R.id.sound_switch)
		musicSwitch = findViewById(R.id.music_switch)
		vibrateSwitch = findViewById(R.id.vibrate_switch)
		vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		// The saved states are applied before the listeners are attached, so setting them here
		// does not save them again or play the click sound.
		soundEffectSwitch.isChecked = AppSettings.soundOn
		musicSwitch.isChecked = AppSettings.musicOn
		vibrateSwitch.isChecked = AppSettings.vibratorOn
		soundEffectSwitch.setOnCheckedChangeListener(this)
		musicSwitch.setOnCheckedChangeListener(this)
		vibrateSwitch.setOnCheckedChangeListener(this)
		
		// Both calls run before updatePriceLabel so that the label can use whatever the manager
		// already holds.
		PurchaseManager.instance?.queryOwnedPurchases()
		PurchaseManager.instance?.restoreInappPurchases(this)
		updatePriceLabel()
	}
	
	private fun updatePriceLabel()
	{
		// Looks up the VIP SKU in the in-app details. This is null when the manager, the details
		// map or the entry is missing.
		var price: String? =
			PurchaseManager.instance?.getInappDetails()?.get(Commodity.VIP.commodityInfo.sku)?.price
		
		if (price == null)
		{
			// Asks for the SKU details again. This call never reads the result, so the label still
			// uses the fallback string below.
			PurchaseManager.instance?.querySkuDetails(true, false, this)
		}
		
		if (price == null)
			price = getString(R.string.inapp_price)
		
		val button = findViewById<View>(R.id.purchase_btn)
		
		if (PurchaseManager.vip)
		{
			button.visibility = View.GONE
		}
		else
		{
			// This is the same view as button, read as a TextView so its text can be set.
			val textView = findViewById<TextView>(R.id.purchase_btn)
			textView.text = price
			button.visibility = View.VISIBLE
		}
	}
	
	override fun onClick(v: View?)
	{
		when (v?.id)
		{
			R.id.setting_sound ->
			{
				// Changing isChecked fires onCheckedChanged, so tapping a row is saved and plays a
				// sound just as flipping the switch does.
				soundEffectSwitch.isChecked = !soundEffectSwitch.isChecked
			}
			
			R.id.setting_music ->
			{
				musicSwitch.isChecked = !musicSwitch.isChecked
			}
			
			R.id.setting_vibrate ->
			{
				vibrateSwitch.isChecked = !vibrateSwitch.isChecked
			}
			
			R.id.back ->
			{
				onBackPressed()
				// The click sound plays after onBackPressed has already been called.
				SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
			}
			R.id.purchase_btn ->
			{
				PurchaseManager.instance?.launchPurchaseFlow(
					this,
					Commodity.VIP.commodityInfo,
					this,
					true
				)
			}
			R.id.terms ->
			{
				val intent = Intent(this, TermActivity::class.java)
				startActivity(intent)
			}
			R.id.policy ->
			{
				val intent = Intent(this, PolicyActivity::class.java)
				startActivity(intent)
			}
			else -> {}
		}
	}
	
	// Each branch writes the new state to AppSettings and to its preference key. Music also
	// resumes or pauses playback, and vibration gives a short test buzz only when it is switched
	// on.
	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean)
	{
		if (buttonView == soundEffectSwitch)
		{
			AppSettings.soundOn = isChecked
			PrefsHelper.putValue(this, "switch_sound_effect", isChecked)
		}
		else if (buttonView == musicSwitch)
		{
			AppSettings.musicOn = isChecked
			PrefsHelper.putValue(this, "switch_music", isChecked)
			if (isChecked)
			{
				MusicPlayer.resumeMusic()
			}
			else
			{
				MusicPlayer.pauseMusic()
			}
		}
		else if (buttonView == vibrateSwitch)
		{
			AppSettings.vibratorOn = isChecked
			PrefsHelper.putValue(this, "switch_vibrator", isChecked)
			if (isChecked)
			{
				//测试震动
				vibrate()
			}
		}
		
		// This runs for every change, including any view that matches none of the switches.
		SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
	}
	
	// Gives a 20 ms buzz through the API the device supports. On API 26 and up it uses a one-shot
	// VibrationEffect at the default amplitude, on API 21 to 25 the millisecond overload with
	// game-usage audio attributes, and below that the plain deprecated overload.
	private fun vibrate()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			vibrator?.vibrate(
				VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE),
				AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
					.build()
			)
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			vibrator?.vibrate(
				20,
				AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
					.build()
			)
		}
		else
		{
			@Suppress("DEPRECATION")
			vibrator?.vibrate(20)
		}
	}
	
	override fun onReady()
	{
	
	}
	
	// Five error codes map to a toast message; any other code returns early and shows nothing.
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
	
	}
	
	override fun onDone()
	{
	
	}
	
	// Refreshes the price label, which can start a new details query, and always returns true.
	override fun shouldRetry(sku: BaseBillingEnum): Boolean
	{
		updatePriceLabel()
		return true
	}
}
