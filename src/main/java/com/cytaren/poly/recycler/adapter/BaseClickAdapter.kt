/*
 * An adapter that is itself the click listener. The clicked view's tag must be its BaseViewHolder,
 * and that holder's current adapter position is forwarded to onItemClick unless it is NO_POSITION,
 * as for a holder already removed.
 */
package com.cytaren.poly.recycler.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cytaren.poly.adapter.ItemBinder
import com.cytaren.poly.viewholder.BaseViewHolder

abstract class BaseClickAdapter<T:BaseViewHolder<*>>(val listener:ItemBinder?):
    RecyclerView.Adapter<T>(), View.OnClickListener {

    override fun onClick(v: View?) {
        val tag = v?.tag

        if (v == null || tag !is BaseViewHolder<*>) return

        val pos = tag.adapterPosition

        if (pos != RecyclerView.NO_POSITION) {
            onItemClick(pos, v)
        }
    }

    abstract fun onItemClick(position:Int, v:View)
}
