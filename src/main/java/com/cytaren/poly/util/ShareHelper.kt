/*
 * Shares a local image or video file and/or text through an ACTION_SEND intent and the system
 * chooser. shareByType turns a numeric type into an optional required package and toast message,
 * then calls shareToMatchingApp. That method sets the MIME type, attaches the file as a
 * FileProvider URI and, when a package is required, searches installed activities for a match
 * before choosing between the chooser and the toast.
 */
package com.cytaren.poly.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.ant.droid.polyart3d.R
import java.io.File
import java.util.Locale

object ShareHelper {

    /**
     * Only types 2 and 5 are handled; any other type returns false and shows nothing. Type 2
     * requires a fixed package and drops text, while type 5 passes text through and accepts any
     * app.
     */
    fun shareByType(
        type: Int,
        context: Context,
        imagePath: String? = null,
        videoPath: String? = null,
        text: String? = null
    ): Boolean {
        var packageName: String? = null
        var toastTextResId = 0
        var shareText: String? = null
        when (type) {
            2 -> {
                packageName = "com.instagram.android"
                toastTextResId = R.string.ins_not_install
            }

            5 -> {
                packageName = null
                toastTextResId = 0
                shareText = text
            }

            else -> {
                return false
            }
        }
        return shareToMatchingApp(packageName, toastTextResId, context, imagePath, videoPath, shareText)
    }

    /**
     * Shares the file and/or text; when packageName is given, only to an app whose package or
     * activity name contains it, otherwise the toast is shown.
     */
    fun shareToMatchingApp(
        packageName: String?, toastTextResId: Int, context: Context,
        imagePath: String?,
        videoPath: String?,
        text: String?
    ): Boolean {
        var isInstall = true
        val intent = Intent(Intent.ACTION_SEND)
        // The MIME type follows the inputs: a video with text gives "video/mp4;text/plain", an
        // image alone gives "image/png", and text alone gives "text/plain".
        val type =
            if (imagePath != null || videoPath != null) if (text == null) if (videoPath != null) "video/mp4" else "image/png" else if (videoPath != null) "video/mp4;text/plain" else "image/png;text/plain" else "text/plain"
        intent.setType(type)
        if (imagePath != null || videoPath != null) {
            // When both paths are given, the video wins. The authority read from
            // R.string.authorities has to match a FileProvider configured for the file's location,
            // or getUriForFile throws.
            val f = File((if (videoPath == null) imagePath else videoPath)!!)
            val u = FileProvider.getUriForFile(
                context,
                context.resources.getString(R.string.authorities),
                f
            )
            intent.putExtra(Intent.EXTRA_STREAM, u)
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        // Installed package and activity names are lowercased before the substring test, and the
        // first match pins the intent to its package. With no match, isInstall stays false and the
        // toast is shown instead of the chooser.
        if (packageName != null) {
            isInstall = false
            val matches = context.packageManager.queryIntentActivities(intent, 0)
            if (matches.isNotEmpty()) {
                for (resolveInfo in matches) {
                    if (resolveInfo.activityInfo.packageName.lowercase(Locale.getDefault()).contains(packageName)
                        || resolveInfo.activityInfo.name.lowercase(Locale.getDefault())
                            .contains(packageName)
                    ) {
                        intent.setPackage(resolveInfo.activityInfo.packageName)
                        isInstall = true
                        break
                    }
                }
            }
        }
        if (!isInstall) {
            Toast.makeText(context, toastTextResId, Toast.LENGTH_SHORT).show()
        } else {
            context.startActivity(Intent.createChooser(intent, "share poly to:"))
        }
        // True whenever the chooser was opened, including when no package was required.
        return isInstall
    }
}
