/*
 * Loads a rewarded video and an interstitial when the activity is created, shows one of them on
 * request, and reports what happened through open hooks that subclasses override. One
 * AdEventListener serves both ads. When an ad closes, the listener reloads it, stamps the shared
 * lastAdTime, and uses showAdOnClose and rewardEarned to decide whether to call
 * onPendingAdCleared. showAdIfReady sets showAdOnClose to true for a video and false for an
 * interstitial, so the close callback knows which path is granting the pending item. Subclasses
 * switch behaviour through shouldInitMobileAds and isAdEnabled, and onCreate reads both once.
 */
package com.cytaren.poly.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ant.droid.polyart3d.R
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.remoteconfig.AppSettings
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.firebase.analytics.FirebaseAnalytics

open class AdActivity : AppCompatActivity() {

  private var rewardedVideoAd: RewardedVideoAd? = null
  private var interstitialAd: InterstitialAd? = null
  /**
   * Null means no ad is pending. True means showAdIfReady showed a video, and the pending item is
   * cleared only if a reward arrives. False means showAdIfReady showed an interstitial, and
   * closing it clears the pending item.
   */
  private var showAdOnClose: Boolean? = null
  /**
   * Set only by onRewarded. It is reset when showAdIfReady shows a video and again when any video
   * closes.
   */
  private var rewardEarned: Boolean = false
  private lateinit var firebaseAnalytics: FirebaseAnalytics

  protected open fun isAdEnabled(): Boolean{
      return true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      if(shouldInitMobileAds()) {
          MobileAds.initialize(this, getString(R.string.admob_id))
      }

      // With ads disabled both ad fields stay null, so every isLoaded check reads false and every
      // show method returns false.
      if(isAdEnabled()){
          val adEventListener = AdEventListener()
          rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this)
          rewardedVideoAd?.rewardedVideoAdListener = adEventListener
          interstitialAd = InterstitialAd(this)
          interstitialAd?.adUnitId = this@AdActivity.getString(R.string.admob_interstitial)
          interstitialAd?.adListener = adEventListener
          loadRewardedVideoAd()
          loadInterstitialAd()
      }

