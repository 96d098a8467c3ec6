package com.cytaren.poly.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemBinder {
    /**
     * The view holder argument is an Integer, not a RecyclerView.ViewHolder.
     */
    void onBind(int position, RecyclerView.Adapter<?> adapter, Integer viewHolder, Object item);
}
