package com.dorvorix.app.im.session.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;

import java.util.List;

/**
 * The FS picker's targets with their check state: a forward names the group first, a transfer
 * the person. It shows the very list it is given.
 */
public class ForwardFSChoosePersonAdapter extends BaseQuickAdapter<ForwardChoosePersonEntity, BaseViewHolder> {

    private final boolean isForward;

    public ForwardFSChoosePersonAdapter(RecyclerView recyclerView, int layoutResId, List<ForwardChoosePersonEntity> data, boolean isForward) {
        super(recyclerView, layoutResId, data);
        this.isForward = isForward;
    }

    @Override
    protected void convert(BaseViewHolder holder, ForwardChoosePersonEntity item, int position, boolean isScrolling) {
        ((CheckBox) holder.getView(R.id.cb_check)).setChecked(item.isCheck());
        ((TextView) holder.getView(R.id.tv_name)).setText(ForwardChoosePersonAdapter.name(item, isForward));
        ((TextView) holder.getView(R.id.tv_group)).setText(isForward ? item.getOtherNickName() : item.getOtherGroupName());
    }
}
