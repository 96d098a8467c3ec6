/*
 * Runs on the looper it is given, which is the main one in ImageLoader. It draws a posted bitmap
 * only when the view's tag still equals the result's path, so a view reassigned to another path
 * keeps its newer image.
 */
package com.cytaren.poly.imageloader

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.ant.droid.polyart3d.R

class ImageResultHandler(looper: Looper) : Handler(looper) {
    /**
     * 将工作线程解码的bitmap显示到ui上
     * 主线程执行
     */
    override fun handleMessage(msg: Message) {
        val data = msg.obj as ImageHandlerData

        val imgView = data.imgView
        val tagUri = imgView.getTag(R.id.imageloader_uri) as String
        if (tagUri == data.path) {
            imgView.setImageBitmap(data.bitmap)
        } else {
            Log.w("ImageLoader", "set image bitmap,but url has changed, ignored!")
        }
    }

}
