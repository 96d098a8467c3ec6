/*
 * Holds app-wide switches and a numeric-keyed text map, loaded once at startup in the main
 * process. init reads the sound, music, vibration and group values from shared preferences, then
 * loadLocale reads the device language and country. loadLocale makes sure config/language.json
 * exists in filesDir by copying it from assets, parses it, and falls back to the asset copy if the
 * file cannot be read. loadLanguage turns the JSON into languageMap through
 * JsonFileLoader.fillLanguageMap. Until this runs, or in any other process, every field keeps its
 * default and languageMap stays null.
 */
package com.cytaren.poly.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process

import java.io.File
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

object AppSettings {
    /**
     * 是否震动
     */
    var vibratorOn = true
    /**
     * 是否开启音效
     */
    var soundOn = true

    /**
     * 播放音乐
     */
    var musicOn = true

    private var appVersion = 0

    /**
     * 应用当前的最新可用图案集
     * 初始值为1
     */
    var currentGroup: Int = 1

    /**
     * 应用名称
     */
    private var appName = ""

    /**
     * 应用显示标题
     */
    private var appTitle = ""

    /**
     * 应用包名
     */
    private var packageName = "com.cytaren.poly"

    /**
     * 当前用户手机语言
     */
    private var language = "en"

    /**
     * 当前用户手机国家
     */
    private var country = "US"

    /**
     * 多语言文本映射
     */
    var languageMap: HashMap<Int, String>? = null
        /**
         * Only loadLanguage replaces this, with a whole new map, so readers never see a
         * half-filled map.
         */
        private set

    fun getAppVersion(): Int {
        return appVersion
    }

    /**
     * 多语言加载
     */
    private fun loadLanguage(jsonObject: JSONObject, isAssets: Boolean, context: Context) {
        try {
            val map = HashMap<Int, String>()
            JsonFileLoader.fillLanguageMap(jsonObject, map, language, country)
            languageMap = map
        } catch (e: JSONException) {
            // The isAssets flag limits the retry to one pass. A JSONException on the asset data is
            // only printed, so the recursion cannot loop.
            if (!isAssets) {
                loadLanguage(JsonFileLoader.loadAssetJson(context, "language.json"), true, context)
            } else {
                e.printStackTrace()
            }
        }
    }

    private fun loadPreferences(context: Context) {
        val sharedPreferences = PrefsHelper.getPrefs(context)
        vibratorOn = sharedPreferences.getBoolean("switch_vibrator", true)
        soundOn = sharedPreferences.getBoolean("switch_sound_effect", true)
        musicOn = sharedPreferences.getBoolean("switch_music", true)
        // The default of 1 matches the field's initial value, so a fresh install starts at group
        // 1.
        currentGroup = sharedPreferences.getInt("curGroup", 1)
    }

    /**
     * Returns true only when this pid appears in the running process list under the package name.
     * It returns false if ActivityManager is missing or the pid is not listed.
     */
    private fun isMainProcess(context: Context): Boolean {
        val pid = Process.myPid()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

        am?.runningAppProcesses?.let {
            for (appProcess in it) {
                if (appProcess.pid == pid) {
                    return context.packageName == appProcess.processName
                }
            }
        }

        return false
    }

    /**
     * pkgName is not read. Outside the main process nothing is loaded.
     */
    fun init(app: Application, pkgName: String) {
        if (isMainProcess(app)) {
            loadPreferences(app)
            loadLocale(app)
        }
    }

    fun loadLocale(context: Context) {
        // For a locale such as fr_CA this gives "fr" and "CA", the keys fillLanguageMap looks up.
        language = Locale.getDefault().language.lowercase(Locale.getDefault())
        country = Locale.getDefault().country.uppercase(Locale.getDefault())
        //Load Local Configure Files
        //From filesDir
        val configDir = File(context.filesDir, "config")
        val file = File(configDir, "language.json")
        // An existing copy is kept, so edits in filesDir take priority over assets on later loads.
        if (!file.exists()) {
            //Copy from assets
            FileUtils.copyAssetToFilesDir(context, "language.json", "config")
        }
        var isAssets = false
        var jsonObject = JsonFileLoader.loadFileJson(file)
        // Null means the file is missing, unreadable or not valid JSON. loadAssetJson never
        // returns null, so jsonObject is non-null from here on.
        if (null == jsonObject) {
            isAssets = true
            //assets
            jsonObject = JsonFileLoader.loadAssetJson(context, "language.json")
        }
        loadLanguage(jsonObject, isAssets, context)
    }
}
