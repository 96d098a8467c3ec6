/*
 * Checks the fresh-install launch end to end through StartApp's helpers: the list should show the
 * first group with its three pictures, then the other two groups as banners only.
 */
package com.cytaren.poly

import com.cytaren.poly.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** Fresh install: the splash imports the assets and, after 2 s, gives way to MainActivity. */
    @Test
    fun launcherEndsInMainListOfAllGroupsWithCurrentGroupExpanded() {
        val main = StartApp.launchMain()
        assertEquals(MainActivity::class.java, main.javaClass)
        assertEquals(
            listOf("group Everyday", "  picture 1", "  picture 2", "  picture 3", "group Outdoors", "group Colors"),
            StartApp.rows(main)
        )
    }
}
