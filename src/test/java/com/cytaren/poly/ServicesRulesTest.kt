/*
 * Checks rules that cross services. It covers how RemoteConfigListener applies fetched values to
 * the AppSettings singleton, when GLPolyActivity may show an interstitial, when a locked picture's
 * pending ad unlocks it, and how started screens pause and resume music. Private state is reached
 * through the field and call helpers from ServicesTest and through the static lastAdTime field,
 * and MobileAds.testFill decides whether ads fill. AppSettings.instance and PurchaseManager are
 * shared, so reset restores a baseline before each test: suppressed, not shown once, interval 30,
 * not rated, ads off, no vip or subscriber, no last ad.
 */
package com.cytaren.poly

import android.os.Looper
import android.view.View
import com.ant.droid.polyart3d.R
import com.cytaren.poly.ServicesTest.Companion.call
import com.cytaren.poly.ServicesTest.Companion.field
import com.cytaren.poly.ServicesTest.Companion.openLocked
import com.cytaren.poly.activity.AdActivity
import com.cytaren.poly.activity.GLPolyActivity
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.gesture.MusicPlayer
import com.cytaren.poly.remoteconfig.AppSettings
import com.cytaren.poly.remoteconfig.RemoteConfigListener
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.google.android.gms.tasks.Tasks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import com.cytaren.poly.util.AppSettings as Prefs

@RunWith(RobolectricTestRunner::class)
class ServicesRulesTest {
    private val s = AppSettings.instance
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * A static field, so setLong(null, ...) moves the time of the last ad for every activity.
     */
    private val lastAdTime = AdActivity::class.java.getDeclaredField("lastAdTime").apply { isAccessible = true }

    @Before fun reset() {
        MobileAds.testFill = false
        AppSettings.setSuppressed(s, true)
        s.setShownOnce(false); s.setInterval(30); s.setRated(false); s.setAdsEnabled(false)
        PurchaseManager.vip = false; PurchaseManager.subscribeUser = false
        lastAdTime.setLong(null, 0)
    }

    /**
     * Turns fill off again so that later tests start without fill.
     */
    @After fun after() { MobileAds.testFill = false }

    @Test fun remoteConfigListenerBranches() {
        // Loads the XML defaults. The values map is then edited directly to control what each
        // onComplete reads.
        val cfg = FirebaseRemoteConfig.getInstance().apply { setDefaults(R.xml.remote_config_defaults) }
        @Suppress("UNCHECKED_CAST") val values = field(cfg, "values") as MutableMap<String, String>
        val listener = RemoteConfigListener(cfg)
        // One fetch task is reused for every successful onComplete call below.
        val ok = cfg.fetch(60)
        AppSettings.setSuppressed(s, false)
        // A failed fetch changes nothing: shown-once and suppressed keep their earlier values.
        listener.onComplete(Tasks.forException(Exception("offline")))
        assertFalse(s.isShownOnce); assertEquals(false, field(s, "suppressed"))
        // no interval_time: the interval stays
        values["interstitial_switch"] = """{"switch":true}"""
        // With the switch on and no interval_time, shown-once and adsEnabled become true, the
        // interval stays 30, and suppressed is set.
        listener.onComplete(ok)
        assertTrue(s.isShownOnce); assertEquals(30, s.interval); assertEquals(true, field(s, "adsEnabled"))
        assertEquals(true, field(s, "suppressed"))
        // bad JSON: printed; banner_switch, set before it, stays; nothing after it is applied
        AppSettings.setSuppressed(s, false)
        values["banner_switch"] = "false"; values["interstitial_switch"] = "{oops"; values["interstitial_replace_video"] = "true"
        listener.onComplete(ok)
        // The earlier values remain: shown-once stays true, rated stays false, and suppressed
        // stays false after the parse error.
        assertEquals(false, field(s, "adsEnabled")); assertTrue(s.isShownOnce); assertFalse(s.isRated)
        assertEquals(false, field(s, "suppressed"))
        // at the close_ad version code: ads off
        values["banner_switch"] = "true"; values["interstitial_switch"] = """{"switch":true,"interval_time":5}"""
        val app = RuntimeEnvironment.getApplication()
        // At version code 100000, ads are turned off, shown-once is cleared, the interval stays
        // 30, rated becomes true and suppressed is set, even though the switches say true.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 100000
        listener.onComplete(ok)
        assertEquals(false, field(s, "adsEnabled")); assertFalse(s.isShownOnce); assertEquals(30, s.interval)
        assertTrue(s.isRated); assertEquals(true, field(s, "suppressed"))
        // one below it: the switches apply
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 99999
        // At 99999 the interstitial switch applies, including its interval_time of 5.
        listener.onComplete(ok)
        assertEquals(true, field(s, "adsEnabled")); assertTrue(s.isShownOnce); assertEquals(5, s.interval)
    }

