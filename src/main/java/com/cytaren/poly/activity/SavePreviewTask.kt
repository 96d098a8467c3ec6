/*
 * The square full-size image is saved first, then scaled down for the thumbnail, and both absolute
 * paths are stored on poly before it is marked complete and written back. Group completion is read
 * back from the repository after that update, so this poly already counts as completed. The group
 * advance goes both to AppSettings and to the curGroup preference, and is skipped for subscribed
 * users or when the group is not found.
 */
package com.cytaren.poly.activity

import android.graphics.Bitmap
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.FileUtils
import com.cytaren.poly.util.PrefsHelper
import java.io.File

/**
 * Background task: renders the poly data to a bitmap, saves it as the
 * preview and thumbnail image, stores the poly and, once every poly of
 * its group is complete, advances the current group.
 */
internal class SavePreviewTask(
    private val activity: PolyActivity,
    private val poly: PolyPic
) : Runnable {

    override fun run() {
        val polyData = PolyData(poly.data)
        val dm = activity.resources.displayMetrics
        val size = dm.widthPixels
        // The side of the square equals the screen width in pixels.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        polyData.drawOnBitmap(bmp, size)

        val destinationFolder = File(activity.filesDir, "images")
        // mkdirs also creates missing parent folders; its result is not checked.
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs()
        }

        // File names join the poly id with a suffix, so id 7 gives 7preview.png and
        // 7thumbnail.png.
        var destination = File(destinationFolder, poly.id.toString() + "preview.png")
        FileUtils.saveBitmap(bmp, destination)
        poly.previewPath = destination.absolutePath

        // Example: width 1080 px at density 3 gives 1080 - 240 = 840, so the thumbnail is 420.
        val columnsWidth = (dm.widthPixels - 80 * dm.density).toInt()
        val thumbnailSize = columnsWidth / 2
        val thumbnail = Bitmap.createScaledBitmap(bmp, thumbnailSize, thumbnailSize, true)

        destination = File(destinationFolder, poly.id.toString() + "thumbnail.png")
        FileUtils.saveBitmap(thumbnail, destination)
        poly.path = destination.absolutePath

        // FinishActivityListener reads dismissed to decide whether to set result code 10002.
        activity.dismissed = true
        poly.complete()

        PolyPicRepository().update(poly)

        val polyPics = PolyPicRepository().findByGroupId(poly.groupId)
        var complete = true
        // An empty list leaves complete true.
        for (pic in polyPics) {
            complete = complete and pic.isCompleted
        }

        if (complete) {
            val group = GroupRepository().getById(poly.groupId)
            if (group != null && !PurchaseManager.isSubscribeUser()) {
                // The next group comes from the found group's own index plus one, not from the
                // stored current group.
                val nextGroup = group.index + 1
                AppSettings.currentGroup = nextGroup
                PrefsHelper.putValue(activity, "curGroup", intValue = nextGroup)
            }
        }
    }
}
