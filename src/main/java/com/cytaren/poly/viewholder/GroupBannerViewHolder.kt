/*
 * Binds a group banner: its gradient colours, its localized title, a lock state with an unlock
 * button, a preview image and a drop-down selection state.
 */
package com.cytaren.poly.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ant.droid.polyart3d.R
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.imageloader.ImageLoader
import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.widget.GroupBannerBgDrawable

import app.image.file.FileImageTask

class GroupBannerViewHolder(itemView: View) : BaseViewHolder<PolyGroup>(itemView) {
    /**
     * The item layout's background must be a GroupBannerBgDrawable, or construction throws
     * ClassCastException.
     */
    private val background: GroupBannerBgDrawable = itemView.background as GroupBannerBgDrawable
    private val imgView: ImageView = itemView.findViewById(R.id.img)
    private val titleText: TextView = itemView.findViewById(R.id.title)
    private val description: TextView = itemView.findViewById(R.id.desc)
    private val buttonText: TextView = itemView.findViewById(R.id.button)
    private val dropView: View = itemView.findViewById(R.id.drop_down)

    override fun setClickListener(listener: View.OnClickListener): BaseViewHolder<PolyGroup> {
        // The button shares the item's listener, so the listener must tell the two apart by the
        // clicked view.
        buttonText.setOnClickListener(listener)
        return super.setClickListener(listener)
    }

    fun bind(data: PolyGroup, vararg args: Any?) {
        background.setColors(data.bgCenterColor, data.bgEdgeColor)
        // The title is null when the language map isn't loaded or has no entry for this group number.
        titleText.text = AppSettings.languageMap?.get(data.index)
        // With currentGroup 1, groups 2 and up show as locked unless the user subscribes. A group
        // at or below currentGroup is always unlocked.
        if (data.index > AppSettings.currentGroup && !PurchaseManager.isSubscribeUser()) {
            buttonText.visibility = View.VISIBLE
            buttonText.setBackgroundColor(data.btnColor)
            description.setText(R.string.main_locked_msg)
        } else {
            description.setText(R.string.main_unlocked_msg)
            // INVISIBLE keeps the button's space, so the layout does not shift between locked and
            // unlocked banners.
            buttonText.visibility = View.INVISIBLE
        }
        // Clearing the drawable stops a recycled holder from showing another group's preview.
        data.preview?.let { ImageLoader.dispatch(FileImageTask(it, imgView)) } ?: imgView.setImageDrawable(null)
        if (args.isNotEmpty()) {
            // When given, the first extra argument must be a Boolean, or the cast throws.
            dropView.isSelected = args[0] as Boolean
        }
    }
}
