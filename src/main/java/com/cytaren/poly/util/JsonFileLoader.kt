/*
 * Reads UTF-8 JSON text from the app's assets or from a file, and flattens a nested translation
 * object into an Int-to-String map. Both loaders read every line into one buffer, parse it, and
 * close all three stream layers whatever the outcome. They differ only on failure: the asset
 * loader returns an empty object, while the file loader returns null so its caller can choose a
 * fallback.
 */
package com.cytaren.poly.util

import android.content.Context

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

import org.json.JSONException
import org.json.JSONObject

object JsonFileLoader {
    /**
     * 从assets目录加载文件内容
     * @param context ApplicationContext
     * @param assetsName 文件路径，相对assets目录
     */
    fun loadAssetJson(context: Context, assetsName: String): JSONObject {
        var jsonObject: JSONObject? = null
        var input: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            input = context.assets.open(assetsName)
            inputStreamReader = InputStreamReader(input, "UTF-8")
            bufferedReader = BufferedReader(inputStreamReader)
            var line: String?
            val sb = StringBuilder()
            // Lines are joined with no separator. This is harmless for JSON, where line breaks are
            // only whitespace between tokens.
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            jsonObject = JSONObject(sb.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Each close is tried on its own, and its IOException is swallowed, so one failing
            // close does not skip the others or hide the parsed result.
            try {
                input?.close()
            } catch (e: IOException) {
            }
            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close()
                } catch (e: IOException) {
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close()
                } catch (e: IOException) {
                }
            }
            // Every failure, whether a missing asset, an I/O error or bad JSON, ends here as an
            // empty JSONObject, so callers get no null.
            if (null == jsonObject) {
                jsonObject = JSONObject()
            }
        }
        return jsonObject
    }

    /**
     * Same reading steps as loadAssetJson, but any failure leaves jsonObject null and returns it.
     */
    fun loadFileJson(file: File): JSONObject? {
        var jsonObject: JSONObject? = null
        var input: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            input = FileInputStream(file)
            inputStreamReader = InputStreamReader(input, "UTF-8")
            bufferedReader = BufferedReader(inputStreamReader)
            var line: String?
            val sb = StringBuilder()
            while (bufferedReader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            jsonObject = JSONObject(sb.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input?.close()
            } catch (e: IOException) {
            }
            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close()
                } catch (e: IOException) {
                }
            }
            if (null != bufferedReader) {
                try {
                    bufferedReader.close()
                } catch (e: IOException) {
                }
            }
        }
        return jsonObject
    }

    /**
     * Each top-level key is a number, and its object holds a "def" text plus optional per-language
     * entries. A language entry is either a string or an object of country entries with its own
     * "def". With {"3":{"def":"Hello","fr":"Bonjour"}}, lng "fr" stores map[3]="Bonjour" and lng
     * "de" stores "Hello".
     */
    fun fillLanguageMap(jsonObject: JSONObject, map: HashMap<Int, String>, lng: String, cty: String) {
        try {
            val iterator = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val childJson = jsonObject.getJSONObject(key)
                val cur = if (childJson.isNull(lng)) {
                    childJson.getString("def")
                } else {
                    when (val lngObj = childJson[lng]) {
                        is String -> {
                            lngObj
                        }
                        else -> {
                            val jobj = lngObj as JSONObject
                            if (jobj.isNull(cty)) {
                                jobj.getString("def")
                            } else {
                                jobj.getString(cty)
                            }
                        }
                    }
                }
                // A non-numeric key throws NumberFormatException, which the JSONException catch
                // below does not handle.
                map[key.toInt()] = cur
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