      AppSettings.instance.fetchRemoteConfig()
      firebaseAnalytics = FirebaseAnalytics.getInstance(this)

  }

  /**
   * Only the rewarded video instance is given the activity's pause, resume and destroy calls.
   */
  override fun onDestroy() {
    super.onDestroy()
    rewardedVideoAd?.destroy(this)
  }

  override fun onPause() {
    super.onPause()
    rewardedVideoAd?.pause(this)
  }


  override fun onResume() {
    super.onResume()
    rewardedVideoAd?.resume(this)
  }

  /**
   * Returns true only when isShownOnce is set, more than getInterval seconds have passed since
   * lastAdTime, and the interstitial is loaded. For example, with an interval of 60 and the last
   * ad 45000 ms ago, 45000 > 60000 is false. lastAdTime starts at 0, so the first check passes the
   * time test.
   */
  protected fun canShowInterstitial(): Boolean{
      val appSettings : AppSettings = AppSettings.instance
      return if(appSettings.isShownOnce()){
          val now = System.currentTimeMillis()
          if(now - lastAdTime > appSettings.getInterval() * 1000L){
             interstitialAd?.isLoaded == true
          }else{
              false
          }
      }else {
          false
      }
  }

  /**
   * A loaded video is enough on its own. Otherwise the interstitial counts only once isRated is
   * set.
   */
  protected fun canShowAd(): Boolean {
      return if (isRewardedVideoLoaded()) {
          true
      } else {
          AppSettings.instance.isRated() && interstitialAd?.isLoaded == true
      }
  }

  private fun loadInterstitialAd(){
      interstitialAd?.loadAd(AdRequest.Builder().build())
  }

  private fun loadRewardedVideoAd(){
      rewardedVideoAd?.loadAd(getString(R.string.admob_video2), AdRequest.Builder().build())
  }

  protected fun isRewardedVideoLoaded() = rewardedVideoAd?.isLoaded == true

  protected open fun shouldInitMobileAds() = false

  protected open fun onAdShown(){

  }

  protected open fun onAdDismissed(){

  }

  protected open fun onPendingAdCleared(){
      showAdOnClose = null
  }

  protected open fun onAdReady(){

  }

  /**
   * Shows an interstitial when the interval allows it and the user is neither VIP nor subscribed.
   * @return: Whether the ad was shown
   */
  protected fun showInterstitialAd() : Boolean{
      return if(canShowInterstitial()) {
          // VIP and subscribed users get false, and no event is logged for them.
          if (PurchaseManager.vip || PurchaseManager.subscribeUser) {
              false
          } else {
              firebaseAnalytics.logEvent("show_interstitial", null)
              if (interstitialAd?.isLoaded == true) {
                  interstitialAd?.show()
              }
              onAdShown()
              true
          }
      }else{
          false
      }
  }

  /**
   * Show video first, If video is not loaded then show ad, else return fail.
   * @return: The state of ad available
   */
  protected fun showAdIfReady(): Boolean{
      // A shown video arms the pending item. rewardEarned is cleared here so that a reward from an
      // earlier video cannot count for this one.
      return if(showRewardedVideo()){
          showAdOnClose = true
          rewardEarned = false
          true
      }else {
          // The interstitial fallback applies only when isRated is set. Closing that interstitial
          // clears the pending item with no reward check.
          if(!AppSettings.instance.isRated()){
              false
          }else{
              if(interstitialAd?.isLoaded == true){
                  firebaseAnalytics.logEvent("show_interstitial", null)
                  interstitialAd?.show()
                  onAdShown()
                  showAdOnClose = false
                  true
              }else{
                  false
              }
          }
      }
  }

    /**
     * Called directly, this leaves showAdOnClose unchanged, so closing the video clears a pending
     * item only if showAdIfReady armed it.
     */
    protected fun showRewardedVideo(): Boolean{
        return if(isRewardedVideoLoaded()){
            firebaseAnalytics.logEvent("show_video", null)
            if(rewardedVideoAd?.isLoaded == true)
                rewardedVideoAd?.show()
            onAdShown()
            true
        }else{
            false
        }
    }

    /**
     * AdListener callbacks come from the interstitial and RewardedVideoAdListener callbacks come
     * from the video. Both sets share the activity's flags.
     */
    inner class AdEventListener: AdListener(), RewardedVideoAdListener {

        /**
         * Only a false flag, meaning an interstitial shown by showAdIfReady, clears the pending
         * item here. The base onPendingAdCleared then resets the flag to null.
         */
        override fun onAdClosed() {
            loadInterstitialAd()
            AdActivity.lastAdTime = System.currentTimeMillis()
            if(showAdOnClose == false){
                onPendingAdCleared()
            }
            onAdDismissed()
        }

        /**
         * Interstitial readiness reaches subclasses only after rating, matching the isRated gate
         * in canShowAd and showAdIfReady.
         */
        override fun onAdLoaded() {
            if(AppSettings.instance.isRated()) {
                onAdReady()
            }
        }

        /**
         * Stamping on open as well as on close makes the interval in canShowInterstitial count
         * from when the ad appeared, not only from when it was dismissed.
         */
        override fun onAdOpened() {
            lastAdTime = System.currentTimeMillis()
        }

        override fun onRewardedVideoCompleted() {
        }

        override fun onRewardedVideoStarted() {
        }

        override fun onRewarded(item: RewardItem?) {
            rewardEarned = true
        }

        /**
         * The pending item is cleared only if it was armed and a reward was received. Both flags
         * are then reset whatever the outcome, so a video closed before its reward drops the
         * pending item.
         */
        override fun onRewardedVideoAdClosed() {
            loadRewardedVideoAd()
            if(showAdOnClose == true && rewardEarned){
                onPendingAdCleared()
            }
            rewardEarned = false
            showAdOnClose = null
            onAdDismissed()
        }

        override fun onRewardedVideoAdLeftApplication() {
        }

        /**
         * Unlike the interstitial, video readiness is passed on without the isRated check.
         */
        override fun onRewardedVideoAdLoaded() {
            onAdReady()
        }

        override fun onRewardedVideoAdOpened() {
        }

        override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        }
    }

  companion object {
    /**
     * Shared by every AdActivity instance in the process. Holds epoch milliseconds and stays 0
     * until an ad first opens or closes.
     */
    private var lastAdTime : Long = 0
  }
}
