/*
 * Robolectric tests that drive the app's screens with no ad ever filled. They cover the 3D picture
 * screen's buttons and two-finger twist, the remote-config fetch when a screen starts, the
 * screens' branches when no ad loads, and music and sound playback and release. The AppSettings
 * instance, the music and sound preferences and MobileAds.testFill live across tests, so reset and
 * after put them back. Most tests start through StartApp.launchMain, which runs the splash first.
 * The companion helpers read private fields and call private methods by reflection, poll for work
 * done off the main thread, register the music asset with ShadowMediaPlayer, and open a locked
 * picture.
 */
package com.cytaren.poly

import android.content.Intent
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Looper
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.AdActivity
import com.cytaren.poly.activity.GLPolyActivity
import com.cytaren.poly.activity.PolyActivity
import com.cytaren.poly.activity.SettingActivity
import com.cytaren.poly.activity.SplashActivity
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.gesture.RotationTouchListener.ModelTransform
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.remoteconfig.AppSettings
import com.cytaren.poly.repository.PolyPicRepository
import com.google.android.gms.ads.MobileAds
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import com.cytaren.poly.util.AppSettings as Prefs

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * The single process-wide AppSettings object, so a value a test sets stays for the next test
     * unless reset puts it back; reset only restores suppressed.
     */
    private val s = AppSettings.instance

    @Before fun reset() {
        // With testFill false every InterstitialAd load fails with no fill, so each test sees the
        // no-ad path unless it turns fill on itself.
        MobileAds.testFill = false
        // The config test waits for suppressed to turn true after a screen starts, so it has to
        // begin false.
        AppSettings.setSuppressed(s, false)
        // Both on, so the playback test starts with music and click sounds enabled; it turns sound
        // off and back on itself.
        Prefs.musicOn = true
        Prefs.soundOn = true
    }

    @After fun after() { MobileAds.testFill = false }

    @Test fun glScreenShowsPictureOneAndItsButtonsTurnRestoreAndSwitchMode() {
        // The splash imports the assets on a fresh install, so it runs first, or findByNum(1)
        // below would find no picture.
        StartApp.launchMain()
        val ctx = RuntimeEnvironment.getApplication()
        val intent = Intent(ctx, GLPolyActivity::class.java)
        // Resolving the intent proves GLPolyActivity is declared in the manifest, not only that
        // the class exists.
        assertNotNull(ctx.packageManager.resolveActivity(intent, 0))
        val gl = Robolectric.buildActivity(GLPolyActivity::class.java, intent).setup().get()
        val view = GLPolyActivity.getPolyView(gl)
        val triangles = PolyData(PolyPicRepository().findByNum(1)!!.data).buildTriangles()
        // vertexCount is set off the main thread, so waitUntil polls for up to 10 s. The expected
        // value assumes six floats per vertex in buildTriangles' array.
        waitUntil { field(view, "vertexCount") == triangles.size / 6 } // handed to the GL thread
        // The asserts below read m again after each click, so they rely on getCombined returning
        // the array the controller updates in place; before is a snapshot.
        val m = (field(view, "matrixController") as ModelTransform).getCombined()
        val before = m.clone()
        gl.findViewById<View>(R.id.rotate).performClick()
        val rz = FloatArray(16).also { android.opengl.Matrix.setRotateM(it, 0, 10f, 0f, 0f, 1f) }
        // The rotate button is expected to premultiply a 10° turn about z: want = Rz(10°) ×
        // before.
        val want = FloatArray(16).also { android.opengl.Matrix.multiplyMM(it, 0, rz, 0, before, 0) }
        assertArrayEquals(want, m, 1e-4f)
        gl.findViewById<View>(R.id.restore).performClick()
        // Restore is expected to move back to identity over time, so 600 ms of main-looper time is
        // run before the check, with a looser tolerance than the rotate check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val identity = FloatArray(16).also { android.opengl.Matrix.setIdentityM(it, 0) }
        assertArrayEquals(identity, m, 1e-3f)
        // a twist with the second finger left of the first, across the horizontal, turns by the fingers' 0.2 rad
        fun ev(action: Int, t: Double) = PuzzleTest.ev(action, 99f, 99f, 99f + 50 * cos(t).toFloat(), 99f - 50 * sin(t).toFloat())
        val home = m.clone()
        // The second finger sits 50 px from (99, 99) at angle t, with y flipped because screen y
        // grows downward. At t = π − 0.1 it is at about (49.3, 94.0), at π + 0.1 about (49.3,
        // 104.0). The first two events share an angle, so the only twist is the 0.2 rad between
        // them.
        listOf(ev(0, PI - 0.1), ev(2, PI - 0.1), ev(2, PI + 0.1)).forEach { view.dispatchTouchEvent(it) }
        // 0.2 rad is about 11.46°, premultiplied onto the matrix as it was before the touch.
        val turn = FloatArray(16).also { android.opengl.Matrix.setRotateM(it, 0, Math.toDegrees(0.2).toFloat(), 0f, 0f, 1f) }
        assertArrayEquals(FloatArray(16).also { android.opengl.Matrix.multiplyMM(it, 0, turn, 0, home, 0) }, m, 1e-3f)
        gl.findViewById<View>(R.id.change_mode).performClick()
        // The mode button is expected to start the plain PolyActivity screen.
        assertEquals(PolyActivity::class.java.name, shadowOf(gl).nextStartedActivity.component!!.className)
        // the renderer's callbacks under Robolectric's GLES20: the raw shaders compile and link
        view.onSurfaceCreated(null, null)
        // glCreateProgram gives 0 on failure, so a non-zero program shows the shaders compiled and
        // linked. The two calls after it only have to run without throwing at 320×640.
        assertNotEquals(0, field(view, "program"))
        view.onSurfaceChanged(null, 320, 640)
        view.onDrawFrame(null)
    }

    @Test fun screenStartFetchesRemoteConfigOnceWithDefaults() {
        // Each value is set opposite to what the fetch should leave, so each assert below proves
        // the fetch wrote it: shownOnce false→true, interval 30→60, rated true→false, adsEnabled
        // false→true.
        s.setShownOnce(false); s.setInterval(30); s.setRated(true); s.setAdsEnabled(false)
        Robolectric.buildActivity(GLPolyActivity::class.java).setup()
        // The test takes suppressed turning true as the sign the fetch has finished; it polls
        // because the fetch completes off the main thread.
        waitUntil { field(s, "suppressed") == true }
        assertTrue(s.isShownOnce)
        assertEquals(60, s.interval)
        assertFalse(s.isRated)
        assertEquals(true, field(s, "adsEnabled"))
    }

    @Test fun withoutAdNetworkScreensTakeTheirNoAdBranches() {
        val main = StartApp.launchMain()
        // With no fill, MainActivity still makes its interstitial object, while Settings and
        // Splash are expected to leave both ad fields null after create alone.
        assertNotNull(field(main, "interstitialAd"))
        for (cls in listOf(SettingActivity::class.java, SplashActivity::class.java)) {
            val a = Robolectric.buildActivity(cls).create().get()
            assertNull(field(a, "interstitialAd")); assertNull(field(a, "rewardedVideoAd"))
        }
        val poly = openLocked(6)
        assertEquals(View.VISIBLE, poly.findViewById<View>(R.id.video_load).visibility)
        // With no rewarded ad loaded, the video-unlock button is expected to show the
        // main_ad_not_loaded toast.
        poly.findViewById<View>(R.id.lock_video).performClick()
        assertEquals(poly.getString(R.string.main_ad_not_loaded), ShadowToast.getTextOfLatestToast())
        s.setShownOnce(true)
        // lastAdTime is a static field of AdActivity, hence the null receiver. It and shownOnce
        // are set before the call below, which is expected to return false with no ad loaded.
        AdActivity::class.java.getDeclaredField("lastAdTime").apply { isAccessible = true }.setLong(null, 0)
        assertEquals(false, call(poly, "showInterstitialAd"))
        // The failed show leaves the screen in the mode openLocked found.
        assertEquals(5, poly.mode)
    }

    @Test fun mainScreenPlaysLoopedMusicAndSoundsAndReleasesThem() {
        // Must run before the launch so the create listener catches the player the main screen
        // makes.
        val players = music()
        val main = StartApp.launchMain()
        // The test accepts the dialog the main screen shows, then idles the looper before it
        // checks playback.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.accept).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // single() also asserts that exactly one MediaPlayer was created.
        val mp = players.single()
        assertTrue(mp.isPlaying); assertTrue(mp.isLooping)
        // SoundEffectPlayer's instance field is static, so the class is passed explicitly with a
        // null receiver; the shadow of its pool records which resources played.
        val pool = shadowOf(field(field(null, "instance", SoundEffectPlayer::class.java)!!, "pool") as SoundPool)
        main.findViewById<View>(R.id.setting).performClick()
        SoundEffectPlayer.playSound(SoundEffectPlayer.getDoneSoundId())
        assertTrue(pool.wasResourcePlayed(R.raw.click)); assertTrue(pool.wasResourcePlayed(R.raw.done))
        // Clears the record so the next check sees only what the second click plays.
        pool.clearPlayed()
        Prefs.soundOn = false
        main.findViewById<View>(R.id.setting).performClick()
        assertFalse(pool.wasResourcePlayed(R.raw.click))
        Prefs.soundOn = true
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main)
        // Destroying the main screen is expected to release the player (END state).
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).state)
        SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
        // With sound back on, playSound is expected to play nothing, so destroying the main screen
        // also releases the sound pool.
        assertFalse(pool.wasResourcePlayed(R.raw.click))
    }

    companion object {
        /** Lets MediaPlayer prepare assets/bg_music.mp3 (and only it); returns the players made. */
        fun music(): MutableList<MediaPlayer> {
            // Keys ignore the descriptor and use only the offset. The app's own openFd of the same
            // asset gets a different FileDescriptor but still maps to the key registered below.
            DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
            val afd = RuntimeEnvironment.getApplication().assets.openFd("bg_music.mp3")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.fileDescriptor, afd.startOffset, afd.length),
                ShadowMediaPlayer.MediaInfo(1000, 0))
            val players = mutableListOf<MediaPlayer>()
            // Every player created from now on is added, so the returned list fills as the app
            // makes players.
            ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
            return players
        }

        /** Opens the puzzle screen on a locked picture and waits past its 2 s spin (lock panel). */
        fun openLocked(num: Int): PolyActivity {
            val i = Intent(RuntimeEnvironment.getApplication(), PolyActivity::class.java)
            // The intent carries the picture's repository id, not its number.
            i.putExtra("p_id", PolyPicRepository().findByNum(num)!!.id)
            val poly = Robolectric.buildActivity(PolyActivity::class.java, i).setup().visible().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            assertEquals(5, poly.mode)
            return poly
        }

        fun field(o: Any?, name: String, cls: Class<*> = o!!.javaClass): Any? {
            var c: Class<*>? = cls
            // Walks up from cls until a class declares the name. If none does, c becomes null and
            // c!! throws.
            while (c!!.declaredFields.none { it.name == name }) c = c.superclass
            // Passing cls lets a static field be read with o = null, where the default
            // o!!.javaClass would throw.
            return c.getDeclaredField(name).apply { isAccessible = true }.get(o)
        }

        fun call(a: AdActivity, name: String): Any? =
            AdActivity::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(a)

        fun waitUntil(cond: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!cond() && System.currentTimeMillis() < deadline) {
                // The real sleep lets other threads make progress; idle then runs what they posted
                // to the main looper.
                Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
            }
            // Checks cond once more, so a timeout fails here instead of returning quietly.
            assertTrue(cond())
        }
    }
}
