/*
 * Drives PolyActivity through real clicks and touch events under Robolectric with native graphics.
 * The main looper's clock is stepped in frame-sized slices while the Choreographer is paused, so
 * animations, delays and posted work run only as idle moves time. setUp launches a fresh main
 * screen with group 1 current, sound and vibration on and no purchases; each test then opens a
 * picture by num, often after complete has marked others done. Touch helpers build drags and
 * two-finger twists about (c, c), and turns are read back from the helper's model matrix, whose
 * columns give where the cloud's axes point.
 */
package com.cytaren.poly

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.SoundPool
import android.net.Uri
import android.opengl.Matrix
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.android.billingclient.api.BillingClient
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.MainActivity
import com.cytaren.poly.activity.PolyActivity
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PrefsHelper
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.*

/** Issue 4: the puzzle screen, driven through PolyActivity with real clicks and touch events. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PuzzleTest {
    private lateinit var main: MainActivity
    private val repo = PolyPicRepository()
    // c is the pixel where drags start and where the first finger of a twist rests.
    private val c = 160f

    @Before
    fun setUp() {
        MobileAds.testFill = false
        BillingClient.clearTestPurchases()
        PurchaseManager.subscribeUser = false
        AppSettings.currentGroup = 1
        AppSettings.soundOn = true
        AppSettings.vibratorOn = true
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        main = StartApp.launchMain()
        ShadowChoreographer.setPaused(true) // frames follow idleFor's clock instead of running ahead
    }

    /** Advances the clock in frame steps, so animation frames run on time. */
    private fun idle(ms: Long) = (0 until ms step 16).forEach { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(min(16, ms - it))) }
    // Opens the picture by num through an intent carrying its p_id, and setup runs the activity up
    // to resumed.
    private fun start(num: Int) = Robolectric.buildActivity(PolyActivity::class.java,
        Intent(main, PolyActivity::class.java).putExtra("p_id", repo.findByNum(num)!!.id)).setup().get().also { idle(17) } // first frame: layout
    /** Opens the picture and lets the layout listener's 500 ms pass, so loadPic has run. */
    private fun open(num: Int) = start(num).also { idle(500) }
    private fun click(a: PolyActivity, id: Int) = a.findViewById<View>(id).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    // The helper stands as the view's touch listener only while the picture takes touch, and null
    // means touch is off.
    private fun listener(a: PolyActivity) = shadowOf(a.polyView).onTouchListener
    // The progress for the helper's current heading, the value the bar shows.
    private fun progress(a: PolyActivity) = a.helper.getProgress(a.helper.getAngle())
    // The share buttons start a chooser, so the intent they built sits in its EXTRA_INTENT.
    private fun sent(a: PolyActivity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /** Marks pictures completed as SavePreviewTask leaves them, with a preview file and a thumbnail path. */
    private fun complete(vararg nums: Int) = nums.forEach { n ->
        val p = repo.findByNum(n)!!
        // The two bytes, 7 and the num, mark the file, so a saved copy can be matched byte for
        // byte later.
        val f = File(main.filesDir, "images/${p.id}preview.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7, n.toByte())) }
        // Paths follow the id-based names SavePreviewTask gives, and the picture is marked
        // complete before the update is stored.
        p.path = File(f.parentFile, "${p.id}thumbnail.png").absolutePath; p.previewPath = f.absolutePath; p.complete(); repo.update(p)
    }

    // Events go through dispatchTouchEvent, so the view's own touch listener gets them.
    private fun send(a: PolyActivity, vararg e: MotionEvent) = e.forEach { a.polyView.dispatchTouchEvent(it) }
    // A single move carries the whole offset, so the helper sees the drag as one step.
    private fun drag(a: PolyActivity, dx: Float, dy: Float) = send(a, ev(0, c, c), ev(2, c + dx, c + dy), ev(1, c + dx, c + dy))
    /** The first finger at (c, c), the second 99 px away in direction t (counter-clockwise on screen). */
    private fun fingers(t: Double) = floatArrayOf(c, c, c + 99 * cos(t).toFloat(), c - 99 * sin(t).toFloat())
    /** Two fingers: the second, starting in direction from, turns about the first by phi. */
    private fun twist(a: PolyActivity, phi: Double, from: Double = 0.0) = send(a, ev(0, c, c),
        ev(MotionEvent.ACTION_POINTER_DOWN or 0x100, *fingers(from)), ev(2, *fingers(from)), ev(2, *fingers(from + phi)), ev(1, c, c))

    /** One drag carries the cloud's z axis (column 2 of the model) onto the screen's: it solves. */
    private fun dragHome(a: PolyActivity) {
        // Column 2 of the model, m[8], m[9] and m[10], is where the cloud's z axis points, and
        // acos(m[10]) is its angle from the screen's z axis.
        val m = a.helper.getModelMatrix()
        // k sizes the drag at half the view's width per radian, the rate this helper assumes: 0.5
        // rad on a 320 px view gives an 80 px drag along the tilt's screen direction.
        val k = acos(m[10].coerceIn(-1f, 1f)) * a.polyView.width / 2 / hypot(m[8], m[9])
        drag(a, -k * m[8], k * m[9])
    }

    /** A twist first, so that the drag home leaves the given heading (0.4 rad: solved) for the helper to turn home. */
    private fun solve(a: PolyActivity, heading: Double = 0.4) {
        val m = a.helper.getModelMatrix()
        // d is the turn that takes the z axis home, by acos(m[10]) about the axis (m[9], -m[8],
        // 0); applied to m it predicts the orientation after dragHome.
        val d = FloatArray(16).also { Matrix.setRotateM(it, 0, Math.toDegrees(acos(m[10]).toDouble()).toFloat(), m[9], -m[8], 0f) }
        val dm = FloatArray(16).also { Matrix.multiplyMM(it, 0, d, 0, m, 0) }
        // atan2(dm[1], dm[0]) is the heading left after that drag, so twisting by the difference
        // first makes the drag end at the wanted heading.
        twist(a, heading - atan2(dm[1], dm[0]))
        dragHome(a)
    }

    private fun inked(v: View): Int {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        // Counts pixels that are not fully transparent black, so 0 means the view drew nothing.
        return IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.count { it != 0 }
    }

    // Flattens the view tree depth first, each view before its children.
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /** The action button of the snackbar showing the message, or null. */
    private fun snack(a: PolyActivity, msg: Int): View? = views(a.window.decorView)
        .firstOrNull { it.id == R.id.snackbar_text && (it as TextView).text.toString() == a.getString(msg) }
        ?.let { (it.parent as View).findViewById(R.id.snackbar_action) }

    @Test
    fun job1_playablePictureIsLaidOutSpunInThenTakesTouchAndHelp() {
        MobileAds.testFill = true
        val a = start(1)
        // Before the 500 ms settle has run, the view has drawn nothing.
        assertEquals(0, inked(a.polyView))
        idle(500)
        assertTrue(inked(a.polyView) > 500)
        val m = a.helper.getModelMatrix()
        // The length of column 0 is the model's scale along x, below 0.5 while the spin-in begins.
        assertTrue(hypot(hypot(m[0], m[1]), m[2]) < 0.5f) // the spin starts small
        idle(1900)
        // About 2.4 s after opening, touch and the back button are still off; by 2.5 s both are
        // on.
        assertEquals(View.INVISIBLE, a.backView.visibility)
        assertNull(listener(a))
        idle(100)
        assertEquals(View.VISIBLE, a.backView.visibility)
        assertSame(a.helper, listener(a))
        idle(2100)
        // By then the spin has grown the model to full scale.
        assertEquals(1f, hypot(hypot(m[0], m[1]), m[2]), 1e-3f)
        idle(7750) // the help overlay comes 10 s after touch is attached
        assertEquals(View.INVISIBLE, a.helpView.visibility)
        idle(150)
        assertEquals(View.VISIBLE, a.helpView.visibility)
    }

    @Test
    fun job2_dragTurnsAboutScreenAxisTwistAboutNormalBothMoveTheBar() {
        val a = open(1)
        // 4100 ms covers the spin-in, so touch is on when the gestures start.
        idle(4100)
        val bar = a.progressBar
        val x0 = bar.currPoint[0]
        val m0 = a.helper.getModelMatrix().clone()
        drag(a, 40f, 0f) // a horizontal drag turns about the screen's y axis
        val m1 = a.helper.getModelMatrix().clone()
        // Indices 1, 5 and 9 are the y parts of the model's columns, which a turn about the
        // screen's y axis leaves alone.
        for (i in intArrayOf(1, 5, 9)) assertEquals(m0[i], m1[i], 1e-4f)
        assertNotEquals(m0[0], m1[0], 1e-3f)
        assertNotEquals(x0, bar.currPoint[0], 0.01f)
        // The bar's current point sits at progress times its width.
        assertEquals(progress(a) * bar.width, bar.currPoint[0], 0.01f)
        twist(a, 0.5)
        val m2 = a.helper.getModelMatrix()
        // A twist turns about the screen's normal, so the z parts 2, 6 and 10 stay put.
        for (i in intArrayOf(2, 6, 10)) assertEquals(m1[i], m2[i], 1e-4f)
        assertNotEquals(m1[0], m2[0], 1e-3f)
        assertEquals(progress(a) * bar.width, bar.currPoint[0], 0.01f)
    }

    @Test
    fun job3_solvingByTouchSavesCompletesGroupThenFinishesWithResult() {
        // With 1 and 2 already done, solving 3 finishes group 1.
        complete(1, 2)
        val a = open(3)
        idle(4100)
        // The sound player's SoundPool is reached by reflection from its singleton to check what
        // was played.
        val pool = SoundEffectPlayer::class.java.run {
            getDeclaredField("pool").apply { isAccessible = true }
                .get(getDeclaredField("instance").apply { isAccessible = true }.get(null)) as SoundPool
        }
        shadowOf(pool).clearPlayed()
        assertSame(a.helper, listener(a))
        // Solving plays done, vibrates for 20 ms and takes touch away at once.
        solve(a)
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.done))
        assertEquals(20L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        assertNull(listener(a))
        idle(2100)
        // m[0] back at 1 means the x axis points home again.
        assertEquals(1f, a.helper.getModelMatrix()[0], 1e-3f) // turned home
        assertEquals(View.VISIBLE, a.shareWidget.visibility)
        assertEquals(View.VISIBLE, a.shareTopBar.visibility)
        val deadline = System.currentTimeMillis() + 20_000
        val prefs = PrefsHelper.getPrefs(a) // SavePreviewTask runs on the pool; the pref is its last write
        while (prefs.getInt("curGroup", 0) != 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(2, prefs.getInt("curGroup", 0))
        assertEquals(2, AppSettings.currentGroup)
        val p = repo.findByNum(3)!!
        val f = File(a.filesDir, "images/${p.id}preview.png")
        assertTrue(p.isCompleted && f.length() > 0)
        assertEquals(f.absolutePath, p.previewPath)
        assertEquals(File(a.filesDir, "images/${p.id}thumbnail.png").absolutePath, p.path)
        val dm = a.resources.displayMetrics
        // The preview spans the display width, and the thumbnail half of that width less 80 dp:
        // 480 px at density 1.5 gives (480 - 120) / 2 = 180.
        assertEquals(listOf(dm.widthPixels, (dm.widthPixels - 80 * dm.density).toInt() / 2),
            listOf(p.previewPath, p.path).map { BitmapFactory.decodeFile(it).width })
        // Home finishes with result 10002, the code that makes MainActivity reload its pictures.
        click(a, R.id.home)
        idle(500)
        assertTrue(a.isFinishing)
        assertEquals(10002, shadowOf(a).resultCode)
    }

    @Test
    fun job4_completedPictureSharesSavesAndReplays() {
        complete(1)
        val a = open(1)
        idle(500)
        val id = repo.findByNum(1)!!.id
        // share_more offers the preview as image/png through a FileProvider content URI named by
        // the picture id.
        click(a, R.id.share_more)
        val send = sent(a)
        assertEquals("image/png", send.type)
        assertEquals("content://com.ant.droid.polyart3d.fileprovider/images/${id}preview.png",
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // With no activity for an image/png ACTION_SEND in that one package, the button only
        // toasts.
        click(a, R.id.share_ins)
        assertEquals(a.getString(R.string.ins_not_install), toast())
        // Registering one share target for that package lets the next tap build an intent aimed at
        // it.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/png"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.instagram.android"; name = "Share" } })
        click(a, R.id.share_ins)
        assertEquals("com.instagram.android", sent(a).`package`)

        val pm = shadowOf(a.packageManager)
        val perms = arrayOf(WRITE_EXTERNAL_STORAGE)
        // The first download asks for the storage permission under request 10001.
        click(a, R.id.share_download)
        assertEquals(10001, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(10001, perms, intArrayOf(PERMISSION_DENIED))
        idle(1000)
        // A denial shows a snackbar asking to confirm writing.
        assertNotNull(snack(a, R.string.permission_confirm_write))
        pm.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        click(a, R.id.share_download)
        // With a rationale to show, the tap asks again, and once granted the preview is copied
        // out.
        a.onRequestPermissionsResult(10001, perms, intArrayOf(PERMISSION_GRANTED))
        idle(1000)
        val saved = File(Environment.getExternalStorageDirectory(), "poly/poly_1.png")
        // The copy holds exactly the bytes complete wrote, 7 and the num 1.
        assertArrayEquals(byteArrayOf(7, 1), saved.readBytes())
        // The save snackbar's action opens the saved image through a content URI.
        snack(a, R.string.save_success)!!.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("image/png", open.type)
        assertEquals("content://com.ant.droid.polyart3d.fileprovider/poly/poly_1.png", open.data.toString())
        // Without a rationale, a further check that is not granted counts as denied for good.
        pm.setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        click(a, R.id.share_download) // denied for good
        idle(1000)
        // The never-write snackbar's action leads to the app's details page in Settings.
        snack(a, R.string.permission_never_write)!!.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // Replay hides the share bar and spins the picture in again, so progress drops and touch
        // returns after about 2 s.
        click(a, R.id.replay)
        idle(500)
        assertEquals(View.INVISIBLE, a.shareWidget.visibility)
        assertTrue(progress(a) < 0.9f)
        idle(2000)
        assertSame(a.helper, listener(a))
    }

    @Test
    fun job4_nextGoesByNumSlidingSpinningLockingOrRefusingLockedGroup() {
        complete(2, 3, 5)
        val a = open(2)
        idle(500)
        val old = a.polyView
        click(a, R.id.share_next) // completed 3 slides in
        idle(700)
        // A new PolyView takes over and the old one is hidden.
        assertNotSame(old, a.polyView)
        assertEquals(View.INVISIBLE, old.visibility)
        click(a, R.id.share_more)
        // Sharing now offers picture 3's preview.
        assertTrue(sent(a).getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("/${repo.findByNum(3)!!.id}preview.png"))
        click(a, R.id.share_next) // 4 is in group 2, beyond currentGroup 1
        assertEquals(a.getString(R.string.poly_open_locked_group), toast())
        // The refusal leaves the share bar in place.
        assertEquals(View.VISIBLE, a.shareWidget.visibility)
        AppSettings.currentGroup = 2
        click(a, R.id.share_next) // playable 4 fades in and spins
        idle(500)
        assertEquals(View.INVISIBLE, a.shareWidget.visibility)
        // mode3dView shows for a playable picture, and the spin keeps progress below 0.9 at first.
        assertEquals(View.VISIBLE, a.mode3dView.visibility)
        assertTrue(progress(a) < 0.9f)
        idle(2000)
        assertSame(a.helper, listener(a))

        val b = open(5)
        idle(500)
        click(b, R.id.share_next) // 6 is locked
        idle(2500)
        // The lock panel shows for 6 even though currentGroup is now 2, and touch stays off.
        assertEquals(View.VISIBLE, b.lockWidget.visibility)
        assertNull(listener(b))
    }

    @Test
    fun job5_completedOpensDoneLockedOpensLockPanel() {
        complete(1)
        val done = open(1)
        idle(500)
        assertEquals(View.VISIBLE, done.shareWidget.visibility)
        // A completed picture opens solved: progress 1, the share bar up and no touch.
        assertEquals(1f, progress(done), 1e-4f)
        assertNull(listener(done))

        val a = open(6)
        idle(2000)
        // Picture 6 lies in group 2, above currentGroup 1, so it opens on the lock panel with back
        // shown.
        assertEquals(View.VISIBLE, a.lockWidget.visibility)
        assertEquals(View.VISIBLE, a.backView.visibility)
        assertNull(listener(a))
        click(a, R.id.lock_video)
        // With MobileAds.testFill false from setUp, lock_video only toasts.
        assertEquals(a.getString(R.string.main_ad_not_loaded), toast())
        // Picture 7 is in group 3, so currentGroup 3 lets lock_next open it.
        AppSettings.currentGroup = 3
        click(a, R.id.lock_next) // playable 7 fades in and spins
        idle(2500)
        assertEquals(View.INVISIBLE, a.lockWidget.visibility)
        assertSame(a.helper, listener(a))
    }

    /** Issue 9: a twist with the second finger left of the first turns the cloud the way the fingers turn. */
    @Test
    fun twistWithTheSecondFingerOnTheLeftTurnsTheSameWay() {
        val a = open(1)
        idle(4100)
        val heading = a.helper.getAngle()
        twist(a, 0.2, PI - 0.1) // across the horizontal, left of the first finger
        // IEEEremainder folds the change into -pi to pi, so a wrap past 2 pi still reads as 0.2.
        assertEquals(0.2, Math.IEEEremainder(a.helper.getAngle() - heading, 2 * PI), 1e-3)
    }

    /** Issue 9: a picture solved by a twist, whose finger-up never reaches the helper, still turns all the way home. */
    @Test
    fun solvedByATwistTurnsAllTheWayHome() {
        val a = open(1)
        idle(4100)
        solve(a, 2.0) // the z axis is home, but a heading past 90 degrees is not solved
        assertSame(a.helper, listener(a))
        // Turning the heading from 2.0 to 0.5 solves the picture during the twist, and touch is
        // taken away.
        twist(a, -1.5)
        assertNull(listener(a))
        idle(2100)
        assertEquals(1f, a.helper.getModelMatrix()[0], 1e-3f)
    }

    /** Issue 9: lock_next from a locked picture to a completed one leaves no lock panel or back button over the share bar. */
    @Test
    fun lockNextToACompletedPictureHidesTheLockPanelAndBack() {
        complete(7)
        AppSettings.currentGroup = 3
        val a = open(6)
        idle(2000)
        click(a, R.id.lock_next)
        idle(1000)
        // The share bar replaces the lock panel, and the back button goes with it.
        assertEquals(View.VISIBLE, a.shareWidget.visibility)
        assertEquals(View.INVISIBLE, a.lockWidget.visibility)
        assertEquals(View.INVISIBLE, a.backView.visibility)
    }

    /** Issue 9: every tile of each sample picture shows its own colour at its centre once solved, whatever the depth order. */
    @Test
    fun solvedSamplePicturesShowEveryTileInItsOwnColour() {
        // All eight pictures are completed, so each opens solved at home.
        complete(*IntArray(8) { it + 1 })
        for (num in 1..8) {
            val a = open(num)
            idle(500)
            val v = a.polyView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            // y is offset by guide_view's top, and both axes scale by the width.
            val top = a.findViewById<View>(R.id.guide_view).top
            // At home PolyView centres each tile on its focus point, a unit being 0.45 of the width.
            for (f in PolyData(repo.findByNum(num)!!.data).createFocusPolys(v.width, v.height)) {
                // On a 320 px wide view, focus (0.5, 0.5) lands at x = 232 and y = 88 plus that
                // top.
                assertEquals(f.color, b.getPixel(((1 + 0.9 * f.focusCoordinate[0]) * v.width / 2).toInt(),
                    ((1 - 0.9 * f.focusCoordinate[1]) * v.width / 2).toInt() + top))
            }
        }
    }

    companion object {
        /** A touch event with a pointer at each (x, y) pair of p. */
        fun ev(action: Int, vararg p: Float): MotionEvent {
            // Half the floats give the pointer count, and pointers get ids 0, 1 and so on.
            val n = p.size / 2
            // Down and event times, meta and button state, device, edges, source and flags are all
            // 0 and both precisions 1, so ev(0, c, c) is a one-finger ACTION_DOWN at (160, 160).
            return MotionEvent.obtain(0, 0, action, n, Array(n) { MotionEvent.PointerProperties().apply { id = it } },
                Array(n) { MotionEvent.PointerCoords().apply { x = p[2 * it]; y = p[2 * it + 1] } }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        }
    }
}
