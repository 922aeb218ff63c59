/*
 * Binds each forward/transfer target row: its check box from the item's check state, its name with
 * the person first, and its group name. The static name helper is also used by the other picker
 * adapters, which pass their own groupFirst choice.
 */
package com.dorvorix.app.im.session.adapter;

import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvorix.app.im.R;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;

import java.util.List;

/**
 * The forward/transfer targets, each with its check state. It shows the very list it is given.
 */
public class ForwardChoosePersonAdapter extends BaseQuickAdapter<ForwardChoosePersonEntity, BaseViewHolder> {

    public ForwardChoosePersonAdapter(RecyclerView recyclerView, int layoutResId, List<ForwardChoosePersonEntity> data) {
        super(recyclerView, layoutResId, data);
    }

    /**
     * This list always passes groupFirst as false, so rows name the person and show the group
     * underneath.
     */
    @Override
    protected void convert(BaseViewHolder holder, ForwardChoosePersonEntity item, int position, boolean isScrolling) {
        ((CheckBox) holder.getView(R.id.cb_check)).setChecked(item.isCheck());
        ((TextView) holder.getView(R.id.tv_name)).setText(name(item, false));
        ((TextView) holder.getView(R.id.tv_group)).setText(item.getOtherGroupName());
    }

    /** The target's name: by group first (groupFirst) or by person first, the other as fallback. */
    static String name(ForwardChoosePersonEntity item, boolean groupFirst) {
        // The fallback order runs first, then second, then the account id; for example, with
        // groupFirst false, an empty nick and group "Sales" give "Sales", and both empty give the
        // account id.
        String first = groupFirst ? item.getOtherGroupName() : item.getOtherNickName();
        String second = groupFirst ? item.getOtherNickName() : item.getOtherGroupName();
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        return !TextUtils.isEmpty(second) ? second : item.getOtherAccId();
    }
}
