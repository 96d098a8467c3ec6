/*
 * Launches the app the way a device does and reads the main screen's list back as text; launchMain
 * and rows are also shared by StartTest and ServicesTest. launchMain polls the main looper until
 * the splash starts its next activity, then builds MainActivity from that same intent. rows binds
 * each adapter position into a fresh holder and names it by which views it has. The start test
 * prints those rows and renders the window to a PNG.
 */
package com.cytaren.poly

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.MainActivity
import com.cytaren.poly.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app as Android starts it on a fresh install (App, then
 * the launcher SplashActivity), waits past the splash until MainActivity shows, prints what its list
 * shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val main = launchMain()
        rows(main).forEach { println(it) }
        val root = main.window.decorView
        // NATIVE graphics mode is set on the class so this Canvas actually draws pixels; the
        // bitmap takes the decor view's size after setup has laid it out.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory, and outputStream creates no folders, so a
        // missing target folder throws FileNotFoundException.
        File("target/main-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }

    companion object {
        /** Starts the launcher activity and runs the main looper until it opens MainActivity. */
        fun launchMain(): MainActivity {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            var next = shadowOf(splash).nextStartedActivity
            // The splash starts MainActivity after a delay, so the loop polls for up to 20 s of
            // real time, running the main looper each turn.
            while (next == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(splash).nextStartedActivity
            }
            // Fails with this message if the splash has not finished, for example when nothing was
            // started before the deadline.
            check(splash.isFinishing) { "the splash did not finish" }
            // Reuses the intent the splash started, so MainActivity receives whatever extras the
            // splash put in.
            return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        }

        /** The rows of the main list as text: "group <title>" for a banner, "  picture <n>" else. */
        fun rows(activity: Activity): List<String> {
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
            @Suppress("UNCHECKED_CAST")
            val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            return (0 until adapter.itemCount).map { i ->
                val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
                adapter.bindViewHolder(holder, i)
                val title = holder.itemView.findViewById<TextView>(R.id.title)
                // Only banner rows have a title view; any other row is read through its num_text
                // view.
                if (title != null) "group ${title.text}"
                else "  picture ${holder.itemView.findViewById<TextView>(R.id.num_text).text}"
            }
        }
    }
}
