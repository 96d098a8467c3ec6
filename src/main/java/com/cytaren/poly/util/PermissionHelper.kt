/*
 * Requests runtime permissions and interprets their results with small integer codes.
 * requestPermission returns 0 when the permission is already granted and 1 when a system request
 * was sent. It returns 2 when it was asked before and the system will no longer show a rationale.
 * A boolean preference, keyed by the message name or the permission, records whether it was asked
 * before. The last request code is stored so checkPermissionResult can tell its own callback from
 * others.
 */
package com.cytaren.poly.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionHelper {
    /**
     * Overwritten by each requestPermission call that actually sends a request.
     */
    private var requestCode = 10002

    fun checkStoragePermission(activity: Activity): Int {
        return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 10001, "permission_external_storage")
    }

    fun requestPermission(activity: Activity, permission: String, requestCode: Int, msgPermissionName: String?): Int {
        var permissionName = msgPermissionName
        if (null == permissionName) {
            permissionName = permission
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            //已经允许
            return 0
        }
        if (PrefsHelper.getBoolean(activity, permissionName, false)) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial. The stored flag tells these apart, so a first request
            // never returns 2.
            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
            if (!shouldShowRequestPermissionRationale) {
                //已经禁止弹出提示框
                return 2
            }
        }
        PrefsHelper.putValue(activity, permissionName, true)
        //Do the permission request
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
        PermissionHelper.requestCode = requestCode
        return 1
    }

    /**
     * 0 非本次请求
     * 1 允许
     * 2 被拒绝
     */
    fun checkPermissionResult(requestCode: Int, grantResults: IntArray): Int {
        var result = 1
        //Check the permission
        if (requestCode == PermissionHelper.requestCode) {
            // Only the first result is checked, since requests from here carry a single
            // permission. An empty array, as when the dialog is cancelled, counts as denied.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                //被拒绝
                result = 2
            }
        } else {
            result = 0
        }
        return result
    }

    /**
     * 打开应用权限设置面板
     */
    fun openAppSettings(context: Context) {
        val intent = Intent()
        // NEW_TASK lets this start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }
}
