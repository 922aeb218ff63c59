// Stand-in for NetEase NIM UI kit's MessageFragment: the chat of one session. From its arguments
// ("account", "type", "customization") it builds the Container, the message list (getMessageListPanelEx)
// and the input bar (getInputPanel with getActionList()); it sends through the NIM SDK, adds incoming
// messages of its session, follows message status and attachment progress, and runs the multi-select
// bar whose forward/transfer buttons call onForwardOrTransferClick.
package com.netease.nim.uikit.business.session.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.api.model.session.SessionCustomization;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.business.session.actions.PickFileAction;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nim.uikit.business.session.module.ModuleProxy;
import com.netease.nim.uikit.business.session.module.input.InputPanel;
import com.netease.nim.uikit.business.session.module.list.MessageListPanelEx;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.AttachmentProgress;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment implements ModuleProxy {

    protected View rootView;
    // Peer account of the chat, from the "account" argument.
    protected String sessionId;
    protected SessionTypeEnum sessionType;
    protected SessionCustomization customization;
    protected Container container;
    protected MessageListPanelEx messageListPanel;
    protected InputPanel inputPanel;
    // Multi-select bar, its forward and its transfer button.
    protected View mLl_bottom_forward;
    protected View mIv_forward;
    protected View mIv_transfer;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int containerId;
    private boolean observing;

    private final Observer<List<IMMessage>> incomingMessageObserver = messages -> {
        List<IMMessage> mine = new ArrayList<>();
        for (IMMessage message : messages) {
            if (message.getSessionType() == container.sessionType && TextUtils.equals(message.getSessionId(), container.account)) {
                mine.add(message);
            }
        }
        if (!mine.isEmpty()) {
            onMessageIncoming(mine);
        }
    };

    private final Observer<IMMessage> messageStatusObserver = message -> messageListPanel.onMsgStatusChange(message);

    private final Observer<AttachmentProgress> attachmentProgressObserver = progress -> messageListPanel.onAttachmentProgressChange(progress);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.nim_message_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        sessionId = arguments.getString("account");
        sessionType = (SessionTypeEnum) arguments.getSerializable("type");
        if (sessionType == null) {
            sessionType = SessionTypeEnum.P2P;
        }
        customization = (SessionCustomization) arguments.getSerializable("customization");

        container = new Container(getActivity(), sessionId, sessionType, this);
        messageListPanel = getMessageListPanelEx(container, rootView, null);
        inputPanel = getInputPanel(container, rootView, getActionList());

        mLl_bottom_forward = rootView.findViewById(R.id.ll_bottom_forward);
        mIv_forward = rootView.findViewById(R.id.iv_forward);
        mIv_transfer = rootView.findViewById(R.id.iv_transfer);
        mIv_forward.setOnClickListener(v -> onForwardOrTransferClick(messageListPanel.getCheckCandidates(), true));
        mIv_transfer.setOnClickListener(v -> onForwardOrTransferClick(messageListPanel.getCheckCandidates(), false));

        registerObservers(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        NIMClient.getService(MsgService.class).setChattingAccount(container.account, container.sessionType);
    }

    @Override
    public void onPause() {
        super.onPause();
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerObservers(false);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (inputPanel != null) {
            inputPanel.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The input bar's "more" actions: picture, video and file. A new mutable list on each call. */
    protected List<BaseAction> getActionList() {
        List<BaseAction> actions = new ArrayList<>();
        actions.add(new PickFileAction(R.string.nim_action_image, "image/*"));
        actions.add(new PickFileAction(R.string.nim_action_video, "video/*"));
        actions.add(new PickFileAction(R.string.nim_action_file, "*/*"));
        return actions;
    }

    protected MessageListPanelEx getMessageListPanelEx(Container container, View rootView, IMMessage anchor) {
        return new MessageListPanelEx(container, rootView, anchor, false, false);
    }

    protected InputPanel getInputPanel(Container container, View rootView, List<BaseAction> actions) {
        return new InputPanel(container, rootView, actions);
    }

    /** Incoming messages of this chat's account: they join the list. */
    protected void onMessageIncoming(List<IMMessage> messages) {
        messageListPanel.onIncomingMessage(messages);
    }

    /** Sends the message through NIM and lists it. */
    @Override
    public boolean sendMessage(IMMessage message) {
        NIMClient.getService(MsgService.class).sendMessage(message, false);
        messageListPanel.onMsgSend(message);
        return true;
    }

    /**
     * Called by the sticker row with the chat's account (`to`), the sticker and its pack. The sticker
     * message itself reaches the chat from the business server, which subclasses ask for it; the kit
     * only accepts a sticker that has a recipient.
     */
    @Override
    public boolean sendURLStickerMessage(String to, String memeId, String memePackId) {
        return !TextUtils.isEmpty(to);
    }

    /** Enters multi-select: the forward bar replaces the input bar and the rows get check boxes. */
    @Override
    public void onMoreCheckForwardButtonClick() {
        inputPanel.collapse(true);
        inputPanel.messageActivityBottomLayout.setVisibility(View.GONE);
        mLl_bottom_forward.setVisibility(View.VISIBLE);
        messageListPanel.showCheckAttribute();
    }

    /**
     * The multi-select bar's forward (true) or transfer (false) button, with every listed message,
     * newest first, each carrying a Boolean "isCheck" in its local extension. The kit has no
     * forwarding of its own; subclasses act on the checked ones.
     */
    public void onForwardOrTransferClick(List<IMMessage> messages, boolean isForward) {
    }

    @Override
    public void shouldCollapseInputPanel() {
        if (inputPanel != null) {
            inputPanel.collapse(false);
        }
    }

    public void refreshMessageList() {
        messageListPanel.refreshMessageList();
    }

    /** True once the fragment's view or its activity is gone (or finishing). */
    public boolean isDestroyed() {
        return getView() == null || getActivity() == null || getActivity().isFinishing();
    }

    public Handler getHandler() {
        return handler;
    }

    public void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }

    private void registerObservers(boolean register) {
        if (observing == register) {
            return;
        }
        observing = register;
        MsgServiceObserve service = NIMClient.getService(MsgServiceObserve.class);
        service.observeReceiveMessage(incomingMessageObserver, register);
        service.observeMsgStatus(messageStatusObserver, register);
        service.observeAttachmentProgress(attachmentProgressObserver, register);
    }
}
