// Stand-in for NetEase NIM UI kit's SimpleClickListener: a RecyclerView.OnItemTouchListener that turns
// taps and long presses on rows of a BaseQuickAdapter into onItemClick / onItemLongClick, or, when they
// land on a child view the row registered (BaseViewHolder.addOnClickListener / addOnLongClickListener),
// into onItemChildClick / onItemChildLongClick. It never consumes the touch.
package com.netease.nim.uikit.common.ui.recyclerview.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseQuickAdapter;
import com.netease.nim.uikit.common.ui.recyclerview.holder.BaseViewHolder;

import java.util.Set;

public abstract class SimpleClickListener<T extends BaseQuickAdapter> implements RecyclerView.OnItemTouchListener {

    private RecyclerView recyclerView;
    private GestureDetector gestureDetector;

    public SimpleClickListener() {
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (recyclerView != rv) {
            recyclerView = rv;
            gestureDetector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    dispatch(event, false);
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    dispatch(event, true);
                }
            });
        }
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @SuppressWarnings("unchecked")
    private void dispatch(MotionEvent e, boolean longPress) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !(recyclerView.getChildViewHolder(row) instanceof BaseViewHolder)) {
            return;
        }
        BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(row);
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        T adapter = (T) recyclerView.getAdapter();
        View child = findChild(holder, longPress ? holder.getChildLongClickViewIds() : holder.getChildClickViewIds(), e);
        if (longPress) {
            if (child != null) {
                onItemChildLongClick(adapter, child, position);
            } else {
                onItemLongClick(adapter, row, position);
            }
        } else if (child != null) {
            onItemChildClick(adapter, child, position);
        } else {
            onItemClick(adapter, row, position);
        }
    }

    // The registered, visible child view under the touch, if any. Coordinates are the RecyclerView's.
    private View findChild(BaseViewHolder holder, Set<Integer> ids, MotionEvent e) {
        for (int id : ids) {
            View child = holder.getView(id);
            if (child == null || !child.isShown()) {
                continue;
            }
            float left = 0;
            float top = 0;
            for (View v = child; v != recyclerView && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                left += v.getLeft() + v.getTranslationX() - (v == child ? 0 : v.getScrollX());
                top += v.getTop() + v.getTranslationY() - (v == child ? 0 : v.getScrollY());
            }
            if (e.getX() >= left && e.getX() < left + child.getWidth() && e.getY() >= top && e.getY() < top + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    public abstract void onItemClick(T adapter, View view, int position);

    public abstract void onItemLongClick(T adapter, View view, int position);

    public abstract void onItemChildClick(T adapter, View view, int position);

    public abstract void onItemChildLongClick(T adapter, View view, int position);
}