    @Test fun interstitialWaitsIntervalSecondsSinceLastAdAndNeedsSwitch() {
        MobileAds.testFill = true
        s.setShownOnce(true)
        // Shown-once is set before the activity is built, and no ad has been shown yet, so the
        // first request succeeds.
        val a = Robolectric.buildActivity(GLPolyActivity::class.java).setup().get()
        looper.idle()
        assertEquals(true, call(a, "showInterstitialAd"))
        looper.idle() // it opened and closed: the time of the last ad
        assertEquals(false, call(a, "showInterstitialAd"))
        // The interval is 30 seconds: 29 s after the last ad is refused and 31 s is accepted.
        lastAdTime.setLong(null, System.currentTimeMillis() - 29_000)
        assertEquals(false, call(a, "showInterstitialAd"))
        lastAdTime.setLong(null, System.currentTimeMillis() - 31_000)
        assertEquals(true, call(a, "showInterstitialAd"))
        // Lets the ad close, then clears the last ad time, so only the cleared switch blocks the
        // next request.
        looper.idle(); lastAdTime.setLong(null, 0)
        s.setShownOnce(false)
        assertEquals(false, call(a, "showInterstitialAd"))
    }

    @Test fun pendingAdClearsOnlyWithRewardOrRatedInterstitial() {
        StartApp.launchMain()
        MobileAds.testFill = true
        val poly = openLocked(6)
        // With fill on, the rewarded video has loaded, so the loading indicator is GONE.
        assertEquals(View.GONE, poly.findViewById<View>(R.id.video_load).visibility)
        val rv = field(poly, "rewardedVideoAd") as RewardedVideoAd
        val l = rv.rewardedVideoAdListener
        // the video is closed before its reward
        rv.rewardedVideoAdListener = object : RewardedVideoAdListener by l!! { override fun onRewarded(item: RewardItem?) {} }
        // Turns fill off so that no new ad loads after this point.
        MobileAds.testFill = false
        ShadowToast.reset()
        poly.findViewById<View>(R.id.lock_video).performClick()
        looper.idle()
        // An unrewarded close shows no toast and leaves mode at 5.
        assertEquals(0, ShadowToast.shownToastCount()); assertEquals(5, poly.mode)
        // only an interstitial is loaded now: offered once rated
        poly.findViewById<View>(R.id.lock_video).performClick()
        looper.idle()
        // Without a rating, the interstitial is not offered: a toast appears and mode stays 5.
        assertEquals(poly.getString(R.string.main_ad_not_loaded), ShadowToast.getTextOfLatestToast())
        assertEquals(5, poly.mode)
        // Once rated, the same click shows the interstitial and mode moves to 6.
        s.setRated(true)
        poly.findViewById<View>(R.id.lock_video).performClick()
        looper.idle()
        assertEquals(6, poly.mode)
        // a watched video unlocks
        MobileAds.testFill = true
        // A new picture keeps the original listener, so watching the video grants the reward and
        // moves mode to 6.
        val poly8 = openLocked(8)
        poly8.findViewById<View>(R.id.lock_video).performClick()
        looper.idle()
        assertEquals(6, poly8.mode)
    }

    @Test fun appCountsStartedScreensToPauseAndResumeMusic() {
        // Collects every player created from now on; single below requires that exactly one was
        // made.
        val players = ServicesTest.music()
        Prefs.musicOn = true
        MusicPlayer.create(RuntimeEnvironment.getApplication()).prepare()
        // Lets the prepared player start before any screens are built.
        looper.idle()
        val mp = players.single()
        val a = Robolectric.buildActivity(GLPolyActivity::class.java).setup()
        val b = Robolectric.buildActivity(GLPolyActivity::class.java).setup()
        // With two screens started, stopping one leaves music playing. Stopping the second pauses
        // it, and starting a screen again resumes it.
        a.pause().stop()
        assertTrue(mp.isPlaying)
        b.pause().stop()
        assertFalse(mp.isPlaying)
        b.start()
        assertTrue(mp.isPlaying)
        // music off: the count leaves the player alone
        Prefs.musicOn = false
        // With music off, a stop leaves the player as it was, still playing.
        b.stop()
        assertTrue(mp.isPlaying)
        // Releases the player so that it does not carry into later tests.
        MusicPlayer.releaseMusic()
    }
}
