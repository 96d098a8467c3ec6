/*
 * Bundles a bitmap with its target view and source path for the main-thread result handler.
 */
package com.cytaren.poly.imageloader

import android.graphics.Bitmap
import android.widget.ImageView

data class ImageHandlerData(val imgView:ImageView, val path:String, val bitmap:Bitmap){
    override fun toString(): String {
        return "HandlerData(imgView=${imgView}, path=${path}, bitmap=${bitmap})"
    }
}
