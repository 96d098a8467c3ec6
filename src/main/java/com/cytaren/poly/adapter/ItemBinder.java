package com.cytaren.poly.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemBinder {
    /**
     * extra is an optional Integer that the adapter passes along with the item.
     */
    void onBind(int position, RecyclerView.Adapter<?> adapter, Integer extra, Object item);
}
