package com.dorvorix.app.im.session.adapter;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;

import java.util.List;

/**
 * Chips of the FS picker's chosen targets (group first for a forward); the "×" is a child click.
 * It shows the very list it is given.
 */
public class ForwardFSChoosePersonHorizontalAdapter extends BaseQuickAdapter<ForwardChoosePersonEntity, BaseViewHolder> {

    private final boolean isForward;

    public ForwardFSChoosePersonHorizontalAdapter(RecyclerView recyclerView, int layoutResId, List<ForwardChoosePersonEntity> data, boolean isForward) {
        super(recyclerView, layoutResId, data);
        this.isForward = isForward;
    }

    @Override
    protected void convert(BaseViewHolder holder, ForwardChoosePersonEntity item, int position, boolean isScrolling) {
        ((TextView) holder.getView(R.id.tv_name)).setText(ForwardChoosePersonAdapter.name(item, isForward));
        holder.addOnClickListener(R.id.tv_remove);
    }
}
