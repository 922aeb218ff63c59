/*
 * Drives one customer-service chat screen on top of the NIM message fragment: it binds the screen
 * to an agent session, keeps titles and online status current, and runs forwarding, transfer,
 * evaluation and queue cancellation. Connecting runs establish, then getClientCurrentSession,
 * which records the matched session as current, points container.account and sessionId at the
 * agent and may send an order card. Session state lives in the shared btrRecentContact, sessionId
 * and establishData, which the web callbacks read and change. Remote disconnect and transfer
 * messages, plus custom notifications, drive the same state from the server side.
 */
package com.dorvorix.app.im.session.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.business.session.fragment.MessageFragment;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nim.uikit.business.session.module.input.InputPanel;
import com.netease.nim.uikit.business.session.module.list.MessageListPanelEx;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.main.helper.UnreadMessageCountHelper;
import com.dorvorix.app.im.preference.Preferences;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.actions.ImageAction;
import com.dorvorix.app.im.session.actions.VideoAction;
import com.dorvorix.app.im.session.activity.BtrMP2PMessageActivity;
import com.dorvorix.app.im.session.activity.ForwardChoosePersonActivity;
import com.dorvorix.app.im.session.activity.ForwardFSChoosePersonActivity;
import com.dorvorix.app.im.session.extension.AutoAttachment;
import com.dorvorix.app.im.session.extension.DisconnectAttachment;
import com.dorvorix.app.im.session.extension.ForwardAttachment;
import com.dorvorix.app.im.session.extension.MEMEAttachment;
import com.dorvorix.app.im.session.extension.OrderAttachment;
import com.dorvorix.app.im.session.extension.QueueMessageAttachment;
import com.dorvorix.app.im.session.extension.QuoteAttachment;
import com.dorvorix.app.im.session.extension.TimeoutAttachment;
import com.dorvorix.app.im.session.extension.TransferOriginAttachment;
import com.dorvorix.app.im.session.extension.TransferTargetAttachment;
import com.dorvorix.app.im.session.module.input.BtrInputPanel;
import com.dorvorix.app.im.session.module.list.BtrMessageListPanelEx;
import com.dorvorix.app.im.session.module.list.TopMsgPrompt;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.utils.ToastUtils;
import com.dorvorix.app.im.view.dialog.EvaluateDialog;
import com.dorvorix.app.im.view.dialog.MessageDialog;
import com.dorvorix.app.im.view.dialog.OnlineStatusDialog;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.AbbreviatedMsgEntity;
import com.dorvorix.app.im.webservice.response.CanEvaluate;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.PageData;
import com.dorvorix.app.im.webservice.response.MEMERequestBody;
import com.dorvorix.app.im.webservice.response.OrderData;
import com.dorvorix.app.im.webservice.response.QueueByGroupData;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionRouteEntity;
import com.dorvorix.app.im.webservice.response.SessionsDate;
import com.dorvorix.app.im.webservice.response.UserWorkingTimeEntity;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Needs the arguments BTR_RECENT_CONTACT, and optionally ESTABLISH_DATA and NEED_CONNECT. It also
 * needs a BtrMP2PMessageActivity host, since several title updates go through btrActivity without
 * a null check.
 */
public class BtrMMessageFragment extends MessageFragment implements BtrInputPanel.Chat {
    /**
     * The contact this screen shows. Its current session marks a live connection, and its latest
     * session supplies the group id and target account for connecting.
     */
    private BtrRecentContact btrRecentContact;
    BtrMP2PMessageActivity btrActivity;
    BtrInputPanel btrInputPanel;
    private TopMsgPrompt topMsgPrompt;
    private MessageDialog connectDialog;
    private MessageDialog reconnectDialog;
    private MessageDialog cancelConnectDialog;
    private EvaluateDialog evaluateDialog;
    private String lastDateStr;
    private String firstDateStr;
    /**
     * Extra request fields merged into every establish call. Its postType is read by
     * updateSessionPrivacy and its order entry by sendOrderMessage. It is set to null once a
     * session is bound or ended, so the order card goes out at most once per binding.
     */
    private HashMap<String, Object> establishData;

    /**
     * When non-null, showConnectDialog stays silent and cancelQueue has a queue id to cancel.
     */
    private QueueByGroupData queueByGroupData;
    /**
     * Taken from the NEED_CONNECT argument. It starts a connect on creation and is required before
     * sendOrderMessage will send anything.
     */
    boolean needConnect;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before the superclass setup runs, because getInputPanel and isConnectingSession
        // dereference this field without a null check.
        btrRecentContact = (BtrRecentContact) getArguments().getSerializable("BTR_RECENT_CONTACT");
        super.onActivityCreated(savedInstanceState);
        topMsgPrompt = new TopMsgPrompt(getActivity(), rootView, new Handler());
        establishData = (HashMap<String, Object>) getArguments().getSerializable("ESTABLISH_DATA");
        needConnect = getArguments().getBoolean("NEED_CONNECT");

        if (getActivity() instanceof BtrMP2PMessageActivity) {
            btrActivity = (BtrMP2PMessageActivity) getActivity();
            // The close button is shown only when the screen opens on the live session.
            showCloseBtn(isConnectingSession());
        }

