/*
 * Drives the app's real activities under Robolectric with native graphics to check consent, the
 * terms and policy pages, settings, subscription and purchases from end to end. Each test launches
 * the main screen with StartApp.launchMain or buildActivity and clicks real views. It then reads
 * the results from shadows: the latest dialog, the next started activity, toasts, the vibrator,
 * the sound pool, and the MediaPlayer reached through MusicPlayer. State carries across screens
 * through PrefsHelper preferences, AppSettings flags and PurchaseManager, so setUp resets billing
 * and registers media info before every test. Music starts only once the main looper runs, so
 * tests call idle before they check playback.
 */
package com.cytaren.poly

import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import android.os.Vibrator
import android.text.Spanned
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.ant.droid.polyart3d.R
import com.cytaren.poly.PurchaseRulesTest.Companion.buy
import com.cytaren.poly.activity.*
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.dialog.AcceptDialog
import com.cytaren.poly.gesture.MusicPlayer
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PrefsHelper
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Issue 5: consent, terms and policy, settings, subscription and purchases, through the real screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads a saved boolean with false as its default, so a key that was never written reads as
     * off.
     */
    private fun pref(key: String) = PrefsHelper.getPrefs(app).getBoolean(key, false)
    /**
     * Advances the main looper's clock by ms and runs every task that falls due. With the default
     * of 0 it runs only tasks that are already due, such as the music start posted after Accept.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Returns null until music has started, which job 1 asserts before consent.
     */
    private fun music(main: MainActivity): MediaPlayer? = MusicPlayer.getPlayer(main.musicHelper)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Robolectric only records the intent of a started activity and does not start it. This helper
     * clicks the button, then builds and sets up the activity from the recorded intent, which
     * yields a resumed screen of type T.
     */
    private inline fun <reified T : android.app.Activity> open(main: MainActivity, button: Int): T {
        main.findViewById<View>(button).performClick()
        return Robolectric.buildActivity(T::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Before
    fun setUp() {
        // Runs first so that purchases made by an earlier test do not carry into this one.
        PurchaseRulesTest.resetBilling()
        // MusicPlayer hands MediaPlayer the asset's descriptor, a new one each time: key it by offset alone.
        DataSource.setFileDescriptorTransform { _, offset -> "bg_music.mp3@$offset" }
        // The descriptor opened here goes through the same transform, so its key matches the ones
        // MusicPlayer produces. MediaInfo(60_000, 0) gives a one-minute track with no preparation
        // delay, so prepare and play succeed at once.
        val afd = app.assets.openFd("bg_music.mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.fileDescriptor, afd.startOffset, afd.length),
            ShadowMediaPlayer.MediaInfo(60_000, 0))
    }

    /**
     * Removes the descriptor transform so that it cannot affect other test classes.
     */
    @After
    fun tearDown() = DataSource.reset()

    /** Job 1: the dialog ignores back and outside taps; its two links open the pages; Accept saves, closes, plays music; no dialog later. */
    @Test
    fun job1_consentDialogBlocksBackLinksTermsAndPolicyAndAcceptStartsMusic() {
        // No "accept" preference has been saved yet, so launching shows the consent dialog, and it
        // must be the latest dialog.
        val main = StartApp.launchMain()
        val dialog = ShadowDialog.getLatestDialog() as AcceptDialog
        // Sends both halves of a back press and then a touch outside the window; the dialog must
        // still be showing after all three.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -9f, -9f, 0))
        assertTrue(dialog.isShowing)
        val flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
        // The AND with the mask keeps only these two bits, so any other window flags do not affect
        // the comparison.
        assertEquals(flags, dialog.window!!.attributes.flags and flags) // dims behind and keeps the theme's flags
        // No player exists before consent is given.
        assertNull(music(main))
        val info = dialog.findViewById<TextView>(R.id.info)
        val terms = main.getString(R.string.accept_terms)
        val policy = main.getString(R.string.accept_policy)
        // The info text must be accept_info with the terms word and the policy word filled in, in
        // that order.
        assertEquals(main.getString(R.string.accept_info, terms, policy), info.text.toString())
        for ((word, screen) in listOf(terms to TermActivity::class.java, policy to PolicyActivity::class.java)) {
            // A tap at the middle of the word, through the TextView's movement method.
            val at = info.text.indexOf(word) + word.length / 2
            // The tap point is in view coordinates: x is the padding plus the horizontal position
            // of the word's middle character, and y is the padding plus the midpoint of that
            // line's top and bottom. For example, a six-letter word at index 20 gives at = 23.
            val line = info.layout.getLineForOffset(at)
            val x = info.totalPaddingLeft + info.layout.getPrimaryHorizontal(at)
            val y = info.totalPaddingTop + (info.layout.getLineTop(line) + info.layout.getLineBottom(line)) / 2f
            info.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            // The up event at the same point after the down is what makes the movement method run
            // the span's click.
            info.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, x, y, 0))
            // Each link must start its own page activity, TermActivity for the terms and
            // PolicyActivity for the policy.
            assertEquals(screen.name, shadowOf(main).nextStartedActivity?.component?.className)
        }
        dialog.findViewById<View>(R.id.accept).performClick()
        assertFalse(dialog.isShowing)
        // Accept saves consent under the "accept" key before music is checked.
        assertTrue(pref("accept"))
        // Runs the music start posted by Accept; without it, isPlaying would still be false.
        idle()
        assertTrue(music(main)!!.isPlaying)

        // Consent is saved now, so a second launch shows no new dialog and the latest dialog is
        // still the first one. Music plays in the new main screen.
        val again = StartApp.launchMain()
        assertSame(dialog, ShadowDialog.getLatestDialog())
        idle()
        assertTrue(music(again)!!.isPlaying)
    }

    /** Job 2: both pages: toolbar title and arrow, the asset page, the arrow closes, the WebView is destroyed with the window. */
    @Test
    fun job2_termsAndPolicyShowTheirPageCloseByArrowAndReleaseTheWebView() {
        for ((screen, title, page) in listOf(Triple(TermActivity::class.java, R.string.terms_title, "terms"),
                Triple(PolicyActivity::class.java, R.string.policy_title, "policy"))) {
            // setup takes the activity through create, start and resume.
            val ctl = Robolectric.buildActivity(screen).setup()
            val a = ctl.get()
            val bar = a.findViewById<Toolbar>(R.id.tool_bar)
            assertEquals(a.getString(title), bar.title)
            // The toolbar's navigation icon must have been created from ic_return.
            assertEquals(R.drawable.ic_return, shadowOf(bar.navigationIcon).createdFromResId)
            val web = a.findViewById<WebView>(R.id.web_view)
            // Each page loads its own asset file, named by the third value of the triple.
            assertEquals("file:///android_asset/$page.html", shadowOf(web).lastLoadedUrl)
            (0 until bar.childCount).map { bar.getChildAt(it) }.single { it is ImageButton }.performClick()
            assertTrue(a.isFinishing)
            // After destroy, the WebView must be destroyed and detached from its parent.
            ctl.pause().stop().destroy()
            assertTrue(shadowOf(web).wasDestroyCalled())
            assertNull(web.parent)
        }
    }

    /** Job 3: switches start from AppSettings, save both, pause/resume music, vibrate 20 ms, click follows sound; texts; purchase button. */
    @Test
    fun job3_settingsSwitchesSaveAndActTextsOpenPagesPurchaseButtonFollowsVip() {
        // Consent is saved in advance, so no dialog blocks the screen and music starts at launch.
        PrefsHelper.putValue(app, "accept", true)
        val main = StartApp.launchMain()
        idle()
        val player = music(main)!!
        // Vibration is turned off before settings open, so the expected start state is sound on,
        // music on, vibrate off.
        AppSettings.vibratorOn = false
        val s = open<SettingActivity>(main, R.id.setting)
        val (sound, music, vibrate) = listOf(R.id.sound_switch, R.id.music_switch, R.id.vibrate_switch).map { s.findViewById<SwitchCompat>(it) }
        assertEquals(listOf(true, true, false), listOf(sound.isChecked, music.isChecked, vibrate.isChecked))

        // A toggle must change all four at once: the switch, the AppSettings flag, the saved
        // preference and the same player's playback.
        music.performClick()
        assertEquals(listOf(false, false, false, false), listOf(music.isChecked, AppSettings.musicOn, pref("switch_music"), player.isPlaying))
        // A click on the row also toggles the switch, and it restores all four, resuming the
        // player rather than creating a new one.
        s.findViewById<View>(R.id.setting_music).performClick()
        assertEquals(listOf(true, true, true, true), listOf(music.isChecked, AppSettings.musicOn, pref("switch_music"), player.isPlaying))
        s.findViewById<View>(R.id.setting_vibrate).performClick()
        assertEquals(listOf(true, true, true), listOf(vibrate.isChecked, AppSettings.vibratorOn, pref("switch_vibrator")))
        // The vibrator shadow keeps the duration of the last vibration, which must be 20 ms.
        assertEquals(20L, shadowOf(s.getSystemService("vibrator") as Vibrator).milliseconds)

        // The SoundPool is read from SoundEffectPlayer's static instance and its pool field so
        // that played sounds can be checked.
        val pool = shadowOf(SoundEffectPlayer::class.java.let { c ->
            val instance = c.getDeclaredField("instance").apply { isAccessible = true }.get(null)
            c.getDeclaredField("pool").apply { isAccessible = true }.get(instance) as SoundPool })
        // Clears earlier plays so that only the clicks below are counted.
        pool.clearPlayed()
        sound.performClick()
        // Turning sound off must not play the click, so the new setting applies before the click
        // sound.
        assertEquals(listOf(false, false, false, false), listOf(sound.isChecked, AppSettings.soundOn, pref("switch_sound_effect"), pool.wasResourcePlayed(R.raw.click)))
        s.findViewById<View>(R.id.setting_sound).performClick()
        // Turning sound back on plays the click.
        assertEquals(listOf(true, true, true, true), listOf(sound.isChecked, AppSettings.soundOn, pref("switch_sound_effect"), pool.wasResourcePlayed(R.raw.click)))

        for ((id, screen) in listOf(R.id.terms to TermActivity::class.java, R.id.policy to PolicyActivity::class.java)) {
            val text = s.findViewById<TextView>(id)
            // Both link texts are drawn underlined, and each one opens its page.
            assertTrue(text.paint.isUnderlineText)
            text.performClick()
            assertEquals(screen.name, shadowOf(s).nextStartedActivity.component?.className)
        }
        val buy = s.findViewById<TextView>(R.id.purchase_btn)
        assertEquals(View.VISIBLE, buy.visibility)
        // A non-vip user sees the purchase button with the inapp_price text.
        assertEquals(s.getString(R.string.inapp_price), buy.text.toString())
        buy.performClick()
        // Without a billing setup in this test, the purchase attempt ends in the
        // sub_info_fail_init toast.
        assertEquals(s.getString(R.string.sub_info_fail_init), toast())
        s.findViewById<View>(R.id.back).performClick()
        assertTrue(s.isFinishing)

        // Once an INAPP "vip" purchase is recorded, a newly opened settings screen hides the
        // purchase button.
        buy(INAPP, "vip")
        assertEquals(View.GONE, open<SettingActivity>(main, R.id.setting).findViewById<View>(R.id.purchase_btn).visibility)
    }

    /** Job 4: trial offer with the fallback price and its error toast; closes for a subscriber; price and no tip after a lapse. */
    @Test
    fun job4_subscriptionOffersTrialOrPriceAndClosesOnceSubscribed() {
        val main = StartApp.launchMain()
        // No subscription exists yet, so the screen offers the trial.
        val sub = open<SubActivity>(main, R.id.subscribe)
        val price = sub.getString(R.string.subscribe_price)
        val trial = sub.findViewById<TextView>(R.id.free_trial)
        val tip = sub.findViewById<TextView>(R.id.sub_tip)
        assertEquals(sub.getString(R.string.sub_free_trial), trial.text.toString())
        assertEquals(View.VISIBLE, tip.visibility)
        // The tip quotes the subscribe_price string as its price.
        assertEquals(sub.getString(R.string.sub_free_trial_tip, price), tip.text.toString())
        trial.performClick()
        assertEquals(sub.getString(R.string.sub_info_fail_init), toast())
        sub.findViewById<View>(R.id.back).performClick()
        assertTrue(sub.isFinishing)

        buy(SUBS, "subscribe")
        // A subscriber's subscription screen finishes as soon as it opens.
        assertTrue(open<SubActivity>(main, R.id.subscribe).isFinishing)
        // The subscription ends: the user subscribed before, so no trial is offered.
        BillingClient.clearTestPurchases()
        val lapsed = open<SubActivity>(main, R.id.subscribe)
        assertFalse(lapsed.isFinishing)
        // The lapsed user sees sub_price filled in with the same price instead of the trial offer.
        assertEquals(sub.getString(R.string.sub_price, price), lapsed.findViewById<TextView>(R.id.free_trial).text.toString())
        assertEquals(View.GONE, lapsed.findViewById<View>(R.id.sub_tip).visibility)
    }

    /** Job 5: flags from prefs; nothing owned until a test purchase; then the subscriber opens and plays a locked picture. */
    @Test
    fun job5_storeOwnsNothingUntilTestPurchaseThenLockedPicturesOpenAndPlay() {
        // isGifted is saved before launch so that PurchaseManager.gifted is true once the main
        // screen loads.
        PrefsHelper.putValue(app, "isGifted", true)
        StartApp.launchMain().let {
            assertEquals(View.VISIBLE, it.findViewById<View>(R.id.subscribe).visibility)
        }
        // Only gifted is set; nothing is owned yet.
        assertEquals(listOf(true, false, false, false), with(PurchaseManager) { listOf(gifted, purchased, subscribeUser, vip) })

        buy(SUBS, "subscribe")
        val main = StartApp.launchMain()
        // After the SUBS purchase, all three purchase flags are true and isTrialed has been saved.
        assertEquals(listOf(true, true, true, true), listOf(PurchaseManager.purchased, PurchaseManager.subscribeUser,
            PurchaseManager.subscribed, pref("isTrialed")))
        // The subscribe button becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.subscribe).visibility)
        // Row 10 is picture 8: not enabled, in group 3, while group 1 is the current one.
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Measures and lays out the list at 320 by 9000 pixels so that row 10 is bound.
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 9000)
        val row = list.findViewHolderForAdapterPosition(10)!!.itemView
        assertEquals("8", row.findViewById<TextView>(R.id.num_text).text.toString())
        assertEquals(View.INVISIBLE, row.findViewById<View>(R.id.tag).visibility)
        row.performClick()
        // Clicking the row starts PolyActivity for a result, with the picture's id under "p_id".
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        // The picture itself is still locked, so it opens only because of the subscription.
        assertFalse(PolyPicRepository().getById(intent.getLongExtra("p_id", 0))!!.isUnlocked())
        val poly = Robolectric.buildActivity(PolyActivity::class.java, intent).setup().get()
        // Runs 3000 ms of delayed main-looper work before the lock overlay and touch listener are
        // checked.
        idle(3000)
        // assertNotEquals lets the lock layout be either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, poly.findViewById<View>(R.id.lock_linear).visibility)
        assertNotNull(shadowOf(poly.findViewById<View>(R.id.poly_view)).onTouchListener)
    }
}
