/*
 * Checks three rules behind the puzzle screen without playing it: how GestureRotateHelper scores
 * an orientation as progress, the codes PermissionHelper returns when checking or answering the
 * storage permission request, and when SavePreviewTask moves the player on to the next group.
 * setUp clears the subscriber flag and makes group 1 current, which the group test starts from.
 */
package com.cytaren.poly

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.cytaren.poly.activity.PolyActivity
import com.cytaren.poly.activity.SavePreviewTask
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.gesture.GestureRotateHelper
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PermissionHelper
import com.cytaren.poly.util.PrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.PI

/** The rules the puzzle screen rests on: progress, permission codes, group advance. */
@RunWith(RobolectricTestRunner::class)
class PuzzleRulesTest {
    @Before
    fun setUp() {
        PurchaseManager.subscribeUser = false
        AppSettings.currentGroup = 1
    }

    @Test
    fun progressIsOneAtHomeFallsAsTheZAxisTurnsAndShrinksPast90Degrees() {
        val h = GestureRotateHelper()
        h.getModelMatrix()
        assertEquals(1f, h.getProgress(0.0), 1e-6f)
        // The heading costs nothing up to just under 90 degrees, while 135 degrees either way
        // gives 0.9.
        assertEquals(1f, h.getProgress(PI / 2 - 0.01), 1e-6f)
        assertEquals(0.9f, h.getProgress(3 * PI / 4), 1e-5f)
        assertEquals(0.9f, h.getProgress(-3 * PI / 4), 1e-5f)
        // Each 90 degree turn about x moves the z axis a further 90 degrees from the screen's,
        // taking progress from 1 to 0.5 and then 0.
        h.applyRotation(90f, 1f, 0f, 0f, true)
        assertEquals(0.5f, h.getProgress(0.0), 1e-5f)
        h.applyRotation(90f, 1f, 0f, 0f, true)
        assertEquals(0f, h.getProgress(0.0), 1e-5f)
    }

    @Test
    fun permissionAsksFirstThenDeniedForGoodWithoutRationaleAndResultsMatchTheRequest() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // 1 means a request was just made, under request code 10001.
        assertEquals(1, PermissionHelper.checkStoragePermission(a))
        assertEquals(10001, shadowOf(a).lastRequestedPermission.requestCode)
        // Asked once and given no rationale, the permission counts as denied for good, which is 2.
        assertEquals(2, PermissionHelper.checkStoragePermission(a))
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        assertEquals(1, PermissionHelper.checkStoragePermission(a))
        shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertEquals(0, PermissionHelper.checkStoragePermission(a))
        // For request 10001 a grant gives 1, and a denial or an empty result array gives 2.
        assertEquals(1, PermissionHelper.checkPermissionResult(10001, intArrayOf(PERMISSION_GRANTED)))
        assertEquals(2, PermissionHelper.checkPermissionResult(10001, intArrayOf(PERMISSION_DENIED)))
        assertEquals(2, PermissionHelper.checkPermissionResult(10001, intArrayOf()))
        // A result for another request code, 10002 here, gives 0 even when granted.
        assertEquals(0, PermissionHelper.checkPermissionResult(10002, intArrayOf(PERMISSION_GRANTED)))
    }

    @Test
    fun groupAdvancesOnlyWhenEveryPictureIsDoneAndNeverForSubscribers() {
        // Launching the main screen imports the pictures repo.findByNum reads.
        StartApp.launchMain()
        val a = Robolectric.buildActivity(PolyActivity::class.java).create().get()
        val repo = PolyPicRepository()
        // run() executes the task on this thread, so each save has finished before the next line.
        fun save(num: Int) = SavePreviewTask(a, repo.findByNum(num)!!).run()
        save(1)
        save(2)
        // Group 1 holds three pictures, so two saved leave it current.
        assertEquals(1, AppSettings.currentGroup)
        PurchaseManager.subscribeUser = true
        save(3)
        assertEquals(1, AppSettings.currentGroup)
        PurchaseManager.subscribeUser = false
        save(3)
        // The same save as a non-subscriber advances to group 2 and stores it under curGroup.
        assertEquals(2, AppSettings.currentGroup)
        assertEquals(2, PrefsHelper.getPrefs(a).getInt("curGroup", 0))
    }
}
