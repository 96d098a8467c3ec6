/*
 * Drives the splash and main screens end to end under Robolectric with native graphics: the asset
 * import on first launch, the grouped list and its banners, the image loader, the screens that
 * taps open, the subscriber's view and the reload after a puzzle result. Statics that outlive a
 * test, namely the current group, the purchases BillingClient reports and PurchaseManager's flags,
 * are reset around every test. The private helpers lay the list out tall enough for every row to
 * have a holder, and pump the main looper while waiting on work from other threads.
 */
package com.cytaren.poly

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.file.FileImageTask
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.*
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.geometry.Polygon
import com.cytaren.poly.imageloader.ImageLoader
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.JsonFileLoader
import com.cytaren.poly.util.PrefsHelper
import com.cytaren.poly.widget.Commodity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainListTest {
    /**
     * Running both before and after means state left by a test, even a failing one, is cleared
     * before the next.
     */
    @Before @After
    fun resetStatics() {
        AppSettings.currentGroup = 1
        BillingClient.clearTestPurchases()
        PurchaseManager.subscribeUser = false; PurchaseManager.subscribed = false; PurchaseManager.purchased = false
        // trialed is reached by reflection and cleared with a null receiver, as it is a static
        // field.
        PurchaseManager::class.java.getDeclaredField("trialed").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Job 1: the first launch imports group.json and poly.json and draws the previews; a second imports nothing. */
    @Test
    fun firstLaunchImportsAssetsOnceAndSplashGivesWayToMainAfterTwoSeconds() {
        splashToMain()
        val ctx = RuntimeEnvironment.getApplication()
        val groupJson = JsonFileLoader.loadAssetJson(ctx, "group.json")
        val groups = GroupRepository().loadAll()
        // Group indices come back in the order of group.json's keys.
        assertEquals(groupJson.keys().asSequence().map { it.toInt() }.toList(), groups.map { it.index })
        for (g in groups) {
            val j = groupJson.getJSONObject(g.index.toString())
            assertEquals(listOf("bgCenterColor", "bgEdgeColor", "btnColor").map { Color.parseColor(j.getString(it)) },
                listOf(g.bgCenterColor, g.bgEdgeColor, g.btnColor))
            assertEquals(j.getInt("imgPos"), g.imgPos)
            // The preview file is named from index and imgPos: group 2 with imgPos 3 would give
            // images/2_3preview.png.
            assertEquals(File(ctx.filesDir, "images/${g.index}_${g.imgPos}preview.png").absolutePath, g.preview)
            assertNotNull(BitmapFactory.decodeFile(g.preview))
        }
        val polyJson = JsonFileLoader.loadAssetJson(ctx, "poly.json")
        val pics = PolyPicRepository().loadAll()
        assertEquals(polyJson.length(), pics.size)
        for (p in pics) {
            val j = polyJson.getJSONObject(p.num.toString())
            assertEquals(j.getInt("pos"), p.pos)
            // poly.json refers to a group by its index, which the import turns into that group's
            // database id.
            assertEquals(groups.first { it.index == j.getInt("group") }.id, p.groupId)
            // Bit 0 of flags carries the enable value.
            assertEquals(j.getBoolean("enable"), p.flags and 1 == 1)
            val data = j.getJSONArray("data")
            // Polygons coloured none are dropped before packing and the JSON doubles are narrowed
            // to floats, so the stored bytes must match this rebuild exactly.
            val polygons = (0 until data.length()).map { data.getJSONObject(it) }.filter { it.getString("color") != "none" }
                .map { o -> o.getJSONArray("vertices").let { v -> Polygon(Color.parseColor(o.getString("color")), FloatArray(v.length()) { v.getDouble(it).toFloat() }) } }
            assertArrayEquals(PolyData(ArrayList(polygons)).toBytes(), p.data)
        }
        // The default true lets this pass only when init was written as false.
        assertFalse(PrefsHelper.getBoolean(ctx, "init", true))

        // The second launch leaves both counts unchanged, so the import runs only once.
        splashToMain()
        assertEquals(groups.size, GroupRepository().loadAll().size)
        assertEquals(pics.size, PolyPicRepository().loadAll().size)
    }

    /** Job 2: banners with en-GB titles, colours, texts; the current group open; a tap folds or unfolds. */
    @Test
    @Config(qualifiers = "en-rGB")
    fun mainListShowsGroupBannersAndTapFoldsOrUnfoldsPictures() {
        // The en-rGB qualifier gives the spelling Colours; the subscriber test, on the default
        // locale, sees Colors.
        val main = StartApp.launchMain()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Only the current group, Everyday, is unfolded.
        assertEquals(listOf("group Everyday", "  picture 1", "  picture 2", "  picture 3", "group Outdoors", "group Colours"), StartApp.rows(main))
        val lookup = (list.layoutManager as GridLayoutManager).spanSizeLookup
        assertEquals(listOf(2, 1, 1, 1, 2, 2), (0..5).map { lookup.getSpanSize(it) })
        val groups = GroupRepository().loadAll()
        // Positions 0, 4 and 5 are the three banners in the rows above.
        for ((g, pos) in groups.zip(listOf(0, 4, 5))) {
            val v = holder(list, pos).itemView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            // Bounds are set before drawing so the background is drawn at the view's full size.
            v.background.apply { setBounds(0, 0, v.width, v.height) }.draw(Canvas(bmp))
            // The centre pixel takes the centre colour, and the corner, beyond a radius of half
            // the longer side, takes the edge colour.
            assertEquals(g.bgCenterColor, bmp.getPixel(v.width / 2, v.height / 2))
            assertEquals(g.bgEdgeColor, bmp.getPixel(0, 0))
            // With currentGroup 1, every group above index 1 is locked.
            val locked = g.index > 1
            assertEquals(main.getString(if (locked) R.string.main_locked_msg else R.string.main_unlocked_msg),
                v.findViewById<TextView>(R.id.desc).text)
            val button = v.findViewById<View>(R.id.button)
            assertEquals(locked, button.visibility == View.VISIBLE)
            if (locked) assertEquals(g.btnColor, (button.background as ColorDrawable).color)
            // drop_down is selected only on the unfolded group.
            assertEquals(!locked, v.findViewById<View>(R.id.drop_down).isSelected)
            // The image view's tag holds the path it was handed to load, here the group's preview.
            assertEquals(g.preview, v.findViewById<View>(R.id.img).getTag(R.id.imageloader_uri))
        }
        // Unfolding Outdoors and then folding Everyday moves Outdoors to row 1, with pictures 4 to
        // 6 below it.
        holder(list, 4).itemView.performClick()
        holder(list, 0).itemView.performClick()
        assertEquals(listOf("group Everyday", "group Outdoors", "  picture 4", "  picture 5", "  picture 6", "group Colours"), StartApp.rows(main))
        // Of pictures 4, 5 and 6, only 6 shows its tag.
        assertEquals(listOf(false, false, true), (2..4).map { holder(list, it).itemView.findViewById<View>(R.id.tag).visibility == View.VISIBLE })
    }

    /** Job 3: decoded off the main thread and posted back; a view rebound meanwhile drops it; cached paths show at once. */
    @Test
    fun imageLoaderPostsDecodedBitmapDropsStaleOneAndCaches() {
        val main = StartApp.launchMain()
        val preview = GroupRepository().loadAll()[0].preview
        val banner = holder(main.findViewById(R.id.recycler_view), 0).itemView.findViewById<ImageView>(R.id.img)
        val previewBitmap = BitmapFactory.decodeFile(preview)
        // waitFor pumps the main looper until the banner holds a bitmap, and sameAs compares it
        // pixel by pixel with a direct decode.
        assertTrue(previewBitmap.sameAs(waitFor { (banner.drawable as? BitmapDrawable)?.bitmap }))

        // A copy under another path is a different cache key, so its first load must be decoded.
        val path = File(preview).copyTo(File(main.filesDir, "other.png")).absolutePath
        val view = ImageView(main)
        fun shown() = (view.drawable as? BitmapDrawable)?.bitmap
        ShadowLog.clear()
        ImageLoader.dispatch(FileImageTask(path, view))
        // Nothing shows synchronously, since the decode runs off the main thread.
        assertNull(shown())
        ImageLoader.dispatch(FileImageTask(preview, view))
        // The preview is already cached from the banner, so it shows at once.
        assertTrue(previewBitmap.sameAs(shown()))
        val first = shown()
        // Once ImageLoader has logged, the copy's decode has come back for a view since rebound,
        // and the view must still show the preview bitmap.
        waitFor { ShadowLog.getLogsForTag("ImageLoader").firstOrNull() }
        assertSame(first, shown())
        // The copy's path now shows at once and replaces the bitmap, so the dropped decode still
        // went into the cache.
        ImageLoader.dispatch(FileImageTask(path, view))
        assertNotSame(first, shown())
    }

    /** Job 4: pictures open PolyActivity unless their group is locked; the buttons open settings and subscription. */
    @Test
    fun tappingPicturesAndButtonsOpensTheirScreens() {
        val main = StartApp.launchMain()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        val started = shadowOf(main)
        val pics = PolyPicRepository().loadAll()
        // Row 1 is picture 1, whose tap starts PolyActivity carrying the picture id as p_id.
        holder(list, 1).itemView.performClick()
        val open = started.nextStartedActivity
        assertEquals(PolyActivity::class.java.name, open.component?.className)
        assertEquals(pics[0].id, open.getLongExtra("p_id", 0))

        // Unfolding Outdoors puts pictures 4, 5 and 6 at rows 5 to 7 and Colours at row 8.
        holder(list, 4).itemView.performClick()
        holder(list, 7).itemView.performClick()
        assertEquals(main.getString(R.string.main_open_locked_group), ShadowToast.getTextOfLatestToast())
        // Nothing was started, neither by the locked picture nor by the banner tap before it.
        assertNull(started.nextStartedActivity)
        // Raising currentGroup unlocks group 2, and the same row now opens picture 6.
        AppSettings.currentGroup = 2
        holder(list, 7).itemView.performClick()
        assertEquals(pics.first { it.num == 6 }.id, started.nextStartedActivity.getLongExtra("p_id", 0))

        // Colours is still locked, so its banner shows the button.
        holder(list, 8).itemView.findViewById<View>(R.id.button).performClick()
        main.findViewById<View>(R.id.setting).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.subscribe).visibility)
        main.findViewById<View>(R.id.subscribe).performClick()
        // Read newest first, the subscribe button opened SubActivity, while the settings icon and
        // the banner button both opened SettingActivity.
        assertEquals(listOf(SubActivity::class, SettingActivity::class, SettingActivity::class).map { it.java.name },
            List(3) { started.nextStartedActivity.component?.className }) // newest first
    }

    /** Jobs 2 and 4 for a subscriber: every group open and unlocked, the subscribe button hidden. */
    @Test
    fun subscriberSeesEveryGroupOpenAndNoSubscribeButton() {
        // The owned subscription is added before launch so PurchaseManager finds it while the main
        // screen starts.
        BillingClient.addTestPurchase(Purchase(BillingClient.SkuType.SUBS, Commodity.SUBSCRIBE.commodityInfo.sku, Purchase.PurchaseState.PURCHASED))
        val main = StartApp.launchMain()
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.subscribe).visibility)
        // Every group is unfolded, and the default locale gives Colors.
        assertEquals(listOf("group Everyday", "  picture 1", "  picture 2", "  picture 3", "group Outdoors", "  picture 4", "  picture 5",
            "  picture 6", "group Colors", "  picture 7", "  picture 8"), StartApp.rows(main))
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // Row 8 is the Colors banner, which shows the unlocked text.
        assertEquals(main.getString(R.string.main_unlocked_msg), holder(list, 8).itemView.findViewById<TextView>(R.id.desc).text)
        // Row 10 is picture 8, whose tag stays hidden.
        assertEquals(View.INVISIBLE, holder(list, 10).itemView.findViewById<View>(R.id.tag).visibility)
    }

    /** Job 5: only result 10002 from PolyActivity reloads the pictures, so a completed one shows its thumbnail. */
    @Test
    fun result10002FromPuzzleReloadsPictures() {
        val main = StartApp.launchMain()
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        holder(list, 1).itemView.performClick()
        // The picture was started for a result, and its intent is reused below to deliver results.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val repo = PolyPicRepository()
        // The picture is completed and given an existing image as its path, so a reload can show
        // it as a thumbnail.
        repo.update(repo.getById(request.getLongExtra("p_id", 0)).apply { complete(); path = GroupRepository().loadAll()[0].preview })
        fun thumbShown(): Boolean = holder(list, 1).itemView.let {
            it.findViewById<View>(R.id.img).visibility == View.VISIBLE && it.findViewById<View>(R.id.num_text).visibility == View.INVISIBLE
        }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        // RESULT_OK leaves the list as it was.
        assertFalse(thumbShown())
        shadowOf(main).receiveResult(request, 10002, null)
        assertTrue(thumbShown())
    }

    /**
     * Polls get until it gives non-null, running the main looper's pending tasks each round and
     * sleeping 20 ms so other threads can progress; after 20 s of real time check throws
     * IllegalStateException.
     */
    private fun <T> waitFor(get: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Splash to MainActivity; the splash's 2 s wait may pass on the real or (SystemClock.sleep) the shadow clock. */
    private fun splashToMain() {
        val realStart = System.currentTimeMillis()
        val clockStart = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next: Intent = waitFor { shadowOf(splash).nextStartedActivity }
        assertTrue(System.currentTimeMillis() - realStart + SystemClock.uptimeMillis() - clockStart >= 2000)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The splash finishes itself once it has started MainActivity.
        assertTrue(splash.isFinishing)
    }

    /** Lays the list out tall enough to hold every row, then gives the holder at pos. */
    private fun holder(list: RecyclerView, pos: Int): RecyclerView.ViewHolder {
        // Measuring and laying out on every call picks up rows that taps have folded or unfolded
        // since; the fixed 320 px width gives the spans their size.
        list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 320, 9000)
        // The !! fails the test when the position has no laid-out row.
        return list.findViewHolderForAdapterPosition(pos)!!
    }
}
