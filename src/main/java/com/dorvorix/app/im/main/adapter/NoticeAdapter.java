package com.dorvorix.app.im.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.NoticeData;

import java.util.ArrayList;
import java.util.List;

/**
 * The fulfilment notices: title, time and text of each; a tap reports the notice.
 */
public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {

    private final Context context;
    private final OnItemClickListener listener;
    private List<NoticeData> list = new ArrayList<>();

    public NoticeAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<NoticeData> data) {
        list = data != null ? data : new ArrayList<>();
    }

    public List<NoticeData> getList() {
        return list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NoticeData notice = list.get(position);
        holder.title.setText(notice.getTitle());
        holder.time.setText(notice.getCreateTime());
        holder.content.setText(notice.getContent());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClicked(notice);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;
        final TextView content;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_notice_title);
            time = itemView.findViewById(R.id.tv_notice_time);
            content = itemView.findViewById(R.id.tv_notice_content);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(NoticeData noticeData);
    }
}
