package com.dorvorix.app.im.session.adapter;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;

import java.util.List;

/**
 * Chips of the chosen targets; the "×" of a chip is a child click (remove). It shows the very
 * list it is given, so the screen's chosen list and getData() are one list.
 */
public class ForwardChoosePersonHorizontalAdapter extends BaseQuickAdapter<ForwardChoosePersonEntity, BaseViewHolder> {

    public ForwardChoosePersonHorizontalAdapter(RecyclerView recyclerView, int layoutResId, List<ForwardChoosePersonEntity> data) {
        super(recyclerView, layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, ForwardChoosePersonEntity item, int position, boolean isScrolling) {
        ((TextView) holder.getView(R.id.tv_name)).setText(ForwardChoosePersonAdapter.name(item, false));
        holder.addOnClickListener(R.id.tv_remove);
    }
}
