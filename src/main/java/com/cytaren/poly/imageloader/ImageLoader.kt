/*
 * Loads images into views through a singleton created on first dispatch. The view is tagged with
 * the task's path and a memory-cached bitmap is shown at once if present; otherwise the task is
 * given this loader and sent to an executor. decodeFile fills the shared cache under an MD5 hex
 * key of the path, and postResult sends results to a main-looper handler.
 */
package com.cytaren.poly.imageloader

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.widget.ImageView
import app.bitmap.cache.BitmapCache
import app.exec.TaskExecutor
import app.image.loader.task.base.core.ImageTask
import com.ant.droid.polyart3d.R
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class ImageLoader private constructor(){

    companion object ImageLoaderCompanion {
        @SuppressLint("StaticFieldLeak")
        private var instance: ImageLoader? = null

        fun dispatch(task: ImageTask, useCache: Boolean = true) {
            if (instance == null) {
                instance = ImageLoader()
            }
            val loader = instance!!

            // Tagged before any early return, so the result handler can drop a late bitmap when
            // the view has since been given another path.
            task.imageView.setTag(R.id.imageloader_uri, task.getPath())
            if (useCache){
                val cachedBitmap = loader.showCached(task.imageView, task.getPath())
                if (cachedBitmap) return
            }

            task.attachImageLoader(loader)
            // Cacheable tasks go to execute and the rest to executeIo, both with the task's own
            // priority.
            if (task.isCacheable()){
                TaskExecutor.execute(task, task.getPriority())
            }else{
                TaskExecutor.executeIo(task, task.getPriority())
            }
        }
    }

    private val mainHandler = ImageResultHandler(Looper.getMainLooper())

    private val memoryCache: BitmapCache<String> = run {
        // A quarter of the maximum heap in kilobytes: a 256 MB limit gives 262144, so the cache
        // gets 65536.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 4
        BitmapCache(cacheSize)
    }

    /**
     * 解码文件并返回图片数据
     * 同时将返回值缓存到内存中
     */
    fun decodeFile(url: String): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(url)
        // A failed decode returns null and caches nothing; the key matches the one lookupCache
        // builds, so the next dispatch of this path hits.
        bitmap?.let {
            putCache(md5Key(url), it)
        }
        return bitmap
    }

    /**
     * 将数据通过handler发送至主线程
     */
    fun postResult(data: ImageHandlerData) {
        mainHandler.obtainMessage(0, data).sendToTarget()
    }

    fun showCached(imageView: ImageView, path:String?):Boolean{
        val cachedBitmap = lookupCache(path)
        cachedBitmap?.let {
            imageView.setImageBitmap(it)

            return true
        }

        return false
    }

    /**
     * 放入缓存（已存在则跳过）
     */
    private fun putCache(key: String, bitmap: Bitmap) {
        // Keeps the first bitmap stored under a key; later ones are not put.
        val cache = getCache(key)

        if (null == cache) {
            memoryCache.put(key, bitmap)
        }
    }

    private fun getCache(key: String): Bitmap? {
        return memoryCache.get(key)
    }

    private fun md5Key(key:String):String{
        try{
            val md5 = MessageDigest.getInstance("MD5")

            val cacheKey = key.toByteArray()
            md5.update(cacheKey)

            return toHexString(md5.digest())
        }catch(e:NoSuchAlgorithmException){
            e.printStackTrace()

            // The fallback key is the decimal hashCode; put and lookup both use this method, so
            // their keys stay consistent.
            return key.hashCode().toString()
        }
    }

    private fun lookupCache(path:String?):Bitmap?{
        val key =
            if (path != null){
                md5Key(path)
            }else
                return null

        return getCache(key)
    }

    private fun toHexString(array:ByteArray):String{
        val buffer = StringBuilder()

        var temp:String
        for(b in array){
            // Masking with 0xFF avoids sign extension: byte -1 gives "ff" rather than "ffffffff".
            temp = Integer.toHexString(b.toInt() and 0xFF)

            // Pads single digits, so 0x0A becomes "0a" and every byte yields two characters.
            if (temp.length == 1){
                buffer.append(0)
            }

            buffer.append(temp)
        }

        return buffer.toString()
    }
}