        // sessionId switches to the latest session's target only when that target is non-empty;
        // otherwise it keeps the superclass value.
        if (btrRecentContact.getLatestSession() != null && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo()))
            sessionId = btrRecentContact.getLatestSession().getTo();

        // Passing null here takes the empty-account branch of getUserDisplayNameMap, which titles
        // the screen from the latest session.
        getUserDisplayNameMap(btrRecentContact.getLatestSession() != null ? btrRecentContact.getLatestSession().getTo() : null);
        btrActivity.updateTitle(!TextUtils.isEmpty(btrRecentContact.getToNickName()) ? btrRecentContact.getToNickName() : "");

        // connectDialog is built here, so showConnectDialog must not run before this point.
        // Confirming it starts reconnect.
        connectDialog = new MessageDialog(getActivity())
                .setContent("重新连接")
                .setPositiveListener(v -> reconnect());

        if (needConnect) {
            // Starts the connect flow when the opener asked for it. distributeToGroup does nothing
            // new if the screen is already on the live session.
            distributeToGroup();
        }

        if (isConnectingSession()) {
            // The group id is turned into a string by concatenation, so group 0 is sent as "0".
            checkUserWorkingTime(btrRecentContact.getCurrentSession().getTo(), btrRecentContact.getCurrentSession().getToGroupId() + "");
            // Opened on a session that the opening screen established: bound as after a connect,
            // which sends the order card it was opened for.
            getClientCurrentSession();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so notifications only reach a
        // fragment that has a view.
        registerCustomMessageObserver(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerCustomMessageObserver(false);
    }

    public void showCloseBtn(boolean show) {
        if (btrActivity != null)
            btrActivity.showCloseBtn(show);
    }

    public void showConnectDialog() {
        // When queue data is present, the reconnect prompt is suppressed.
        if (queueByGroupData != null) return;

        // The isShowing check stops repeated calls from opening the same dialog twice.
        if (!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    @Override
    protected List<BaseAction> getActionList() {
        // Assumes the inherited list has at least three actions. Index 2 is removed first, then
        // slots 0 and 1 are replaced with the image and video actions, leaving two entries if the
        // list had three.
        List<BaseAction> actionList = super.getActionList();
        actionList.remove(2);
        actionList.set(0, new ImageAction());
        actionList.set(1, new VideoAction());

        return actionList;
    }

    @Override
    protected MessageListPanelEx getMessageListPanelEx(Container container, View rootView, IMMessage anchor) {
        return new BtrMessageListPanelEx(container, rootView, anchor, false, false);
    }

    @Override
    protected InputPanel getInputPanel(Container container, View rootView, List<BaseAction> actions) {
        // The draft is stored per user account (and per group, see below), so drafts for different
        // groups of one account stay apart.
        String draftKey = Preferences.getUserAccount();
        // The draft key is the user account, with the group id appended when it is positive.
        // Example: account "u1" and group 12 give "u112".
        if (btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() > 0) {
            draftKey = draftKey + btrRecentContact.getLatestSession().getToGroupId();
        }
        btrInputPanel = new BtrInputPanel(container, rootView, actions, draftKey);
        // The text/audio switch is disabled, so this panel never offers voice input.
        btrInputPanel.setTextAudioSwitchEnable(false);
        return btrInputPanel;
    }

    public boolean isConnectingSession() {
        // True only when a current session exists and its target equals sessionId. Example:
        // sessionId "a1" with current target "a1" gives true; a null current session or an empty
        // sessionId gives false.
        return btrRecentContact.getCurrentSession() != null && !TextUtils.isEmpty(sessionId)
                && sessionId.equals(btrRecentContact.getCurrentSession().getTo());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle event to the custom panel. The null check covers a resume that
        // happens before getInputPanel has built the panel.
        if (btrInputPanel != null)
            btrInputPanel.onResume();
    }

    /**
     * 重新连接
     */
    public void reconnect() {
        Map<String, String> params = new HashMap<>();
        // Asks the route service which agent should take a history-type conversation with this
        // contact.
        params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
        params.put("toAccId", btrRecentContact.getContactId());
        params.put("postType", "history");

        WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
            @Override
            public void success(ResponseData<SessionRouteEntity> model) {
                // When the server wants the user to pick an agent, a dialog lists the candidates.
                // Both choices lead to the same establish-and-reopen path.
                if (model.getModel() != null && model.getModel().isMoreSelectUser()) {
                    OnlineStatusDialog onlineStatusDialog = new OnlineStatusDialog(getActivity(), model.getModel());
                    onlineStatusDialog.setOnOnlineStatusClickListener(new OnlineStatusDialog.OnOnlineStatusClickListener() {
                        @Override
                        public void onContinueClick(SessionRouteEntity.ConnectUsersEntity data) {
                            // Already bound, logged out, or without a latest session: no new
                            // connection is made, only the session privacy is refreshed.
                            if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
                                dismissLoading();
                                updateSessionPrivacy();
                                return;
                            }
                            startBtrMMessageActivity(data.getAccId(), data.getGroupId(), "history");

                        }

                        @Override
                        public void onCustomerClick(SessionRouteEntity.ConnectUsersEntity data) {
                            // Same guard as the continue choice, except the loading dialog is left
                            // as it is.
                            if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
                                updateSessionPrivacy();
                                return;
                            }
                            startBtrMMessageActivity(data.getAccId(), data.getGroupId(), "history");
                        }
                    });
                    onlineStatusDialog.show();
                } else {
                    if (model.getModel() != null && model.getModel().getConnectUsers() != null && !model.getModel().getConnectUsers().isEmpty()) {
                        // If the first routed agent is the contact already shown, the connect
                        // happens on this screen. A different agent opens a new screen for that
                        // agent.
                        if (btrRecentContact.getContactId().equals(model.getModel().getConnectUsers().get(0).getAccId())) {
                            distributeToGroup();
                        } else {
                            SessionRouteEntity.ConnectUsersEntity entity = model.getModel().getConnectUsers().get(0);
                            startBtrMMessageActivity(entity.getAccId(), entity.getGroupId(), "history");
                        }
                    } else {
                        // No routed agent at all falls back to connecting to the current contact's
                        // group.
                        distributeToGroup();
                    }
                }
            }

            @Override
            public void fail(ResponseData<SessionRouteEntity> model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    private void startBtrMMessageActivity(String accid, long toGroupId, String postType) {
        // Loads the target's name into the user-info cache before the new screen needs it.
        UserInfoHelper.getUserName(accid);
        Map<String, Object> parameterMap = new HashMap<>();
        parameterMap.put("from", BTR_IM.getLoginInfo().getAccount());
        parameterMap.put("source", BTR_IM.CHANNEL);
        parameterMap.put("to", accid);
        // A group id of 0 is sent as an empty string. Example: 0 becomes "", 15 stays 15.
        parameterMap.put("toGroupId", toGroupId == 0 ? "" : toGroupId);
        parameterMap.put("postType", postType);
        WebService.getService().establish(parameterMap).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> model) {
                dismissLoading();
                // Only server code 0 opens the new screen; any other code just ends the loading
                // dialog.
                if (model.getModel().getCode() == 0) {
                    BTR_IMService.getClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull List<BtrRecentContact> btrRecentContacts) throws Exception {

                            for (BtrRecentContact btrRecentContact : btrRecentContacts) {
                                // The loop variable hides the field; it picks the first recent
                                // contact whose latest session targets accid. A contact with a
                                // null latest session would throw here.
                                if (!btrRecentContact.getLatestSession().getTo().equals(accid)) continue;

                                ToolBarStyle customization = new ToolBarStyle();
                                customization.titleString = BTR_IM_UI.getBtrSessionTitle(btrRecentContact);

                                UnreadMessageCountHelper.clearUnreadCount(btrRecentContact.getUnreadSessionIds());
                                // The postType travels to the new screen through ESTABLISH_DATA,
                                // so its updateSessionPrivacy can send it.
                                if (establishData == null) establishData = new HashMap<>();
                                establishData.put("postType", postType);
                                Intent intent = new Intent();
                                intent.putExtra("ESTABLISH_DATA", establishData);
                                // The current activity is finished before the next one starts.
                                // finish() does not detach the fragment at once, so getActivity()
                                // still gives the context the start call needs.
                                getActivity().finish();
                                BtrMP2PMessageActivity.start(getActivity(),
                                        btrRecentContact, SessionHelper.getP2pCustomization(), customization, true, intent);
                                break;
                            }
                        }
                    });
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    public void showReconnectDialog(String msg) {
        // A single dialog is reused; its text and positive listener are replaced on every call.
        if (reconnectDialog == null) {
            reconnectDialog = new MessageDialog(getActivity());
        }
        reconnectDialog.setContent(msg).setPositiveListener(v -> {
            // Confirming cancels the queue and then connects again through cancelQueue(true).
            cancelQueue(true);
        }).show();
    }

    public void showCancelConnectDialog() {
        if (cancelConnectDialog == null) {
            // Built once with yes/no buttons; the positive listener is reattached on each show.
            cancelConnectDialog = new MessageDialog(getActivity())
                    .setPositiveText("是")
                    .setNegativeText("否")
                    .setContent("是否取消排队?");
        }

        cancelConnectDialog.setPositiveListener(v -> cancelQueue(false)).show();
    }

    public void showUserNameMap(String accid) {
        Map<String, Object> params = new HashMap<>();
        // The service takes a list of account ids; here the list holds one entry, which may be
        // null.
        List<String> lst = new ArrayList<>();
        lst.add(accid);
        params.put("targetAccIds", lst);

        WebService.getService().showUserNameMap(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
            @Override
            public void success(ResponseData<Map<String, String>> model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;
                // The returned id-to-name map is handed to the message list, and the list is
                // redrawn so the names appear.
                messageListPanel.setShowUserNameMap(model.getModel());
                refreshMessageList();
            }

            @Override
            public void fail(ResponseData<Map<String, String>> model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    public void distributeToGroup() {
        // The same guard as in establish. When it fails, only the privacy update runs, which acts
        // on an already bound session.
        if (!isConnectingSession() && BTR_IM.getLoginInfo() != null && btrRecentContact.getLatestSession() != null) {
            // establish calls showLoading again; the second call does nothing because showLoading
            // skips when a progress dialog is already shown.
            showLoading();

            establish();
        } else {
            updateSessionPrivacy();
        }

    }

    /**
     * Callback for a refreshed phone display, run after every getUserDisplayNameMap call.
     */
    public interface OnEstablishStatusListener {
        void onRefreshPhone();
    }

    /**
     * Typed with the interface from BtrMessageFragment, so callers pass that type, not the
     * OnEstablishStatusListener declared above.
     */
    private BtrMessageFragment.OnEstablishStatusListener mOnEstablishStatusListener;

    public void setOnEstablishStatusListener(BtrMessageFragment.OnEstablishStatusListener mOnEstablishStatusListener) {
        this.mOnEstablishStatusListener = mOnEstablishStatusListener;
    }

    public void establish() {
        // Connects only when not yet bound, logged in and with a latest session; otherwise it just
        // hides the loading dialog.
        if (!isConnectingSession() && BTR_IM.getLoginInfo() != null && btrRecentContact.getLatestSession() != null) {
            if (container != null)
                container.account = btrRecentContact.getContactId();
            UserInfoHelper.getUserName(btrRecentContact.getContactId());
            Map<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("from", BTR_IM.getLoginInfo().getAccount());
            parameterMap.put("source", BTR_IM.CHANNEL);
            parameterMap.put("to", btrRecentContact.getContactId());
            // The group comes from the latest session, then the contact, then empty. Example:
            // latest group 0 and contact group 7 give "7"; both 0 give "".
            parameterMap.put("toGroupId", "" + (btrRecentContact.getLatestSession().getToGroupId() != 0 ? ("" + btrRecentContact.getLatestSession().getToGroupId()) : btrRecentContact.getGroupId() != 0 ? ("" + btrRecentContact.getGroupId()) : ""));
            if (establishData != null)
                parameterMap.putAll(establishData);
            showLoading();

            WebService.getService().establish(parameterMap).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                @Override
                public void success(ResponseData<EstablishData> model) {
                    if (BtrMMessageFragment.this.isDestroyed()) return;
                    // Runs before the result code is checked; it only acts if the session was
                    // already bound when the reply arrived.
                    updateSessionPrivacy();
                    if (model.getModel().getCode() == 0) {
                        // On success the loading dialog stays up until getClientCurrentSession
                        // answers, because that callback dismisses it.
                        getClientCurrentSession();
                        checkUserWorkingTime(btrRecentContact.getContactId(), (btrRecentContact.getLatestSession().getToGroupId() == 0 ? btrRecentContact.getGroupId() : btrRecentContact.getLatestSession().getToGroupId()) + "");
                    } else if (model.getModel().getCode() == 5) {
                        if (container != null)
                            container.account = "";
                        dismissLoading();
                        topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(model.getModel().getMsg()).show();
                    } else {
                        if (container != null)
                            container.account = "";
                        dismissLoading();
                        ToastUtils.show(model.getModel().getMsg());
                    }
                }

                @Override
                public void fail(ResponseData<EstablishData> model) {
                    super.fail(model);
                    dismissLoading();
                }
            });
        } else {
            dismissLoading();
        }
    }

    /**
     * Same flow as establish(), but the target account and group come from the caller. The group
     * is sent as a number, so 0 stays 0 instead of becoming an empty string.
     */
    public void establish(String toAccid, long toGroupId) {
        if (!isConnectingSession() && BTR_IM.getLoginInfo() != null && btrRecentContact.getLatestSession() != null) {
            // The container still points at the contact, not at toAccid, while this request runs.
            if (container != null)
                container.account = btrRecentContact.getContactId();
            UserInfoHelper.getUserName(btrRecentContact.getContactId());
            Map<String, Object> parameterMap = new HashMap<>();
            parameterMap.put("from", BTR_IM.getLoginInfo().getAccount());
            parameterMap.put("source", BTR_IM.CHANNEL);
            parameterMap.put("to", toAccid);
            parameterMap.put("toGroupId", toGroupId);
            if (establishData != null)
                parameterMap.putAll(establishData);
            showLoading();

            WebService.getService().establish(parameterMap).subscribe(new WebObserver<ResponseData<EstablishData>>() {
                @Override
                public void success(ResponseData<EstablishData> model) {
                    if (BtrMMessageFragment.this.isDestroyed()) return;
                    updateSessionPrivacy();
                    if (model.getModel().getCode() == 0) {
                        getClientCurrentSession();
                        checkUserWorkingTime(btrRecentContact.getContactId(), (btrRecentContact.getLatestSession().getToGroupId() == 0 ? btrRecentContact.getGroupId() : btrRecentContact.getLatestSession().getToGroupId()) + "");
                    } else if (model.getModel().getCode() == 5) {
                        if (container != null)
                            container.account = "";
                        dismissLoading();
                        topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(model.getModel().getMsg()).show();
                    } else {
                        if (container != null)
                            container.account = "";
                        dismissLoading();
                        ToastUtils.show(model.getModel().getMsg());
                    }
                }

                @Override
                public void fail(ResponseData<EstablishData> model) {
                    super.fail(model);
                    dismissLoading();
                }
            });
        } else {
            dismissLoading();
        }
    }

    private void checkUserWorkingTime(String accid, String groupid) {
        // Shows the server's tip as a warning banner when the agent group is outside working
        // hours; within hours nothing is shown.
        WebService.getService().checkUserWorkingTime(accid, groupid).subscribe(new WebObserver<ResponseData<UserWorkingTimeEntity>>() {
            @Override
            public void success(ResponseData<UserWorkingTimeEntity> model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;

                if (model.getModel() != null && !model.getModel().isWorkTime()) {
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_WARNING).setMessage(model.getModel().getTip()).show();
                }
            }

            @Override
            public void fail(ResponseData<UserWorkingTimeEntity> model) {
                super.fail(model);
            }
        });
    }

    public void updateSessionPrivacy() {
        // Needs both a bound session and establishData. Once getClientCurrentSession clears
        // establishData after binding, later calls send nothing.
        if (isConnectingSession() && establishData != null) {
            Map<String, Object> param = new HashMap<>();
            param.put("sessionId", btrRecentContact.getCurrentSession().getSessionId());
            param.put("postType", establishData.get("postType"));
            WebService.getService().updateSessionPrivacy(param)
                    .subscribe(new WebObserver<ResponseData<Object>>() {
                        @Override
                        public void success(ResponseData<Object> model) {
                            // After the privacy update, names and titles are reloaded for the
                            // bound account.
                            getUserDisplayNameMap(sessionId);
                        }

                        @Override
                        public void fail(ResponseData<Object> model) {
                            super.fail(model);
                        }
                    });
        }
    }

    public void sendOrderMessage() {
        // The order entry must be a map holding an Integer type and String ids. A different boxed
        // type fails the cast below.
        if (needConnect && establishData != null && establishData.get("order") != null) {
            HashMap<String, Object> orderMap = (HashMap<String, Object>) establishData.get("order");
            int type = (int) orderMap.get("type");
            Single<ResponseData<OrderData>> observable = null;
            // Types 1 to 4 pick the order, order detail, inquiry or inquiry detail lookup; type 4
            // also needs inquiryId. Any other type sends nothing.
            if (type == 1) {
                observable = WebService.getService().getOrderInfo((String) orderMap.get("id"));
            } else if (type == 2) {
                observable = WebService.getService().getOrderDetailInfo((String) orderMap.get("id"));
            } else if (type == 3) {
                observable = WebService.getService().getInquiryInfo((String) orderMap.get("id"));
            } else if (type == 4) {
                observable = WebService.getService().getInquiryDetailInfo(
                        (String) orderMap.get("inquiryId"),
                        (String) orderMap.get("id")
                );
            }
            if (observable == null) return;
            observable.subscribe(new WebObserver<ResponseData<OrderData>>() {
                @Override
                public void success(ResponseData<OrderData> model) {
                    // Loading is dismissed before the destroyed check, so the dialog closes even
                    // if the screen is gone.
                    dismissLoading();
                    if (BtrMMessageFragment.this.isDestroyed()) return;

                    if (model.getModel() == null) return;

                    // 创建消息
                    OrderAttachment attachment = new OrderAttachment();
                    // The response bean is converted into a fastjson object, and carType is put in
                    // explicitly so the attachment parser finds it under that key.
                    JSONObject json = (JSONObject) JSONObject.toJSON(model.getModel());
                    json.put("carType", model.getModel().getCarType());
                    attachment.parseContent(json);
                    // The card goes to container.account, which getClientCurrentSession has
                    // pointed at the bound agent before calling this.
                    IMMessage customMessage = MessageBuilder.createCustomMessage(container.account, container.sessionType, "", attachment);
                    sendMessage(customMessage);
                }

                @Override
                public void fail(ResponseData<OrderData> model) {
                    dismissLoading();
                }
            });
        }
    }

    public void getClientCurrentSession() {
        WebService.getService().getClientCurrentSession().subscribe(new WebObserver<ResponseData<List<SessionsDate>>>() {
            @Override
            public void success(ResponseData<List<SessionsDate>> model) {
                // This reply ends the loading dialog that establish left open.
                dismissLoading();
                if (BtrMMessageFragment.this.isDestroyed()) return;
                if (model.getModel() != null && model.getModel().size() > 0) {
                    for (SessionsDate sessionsDate : model.getModel()) {
                        // The current session is chosen by matching group id against the latest
                        // session; only the first match is used, and no match leaves the state
                        // untouched.
                        if (btrRecentContact.getLatestSession().getToGroupId() == sessionsDate.getToGroupId()) {
                            // Binding to a session clears any queue entry and makes this the
                            // current session, so isConnectingSession turns true once sessionId is
                            // updated.
                            btrRecentContact.setCurrentQueue(null);
                            btrRecentContact.setCurrentSession(sessionsDate);
                            sessionId = sessionsDate.getTo();
                            getUserDisplayNameMap(sessionId);
                            if (container != null)
                                container.account = sessionId;
                            // Tells the NIM SDK which conversation is open now, using the session
                            // type the superclass holds.
                            NIMClient.getService(MsgService.class)
                                    .setChattingAccount(sessionId, sessionType);
                            showCloseBtn(true);
                            // The connect succeeded: an order it was opened for goes to the agent now.
                            sendOrderMessage();
                            // Cleared only after the order card has been requested, so the card
                            // goes out once for this binding.
                            establishData = null;
                            break;
                        }
                    }
                }
            }

            @Override
            public void fail(ResponseData<List<SessionsDate>> model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    public void disconnectByRemote() {
        SessionsDate latestSession = btrRecentContact.getLatestSession();

        // Only a real server session id (greater than 0) gets an evaluation check, and that check
        // runs after a delay.
        if (latestSession != null && latestSession.getSessionId() > 0) {
            canEvaluateDelayed(latestSession);
        }
        establishData = null;
        showCloseBtn(false);
        btrRecentContact.setCurrentSession(null);
        // Clears the SDK's open-conversation mark, the reverse of what getClientCurrentSession
        // sets.
        NIMClient.getService(MsgService.class)
                .setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
    }

    public void disconnect() {
        // Cleared before the request, so a later connect carries no stale order or postType.
        establishData = null;
        Map<String, Object> param = new HashMap<>();
        // Throws if no one is logged in, since getLoginInfo() is used without a null check.
        param.put("from", BTR_IM.getLoginInfo().getAccount());
        param.put("to", sessionId);
        showLoading();
        WebService.getService().disconnect(param).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;
                SessionsDate sessionsDate = btrRecentContact.getLatestSession();
                // With an evaluable session, the loading dialog stays up until canEvaluate
                // answers; otherwise it closes here.
                if (sessionsDate != null && sessionsDate.getSessionId() > 0) {
                    canEvaluateDelayed(sessionsDate);
                } else {
                    dismissLoading();
                }
                showCloseBtn(false);
                btrRecentContact.setCurrentSession(null);
                NIMClient.getService(MsgService.class)
                        .setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
            }

            @Override
            public void fail(ResponseData<String> model) {
                super.fail(model);
                dismissLoading();
                // A reply saying the session has already ended ("会话已结束") is handled as a
                // disconnect on this side, though the SDK conversation mark is left as it is.
                if (model != null && "会话已结束".equals(model.getMessage())) {
                    showCloseBtn(false);
                    btrRecentContact.setCurrentSession(null);
                }
            }
        });
    }

    @Override
    protected void onMessageIncoming(List<IMMessage> messages) {
        // Queue notices are dropped before the superclass sees them, so they never enter the list.
        List<IMMessage> nonQueueMessages = new ArrayList<>(messages.size());
        for (IMMessage message : messages) {
            if (message.getAttachment() instanceof QueueMessageAttachment) {
                continue;
            }
            nonQueueMessages.add(message);
        }
        super.onMessageIncoming(nonQueueMessages);
        // Reads the newest message in the list panel, not just one from this batch, to decide
        // whether the session ended or was transferred.
        IMMessage iMMessage = ((BtrMessageListPanelEx) messageListPanel).getLastMessage();
        if (iMMessage != null && iMMessage.getAttachment() != null) {
            MsgAttachment attachment = iMMessage.getAttachment();
            if (attachment instanceof DisconnectAttachment || attachment instanceof TimeoutAttachment) {
                disconnectByRemote();
            } else if (attachment instanceof TransferOriginAttachment) {
                TransferOriginAttachment trattachment = (TransferOriginAttachment) attachment;
                // A transfer with reconnect ends the local session. A target group greater than 0
                // also opens that group's screen.
                if (trattachment.reconnect()) {
                    if (trattachment.getTargetGroupId() > 0)
                        transferOrigin(trattachment.getTargetGroupId());
                    disconnectByRemote();
                }
            }
        }

    }

    public void transferOrigin(int groupId) {
        showLoading("您的会话正在转接中，请稍候");
        // Waits 1500 ms before looking up the target group's recent session, then finishes this
        // screen and opens the first contact whose latest session has that group.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BTR_IMService.getClientRecentSession().subscribe( list->{
                    if (BtrMMessageFragment.this.isDestroyed()) return;
                    getActivity().finish();
                    if (list != null && !list.isEmpty()) {
                        for (BtrRecentContact btrRecentContact : list) {
                            if (btrRecentContact.getLatestSession() == null) continue;
                            if (btrRecentContact.getLatestSession().getToGroupId() == groupId) {
                                BtrMP2PMessageActivity.start(getActivity(), btrRecentContact);
                                break;
                            }
                        }

                    }
                });


                // Runs right after the subscribe call, so the loading text may close before the
                // lookup finishes.
                dismissLoading();
            }
        }, 1500);

    }

    public void getUserDisplayNameMap(String accid) {
        // Runs first on every call, including a null or empty accid, so the message list gets a
        // name map each time.
        showUserNameMap(accid);
        if (TextUtils.isEmpty(accid)) {
            // A contact without any session keeps the title it was opened with.
            if (btrRecentContact.getLatestSession() == null) return;
            // The line after this sets the title again with an empty-string fallback, so that
            // value is the one that remains.
            btrActivity.updateTitle(btrRecentContact.getLatestSession().getUserShowName());
            btrActivity.updateTitle(!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()) ? btrRecentContact.getLatestSession().getUserShowName() : "");
            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName())
                    && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo()))
                updateOnlineStatus(btrRecentContact.getLatestSession().getTo());
        } else {
            // Looks up the merchant-side recent sessions and titles the screen from the entry
            // whose latest target equals sessionId. The parameter accid only decides which branch
            // runs.
            BTR_IMService.getMerchantClientRecentSession().subscribe(new Consumer<List<BtrRecentContact>>() {
                @Override
                public void accept(@io.reactivex.annotations.NonNull List<BtrRecentContact> btrRecentContacts) throws Exception {
                    if (BtrMMessageFragment.this.isDestroyed()) return;
                    for (BtrRecentContact btrRecentContact : btrRecentContacts) {
                        if (!btrRecentContact.getLatestSession().getTo().equals(sessionId))
                            continue;
                        btrInputPanel.setDisplayName(btrRecentContact.getLatestSession().getUserShowName());
                        // Types 1 and 6, and type 2, show the organisation name as title with the
                        // user as subtitle. Types 3 and 4 clear the title and enlarge the subtitle
                        // to 16. Other types only set the subtitle.
                        if (btrRecentContact.getLatestSession().getToOrganizationType() == 1
                                || btrRecentContact.getLatestSession().getToOrganizationType() == 6) {
                            btrActivity.updateTitle(btrRecentContact.getLatestSession().getToOrganizationName());
                            btrActivity.updateSubTitle(btrRecentContact.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()))
                                updateOnlineStatus(sessionId);
                        } else if (btrRecentContact.getLatestSession().getToOrganizationType() == 2) {
                            btrActivity.updateTitle(btrRecentContact.getLatestSession().getToOrganizationName());
                            btrActivity.updateSubTitle(btrRecentContact.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()))
                                updateOnlineStatus(sessionId);
                        } else if (btrRecentContact.getLatestSession().getToOrganizationType() == 3 || btrRecentContact.getLatestSession().getToOrganizationType() == 4) {
                            btrActivity.updateTitle("");
                            btrActivity.updateSubTitle(btrRecentContact.getLatestSession().getUserShowName());
                            btrActivity.updateSubTitleSize(16);
                            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()))
                                updateOnlineStatus(sessionId);
                        } else {
                            btrActivity.updateSubTitle(btrRecentContact.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()))
                                updateOnlineStatus(sessionId);
                        }
                        break;
                    }

                }
            });
        }

        // Runs on every call whatever branch ran, before any asynchronous title lookup returns.
        if (mOnEstablishStatusListener != null) {
            mOnEstablishStatusListener.onRefreshPhone();
        }
    }

    private void updateOnlineStatus(String accId) {

        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> model) {
                // Online status is fetched only when the logged-in account's organisation type is
                // not 4 and the app flag is not the value compared here.
                if (model.getModel() != null && !BTR_IM.APP_FLAG.equals("dorvorix") && model.getModel().getOrganizationType() != 4) {
                    WebService.getService().getUnifiedOnlineStatusByAccId(accId).subscribe(new WebObserver<ResponseData<String>>() {
                        @Override
                        public void success(ResponseData<String> model) {
                            if (BtrMMessageFragment.this.isDestroyed()) return;
                            btrActivity.updateOnlineStatusIcon(model.getModel());
                        }

                        @Override
                        public void fail(ResponseData<String> model) {
                            super.fail(model);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start checks whether the latest session can still be evaluated, so the prompt
        // comes back after the screen returns to the foreground.
        canEvaluate(null);
    }

    public void canEvaluateDelayed(SessionsDate session) {
        // The 1200 ms delay gives the server time to close the session before it is asked about
        // evaluation.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                canEvaluate(session);
            }
        }, 1200);
    }

    public void canEvaluate(SessionsDate session) {
        SessionsDate sessionsDate;
        // With no session given, the latest session is used, and a missing session or an id of 0
        // or less stops the check.
        if (session == null) {
            sessionsDate = btrRecentContact.getLatestSession();
            if (sessionsDate == null || sessionsDate.getSessionId() <= 0)
                return;
        } else {
            sessionsDate = session;
        }
        final String evaluatedSessionId = sessionsDate.getSessionId() + "";
        WebService.getService().canEvaluate(evaluatedSessionId).subscribe(new WebObserver<ResponseData<CanEvaluate>>() {
            @Override
            public void success(ResponseData<CanEvaluate> model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;
                dismissLoading();
                // One evaluation dialog at a time: a start while it shows opens no second one.
                if (model.getModel() != null && model.getModel().isCanEvaluate() && (evaluateDialog == null || !evaluateDialog.isShowing())) {
                    evaluateDialog = new EvaluateDialog(getActivity())
                            .setConfirmListener((resolveState, serviceState) -> evaluate(evaluateDialog.getTag() + "", resolveState, serviceState))
                            .setTitle(TextUtils.isEmpty(model.getModel().getDisplayName()) ? BTR_IM_UI.getBtrEvaluateTitle(sessionsDate) : model.getModel().getDisplayName());
                    evaluateDialog.setTag(evaluatedSessionId);
                    // The dialog cannot be dismissed with back; it closes only through its own
                    // buttons.
                    evaluateDialog.setCancelable(false);
                    // The container is pointed at the evaluated session's target while the dialog
                    // is up.
                    if (container != null && sessionsDate != null)
                        container.account = sessionsDate.getTo();
                    evaluateDialog.show();
                }
            }

            @Override
            public void fail(ResponseData<CanEvaluate> model) {
                super.fail(model);
                dismissLoading();
            }
        });

    }

    /**
     * 取消排队
     *
     * @param reConnect 取消排队后是否重新连接
     */
    public void cancelQueue(boolean reConnect) {
        // Does nothing without queue data. When reConnect is true, a new connection is made after the
        // queue entry is removed.
        if (queueByGroupData == null) return;
        // The queue id is captured once, so the success callback removes the matching queued
        // message even if the queue data changes meanwhile.
        int queueId = queueByGroupData.getQueueId();
        Map<String, Object> param = new HashMap<>();
        param.put("queueId", queueId);

        showLoading();
        WebService.getService().cancelQueue(param).subscribe(new WebObserver<ResponseData>() {
            @Override
            public void success(ResponseData model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;
                topMsgPrompt.hide();
                // The input panel is collapsed and the queued message is removed from the list
                // before any reconnect starts.
                shouldCollapseInputPanel();
                ((BtrMessageListPanelEx) messageListPanel).removeQueueingSendMessage(queueId);
                if (reConnect) {
                    distributeToGroup();
                } else {
                    dismissLoading();
                }

            }

            @Override
            public void fail(ResponseData model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    public void showLoading() {
        // Skips when there is no activity, the fragment is destroyed, or a progress dialog is
        // already showing, so overlapping requests share one dialog.
        if (getActivity() != null && !isDestroyed() && !DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, "加载中", true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            }).setCanceledOnTouchOutside(false);
        }
    }

    public void showLoading(String content) {
        // Same guard as showLoading() but with caller-supplied text; if another dialog is already
        // up, this text is not shown.
        if (getActivity() != null && !isDestroyed() && !DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, content, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                }
            }).setCanceledOnTouchOutside(false);
        }
    }


    public void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }

    public void evaluate(String sessionId, String problemSolving, String attitude) {
        // An empty id falls back to the latest session id. Example: "" with latest session 42
        // sends "42".
        if (TextUtils.isEmpty(sessionId)
                && btrRecentContact.getLatestSession() != null) {
            sessionId = btrRecentContact.getLatestSession().getSessionId() + "";
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);
        // Ratings and the loading dialog are added only when problemSolving is non-empty;
        // otherwise only the session id is posted.
        if (!TextUtils.isEmpty(problemSolving)) {
            params.put("problemSolving", problemSolving);
            params.put("attitude", attitude);
            showLoading();
        }

        WebService.getService().evaluate(params).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> model) {
                if (BtrMMessageFragment.this.isDestroyed()) return;
                dismissLoading();
            }

            @Override
            public void fail(ResponseData<String> model) {
                super.fail(model);
                dismissLoading();
            }
        });
    }

    @Override
    public boolean sendMessage(IMMessage msg) {
        return super.sendMessage(msg);
    }

    @Override
    public boolean sendURLStickerMessage(String to, String memeId, String memePackId) {
        //发送自定义消息给后台
        MEMERequestBody memeRequestBody = new MEMERequestBody();
        memeRequestBody.setTo(to);
        List<MEMERequestBody.MEMETypeBean> memeTypeBeanList = new ArrayList<>();
        MEMERequestBody.MEMETypeBean memeTypeBean = new MEMERequestBody.MEMETypeBean();
        memeTypeBean.setContentType("MEME");
        memeTypeBean.setMeme(memeId);
        memeTypeBean.setForm(memePackId);
        memeTypeBeanList.add(memeTypeBean);
        memeRequestBody.setContents(memeTypeBeanList);
        WebService.getService().sendUrlStickerMessage(memeRequestBody)
                .subscribe(new WebObserver<ResponseData<Object>>() {
                    @Override
                    public void success(ResponseData<Object> model) {

                    }

                    @Override
                    public void fail(ResponseData<Object> model) {
                        super.fail(model);
                    }
                });
        return super.sendURLStickerMessage(to, memeId, memePackId);
    }

    @Override
    public void onMoreCheckForwardButtonClick() {
        super.onMoreCheckForwardButtonClick();
        // The transfer button is shown only on a live session when the channel is 2; in every
        // other case it is hidden.
        if (isConnectingSession() && BTR_IM.CHANNEL == 2) {
            mIv_transfer.setVisibility(View.VISIBLE);
        } else {
            mIv_transfer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onForwardOrTransferClick(List<IMMessage> checkedMessageList, boolean forward) {
        super.onForwardOrTransferClick(checkedMessageList, forward);
        //检测消息列表中是否有选中消息
        boolean isHaveCheckMessage = false;
        for (int i = 0; i < checkedMessageList.size(); i++) {
            // Each message must carry a Boolean isCheck local extension; a missing flag makes the
            // unboxing fail.
            boolean isCheck = (boolean) checkedMessageList.get(i).getLocalExtension().get("isCheck");
            if (isCheck) {
                isHaveCheckMessage = true;
                break;
            }
        }
        //没有选中消息就退出
        if (!isHaveCheckMessage) {
            Toast.makeText(getActivity(), "请选择消息", Toast.LENGTH_SHORT).show();
            return;
        }
        //已选中消息
        final List<IMMessage> selectedMessageList = new ArrayList<>();
        for (int i = 0; i < checkedMessageList.size(); i++) {
            boolean isCheck = (boolean) checkedMessageList.get(i).getLocalExtension().get("isCheck");
            if (isCheck) {
                selectedMessageList.add(checkedMessageList.get(i));
            }
        }
        showLoading();
        if (forward) {//转发
            // Forwarding offers the recent forward contacts (page records); transfer offers the
            // transfer list. Both open the same chooser with the same request code.
            WebService.getService().getForwardHistoryPerson2("")
                    .subscribe(new WebObserver<ResponseData<PageData<List<ForwardChoosePersonEntity>>>>() {
                        @Override
                        public void success(ResponseData<PageData<List<ForwardChoosePersonEntity>>> model) {
                            if (BtrMMessageFragment.this.isDestroyed()) return;
                            dismissLoading();
                            ForwardFSChoosePersonActivity.start(getActivity(), model.getModel().getRecords(),
                                    createJsonData(selectedMessageList, forward), forward, ForwardChoosePersonActivity.REQUEST_CODE);
                        }

                        @Override
                        public void fail(ResponseData<PageData<List<ForwardChoosePersonEntity>>> model) {
                            super.fail(model);
                            dismissLoading();
                        }
                    });

            } else {//转接
            WebService.getService().getForwardPerson2(null)
                    .subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
                        @Override
                        public void success(ResponseData<List<ForwardChoosePersonEntity>> model) {
                            if (BtrMMessageFragment.this.isDestroyed()) return;
                            dismissLoading();
                            ForwardFSChoosePersonActivity.start(getActivity(), model.getModel(),
                                    createJsonData(selectedMessageList, forward), forward, ForwardChoosePersonActivity.REQUEST_CODE);
                        }

                        @Override
                        public void fail(ResponseData<List<ForwardChoosePersonEntity>> model) {
                            super.fail(model);
                            dismissLoading();
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the chooser request, including cancel, leaves multi-select mode and
        // restores the input bar.
        if (requestCode == ForwardChoosePersonActivity.REQUEST_CODE) {
            mLl_bottom_forward.setVisibility(View.GONE);
            inputPanel.messageActivityBottomLayout.setVisibility(View.VISIBLE);
            messageListPanel.setDefShowCheckAttribute();
        }

    }

    public HashMap<String, Object> createJsonData(List<IMMessage> selectedMessageList, boolean forward) {
        // The lists and map are fields that are reused, so each call clears the lists, while the
        // returned map is the same object every time.
        abbreviatedMsgList.clear();
        msgIdsList.clear();
        for (IMMessage imMessage : selectedMessageList) {

            msgIdsList.add(imMessage.getServerId() + "");

        }
        // The preview holds the first one, two or three selected messages. The branches assume at
        // least one message.
        if (selectedMessageList.size() == 1) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(0).getFromNick(), parseMsgType(selectedMessageList.get(0))));

        } else if (selectedMessageList.size() == 2) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(0).getFromNick(), parseMsgType(selectedMessageList.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(1).getFromNick(), parseMsgType(selectedMessageList.get(1))));
        } else {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(0).getFromNick(), parseMsgType(selectedMessageList.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(1).getFromNick(), parseMsgType(selectedMessageList.get(1))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(selectedMessageList.get(2).getFromNick(), parseMsgType(selectedMessageList.get(2))));
        }

        // firstDate comes from the last selected message and lastDate from the first. Example:
        // times t0 then t5 in the list give firstDate t5 and lastDate t0.
        firstDateStr = millis2String(selectedMessageList.get(selectedMessageList.size() - 1).getTime());
        lastDateStr = millis2String(selectedMessageList.get(0).getTime());

        map.put("msgIds", msgIdsList);
        map.put("abbreviatedMsg", abbreviatedMsgList);
        map.put("firstDate", firstDateStr);
        map.put("lastDate", lastDateStr);
        if (!forward) {//转接时附带来源账号和群id
            // For a transfer the source account is sessionId, else the current session target,
            // else the last history session, else the queued session; none of these leaves it
            // null.
            String account = null;
            if (TextUtils.isEmpty(sessionId)) {
                SessionsDate session = null;
                if (btrRecentContact.getCurrentSession() != null && !TextUtils.isEmpty(btrRecentContact.getCurrentSession().getTo())) {
                    session = btrRecentContact.getCurrentSession();
                } else {
                    if (btrRecentContact.getHistorySessions() != null && !btrRecentContact.getHistorySessions().isEmpty()) {
                        session = btrRecentContact.getHistorySessions().get(btrRecentContact.getHistorySessions().size() - 1);
                    } else if (btrRecentContact.getCurrentQueue() != null) {
                        session = btrRecentContact.getCurrentQueue().getSessionsDate();
                    }
                }
                if (session != null)
                    account = session.getTo();
            } else {
                account = sessionId;
            }
            map.put("from", account);
            // Unlike establish, a zero contact group is not blanked. Example: latest group 0 and
            // contact group 0 give "0", not "".
            map.put("fromGroupId", "" + (btrRecentContact.getLatestSession().getToGroupId() != 0 ? ("" + btrRecentContact.getLatestSession().getToGroupId()) : btrRecentContact.getGroupId()) + "");
        }
        return map;
    }

    private String parseMsgType(IMMessage imMessage) {
        // Builds the short preview text: bracketed labels for media and custom types, the raw
        // content for text, and a generic label for anything else.
        if (imMessage.getMsgType() == MsgTypeEnum.image) {
            return "[图片]";
        } else if (imMessage.getMsgType() == MsgTypeEnum.file) {
            return "[文件]";
        } else if (imMessage.getMsgType() == MsgTypeEnum.audio) {
            return "[语音]";
        } else if (imMessage.getMsgType() == MsgTypeEnum.video) {
            return "[视频]";
        } else if (imMessage.getMsgType() == MsgTypeEnum.location) {
            return "[定位]";
        } else if (imMessage.getMsgType() == MsgTypeEnum.text) {
            return imMessage.getContent();
        } else if (imMessage.getMsgType() == MsgTypeEnum.custom) {
            // Custom messages are labelled by attachment class; the first matching instanceof
            // check wins, and an unknown attachment gets the generic label.
            if (imMessage.getAttachment() instanceof OrderAttachment)
                return "[订单消息]";
            else if (imMessage.getAttachment() instanceof QueueMessageAttachment)
                return "[排队消息]";
            else if (imMessage.getAttachment() instanceof ForwardAttachment)
                return "[转发消息]";
            else if (imMessage.getAttachment() instanceof AutoAttachment)
                return "[自动回复]";
            else if (imMessage.getAttachment() instanceof QuoteAttachment)
                return "[引用消息]";
            else if (imMessage.getAttachment() instanceof TransferTargetAttachment)
                return "[转接前沟通记录]";
            else if (imMessage.getAttachment() instanceof MEMEAttachment)
                return "[表情]";
            else return "[消息]";
        } else {
            return "[消息]";
        }
    }

    /**
     * Buffers filled by createJsonData; they belong to the map it returns, so a later call changes
     * data an earlier caller still holds.
     */
    private List<String> msgIdsList = new ArrayList<>();
    private List<AbbreviatedMsgEntity> abbreviatedMsgList = new ArrayList<>();
    private HashMap<String, Object> map = new HashMap<>();

    private String millis2String(long millis) {
        java.util.Date date = new Date(millis);
        // A new formatter per call, using the device locale and time zone. Example: 0 ms gives
        // "1970-01-01 00:00:00" only in a UTC zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }


    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Assumes every notification passed on is a CustomNotification; its content is parsed
            // as JSON.
            CustomNotification customNotification = (CustomNotification) arg;
            JSONObject obj = null;
            try {
                obj = JSONObject.parseObject(customNotification.getContent());
                // Empty content parses to null, which has no type.
                String type = obj != null ? obj.getString("type") : null;
                // A session-change notice re-reads the current session. A FORWARD notice shows its
                // msg as an error banner, or hides the banner when msg is empty. Other types are
                // ignored.
                if (obj != null && "USER_CURRENT_SESSION_CHANGE".equals(type)) {
                    getClientCurrentSession();
                } else if (obj != null && "FORWARD".equals(type)) {

                    String msg = obj.getString("msg");

                    if (!TextUtils.isEmpty(msg)) {
                        topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(msg).show();
                    } else {
                        topMsgPrompt.hide();
                    }

                }
            } catch (JSONException e) {
                // Malformed JSON is only logged, so a bad notification leaves the screen
                // unchanged.
                LogUtil.e("myCustomNotificationObserver", e.getMessage());
            }

        }
    };

    protected void registerCustomMessageObserver(boolean register) {
        // true adds the observer and false removes it; the lifecycle pair
        // onViewCreated/onDestroyView keeps these calls balanced.
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }

    public BtrRecentContact getBtrRecentContact() {
        return btrRecentContact;
    }
}
