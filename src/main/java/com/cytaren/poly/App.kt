/*
 * Application class that stores itself in instance, opens the database with a DAO session,
 * registers an activity tracker and initialises AppSettings with its own package name. The tracker
 * counts started BaseActivity screens and tells MusicPlayer and SoundEffectPlayer when that count
 * leaves zero or returns to it. daoSession is set only in onCreate, so reading it earlier throws.
 */
package com.cytaren.poly

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.multidex.MultiDex
import app.db.AppDbHelper
import com.cytaren.poly.activity.BaseActivity
import com.cytaren.poly.database.dao.PolyDaoMaster
import com.cytaren.poly.database.dao.PolyDaoSession
import com.cytaren.poly.gesture.MusicPlayer
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.util.AppSettings

class App : Application() {

    lateinit var daoSession: PolyDaoSession

    /**
     * Counts only BaseActivity instances between start and stop; other activities never change
     * foreground state.
     */
    private var startedActivityCount = 0

    private fun initDaoSession() {
        val helper = AppDbHelper(this, "ant_poly")
        val db = helper.writableDatabase
        daoSession = PolyDaoMaster(db).newSession()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        initDaoSession()
        registerActivityLifecycleCallbacks(ActivityTracker())
        AppSettings.init(this, javaClass.`package`.name)
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
        }

        override fun onActivityStarted(activity: Activity) {
            if (activity is BaseActivity) {
                startedActivityCount += 1
                // Only the step from 0 to 1 fires. Moving between two BaseActivity screens, where
                // the new one starts before the old one stops, therefore sends no
                // background/foreground pair.
                if (startedActivityCount == 1) {
                    MusicPlayer.onAppForeground()
                    SoundEffectPlayer.onAppForeground()
                }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

        }

        override fun onActivityStopped(activity: Activity) {
            if (activity is BaseActivity) {
                startedActivityCount -= 1
                // Reached when the last started BaseActivity stops.
                if (startedActivityCount == 0) {
                    MusicPlayer.onAppBackground()
                    SoundEffectPlayer.onAppBackground()
                }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

    }

    companion object {
        lateinit var instance: App
    }
}
