/*
 * Makes each grid item span as many columns as the number the adapter returns as its view type.
 */
package com.cytaren.poly.adapter

import androidx.recyclerview.widget.GridLayoutManager

import com.cytaren.poly.recycler.adapter.PolyGroupAdapter

class AdapterSpanSizeLookup(private val adapter: PolyGroupAdapter) : GridLayoutManager.SpanSizeLookup() {

    override fun getSpanSize(position: Int): Int {
        return adapter.getItemViewType(position)
    }

}
