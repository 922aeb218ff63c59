/*
 * Drives one chat screen between the signed-in user and a service contact, built on the NIM
 * session UI. It connects the chat to a live agent session through web service calls. It keeps the
 * title, online icon and close button in step with that session, and ends the session on a local
 * or remote disconnect. onActivityCreated reads the contact, establish data and connect flag from
 * the arguments, and distributeToGroup or reconnect then call establish. A successful establish
 * binds the session in getClientCurrentSession, which sends any pending order card and clears
 * establishData. Incoming disconnect, timeout and transfer cards end the binding and can raise an
 * evaluation dialog, while the multi-select bar forwards or transfers chosen messages through a
 * chooser screen.
 */
package com.dorvorix.app.im.session.fragment;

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
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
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
 * Implements BtrInputPanel.Chat so the input panel's callbacks land in this fragment. Fields such
 * as container, sessionId, messageListPanel and inputPanel are not declared here; they come from
 * the MessageFragment superclass, and these methods read and write them alongside it.
 */
public class BtrFSMessageFragment extends MessageFragment implements BtrInputPanel.Chat {

    /**
     * Set only when the host activity is a BtrFSP2PMessageActivity. Title, subtitle, online icon
     * and close button updates all go through it.
     */
    BtrFSP2PMessageActivity btrActivity;
    BtrInputPanel btrInputPanel;
    /**
     * The contact the screen was opened for. Its current session marks a live connection, and its
     * latest session supplies the peer account and the group ids used in most requests.
     */
    private BtrRecentContact btrRecentContact;
    /**
     * Extra request fields from the ESTABLISH_DATA argument, merged into establish requests; they
     * may hold a postType and an order map. Set to null once a session is bound or disconnected,
     * so the order card goes out only once per connect.
     */
    private HashMap<String, Object> establishData;
    /**
     * While non-null, showConnectDialog stays hidden and cancelQueue can send its request;
     * otherwise both return early.
     */
    private QueueByGroupData queueByGroupData;
    private MessageDialog connectDialog;
    private MessageDialog reconnectDialog;
    private MessageDialog cancelConnectDialog;
    /**
     * Banner for error and warning tips. It is built in onActivityCreated, and the notification
     * observer and request callbacks that use it rely on that having run.
     */
    private TopMsgPrompt topMsgPrompt;
    /**
     * Kept so canEvaluate can tell whether an evaluation dialog is already on screen.
     */
    private EvaluateDialog evaluateDialog;
    /**
     * Value of the NEED_CONNECT argument. It also gates sendOrderMessage, so an order card is only
     * sent on screens that were opened to connect.
     */
    boolean needConnect;
    /**
     * Receives custom notifications from BTR_IM after onViewCreated registers it. The content is
     * parsed as JSON: a USER_CURRENT_SESSION_CHANGE type fetches and rebinds the current session,
     * and a FORWARD type shows or hides the top prompt. Malformed JSON is logged and otherwise
     * ignored.
     */
    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The cast requires every value this observable publishes to be a CustomNotification.
            CustomNotification info = (CustomNotification) arg;
            try {
                JSONObject json = JSONObject.parseObject(info.getContent());
                // Empty content parses to null, which has no type.
                String type = json != null ? json.getString("type") : null;

                if (json != null && "USER_CURRENT_SESSION_CHANGE".equals(type)) {
                    getClientCurrentSession();
                } else if (json != null && "FORWARD".equals(type)) {
                    String msg = json.getString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        // A FORWARD notification with a message shows it as an error prompt. An
                        // empty message hides the prompt.
                        topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(msg).show();
                    } else {
                        topMsgPrompt.hide();
                    }
                }

            } catch (JSONException e) {
                LogUtil.e("myCustomNotificationObserver", e.getMessage());
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { 
        // Read before super.onActivityCreated so that getInputPanel, which reads this field, finds
        // it set if the superclass builds the input panel during that call.
        btrRecentContact = (BtrRecentContact) getArguments().getSerializable("BTR_RECENT_CONTACT");
        super.onActivityCreated(savedInstanceState);
        // The prompt needs rootView from the superclass setup. new Handler() binds to the looper
        // of the calling thread, which for this lifecycle callback is the main thread.
        topMsgPrompt = new TopMsgPrompt(getActivity(), rootView, new Handler());
 
        establishData = (HashMap<String, Object>) getArguments().getSerializable("ESTABLISH_DATA");
        // A missing key yields false, the Bundle default.
        needConnect = getArguments().getBoolean("NEED_CONNECT");
        if (getActivity() instanceof BtrFSP2PMessageActivity) {
            btrActivity = (BtrFSP2PMessageActivity) getActivity();
            // The close button is shown only while isConnectingSession holds.
            showCloseBtn(isConnectingSession());
        }
        if (btrRecentContact.getLatestSession() != null && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
            sessionId = btrRecentContact.getLatestSession().getTo();
        }
        // When the latest session has a peer account, that account becomes sessionId and titles
        // load for it. Otherwise getUserDisplayNameMap(null) fills the titles from the latest
        // session alone.
        if (btrRecentContact != null && btrRecentContact.getLatestSession() != null && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
            sessionId = btrRecentContact.getLatestSession().getTo();
            getUserDisplayNameMap(btrRecentContact.getLatestSession().getTo());
        } else {
            getUserDisplayNameMap(null);
        }
        // The first title is the contact's nickname, or an empty string. getUserDisplayNameMap can
        // replace it when its lookups return.
        btrActivity.updateTitle(!TextUtils.isEmpty(btrRecentContact.getToNickName()) ? btrRecentContact.getToNickName() : "");
 
        // The dialog's positive button runs reconnect, which routes the user to an agent through
        // the session route service.
        connectDialog = new MessageDialog(getActivity()).setContent("重新连接").setPositiveListener((v) -> {
            reconnect();
        });
 
        // A screen opened to connect starts the establish flow right away.
        if (needConnect) {
            distributeToGroup();
        }
        if (isConnectingSession()) {
            // Already connected: the working time check runs for the current session's peer, with
            // its group id turned into a string, for example 12 becomes "12".
            checkUserWorkingTime(btrRecentContact.getCurrentSession().getTo(), btrRecentContact.getCurrentSession().getToGroupId() + "");
            // Opened on a session that the opening screen established: bound as after a connect,
            // which sends the order card it was opened for.
            getClientCurrentSession();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers the notification observer. onDestroyView unregisters it, so the two calls stay
        // paired with the view lifecycle.
        registerCustomMessageObserver(true);
 
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerCustomMessageObserver(false);
    }

    public void  showCloseBtn(boolean show) {
        // Does nothing when the screen is not hosted by BtrFSP2PMessageActivity.
        if(btrActivity!=null)btrActivity.showCloseBtn(show);
    }

    public void showConnectDialog() {
        // Stays hidden while queue data is held, and never calls show on a dialog that is already
        // open.
        if (queueByGroupData != null) {
            return;
        }
        if (!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    @Override
    protected List<BaseAction> getActionList() {
        // Edits the superclass list in place. Index 2 is removed first, which leaves indexes 0 and
        // 1 untouched, and then those slots get the image and video actions. The base list needs
        // at least three entries, or remove throws.
        List<BaseAction> actions = super.getActionList();
        actions.remove(2);
        actions.set(0,  new ImageAction());
        actions.set(1, new VideoAction());
        return actions;
    }

    @Override
    protected MessageListPanelEx getMessageListPanelEx(Container container, View rootView, IMMessage anchor) {
        // Uses the app's list panel. Several methods later cast messageListPanel to
        // BtrMessageListPanelEx, and that cast holds because of this factory.
        return new BtrMessageListPanelEx(container, rootView, anchor, false, false);
    }

    @Override
    protected InputPanel getInputPanel(Container container, View rootView, List<BaseAction> actions) {
        String account = Preferences.getUserAccount();
        // A latest session with a group id above zero gives a per-peer draft key, for example
        // account "u1" and peer "s9" give "u1s9". Otherwise the plain account is used.
        String draftKey = btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() > 0 ? account + btrRecentContact.getLatestSession().getTo() : account;
        // Kept in a field so onResume and the display name lookup can reach the panel.
        btrInputPanel = new BtrInputPanel(container, rootView, actions, draftKey);
        // Turns off the switch between text and voice input.
        btrInputPanel.setTextAudioSwitchEnable(false);
        return btrInputPanel;
    }


    /**
     * Connected means a current session exists and its target account equals sessionId. For
     * example, a current session to "s9" and a sessionId of "s9" give true. An empty sessionId or
     * no current session gives false.
     */
    public boolean isConnectingSession() {
        return btrRecentContact.getCurrentSession() != null && !TextUtils.isEmpty(sessionId) && sessionId.equals(btrRecentContact.getCurrentSession().getTo() );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the panel once it exists.
        if(btrInputPanel!=null)btrInputPanel.onResume();
    }

    /**
     * Looks up the signed-in account, then asks the session route service for history routing to
     * this contact. Several candidates open an OnlineStatusDialog. A non-empty list without
     * multi-select goes to its first entry through startFSMessageActivity. An empty result falls
     * back to distributeToGroup. Nothing happens when the account lookup returns no model.
     */
    public void reconnect() { 
        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> data) {
                if (data.getModel() != null) {
                    Map params = new HashMap();
                    params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                    params.put("toAccId", btrRecentContact.getContactId());
                    params.put("postType", "history");
                    WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
                        @Override
                        public void success(ResponseData<SessionRouteEntity> data) {
                            // Clears any loading dialog left by an earlier step; reconnect itself
                            // shows none.
                            dismissLoading();
                            if (data.getModel() != null && data.getModel().isMoreSelectUser()) {
                                OnlineStatusDialog dialog = new OnlineStatusDialog(getActivity(), data.getModel());
                                dialog.setOnOnlineStatusClickListener(new OnlineStatusDialog.OnOnlineStatusClickListener() {
                                    @Override
                                    public void onContinueClick(SessionRouteEntity.ConnectUsersEntity entity) {
                                        // Continue keeps this screen and establishes with the
                                        // chosen agent and group. When already connected, logged
                                        // out, or without a latest session, it only syncs privacy.
                                        if (!isConnectingSession() && BTR_IM.getLoginInfo() != null && btrRecentContact.getLatestSession() != null) {
                                            showLoading();
                                            establish(entity.getAccId(), entity.getGroupId());
                                        } else {
                                            updateSessionPrivacy();
                                        }
                                    }

                                    @Override
                                    public void onCustomerClick(SessionRouteEntity.ConnectUsersEntity entity) {
                                        // Choosing the agent instead opens a fresh screen bound to
                                        // that agent through startFSMessageActivity. It uses the
                                        // same guard as continue.
                                        if (!isConnectingSession() && BTR_IM.getLoginInfo() != null && btrRecentContact.getLatestSession() != null) {
                                            showLoading();
                                            startFSMessageActivity(entity.getAccId(), entity.getGroupId(), "history");
                                        } else {
                                            updateSessionPrivacy();
                                        }
                                    }
                                });
                                dialog.show();
                            } else if (data.getModel() != null && data.getModel().getConnectUsers() != null && data.getModel().getConnectUsers().size() > 0) {
                                startFSMessageActivity(data.getModel().getConnectUsers().get(0).getAccId(), data.getModel().getConnectUsers().get(0).getGroupId(), "history");
                            } else {
                                distributeToGroup();
                            }
                        }

                        @Override
                        public void fail(ResponseData<SessionRouteEntity> data) {
                            super.fail(data);
                        }
                    });
                }
            }
        });
    }

    /**
     * Establishes a session to an explicit agent. On code 0 it reopens the chat screen for the
     * recent contact whose latest session targets that agent. A group id of 0 is sent as an empty
     * string. Code 5 shows the server message as an error prompt and any other code shows it as a
     * toast; both clear container.account.
     */
    private void startFSMessageActivity(String accId, long groupId, String postType) {
        UserInfoHelper.getUserName(accId);
        HashMap<String, Object> map = new HashMap<>();
        map.put("from", BTR_IM.getLoginInfo().getAccount());
        map.put("source", BTR_IM.CHANNEL);
        map.put("to", accId);
        map.put("toGroupId", groupId == 0 ? "" : Long.valueOf(groupId));
        map.put("postType", postType);
        WebService.getService().establish(map).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> data) {
                dismissLoading();
                if (data.getModel().getCode() == 0) {
                    BTR_IMService.getClientRecentSession().subscribe((recentContacts) -> {
                        for ( BtrRecentContact contact : recentContacts) {
                            // Contacts are matched by the target of their latest session, and only
                            // the first match reopens.
                            if (contact.getLatestSession().getTo().equals(accId)) {
                                ToolBarStyle btrToolBarStyle = new ToolBarStyle();
                                btrToolBarStyle.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                if (establishData == null) {
                                    establishData = new HashMap<>();
                                }
                                // Stores postType in the new screen's ESTABLISH_DATA extra, where
                                // that screen's updateSessionPrivacy can read it.
                                establishData.put("postType", postType);

                                Intent intent = new Intent();
                                intent.putExtra("ESTABLISH_DATA", establishData);
                                // finish only schedules the close, so getActivity still returns
                                // the activity for the start call below.
                                getActivity().finish();
                                BtrFSP2PMessageActivity.start(getActivity(), contact, SessionHelper.getP2pCustomization(), btrToolBarStyle, true, intent);
                                break;
                            }
                        }
                    });



                } else if (data.getModel().getCode() == 5) {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(data.getModel().getMsg()).show();
                } else {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    ToastUtils.show(data.getModel().getMsg());
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> data) {
                super.fail(data);
                dismissLoading();
            }
        });
    }

    /**
     * Reuses one dialog and replaces its text and listener on each call. Confirming cancels the
     * queue and then queues again through distributeToGroup.
     */
    public void showReconnectDialog(String msg) {
        if (reconnectDialog == null) {
            reconnectDialog = new MessageDialog(getActivity());
        }
        reconnectDialog.setContent(msg).setPositiveListener((v) -> {
            cancelQueue(true);
        }).show();
    }

    public void showCancelConnectDialog() {
        if (cancelConnectDialog == null) {
            // Built once, with yes and no buttons and its question text. Confirming cancels the
            // queue without queueing again.
            cancelConnectDialog = new MessageDialog(getActivity()).setPositiveText("是").setNegativeText("否").setContent("是否取消排队?");
        }
        cancelConnectDialog.setPositiveListener((v) -> {
            cancelQueue(false);
        }).show();
    }

    /**
     * Requests display names for one account, sent as a one-element targetAccIds list. The
     * returned map goes to the list panel, which is then refreshed. A null accId still produces a
     * list that holds one null entry.
     */
    public void showUserNameMap(String accId) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        List<String> targetAccIds = new ArrayList<>();
        targetAccIds.add(accId);
        map.put("targetAccIds", targetAccIds);
        WebService.getService().showUserNameMap(map).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
            @Override
            public void success(ResponseData<Map<String, String>> data) {
                // Skips the UI work if the fragment was destroyed while the request ran. The same
                // guard recurs in the other callbacks.
                if (isDestroyed()) {
                    return;
                }
                messageListPanel.setShowUserNameMap(data.getModel());
                refreshMessageList();
            }

            @Override
            public void fail(ResponseData<Map<String, String>> data) {
                super.fail(data);
                dismissLoading();
            }
        });
    }

    /**
     * Entry point for connecting. When already connected, logged out, or without a latest session,
     * it only syncs privacy. Otherwise it shows loading and calls establish, which repeats the
     * same guard.
     */
    public void distributeToGroup() {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            updateSessionPrivacy();
            return;
        }
        showLoading();
        establish();
    }

    /**
     * Asks the server to establish a session from the signed-in account to this contact. On
     * success it binds the session through getClientCurrentSession and checks working time.
     */
    public void establish() {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            dismissLoading();
            return;
        }
        // container.account is set to the contact before the request so that messages address it.
        // The failing result codes reset it to an empty string.
        if (container != null) {
            container.account = btrRecentContact.getContactId();
        }
        UserInfoHelper.getUserName(btrRecentContact.getContactId());
        HashMap<String, Object> map = new HashMap<>();
        map.put("from", BTR_IM.getLoginInfo().getAccount());
        map.put("source", BTR_IM.CHANNEL);
        map.put("to", btrRecentContact.getContactId());
        // The group id comes from the latest session, then from the contact, then is left empty. A
        // latest group of 0 and a contact group of 12 give "12"; both 0 give "".
        String toGroupId = btrRecentContact.getLatestSession().getToGroupId() != 0 ? btrRecentContact.getLatestSession().getToGroupId() + "" : btrRecentContact.getGroupId() != 0 ? btrRecentContact.getGroupId() + "" : "";
        map.put("toGroupId", toGroupId);

        // putAll runs last, so an ESTABLISH_DATA key such as postType or toGroupId overrides the
        // value built above.
        if (establishData != null) {
            map.putAll(establishData);
        }
        // showLoading does nothing while a loading dialog is already open, so this call and the
        // one from distributeToGroup produce a single dialog.
        showLoading();
        WebService.getService().establish(map).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> data) {
                if (isDestroyed()) {
                    return;
                }
                // Runs before getClientCurrentSession, which clears establishData.
                // updateSessionPrivacy only sends while a current session is already set.
                updateSessionPrivacy();
                if (data.getModel().getCode() == 0) {
                    getClientCurrentSession();
                    // The working time check prefers the latest session's group and falls back to
                    // the contact's, passed as a string.
                    checkUserWorkingTime(btrRecentContact.getContactId(), (btrRecentContact.getLatestSession().getToGroupId() == 0 ? btrRecentContact.getGroupId() : btrRecentContact.getLatestSession().getToGroupId()) + "");

                } else if (data.getModel().getCode() == 5) {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(data.getModel().getMsg()).show();
                } else {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    ToastUtils.show(data.getModel().getMsg());
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> data) {
                super.fail(data);
                dismissLoading();
            }
        });

    }

    /**
     * Variant for a peer picked in the route dialog. The to and toGroupId values come from the
     * arguments, with 0 sent as an empty string. The guard, container account and name lookup
     * still use this contact, and establishData again overrides the keys built here.
     */
    public void establish(String toAccId, long groupId) {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            dismissLoading();
            return;
        }
        if (container != null) {
            container.account = btrRecentContact.getContactId();
        }
        UserInfoHelper.getUserName(btrRecentContact.getContactId());
        HashMap<String, Object> map = new HashMap<>();
        map.put("from", BTR_IM.getLoginInfo().getAccount());
        map.put("source", BTR_IM.CHANNEL);
        map.put("to", toAccId);
        map.put("toGroupId", groupId == 0 ? "" : Long.valueOf(groupId));
        if (establishData != null) {
            map.putAll(establishData);
        }
        showLoading();
        WebService.getService().establish(map).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> data) {
                if (isDestroyed()) {
                    return;
                }
                updateSessionPrivacy();
                if (data.getModel().getCode() == 0) {
                    getClientCurrentSession();
                    checkUserWorkingTime(btrRecentContact.getContactId(), (btrRecentContact.getLatestSession().getToGroupId() == 0 ? btrRecentContact.getGroupId() : btrRecentContact.getLatestSession().getToGroupId()) + "");
                } else if (data.getModel().getCode() == 5) {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(data.getModel().getMsg()).show();
                } else {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    ToastUtils.show(data.getModel().getMsg());
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> data) {
                super.fail(data);
                dismissLoading();
            }
        });

    }

    /**
     * Asks whether the peer and group are inside working time.
     */
    private void checkUserWorkingTime(String toAccId, String groupId) {
        WebService.getService().checkUserWorkingTime(toAccId, groupId).subscribe(new WebObserver<ResponseData<UserWorkingTimeEntity>>() {
            @Override
            public void success(ResponseData<UserWorkingTimeEntity> data) {
                if (isDestroyed()) {
                    return;
                }

                // A tip is shown only outside working time, as a warning prompt.
                if (data.getModel() != null && !data.getModel().isWorkTime()) {
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_WARNING).setMessage(data.getModel().getTip()).show();
                }
            }

            @Override
            public void fail(ResponseData<UserWorkingTimeEntity> data) {
                super.fail(data);
            }
        });
    }

    /**
     * Reports the connection's postType for the current session id, then reloads the display
     * names. It runs only while connected and while establishData is set, so after a binding
     * clears establishData it does nothing.
     */
    public void updateSessionPrivacy() {
        if (isConnectingSession() && establishData != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("sessionId", btrRecentContact.getCurrentSession().getSessionId());
            map.put("postType", establishData.get("postType"));
            WebService.getService().updateSessionPrivacy(map).subscribe(new WebObserver<ResponseData<Object>>() {
                @Override
                public void success(ResponseData<Object> data) {
                    getUserDisplayNameMap(sessionId);
                }

                @Override
                public void fail(ResponseData<Object> data) {
                    super.fail(data);
                }
            });
        }

    }

    /**
     * Sends an order card: it needs needConnect, establishData and an order map. Types 1 to 3
     * fetch by id through three different endpoints, and type 4 fetches by inquiryId and id. Any
     * other type sends nothing. The type value must unbox from an Integer.
     */
    public void sendOrderMessage() {
        if (!needConnect || establishData == null || establishData.get("order") == null) {
            return;
        }
        HashMap<String, Object> orderMap = (HashMap<String, Object>) establishData.get("order");
        int type = (int) orderMap.get("type");
        Single<ResponseData<OrderData>> single = null;
        if (type == 1) {
            single = WebService.getService().getOrderInfo((String) orderMap.get("id"));
        } else if (type == 2) {
            single = WebService.getService().getOrderDetailInfo((String) orderMap.get("id"));
        } else if (type == 3) {
            single = WebService.getService().getInquiryInfo((String) orderMap.get("id"));
        } else if (type == 4) {
            single = WebService.getService().getInquiryDetailInfo((String) orderMap.get("inquiryId"), (String) orderMap.get("id"));
        }
        if (single == null) {
            return;
        }
        // establishData is read before this asynchronous request. Clearing it right afterwards in
        // getClientCurrentSession therefore does not affect the request.
        single.subscribe(new WebObserver<ResponseData<OrderData>>() {
            @Override
            public void success(ResponseData<OrderData> data) {
                dismissLoading();
                if (isDestroyed()) {
                    return;
                }
                if (data.getModel() == null) {
                    return;
                }
                OrderAttachment attachment = new OrderAttachment();
                // The model is turned into a fastjson object, carType is put in explicitly, and
                // the result is parsed into the attachment. The message goes to container.account,
                // which the binding has just pointed at the agent.
                JSONObject json =   (JSONObject) JSONObject.toJSON(data.getModel());
                    json.put("carType",  data.getModel().getCarType());
                attachment.parseContent(json);
                IMMessage msg = MessageBuilder.createCustomMessage(container.account, container.sessionType, "", attachment);
                sendMessage(msg);
            }

            @Override
            public void fail(ResponseData<OrderData> data) {
                dismissLoading();
            }
        });
    }

    /**
     * Fetches the client's active sessions and binds the first one whose target matches the latest
     * session's target. Binding drops the queue, records the current session, moves sessionId,
     * container.account and the SDK's chatting account to that target, and shows the close button.
     * With no match the screen stays unbound.
     */
    public void getClientCurrentSession() {
        WebService.getService().getClientCurrentSession().subscribe(new WebObserver<ResponseData<List<SessionsDate>>>() {
            @Override
            public void success(ResponseData<List<SessionsDate>> data) {
                dismissLoading();
                if (isDestroyed()) {
                    return;
                }

                if (data.getModel() != null && data.getModel().size() > 0) {
                    for (SessionsDate s : data.getModel()) {
                        if (btrRecentContact.getLatestSession().getTo().equals(s.getTo())) {
                            btrRecentContact.setCurrentQueue(null);
                            btrRecentContact.setCurrentSession(s);
                            sessionId = s.getTo();
                            getUserDisplayNameMap(sessionId);
                            if (container != null) {
                                container.account = sessionId;
                            }
                            // Tells the NIM SDK which chat is open for this session type. The
                            // disconnect paths reset it to none.
                            NIMClient.getService(MsgService.class).setChattingAccount(sessionId, sessionType);
                            showCloseBtn(true);
                            // The connect succeeded: an order it was opened for goes to the agent now.
                            sendOrderMessage();
                            // Cleared after the order send, so a later rebind, for example after a
                            // session change notification, sends no second card.
                            establishData = null;
                            break;
                        }
                    }

                }


            }

            @Override
            public void fail(ResponseData<List<SessionsDate>> data) {
                super.fail(data);
                dismissLoading();

            }
        });
    }

    /**
     * Ends the binding after the agent side closed it. It schedules an evaluation check when the
     * latest session has a positive id, drops establishData, hides the close button and clears the
     * current session. That makes isConnectingSession false even though sessionId keeps its value.
     */
    public void disconnectByRemote() {
        SessionsDate sessionsDate = btrRecentContact.getLatestSession();
        if (sessionsDate != null && sessionsDate.getSessionId() > 0) {
            canEvaluateDelayed(sessionsDate);
        }
        establishData = null;
        showCloseBtn(false);
        btrRecentContact.setCurrentSession(null);
        NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);

    }

    /**
     * Asks the server to close the session with sessionId. establishData is dropped before the
     * request, so a later rebind sends no order.
     */
    public void disconnect() {
        establishData = null;
        HashMap<String, Object> map = new HashMap<>();
        map.put("from", BTR_IM.getLoginInfo().getAccount());
        map.put("to", sessionId);
        showLoading();
        WebService.getService().disconnect(map).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> data) {
                if (isDestroyed()) {
                    return;
                }
                SessionsDate sessionsDate = btrRecentContact.getLatestSession();
                // With a positive session id, the loading dialog stays open until canEvaluate
                // dismisses it about 1.2 seconds later; otherwise it closes now.
                if (sessionsDate != null && sessionsDate.getSessionId() > 0) {
                    canEvaluateDelayed(sessionsDate);
                } else {
                    dismissLoading();
                }
                showCloseBtn(false);
                btrRecentContact.setCurrentSession(null);
                NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);

            }

            @Override
            public void fail(ResponseData<String> data) {
                super.fail(data);
                dismissLoading();
                // A failure whose message is the server's text for an already ended session still
                // clears the local binding and hides the close button.
                if (data != null && "会话已结束".equals(data.getMessage())) {
                    showCloseBtn(false);
                    btrRecentContact.setCurrentSession(null);
                }
            }
        });
    }

    /**
     * Messages with a queue attachment are dropped before the superclass shows them. The panel's
     * last message is then checked. A disconnect or timeout card unbinds the session. A transfer
     * card that asks to reconnect unbinds it too, and for a positive target group it also opens
     * that group's chat after a delay.
     */
    @Override
    protected void onMessageIncoming(List<IMMessage> messages) {
        List<IMMessage> nonQueueMessages = new ArrayList<>(messages.size());
        for (IMMessage msg : messages) {
            if (!(msg.getAttachment() instanceof QueueMessageAttachment)) {
                nonQueueMessages.add(msg);
            }
        }

        super.onMessageIncoming(nonQueueMessages);
        // Reads the panel's last message rather than the incoming list, so a batch made only of
        // queue messages rechecks an earlier message.
        IMMessage imMessage = ((BtrMessageListPanelEx) messageListPanel).getLastMessage();
        if (imMessage != null && imMessage.getAttachment() != null) {
            MsgAttachment attachment = imMessage.getAttachment();
            if (attachment instanceof DisconnectAttachment || attachment instanceof TimeoutAttachment) {
                disconnectByRemote();
            } else if (attachment instanceof TransferOriginAttachment) {
                TransferOriginAttachment toa = (TransferOriginAttachment) attachment;
                if (toa.reconnect()) {
                    if (toa.getTargetGroupId() > 0) {
                        transferOrigin(toa.getTargetGroupId());
                    }
                    disconnectByRemote();
                }

            }
        }

    }

    /**
     * Shows a transfer notice and waits 1500 ms. It then loads the recent contacts, closes this
     * screen, and opens the first contact whose latest session group equals groupId. With no match
     * the screen closes without opening another.
     */
    public void transferOrigin(int groupId) {
        showLoading("您的会话正在转接中，请稍候");
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BTR_IMService.getClientRecentSession().subscribe((recentContacts) -> {
                    if (isDestroyed()) {
                        return;
                    }
                    // finish only schedules the close, so getActivity stays valid for the start
                    // call below.
                    getActivity().finish();
                    if (recentContacts != null && !recentContacts.isEmpty()) {
                        for (BtrRecentContact contact : recentContacts) {
                            if (contact.getLatestSession() != null && contact.getLatestSession().getToGroupId() == groupId) {
                                BtrFSP2PMessageActivity.start(getActivity(), contact);
                                break;
                            }
                        }
                    }

                });
                // Runs right after the subscribe call, not inside the contact callback.
                dismissLoading();
            }
        }, 1500);
    }

    /**
     * Always requests the display name map first, then sets the titles. An empty accId uses the
     * latest session only. A non-empty one loads recent contacts and matches them on the sessionId
     * field. Organization types 1, 6 and 2 show the group name over the user name; types 3 and 4
     * show an empty title with a size 16 user name subtitle; other types use the user name as the
     * title. Online status is fetched only when a user name exists.
     */
    public void getUserDisplayNameMap(String accId) {
        showUserNameMap(accId);
        if (TextUtils.isEmpty(accId)) {
            // A contact without any session keeps the title it was opened with.
            if (btrRecentContact.getLatestSession() == null) {
                return;
            }
            btrActivity.updateTitle(btrRecentContact.getLatestSession().getGroupShowName());
            btrActivity.updateSubTitle(!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()) ? btrRecentContact.getLatestSession().getUserShowName() : "");
            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()) && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
                updateOnlineStatus(btrRecentContact.getLatestSession().getTo());
            }

        } else {
            BTR_IMService.getClientRecentSession().subscribe((recentContacts) -> {
                if (isDestroyed()) {
                    return;
                }
                for (BtrRecentContact contact : recentContacts) {
                    // Matched against sessionId, not accId. Callers pass either sessionId or the
                    // same latest-session target.
                    if (contact.getLatestSession().getTo().equals(sessionId)) {
                        btrInputPanel.setDisplayName(contact.getLatestSession().getUserShowName());
                        if (contact.getLatestSession().getToOrganizationType() == 1 || contact.getLatestSession().getToOrganizationType() == 6) {
                            btrActivity.updateTitle(contact.getLatestSession().getGroupShowName());
                            btrActivity.updateSubTitle(contact.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(contact.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }

                        } else if (contact.getLatestSession().getToOrganizationType() == 2) {

                            btrActivity.updateTitle(contact.getLatestSession().getGroupShowName());
                            btrActivity.updateSubTitle(contact.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(contact.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        } else if (contact.getLatestSession().getToOrganizationType() == 3 || contact.getLatestSession().getToOrganizationType() == 4) {
                            btrActivity.updateTitle("");
                            btrActivity.updateSubTitle(contact.getLatestSession().getUserShowName());
                            btrActivity.updateSubTitleSize(16F);
                            if (!TextUtils.isEmpty(contact.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        } else {
                            btrActivity.updateTitle(contact.getLatestSession().getUserShowName());
                            btrActivity.updateSubTitle(!TextUtils.isEmpty(contact.getLatestSession().getUserShowName()) ? contact.getLatestSession().getUserShowName() : "");
                            if (!TextUtils.isEmpty(contact.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        }
                        break;
                    }
                }
            });

        }
    }

    /**
     * Fetches the signed-in account's organization type. If no early return applies, it then
     * fetches the peer's unified online status, whose string result sets the activity's status
     * icon.
     */
    private void updateOnlineStatus(String accId) {
        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> data) {
                if (data.getModel() == null) {
                    return;
                }
                // No online status lookup for the "dorvorix" app flag or when the logged-in
                // account's organization type is 4.
                if (BTR_IM.APP_FLAG.equals("dorvorix")) {
                    return;
                }
                if (data.getModel().getOrganizationType() == 4) {
                    return;
                }
                WebService.getService().getUnifiedOnlineStatusByAccId(accId).subscribe(new WebObserver<ResponseData<String>>() {
                    @Override
                    public void success(ResponseData<String> data) {
                        if (isDestroyed()) {
                            return;
                        }
                        btrActivity.updateOnlineStatusIcon(data.getModel());

                    }

                    @Override
                    public void fail(ResponseData<String> data) {
                        super.fail(data);
                    }
                });
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start checks whether the latest session can be evaluated, so coming back to the
        // screen can raise the dialog.
        canEvaluate(null);
    }

    public void canEvaluateDelayed(SessionsDate curSession) {
        // Runs canEvaluate with the given session 1200 ms later through postDelayed.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                canEvaluate(curSession);
            }
        }, 1200);
    }

    /**
     * A null argument falls back to the latest session and stops when that session is missing or
     * its id is not positive. An explicit session skips that check. The session id string becomes
     * the dialog tag, which is what evaluate posts when the user confirms.
     */
    public void canEvaluate(SessionsDate curSession) {
        if (curSession == null) {
            curSession = btrRecentContact.getLatestSession();
            if (curSession == null || curSession.getSessionId() <= 0) {
                return;
            }
        }

        String evaluatedSessionId = curSession.getSessionId() + "";
        SessionsDate finalCurSession = curSession;
        WebService.getService().canEvaluate(evaluatedSessionId).subscribe(new WebObserver<ResponseData<CanEvaluate>>() {
            @Override
            public void success(ResponseData<CanEvaluate> data) {
                if (isDestroyed()) {
                    return;
                }
                dismissLoading();
                // One evaluation dialog at a time: a start while it shows opens no second one.
                if (data.getModel() != null && data.getModel().isCanEvaluate() && (evaluateDialog == null || !evaluateDialog.isShowing())) {
                    evaluateDialog = new EvaluateDialog(getActivity()).setConfirmListener((solve, satis) -> {
                        evaluate(evaluateDialog.getTag() + "", solve, satis);
                    }).setTitle(!TextUtils.isEmpty(data.getModel().getDisplayName()) ? data.getModel().getDisplayName() : BTR_IM_UI.getBtrEvaluateTitle(finalCurSession));
                    evaluateDialog.setTag(evaluatedSessionId);
                    // The dialog cannot be cancelled, so the user leaves it only through its own
                    // controls.
                    evaluateDialog.setCancelable(false);
                    // Points container.account at the target of the session being evaluated.
                    if (container != null && finalCurSession != null) {
                        container.account = finalCurSession.getTo();
                    }
                    evaluateDialog.show();
                }
            }

            @Override
            public void fail(ResponseData<CanEvaluate> data) {
                super.fail(data);
                dismissLoading();
            }
        });
    }

    /**
     * Cancels the held queue by its id. On success it hides the prompt, collapses the input panel
     * and removes that queue's pending message, then either queues again or dismisses loading.
     */
    public void cancelQueue(boolean reQueue) {
        if (queueByGroupData == null) {
            return;
        }
        // queueId is captured before the request so that the removal matches the queue that was
        // cancelled.
        int queueId = queueByGroupData.getQueueId();
        HashMap<String, Object> map = new HashMap<>();
        map.put("queueId", queueId);
        showLoading();
        WebService.getService().cancelQueue(map).subscribe(new WebObserver<ResponseData>() {
            @Override
            public void success(ResponseData data) {
                if (isDestroyed()) {
                    return;
                }
                topMsgPrompt.hide();
                shouldCollapseInputPanel();
                ((BtrMessageListPanelEx) messageListPanel).removeQueueingSendMessage(queueId);
                if (reQueue) {
                    distributeToGroup();
                } else {
                    dismissLoading();
                }
            }

            @Override
            public void fail(ResponseData data) {
                super.fail(data);
                dismissLoading();
            }
        });
    }

    public void showLoading() {
        // Shows a cancelable progress dialog unless there is no activity, the fragment is
        // destroyed, or a dialog already shows. Touches outside do not close it, and the cancel
        // listener does nothing.
        if (getActivity() != null && !isDestroyed() && !DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, "加载中", true, (dialog) -> {

                    }
            ).setCanceledOnTouchOutside(false);
        }
    }

    public void showLoading(String msg) {
        // Same as showLoading, but with caller-supplied text.
        if (getActivity() != null && !isDestroyed() && !DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, msg, true, (dialog) -> {

                    }
            ).setCanceledOnTouchOutside(false);
        }
    }

    public void dismissLoading() {
        // Does nothing when no progress dialog shows.
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }

    /**
     * Posts an evaluation. An empty sessionId falls back to the latest session's id. The ratings
     * are added, and loading is shown, only when solveStatus is non-empty; otherwise only the
     * session id is sent.
     */
    public void evaluate(String sessionId, String solveStatus, String satisStatus) {
        if (TextUtils.isEmpty(sessionId) && btrRecentContact.getLatestSession() != null) {
            sessionId = btrRecentContact.getLatestSession().getSessionId() + "";
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("sessionId", sessionId);
        if (!TextUtils.isEmpty(solveStatus)) {
            map.put("problemSolving", solveStatus);
            map.put("attitude", satisStatus);
            showLoading();
        }
        WebService.getService().evaluate(map).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> data) {
                if (isDestroyed()) {
                    return;
                }
                dismissLoading();
            }

            @Override
            public void fail(ResponseData<String> data) {
                super.fail(data);
                dismissLoading();
            }
        });
    }

    @Override
    public boolean sendMessage(IMMessage message) {
        // Adds nothing to the superclass send.
        return super.sendMessage(message);
    }

    @Override
    public boolean sendURLStickerMessage(String to, String memeId, String memePackId) {
        MEMERequestBody memeRequestBody = new MEMERequestBody();
        memeRequestBody.setTo(to);
        List<MEMERequestBody.MEMETypeBean> list = new ArrayList<>();
        MEMERequestBody.MEMETypeBean bean = new MEMERequestBody.MEMETypeBean();
        bean.setContentType("MEME");
        bean.setMeme(memeId);
        bean.setForm(memePackId);
        list.add(bean);
        memeRequestBody.setContents(list);
        WebService.getService().sendUrlStickerMessage(memeRequestBody).subscribe(new WebObserver<ResponseData<Object>>() {
            @Override
            public void success(ResponseData<Object> data) {

            }

            @Override
            public void fail(ResponseData<Object> data) {
                super.fail(data);
            }
        });
        return super.sendURLStickerMessage(to,memeId,memePackId);
    }


    /**
     * 点击多选按钮
     **/
    @Override
    public void onMoreCheckForwardButtonClick() {


        super.onMoreCheckForwardButtonClick();
        // The transfer button is visible only while connected and when BTR_IM.CHANNEL is 2.
        if (isConnectingSession() && BTR_IM.CHANNEL == 2) {
            mIv_transfer.setVisibility(View.VISIBLE);
        } else {
            mIv_transfer.setVisibility(View.GONE);
        }
    }

    /**
     * 转发消息
     */
    @Override
    public void onForwardOrTransferClick(List<IMMessage> list, boolean isForward) {
        super.onForwardOrTransferClick(list, isForward);

        //判断是否选择消息
        boolean isSelectMessage = false;
        // Each message's local extension must hold a Boolean under isCheck, because the cast
        // unboxes it.
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> localExtension = list.get(i).getLocalExtension();
            if ((Boolean) localExtension.get("isCheck")) {
                isSelectMessage = true;
            }
        }
        if (!isSelectMessage) {
            Toast.makeText(getActivity(), "请选择消息", Toast.LENGTH_SHORT).show();
            return;
        }

        // Checked messages keep the order they have in list.
        List<IMMessage> checkMessages = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> localExtension = list.get(i).getLocalExtension();
            if ((Boolean) localExtension.get("isCheck")) {
                checkMessages.add(list.get(i));
            }
        }
        showLoading();

        // Forwarding loads the recent forward targets from a paged result and uses its records;
        // transfer loads the list of transfer candidates. Both open the chooser with REQUEST_CODE
        // and the payload from createJsonData.
        if (isForward) {
            WebService.getService().getForwardHistoryPerson2("").subscribe(new WebObserver<ResponseData<PageData<List<ForwardChoosePersonEntity>>>>() {
                @Override
                public void success(ResponseData<PageData<List<ForwardChoosePersonEntity>>> data) {
                    if (isDestroyed())
                        return;
                    dismissLoading();
                    ForwardFSChoosePersonActivity.start(getActivity(), data.getModel().getRecords(), createJsonData(checkMessages, isForward),
                            isForward, ForwardChoosePersonActivity.REQUEST_CODE);
                }

                @Override
                public void fail(ResponseData<PageData<List<ForwardChoosePersonEntity>>> data) {
                    super.fail(data);
                    dismissLoading();
                }
            });
        } else {
            WebService.getService().getForwardPerson2(null).subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
                @Override
                public void success(ResponseData<List<ForwardChoosePersonEntity>> data) {
                    if (isDestroyed())
                        return;
                    dismissLoading();
                    ForwardFSChoosePersonActivity.start(getActivity(), data.getModel(), createJsonData(checkMessages, isForward),
                            isForward, ForwardChoosePersonActivity.REQUEST_CODE);
                }

                @Override
                public void fail(ResponseData<List<ForwardChoosePersonEntity>> data) {
                    super.fail(data);
                    dismissLoading();
                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the chooser: the forward bar is hidden, the input layout is shown again, and
        // the message check state is reset.
        if (requestCode == ForwardChoosePersonActivity.REQUEST_CODE) {
            //转接发送完之后再恢复
            mLl_bottom_forward.setVisibility(View.GONE);
            inputPanel.messageActivityBottomLayout.setVisibility(View.VISIBLE);
            messageListPanel.setDefShowCheckAttribute();
        }
    }

    /**
     * These fields are reused across createJsonData calls. The map returned each time is the same
     * instance, so keys set for a transfer stay in it on later calls.
     */
    private List<String> msgIdsList = new ArrayList<>();
    private List<AbbreviatedMsgEntity> abbreviatedMsgList = new ArrayList<>();
    private String firstDateStr;
    private String lastDateStr;
    private HashMap<String, Object> map = new HashMap<>();

    /**
     * Builds the forward or transfer payload: the server ids of all messages, up to three
     * abbreviated entries taken from the first three messages, and the time range. A transfer also
     * adds from and fromGroupId.
     */
    public HashMap<String, Object> createJsonData(List<IMMessage> list, boolean isForward) {

        abbreviatedMsgList.clear();
        msgIdsList.clear();
        for (IMMessage im : list) {
            msgIdsList.add(im.getServerId() + "");
        }
        // For three or more messages only the first three are abbreviated; five messages, for
        // example, give three entries and five ids.
        if (list.size() == 1) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(0).getFromNick(), parseMsgType(list.get(0))));

        } else if (list.size() == 2) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(0).getFromNick(), parseMsgType(list.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(1).getFromNick(), parseMsgType(list.get(1))));

        } else {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(0).getFromNick(), parseMsgType(list.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(1).getFromNick(), parseMsgType(list.get(1))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(list.get(2).getFromNick(), parseMsgType(list.get(2))));
        }

        // firstDate comes from the last element and lastDate from the first. Times of [2000, 1000]
        // give a firstDate formatted from 1000 and a lastDate formatted from 2000.
        firstDateStr = millis2String(list.get(list.size() - 1).getTime());
        lastDateStr = millis2String(list.get(0).getTime());


        map.put("msgIds", msgIdsList);
        map.put("abbreviatedMsg", abbreviatedMsgList);
        map.put("firstDate", firstDateStr);
        map.put("lastDate", lastDateStr);

        if (!isForward) { //转接时需要传 from 和 fromGroupId
            String fromAccount = null;
            if (TextUtils.isEmpty(sessionId)) { //当前无会话  取最后一条
                SessionsDate sessionsDate = btrRecentContact.getCurrentSession();
                if (sessionsDate != null && !TextUtils.isEmpty(btrRecentContact.getCurrentSession().getTo())) {
                    sessionsDate = btrRecentContact.getCurrentSession();
                } else if (btrRecentContact.getHistorySessions() != null && !btrRecentContact.getHistorySessions().isEmpty()) {
                    sessionsDate = btrRecentContact.getHistorySessions().get(btrRecentContact.getHistorySessions().size() - 1);
                } else if (btrRecentContact.getCurrentQueue() != null) {
                    sessionsDate = btrRecentContact.getCurrentQueue().getSessionsDate();
                } else {
                    sessionsDate = null;
                }
                if (sessionsDate != null) {
                    fromAccount = sessionsDate.getTo();
                }

            } else {
                fromAccount = sessionId;
            }
            // from resolves to sessionId when it is set. Otherwise it is the current session's
            // target, then the last history session's target, then the queue session's target, and
            // else null.
            map.put("from", fromAccount);
            // Uses the same group fallback as establish: the latest session's group, else the
            // contact's, as a string such as "12".
            map.put("fromGroupId", (btrRecentContact.getLatestSession().getToGroupId() != 0 ? btrRecentContact.getLatestSession().getToGroupId() : btrRecentContact.getGroupId()) + "");
        }
        return map;
    }

    // 判断消息类型
    private String parseMsgType(IMMessage message) {

        // Maps a message to preview text. Text messages give their content; media types and known
        // custom attachments give bracketed labels; anything else gives the generic label.
        if (message.getMsgType() == MsgTypeEnum.image) {
            return "[图片]";
        } else if (message.getMsgType() == MsgTypeEnum.file) {
            return "[文件]";
        } else if (message.getMsgType() == MsgTypeEnum.audio) {
            return "[语音]";
        } else if (message.getMsgType() == MsgTypeEnum.video) {
            return "[视频]";
        } else if (message.getMsgType() == MsgTypeEnum.location) {
            return "[定位]";
        } else if (message.getMsgType() == MsgTypeEnum.text) {
            return message.getContent();
        } else if (message.getMsgType() == MsgTypeEnum.custom) {
            if (message.getAttachment() instanceof OrderAttachment) {

                return "[订单消息]";
            } else if (message.getAttachment() instanceof QueueMessageAttachment) {

                return "[排队消息]";
            } else if (message.getAttachment() instanceof ForwardAttachment) {

                return "[转发消息]";
            } else if (message.getAttachment() instanceof AutoAttachment) {

                return "[自动回复]";
            } else if (message.getAttachment() instanceof QuoteAttachment) {

                return "[引用消息]";
            } else if (message.getAttachment() instanceof TransferTargetAttachment) {

                return "[转接前沟通记录]";
            } else if (message.getAttachment() instanceof MEMEAttachment) {

                return "[表情]";
            } else {

                return "[消息]";

            }

        } else {
            return "[消息]";

        }
    }

    // 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
    private String millis2String(long millis) {
        // Builds a new formatter on each call, using the device locale and default time zone; 0
        // millis gives the epoch in that zone.
        Date date = new Date(millis);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return format.format(date);
    }


    protected void registerCustomMessageObserver(boolean register) {
        // A register value of true adds the observer and false removes it.
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }

    public BtrRecentContact getBtrRecentContact() {
        return btrRecentContact;
    }

}
