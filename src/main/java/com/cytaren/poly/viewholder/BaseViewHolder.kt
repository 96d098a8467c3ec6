/*
 * Base holder that stores itself in its item view's tag and offers a chainable click setter.
 */
package com.cytaren.poly.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    init {
        itemView.tag = this
    }

    open fun setClickListener(listener: View.OnClickListener): BaseViewHolder<T> {
        itemView.setOnClickListener(listener)
        return this
    }
}
