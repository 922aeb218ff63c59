// Stand-in for NetEase NIM UI kit's RecyclerViewHolder: binds one row type of a multi-type adapter
// (BaseMultiItemFetchLoadAdapter makes one per row it creates, through a constructor taking the adapter).
package com.netease.nim.uikit.common.ui.recyclerview.holder;

import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;

public abstract class RecyclerViewHolder<T extends BaseQuickAdapter, V extends BaseViewHolder, K> {

    private final T adapter;

    public RecyclerViewHolder(T adapter) {
        this.adapter = adapter;
    }

    public T getAdapter() {
        return adapter;
    }

    public abstract void convert(V holder, K data, int position, boolean isScrolling);
}
