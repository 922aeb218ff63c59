/*
 * Shows a list of strings, one per row, by inflating the caller's item layout and writing each
 * string into the row's root view. The list is held by reference, so the caller must notify the
 * adapter after changing it.
 */
package com.dorvorix.app.im.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 测试列表适配器：每个字符串显示在一行 item 布局（根为 TextView）中
 */
public class MyTestAdapter extends RecyclerView.Adapter<MyTestAdapter.Holder> {
    private final int itemLayoutId;
    private final List<String> data;

    public MyTestAdapter(RecyclerView recyclerView, int itemLayoutId, List<String> data) {
        this.itemLayoutId = itemLayoutId;
        this.data = data;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false keeps the layout's own LayoutParams
        // and leaves attaching to RecyclerView.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ((TextView) holder.itemView).setText(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
