/*
 * On a successful Remote Config fetch, activates the fetched values and copies them into
 * AppSettings.instance; a failed task changes nothing. An exception while reading, such as invalid
 * JSON in interstitial_switch, is printed, and the settings after it are skipped.
 */
package com.cytaren.poly.remoteconfig

import com.cytaren.poly.util.AppInfo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject

class RemoteConfigListener(
    private val config: FirebaseRemoteConfig
) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful) {
            try {
                config.activateFetched()
                val closeAd = config.getLong("close_ad")

                // At or above the close_ad version, ads and the shown-once flag are turned off and
                // the interstitial JSON is never parsed.
                if (AppInfo.appVersion >= closeAd) {
                    AppSettings.instance.setAdsEnabled(false)
                    AppSettings.instance.setShownOnce(false)
                } else {
                    AppSettings.instance.setAdsEnabled(config.getBoolean("banner_switch"))

                    val inter = config.getString("interstitial_switch")
                    val json = JSONObject(inter)
                    AppSettings.instance.setShownOnce(json.optBoolean("switch"))
                    AppSettings.instance.interval = json.optInt("interval_time", AppSettings.instance.interval)
                }
                AppSettings.instance.setRated(config.getBoolean("interstitial_replace_video"))

                AppSettings.setSuppressed(AppSettings.instance, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
