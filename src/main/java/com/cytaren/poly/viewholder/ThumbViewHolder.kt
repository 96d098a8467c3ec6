/*
 * Binds a picture thumbnail: shows a lock tag unless the picture is unlocked or the user
 * subscribes, and shows the saved image or the picture's number.
 */
package com.cytaren.poly.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ant.droid.polyart3d.R
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.imageloader.ImageLoader
import com.cytaren.poly.model.PolyPic

import app.image.file.FileImageTask

import java.io.File

class ThumbViewHolder(itemView: View) : BaseViewHolder<PolyPic>(itemView) {
    private val numText: TextView = itemView.findViewById(R.id.num_text)
    private val imgView: ImageView = itemView.findViewById(R.id.img)
    private val tagView: View = itemView.findViewById(R.id.tag)

    fun bind(data: PolyPic, vararg args: Any) {
        // Lock status
        if (data.isUnlocked() || PurchaseManager.isSubscribeUser()) {
            tagView.visibility = View.INVISIBLE
        } else {
            tagView.visibility = View.VISIBLE
        }
        // Thumb or Number
        val file = if (data.isCompleted() && data.path != null) File(data.path) else null
        if (file?.exists() == true) {
            imgView.visibility = View.VISIBLE
            // The two views swap visibility and stay INVISIBLE rather than GONE, so each cell
            // keeps the same size.
            numText.visibility = View.INVISIBLE
            ImageLoader.dispatch(FileImageTask(file.absolutePath, imgView))
        } else {
            imgView.visibility = View.INVISIBLE
            numText.visibility = View.VISIBLE
            numText.text = data.num.toString()
        }
    }
}
