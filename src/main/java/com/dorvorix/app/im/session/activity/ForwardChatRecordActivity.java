/*
 * Shows a forwarded chat record as a scrolling list fetched from the web service, turning each
 * picture, file or video record's attach JSON into an SDK attachment before the list reaches the
 * adapter. onCreate sets the layout, then the toolbar, then the view (which reads the message id
 * and registers the attachment progress observer), then loads data. While the screen lives, SDK
 * attachment progress events are matched to rows by client message id, stored in the adapter and
 * the row redrawn on the UI thread. The shared DialogMaker progress dialog covers the load and is
 * dismissed on success, failure or destroy, where the observer is also unregistered.
 */
package com.dorvorix.app.im.session.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.R;
import com.dorvorix.app.im.session.adapter.ForwardChatRecordAdapter;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.ForwardChatRecordEntity;
import com.dorvorix.app.im.webservice.response.ResponseData;

import java.util.List;

public class ForwardChatRecordActivity extends UI {

    private RecyclerView mRecyclerView;
    private ForwardChatRecordAdapter mAdapter;
    /**
     * Read from the "forwardMsgId" extra in initView and passed unchanged to the request in
     * initData, so initView must run first.
     */
    private String mForwardMsgId;

    private ToolBarStyle toolBarStyle = null;
    /**
     * Overwritten in initToolBar with either the toolbar's current title or the fixed default.
     */
    private String defaultTitle = "聊天记录";

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity, such as an application or
     * service context. The extra key must match the one read in initView.
     */
    public static void start(Context context, String forwardMsgId, boolean newTask) {
        Intent intent = new Intent(context, ForwardChatRecordActivity.class);
        if(newTask){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("forwardMsgId", forwardMsgId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initToolBar and initView look up views by id.
        setContentView(R.layout.activity_chat_record);
        initToolBar();
        initView();
        initData();
        initEvent();
    }

    protected void initToolBar() {
        // A style passed by the caller wins; otherwise the app-wide style is used.
        toolBarStyle = (ToolBarStyle) getIntent().getSerializableExtra("CUSTOM_TOOLBAR_STYLE");
        if (toolBarStyle == null) {
            toolBarStyle = BTR_IM_UI.getToolBarStyle();
        }
        setToolBar(R.id.toolbar, toolBarStyle);
        // A resource id of 0 means no colour was set, so the toolbar keeps its own background.
        if (toolBarStyle.backgroundColorId > 0) {
            getToolBar().setBackgroundColor(getResources().getColor(toolBarStyle.backgroundColorId));
        }
        // The toolbar's title is kept only when the style gives both a title string and a positive
        // title id; otherwise the fixed default title is forced.
        if (!TextUtils.isEmpty(toolBarStyle.titleString) && toolBarStyle.titleId > 0) {
            defaultTitle = getToolBar().getTitle().toString();
        } else {
            defaultTitle = "聊天记录";
            setTitle("聊天记录");
        }
    }

    private void initView() {
        mForwardMsgId = getIntent().getStringExtra("forwardMsgId");
        mRecyclerView = findView(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without records and is filled by setNewData once the request
        // succeeds.
        mAdapter = new ForwardChatRecordAdapter(mRecyclerView, null);
        mRecyclerView.setAdapter(mAdapter);
        // Paired with registerObservers(false) in onDestroy, so progress events reach only a live
        // screen.
        registerObservers(true);
    }

    private void initEvent() {

    }

    private void initData() {
        showLoading();
        WebService.getService().getForwardChatRecordData(mForwardMsgId)
                .subscribe(new WebObserver<ResponseData<List<ForwardChatRecordEntity>>>() {
            @Override
            public void success(ResponseData<List<ForwardChatRecordEntity>> response) {
                super.success(response);
                // The reply can arrive after the screen is gone; onDestroy has already dismissed
                // the dialog, so the adapter is left alone.
                if (ForwardChatRecordActivity.this.isDestroyed()) {
                    return;
                }
                dismissLoading();
                // Build SDK attachments from the raw attach JSON of media records
                for (int i = 0; i < response.getModel().size(); i++) {
                    if (response.getModel().get(i).getMsgType().equals("PICTURE")) {
                        JSONObject json = JSON.parseObject(response.getModel().get(i).getAttach());
                        ImageAttachment attachment = new ImageAttachment();
                        attachment.setUrl(json.getString("url"));
                        attachment.setExtension(json.getString("ext"));
                        attachment.setSize(Long.valueOf(json.getString("size")));
                        attachment.setDisplayName(json.getString("name"));
                        attachment.setWidth(Integer.valueOf(json.getString("w")));
                        attachment.setHeight(Integer.valueOf(json.getString("h")));
                        response.getModel().get(i).setAttachment(attachment);
                    } else if (response.getModel().get(i).getMsgType().equals("FILE")) {
                        JSONObject json = JSON.parseObject(response.getModel().get(i).getAttach());
                        FileAttachment attachment = new FileAttachment();
                        attachment.setUrl(json.getString("url"));
                        attachment.setExtension(json.getString("ext"));
                        attachment.setSize(Long.valueOf(json.getString("size")));
                        attachment.setDisplayName(json.getString("name"));
                        response.getModel().get(i).setAttachment(attachment);
                    } else if (response.getModel().get(i).getMsgType().equals("VIDEO")) {
                        JSONObject json = JSON.parseObject(response.getModel().get(i).getAttach());
                        VideoAttachment attachment = new VideoAttachment();
                        attachment.setUrl(json.getString("url"));
                        attachment.setExtension(json.getString("ext"));
                        attachment.setSize(Long.valueOf(json.getString("size")));
                        attachment.setDisplayName(json.getString("name"));
                        attachment.setWidth(Integer.valueOf(json.getString("w")));
                        attachment.setHeight(Integer.valueOf(json.getString("h")));
                        attachment.setDuration(Long.valueOf(json.getString("dur")));
                        response.getModel().get(i).setAttachment(attachment);
                    }
                }
                // Replaces the adapter's data with the records, now carrying their attachments.
                mAdapter.setNewData(response.getModel());
            }

            @Override
            public void fail(ResponseData<List<ForwardChatRecordEntity>> response) {
                super.fail(response);
                // On failure only the dialog goes, so the list stays as it was.
                dismissLoading();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        registerObservers(false);
        // A record still loading leaves the shared progress dialog up; it goes with this screen.
        dismissLoading();
    }

    private void registerObservers(boolean register) {
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        // The same observer instance is passed for both register and unregister, so the SDK can
        // match and remove it.
        service.observeAttachmentProgress(attachmentProgressObserver, register);
    }

    /**
     * Initialised with the instance, before onCreate, so it already exists when initView registers
     * it.
     */
    private Observer<AttachmentProgress> attachmentProgressObserver = new Observer<AttachmentProgress>() {
        @Override
        public void onEvent(AttachmentProgress progress) {
            onAttachmentProgressChange(progress);
        }
    };

    // Stores the transfer ratio for the matching record and redraws its row
    private void onAttachmentProgressChange(AttachmentProgress progress) {
        // The SDK's uuid is compared with each record's client message id.
        int index = getItemIndex(progress.getUuid());
        if (index >= 0 && index < mAdapter.getData().size()) {
            ForwardChatRecordEntity item = mAdapter.getData().get(index);
            // For example, 512 of 2048 bytes transferred gives 0.25.
            float value = (float) progress.getTransferred() / (float) progress.getTotal();
            // Progress is stored by client message id rather than by position, so the adapter can
            // look it up when binding the row.
            mAdapter.putProgress(item.getMsgIdClient(), value);
            refreshViewHolderByIndex(index);
        }
    }

    private void refreshViewHolderByIndex(final int index) {
        // The redraw is posted to the UI thread, where RecyclerView changes must run.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index < 0) {
                    return;
                }
                mAdapter.notifyItemChanged(index);
            }
        });
    }

    /**
     * Linear scan that returns the first record whose client message id equals the uuid, or -1
     * when none does.
     */
    private int getItemIndex(String uuid) {
        for (int i = 0; i < mAdapter.getData().size(); ++i) {
            ForwardChatRecordEntity item = mAdapter.getData().get(i);

            if (TextUtils.equals(item.getMsgIdClient(), uuid)) {
                return i;
            }
        }

        return -1;
    }

    public void showLoading() {
        // Shows at most one dialog at a time and none once the screen is finishing. It can be
        // cancelled with back, but outside touches do not close it.
        if (!isFinishing() && !DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(this, null, "加载中", true, dialog -> {
            }).setCanceledOnTouchOutside(false);
        }
    }

    public void dismissLoading() {
        // Dismisses only when a dialog is showing, so calling it twice, as success then onDestroy
        // do, is harmless.
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }
}
