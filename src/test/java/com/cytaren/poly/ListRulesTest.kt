/*
 * Checks, class by class and without any screen, the rules the list screens rest on: the byte form
 * of polygon data, the language lookup for JSON text, task ordering, cache resizing and how the
 * adapter maps rows to banners and pictures. The adapter test writes rows to the repositories and
 * changes AppSettings.currentGroup, which it sets back to 1 at the end.
 */
package com.cytaren.poly

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import app.bitmap.cache.BitmapCache
import app.exec.PrioritizedTask
import app.exec.TaskPriorityComparator
import com.cytaren.poly.adapter.ItemBinder
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.geometry.Polygon
import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.recycler.adapter.PolyGroupAdapter
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.JsonFileLoader
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.BufferUnderflowException
import java.util.concurrent.PriorityBlockingQueue

@RunWith(RobolectricTestRunner::class)
class ListRulesTest {
    @Test
    fun polyDataBytesRoundTripAndTruncatedRecordFails() {
        val data = PolyData(arrayListOf(Polygon(0x80FF0000.toInt(), floatArrayOf(0f, 0f, 1f, 0f, .5f, 1f)),
            Polygon(Color.BLUE, FloatArray(8) { it / 8f })))
        val bytes = data.toBytes()
        // Each polygon takes 5 bytes plus 4 per coordinate float, so 6 floats give 29 bytes and 8
        // give 37, 66 in all.
        assertEquals(5 + 6 * 4 + 5 + 8 * 4, bytes.size)
        assertEquals(data, PolyData(bytes))
        // Dropping the last byte leaves the final float short, and the parse throws rather than
        // returning the polygons it could read.
        assertThrows(BufferUnderflowException::class.java) { PolyData(bytes.copyOf(bytes.size - 1)) }
    }

    @Test
    fun languageMapTakesLanguageThenCountryElseDefAndKeepsEntriesBeforeABadOne() {
        val json = JSONObject("""{"1":{"def":"A","fr":"B"},"2":{"def":"C","fr":{"def":"D","CA":"E"}}}""")
        fun fill(json: JSONObject, lng: String, cty: String) = HashMap<Int, String>().also { JsonFileLoader.fillLanguageMap(json, it, lng, cty) }
        // For fr-CA, entry 1's plain string fr value wins and entry 2's fr object gives its CA
        // value; for fr-FR that object's own def, D, is used; for de each entry's top-level def.
        assertEquals(mapOf(1 to "B", 2 to "E"), fill(json, "fr", "CA"))
        assertEquals(mapOf(1 to "B", 2 to "D"), fill(json, "fr", "FR"))
        assertEquals(mapOf(1 to "A", 2 to "C"), fill(json, "de", "DE"))
        // Entry 2 is not an object, yet the call returns normally and entry 1 is still filled.
        assertEquals("A", fill(JSONObject("""{"1":{"def":"A"},"2":"not an object"}"""), "de", "DE")[1])
    }

    @Test
    fun tasksOrderByPriorityThenFifoOrLifoByPriority() {
        fun task(priority: Int) = PrioritizedTask(priority, Runnable {}).also { Thread.sleep(5) }
        val old5 = task(5); val old2 = task(2); val new5 = task(5); val new2 = task(2); val low = task(0)
        val plain = Runnable {}
        val queue = PriorityBlockingQueue<Runnable>(8, TaskPriorityComparator())
        queue.addAll(listOf(plain, low, new2, old5, old2, new5))
        // Higher priority comes first; at priority 5 the older task leads, at priority 2 the newer
        // one, and a plain Runnable, having no priority, sorts after even priority 0.
        assertEquals(listOf(old5, new5, new2, old2, low, plain), List(6) { queue.poll() })
    }

    @Test
    fun bitmapCacheResizeKeepsEntriesAboveAQuarterAndEmptiesAtOrBelowIt() {
        val cache = BitmapCache<String>(64)
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888) // 4 KB
        cache.put("a", bitmap)
        // With 64 given at construction, a limit of 17 keeps the 4 KB entry, while 16 and then 5
        // both leave the limit at 16 and the cache empty.
        cache.resize(17)
        assertEquals(listOf(17, 4), listOf(cache.maxSize(), cache.size()))
        cache.resize(16)
        assertEquals(listOf(16, 0), listOf(cache.maxSize(), cache.size()))
        cache.put("a", bitmap)
        cache.resize(5)
        assertEquals(listOf(16, 0), listOf(cache.maxSize(), cache.size()))
    }

    @Test
    fun adapterWalksRowsToBannerOrPictureAndIgnoresRowsPastTheEnd() {
        AppSettings.currentGroup = 1
        PurchaseManager.subscribeUser = false
        for (n in 1..2) {
            val id = GroupRepository().save(PolyGroup().apply { index = n; imgPos = 1 })
            for (p in 1..2) PolyPicRepository().save(PolyPic().apply { num = n * 10 + p; pos = p; groupId = id })
        }
        val ctx = RuntimeEnvironment.getApplication()
        val opened = ArrayList<Int>()
        val adapter = PolyGroupAdapter(ctx, ItemBinder { _, _, _, item -> opened += (item as PolyPic).num })
        // Only group 1 starts unfolded, so four rows exist: type 2 is a banner, 1 a picture, and
        // position 4, past the end, still reports 1 rather than throwing.
        assertEquals(listOf(2, 1, 1, 2, 1), (0..4).map { adapter.getItemViewType(it) })
        adapter.onItemClick(2, View(ctx))
        adapter.onItemClick(3, View(ctx))
        // Raising currentGroup before the tap lets picture 21 open, as a picture in a group above
        // the current one opens nothing.
        AppSettings.currentGroup = 2
        adapter.onItemClick(4, View(ctx))
        adapter.onItemClick(6, View(ctx))
        adapter.onItemClick(0, View(ctx))
        assertEquals(listOf(12, 21), opened)
        assertEquals(listOf(2, 2, 1, 1), (0 until adapter.itemCount).map { adapter.getItemViewType(it) })
        AppSettings.currentGroup = 1
    }
}
