/*
 * Shows a paged list of fulfillment notices (履约通知) fetched from the web service, with
 * pull-to-refresh and load-more. Each reload path (onStart, pull-to-refresh and the unread-count
 * observer) asks for page 1, while load-more asks for the page after pageIndex. A successful
 * response either replaces the adapter data or appends to it, and only then advances pageIndex.
 * Tapping a notice asks the service to distribute that order and opens a peer chat with the group
 * id it returns. The unread observer is registered in onResume and released in onPause, where the
 * unread count is also cleared and recounted.
 */
package com.dorvorix.app.im.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.netease.nim.uikit.common.activity.UI;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.main.adapter.NoticeAdapter;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.utils.LoadingUtil;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.GroupData;
import com.dorvorix.app.im.webservice.response.NoticeData;
import com.dorvorix.app.im.webservice.response.PageData;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 履约通知
 */
public class NoticeActivity extends UI implements OnRefreshListener, OnLoadMoreListener, NoticeAdapter.OnItemClickListener {
    SmartRefreshLayout refreshlayout;                        /* 刷新载体*/
    RecyclerView recyclerView; /*通知列表*/
    static int PAGE_SIZE = 20;
    /**
     * Last page loaded successfully; only success() changes it, so a failed load-more leaves it
     * unchanged and the next attempt requests the same page again.
     */
    private int pageIndex = 1;
    private NoticeAdapter mAdapter;

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance to the front instead of stacking a new
     * one; extras such as CUSTOM_TOOLBAR_STYLE are copied only when given.
     */
    public static void start(Context context, Intent extras) {

        Intent intent = new Intent();
        intent.setClass(context, NoticeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice);

        initToolBar();
        initViews();


    }


    private void initViews() {

        refreshlayout = findView(R.id.refreshlayout);
        recyclerView = findView(R.id.list_view);

        // A one-column vertical staggered grid lays the notices out as a plain list.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(mAdapter);
        refreshlayout.setOnRefreshListener(this);
        refreshlayout.setOnLoadMoreListener(this);
        refreshlayout.setEnableRefresh(true);
        refreshlayout.setEnableLoadMore(true);

        mAdapter = new NoticeAdapter(this, this);
        // Starting from an empty list gives load-more a list to append to through
        // getList().addAll.
        mAdapter.setData(new ArrayList<NoticeData>());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the screen is in the foreground, any change to the fulfillment unread count
        // reloads the list from page 1.
        BTR_IM.addFulfillmentMessageUnreadCountObervable(unreadCountObserver, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passed false before the count is cleared, so the clear below reaches this screen as a
        // change only while it is still listening; the total unread count is then recomputed.
        BTR_IM.addFulfillmentMessageUnreadCountObervable(unreadCountObserver, false);
        BTR_IM.fulfillmentMessageUnreadCountObervable.clearUnreadCount();
        BTR_IM.getUnreadCount();

    }




    private ToolBarStyle toolBarStyle;
    private String defaultTitle; // 默认主标题

    /**
     * Uses the toolbar style passed in the intent and otherwise the globally registered one; a
     * background colour is applied only for a positive resource id.
     */
    protected void initToolBar() {
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");

        // 没有自定义，取之前注册的
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }

        // 设置toolbar的标题和样式
        setToolBar(R.id.toolbar, toolBarStyle);

        // 背景颜色
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }

        // 标题
        if (!TextUtils.isEmpty(toolBarStyle.titleString) && toolBarStyle.titleId > 0) {
            defaultTitle = getToolBar().getTitle().toString();
        }else{
            defaultTitle="履约通知";
             setTitle(defaultTitle);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from a chat shows a fresh first page.
        LoadingUtil.showLoading(this);
        loadData(true);
    }



    void loadData(boolean isRefresh) {

        // A refresh always asks for page 1; a load-more after pages 1 and 2 have loaded (pageIndex
        // 2) asks for page 3.
        final int current = isRefresh ? 1 : pageIndex + 1;
        WebService.getService().getFulfillmentMessageList(current, PAGE_SIZE).subscribe(new WebObserver<ResponseData<PageData<List<NoticeData>>>>() {
            @Override
            public void success(ResponseData<PageData<List<NoticeData>>> response) {

                LoadingUtil.dismissLoading();
                // Both indicators are finished, so whichever gesture started the load stops its
                // spinner.
                refreshlayout.finishLoadMore();
                refreshlayout.finishRefresh();

                List<NoticeData> model = response.getModel().getRecords();
                // Null records count as empty: a refresh then clears the list, while a load-more
                // keeps the list but still moves pageIndex forward.
                if (model == null){
                    model = new ArrayList<NoticeData>();
                }


                pageIndex = current;
                if (isRefresh) {
                    mAdapter.setData(model);
                } else {
                    if (model.size() > 0) {
                        mAdapter.getList().addAll(model);
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void fail(ResponseData<PageData<List<NoticeData>>> responseData) {
                super.fail(responseData);
                LoadingUtil.dismissLoading();
                // pageIndex is left as it was, so the same page can be retried.
                refreshlayout.finishLoadMore();
                refreshlayout.finishRefresh();
            }
        });
    }


    public void distributeToService(NoticeData noticeData) {

        LoadingUtil.showLoading(NoticeActivity.this);
        // The request carries the logged-in account, the notice's order ids and an orderType fixed
        // at 1.
        HashMap param = new HashMap();
        param.put("accId", BTR_IM.getLoginInfo().getAccount());
        param.put("orderDetailId",noticeData.getOrderDetailId());
        param.put("orderId",noticeData.getOrderId());
        param.put("orderType",1);
        WebService.getService().distributeToService(param).subscribe(new WebObserver<ResponseData<GroupData>>() {
            @Override
            public void success(ResponseData<GroupData> responseData) {
                // Opens a peer chat for the returned group id; when there is no model, no chat
                // opens and only the loading indicator is dismissed.
                if (responseData.getModel()!=null) {
                    long groupId = responseData.getModel().getGroupId();
                    BTR_IMService.startBtrP2PMessageActivity(NoticeActivity.this, groupId, false);
                }else{
                    LoadingUtil.dismissLoading();
                }
            }

            @Override
            public void fail(ResponseData<GroupData> res) {
                super.fail(res);
                LoadingUtil.dismissLoading();
            }
        });


    }


    /**
     * Ignores the notification's argument and reloads page 1 on any update.
     */
    Observer unreadCountObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            loadData(true);
        }
    };

    @Override
    public void onItemClicked(NoticeData noticeData) {
        distributeToService(noticeData);
    }


    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        // Appends the next page below the current items.
        loadData(false);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        loadData(true);
    }



}
