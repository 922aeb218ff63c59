/*
 * Runs one chat screen between the logged-in user and a service group, on top of the NIM UI kit's
 * message fragment. The fragment's arguments supply the contact record, optional extra connect
 * parameters and a connect flag. At start it either asks the server to connect it to an agent
 * (distributeToGroup or reconnect, then establish or establishByAccId, then
 * getClientCurrentSession) or loads the user's queue entry (getUserQueueByGroup). Server
 * notifications and incoming disconnect, timeout or transfer messages re-run those queries or end
 * the session, which can lead to an evaluation dialog. The connection state is shared through
 * queueByGroupData (queueing), the contact's current session (connected), and sessionId and
 * container.account (the recipient), and sendMessage reroutes messages to a system account while
 * the user is queueing.
 */
package com.dorvorix.app.im.session.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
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
import com.netease.nimlib.session.IMMessageImpl;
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
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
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
import com.dorvorix.app.im.webservice.response.CurrentQueue;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.ForwardChoosePersonEntity;
import com.dorvorix.app.im.webservice.response.PageData;
import com.dorvorix.app.im.webservice.response.GroupData;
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
 * Chat fragment that adds connect, queue, disconnect, evaluation and forward/transfer handling to
 * the base message fragment, and serves as the input panel's Chat callback.
 */
public class BtrMessageFragment extends MessageFragment implements BtrInputPanel.Chat {
    /**
     * Taken from the NEED_CONNECT argument. It chooses between connecting and loading the queue at
     * start, and sendOrderMessage does nothing unless it is true.
     */
    boolean needConnect;
    /**
     * Created in getInputPanel and kept so that onResume and the title code can reach the custom
     * panel; it stays null until that hook has run.
     */
    BtrInputPanel btrInputPanel;
    /**
     * Set only when the host is a BtrP2PMessageActivity. Title, subtitle, close-button and
     * online-status updates all go through it.
     */
    BtrP2PMessageActivity btrActivity;
    /**
     * The most recently built evaluation dialog. canEvaluate checks whether it is showing so that
     * it never opens a second one.
     */
    private EvaluateDialog evaluateDialog;
    /**
     * Extra request parameters merged into every establish call, for example "postType" and an
     * "order" map. It is cleared once a connect is bound and whenever the session ends.
     */
    private HashMap<String, Object> establishData;
    /**
     * The last queue entry returned for the group, or null. While it is non-null,
     * showConnectDialog stays silent and reconnect offers to re-queue instead of connecting.
     */
    private QueueByGroupData queueByGroupData;
    private MessageDialog connectDialog;
    private MessageDialog reconnectDialog;
    private MessageDialog cancelConnectDialog;
    /**
     * Banner at the top of the screen, used for error, warning and queue messages.
     */
    private TopMsgPrompt topMsgPrompt;
    /**
     * Formatted timestamps of the checked messages, filled by createJsonData.
     */
    private String firstDateStr;
    private String lastDateStr;
    /**
     * The contact this screen was opened for. The group id of its latest session drives every
     * connect and queue request, and its current session marks whether a connection is live.
     */
    private BtrRecentContact btrRecentContact;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before the base setup runs, because overridden hooks such as getInputPanel
        // dereference it.
        btrRecentContact = (BtrRecentContact) getArguments().getSerializable("BTR_RECENT_CONTACT");
        super.onActivityCreated(savedInstanceState);
        // Built after super.onActivityCreated so that rootView already exists.
        topMsgPrompt = new TopMsgPrompt(getActivity(), rootView, new Handler());
        establishData = (HashMap<String, Object>) getArguments().getSerializable("ESTABLISH_DATA");
        needConnect = getArguments().getBoolean("NEED_CONNECT");
        if (getActivity() instanceof BtrP2PMessageActivity) {
            btrActivity = (BtrP2PMessageActivity) getActivity();
            // The close button is shown only while the screen is bound to the contact's current
            // session.
            showCloseBtn(isConnectingSession());
        }
        // The prompt's positive button runs reconnect, which either connects or offers to
        // re-queue.
        connectDialog = new MessageDialog(getActivity()).setContent("重新连接").setPositiveListener(v -> {
            reconnect();
        });


        // When the latest session names a target account, that account becomes sessionId. This
        // lets isConnectingSession match it against the current session and lets the title code
        // find it among recent sessions.
        if (btrRecentContact != null && btrRecentContact.getLatestSession() != null && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
            sessionId = this.btrRecentContact.getLatestSession().getTo();
            getUserDisplayNameMap(btrRecentContact.getLatestSession().getTo());
        } else {
            getUserDisplayNameMap(null);
        }

        // With the connect flag set the screen connects at once; otherwise it only looks up any
        // queue entry the user already has in the group.
        if (needConnect) {
            distributeToGroup();
        } else {
            getUserQueueByGroup();
        }

        // Checked after sessionId has been assigned, so a contact whose current session targets
        // the same account counts as connected here.
        if (isConnectingSession()) {
            checkUserWorkingTime(btrRecentContact.getCurrentSession().getTo(), "" + btrRecentContact.getCurrentSession().getToGroupId());
            // Opened on a session that the opening screen established: bound as after a connect,
            // which sends the order card it was opened for.
            getClientCurrentSession();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification observer is registered only while the view exists and is removed again
        // in onDestroyView, so notifications never reach a torn-down view.
        registerCustomMessageObserver(true);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        registerCustomMessageObserver(false);
    }


    /**
     * Forwards to the host activity and does nothing when the host is another activity type.
     */
    public void showCloseBtn(boolean show) {
        if (btrActivity != null) {
            btrActivity.showCloseBtn(show);
        }
    }

    public void showConnectDialog() {
        // While queue data is present, the user leaves the queue through the banner's cancel link
        // instead of this prompt.
        if (queueByGroupData != null) return;
        if (!connectDialog.isShowing()) {
            connectDialog.show();
        }
    }

    @Override
    protected List<BaseAction> getActionList() {
        List<BaseAction> actions = super.getActionList();
        actions.remove(2);
        actions.set(0, new ImageAction());
        actions.set(1, new VideoAction());
        return actions;
    }

    @Override
    protected MessageListPanelEx getMessageListPanelEx(Container container, View rootView, IMMessage anchor) {
        // Swaps in the custom list panel; the fragment later casts messageListPanel back to it to
        // read the last message and remove queued messages.
        return new BtrMessageListPanelEx(container, rootView, anchor, false, false);
    }

    @Override
    protected InputPanel getInputPanel(Container container, View rootView, List<BaseAction> actions) {
        String draftKey = Preferences.getUserAccount();
        // The draft key is the account with the target group id appended when that id is
        // positive. Example: account "abc" with group 17 gives "abc17". With group 0 it stays
        // "abc".
        if (btrRecentContact.getLatestSession() != null && btrRecentContact.getLatestSession().getToGroupId() > 0) {
            draftKey += btrRecentContact.getLatestSession().getToGroupId();
        }
        btrInputPanel = new BtrInputPanel(container, rootView, actions, draftKey);
        // The input panel is built with the text/voice toggle turned off.
        btrInputPanel.setTextAudioSwitchEnable(false);
        return btrInputPanel;
    }

    /**
     * True only when the contact has a current session, sessionId is non-empty and equals that
     * session's target. Example: current session target "u1" with sessionId "u1" gives true; an
     * empty sessionId or a target of "u2" gives false.
     */
    public boolean isConnectingSession() {
        return btrRecentContact.getCurrentSession() != null && !TextUtils.isEmpty(sessionId) && sessionId.equals(btrRecentContact.getCurrentSession().getTo());
    }

    /**
     * Queueing requires both a queue record and a positive queue id, so a record with id 0 does
     * not count.
     */
    public boolean isQueueing() {
        return queueByGroupData != null && queueByGroupData.getQueueId() > 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (btrInputPanel != null) {
            btrInputPanel.onResume();
        }
    }

    /**
     * Without queue data, it looks up the account's organization type and connects. Type 6 asks
     * the session-route service which agent to use, and every other type goes straight to group
     * distribution. With queue data, it offers to leave the queue and queue again.
     */
    public void reconnect() {
        if (queueByGroupData == null) {
            showLoading();
            // Each inner branch dismisses the loading dialog itself; only the case where the model
            // is null reaches the dismiss at the end of the callback.
            BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
                @Override
                public void success(ResponseData<BtrOriginationTypeEntity> response) {
                    if (response.getModel() != null) {
                        // For organization type 6, the route request carries the contact's id, the
                        // latest group id as a string and the post type "history".
                        if (response.getModel().getOrganizationType() == 6) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                            params.put("toAccId", btrRecentContact.getContactId());
                            params.put("toGroupId", "" + btrRecentContact.getLatestSession().getToGroupId());
                            params.put("postType", "history");
                            WebService.getService().sessionRoute(params).subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
                                @Override
                                public void success(ResponseData<SessionRouteEntity> response) {
                                    dismissLoading();
                                    // When the server wants the user to choose, a dialog lists the
                                    // candidates. Both of its buttons run the same guard and then
                                    // open the chosen agent's chat with post type "history".
                                    if (response.getModel() != null && response.getModel().isMoreSelectUser()) {
                                        OnlineStatusDialog onlineStatusDialog = new OnlineStatusDialog(getActivity(), response.getModel());
                                        onlineStatusDialog.setOnOnlineStatusClickListener(new OnlineStatusDialog.OnOnlineStatusClickListener() {
                                            @Override
                                            public void onContinueClick(SessionRouteEntity.ConnectUsersEntity connectUsers) {
                                                // The same guard as in distributeToGroup: when
                                                // already connected, logged out or without a latest
                                                // session, the privacy update is sent instead of a
                                                // new connect.
                                                if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
                                                    dismissLoading();
                                                    updateSessionPrivacy();
                                                    return;
                                                }
                                                startFSMessageActivity(connectUsers.getAccId(), connectUsers.getGroupId(), "history");
                                            }

                                            @Override
                                            public void onCustomerClick(SessionRouteEntity.ConnectUsersEntity connectUsers) {
                                                if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
                                                    updateSessionPrivacy();
                                                    return;
                                                }
                                                startFSMessageActivity(connectUsers.getAccId(), connectUsers.getGroupId(), "history");
                                            }
                                        });
                                        onlineStatusDialog.show();
                                    } else if (response.getModel() != null && response.getModel().getConnectUsers() != null && response.getModel().getConnectUsers().size() > 0) {
                                        startFSMessageActivity(response.getModel().getConnectUsers().get(0).getAccId(), response.getModel().getConnectUsers().get(0).getGroupId(), "history");
                                    } else {
                                        // An empty route result falls back to the normal group
                                        // connect.
                                        distributeToGroup();
                                    }
                                }

                                @Override
                                public void fail(ResponseData<SessionRouteEntity> response) {
                                    super.fail(response);
                                    dismissLoading();
                                }
                            });
                        } else {
                            // For other organization types the guard is checked here, because the
                            // distribution request below is sent directly.
                            if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
                                dismissLoading();
                                updateSessionPrivacy();
                                return;
                            }
                            // This does nothing when the loading dialog from the start of
                            // reconnect is still showing.
                            showLoading();
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("accId", BTR_IM.getLoginInfo().getAccount());
                            params.put("groupId", "" + btrRecentContact.getLatestSession().getToGroupId());
                            // Unlike distributeToGroup, this path always asks the server to pick
                            // an agent, even when the latest session already names one.
                            WebService.getService().distributeToGroup(params).subscribe(new WebObserver<ResponseData<GroupData>>() {
                                @Override
                                public void success(ResponseData<GroupData> response) {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    if (response.getModel() != null) {
                                        establish(response.getModel());
                                    } else {
                                        dismissLoading();
                                    }
                                }

                                @Override
                                public void fail(ResponseData<GroupData> response) {
                                    super.fail(response);
                                    dismissLoading();
                                }
                            });
                        }

                        // Returning here skips the dismiss below; the asynchronous callbacks
                        // dismiss the loading dialog themselves.
                        return;
                    }
                    dismissLoading();
                }
            });
            return;
        }

        // The rank counts the user, so the number of people ahead is rank minus one. Example: rank
        // 3 shows 2 users ahead.
        showReconnectDialog("您当前已在排队中，前面还有" + (queueByGroupData.getRank() - 1) + "个用户，是否要重新排队？");
    }

    /**
     * Opens a session with the given account and, on result code 0, reloads recent sessions to
     * find the entry whose latest session targets that account. It then opens the full-screen chat
     * activity with the post type attached and finishes this screen. Any other code only dismisses
     * loading.
     */
    private void startFSMessageActivity(String to, long toGroupId, String postType) {
        UserInfoHelper.getUserName(to);
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("source", BTR_IM.CHANNEL);
        params.put("to", to);
        // A group id of 0 is sent as an empty string; any other id is sent as the number.
        params.put("toGroupId", toGroupId == 0 ? "" : toGroupId);
        params.put("postType", postType);
        WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> response) {
                dismissLoading();
                if (response.getModel().getCode() == 0) {
                    BTR_IMService.getClientRecentSession().subscribe(recentContacts -> {
                        for (BtrRecentContact item : recentContacts) {
                            // Only the first matching entry is opened. When none matches, this
                            // screen stays open.
                            if (item.getLatestSession().getTo().equals(to)) {
                                ToolBarStyle style = new ToolBarStyle();
                                style.titleString = BTR_IM_UI.getBtrSessionTitle(item);
                                UnreadMessageCountHelper.clearUnreadCount(item.getUnreadSessionIds());
                                if (establishData == null) {
                                    establishData = new HashMap<>();
                                }
                                // The post type is stored in the establish parameters handed to
                                // the next screen, and the map is created first when absent.
                                establishData.put("postType", postType);
                                Intent extras = new Intent();
                                extras.putExtra("ESTABLISH_DATA", establishData);
                                BtrFSP2PMessageActivity.start(getActivity(), item, SessionHelper.getP2pCustomization(), style, true, extras);
                                getActivity().finish();
                                break;
                            }
                        }
                    });
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> response) {
                super.fail(response);
                dismissLoading();
            }
        });

    }

    /**
     * A single dialog is reused. Its text and its positive action (leave the queue, then connect
     * again) are reset on every call.
     */
    public void showReconnectDialog(String content) {
        if (reconnectDialog == null) {
            reconnectDialog = new MessageDialog(getActivity());
        }
        reconnectDialog.setContent(content).setPositiveListener(v -> cancelQueue(true)).show();
    }

    /**
     * Same queue cancel as the reconnect prompt, but without connecting afterwards.
     */
    public void showCancelConnectDialog() {
        if (cancelConnectDialog == null) {
            cancelConnectDialog = new MessageDialog(getActivity()).setPositiveText("是").setNegativeText("否").setContent("是否取消排队?");
        }
        cancelConnectDialog.setPositiveListener(v -> cancelQueue(false)).show();
    }

    public void showUserNameMap() {
        // A contact without any session has no group to name.
        if (btrRecentContact.getLatestSession() == null) return;
        HashMap<String, Object> params = new HashMap<>();
        // The latest session's group id selects the name map.
        params.put("targetGroupId", btrRecentContact.getLatestSession().getToGroupId());
        // The returned map replaces the list panel's name map, and the list is redrawn so that
        // sender names follow it.
        WebService.getService().showUserNameMap(params).subscribe(new WebObserver<ResponseData<Map<String, String>>>() {
            @Override
            public void success(ResponseData<Map<String, String>> response) {
                if (isDestroyed()) return;
                messageListPanel.setShowUserNameMap(response.getModel());
                refreshMessageList();
            }

            @Override
            public void fail(ResponseData<Map<String, String>> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Connects the contact to its group. When the latest session already names a target, it
     * establishes directly with that account. Otherwise it asks the server to pick an agent in the
     * group and then establishes with the result. When connected, logged out or without a latest
     * session, it only sends the privacy update.
     */
    public void distributeToGroup() {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            updateSessionPrivacy();
            return;
        }
        showLoading();

        if (btrRecentContact.getLatestSession() != null && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
            establishByAccId(btrRecentContact.getLatestSession().getTo(), btrRecentContact.getLatestSession().getToGroupId());
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        // The group id goes out as a string, so a group of 0 is sent as "0" here, not as an empty
        // value.
        params.put("groupId", "" + btrRecentContact.getLatestSession().getToGroupId());
        WebService.getService().distributeToGroup(params).subscribe(new WebObserver<ResponseData<GroupData>>() {
            @Override
            public void success(ResponseData<GroupData> response) {
                if (isDestroyed()) return;
                if (response.getModel() != null) {
                    establish(response.getModel());
                } else {
                    dismissLoading();
                }
            }

            @Override
            public void fail(ResponseData<GroupData> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Notified at the end of every getUserDisplayNameMap call, before that call's asynchronous
     * title results arrive.
     */
    private OnEstablishStatusListener mOnEstablishStatusListener;

    public void setOnEstablishStatusListener(OnEstablishStatusListener onEstablishStatusListener) {
        mOnEstablishStatusListener = onEstablishStatusListener;
    }

    /**
     * Establishes a session with the agent the server picked. container.account is set first so
     * that sends go to that agent, and it is reset to "" when the result is a refusal. Result code
     * 0 binds the session and checks working time, 3 loads the queue, 4 loads the queue and asks
     * to re-queue, and 5 or any other code shows the server message.
     */
    public void establish(GroupData groupData) {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            dismissLoading();
            return;
        }
        if (container != null) {
            container.account = groupData.getAccId();
        }
        UserInfoHelper.getUserName(groupData.getAccId());
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("source", BTR_IM.CHANNEL);
        params.put("to", groupData.getAccId());
        // A group id of 0 is sent as an empty string.
        params.put("toGroupId", groupData.getGroupId() == 0 ? "" : groupData.getGroupId());

        if (establishData != null) {
            // The stored parameters are merged after the defaults, so keys such as "to" or
            // "toGroupId" in them replace the values set above.
            params.putAll(establishData);
        }

        if (groupData.getExt() != null) {
            params.put("ext", groupData.getExt());
        }

        showLoading();
        WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> response) {
                if (isDestroyed()) return;
                // Runs before the result is examined. It only has an effect when the screen is
                // already connected and establish parameters remain.
                updateSessionPrivacy();
                if (response.getModel().getCode() == 0) {
                    // For code 0 the loading dialog is dismissed by the current-session query; for
                    // codes 3 and 4 it is dismissed by the queue query.
                    getClientCurrentSession();
                    checkUserWorkingTime(groupData.getAccId(), "" + groupData.getGroupId());
                } else if (response.getModel().getCode() == 5) {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(response.getModel().getMsg()).show();
                } else if (response.getModel().getCode() == 3) {
                    getUserQueueByGroup();
                } else if (response.getModel().getCode() == 4) {
                    getUserQueueByGroup();
                    showReconnectDialog(response.getModel().getTips());
                } else {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    ToastUtils.show(response.getModel().getMsg());
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Same flow and result handling as establish, but with a known account and group id and
     * without the "ext" parameter.
     */
    public void establishByAccId(String accid, long toGroupId) {
        if (isConnectingSession() || BTR_IM.getLoginInfo() == null || btrRecentContact.getLatestSession() == null) {
            dismissLoading();
            return;
        }
        if (container != null) {
            container.account = accid;
        }
        UserInfoHelper.getUserName(accid);
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("source", BTR_IM.CHANNEL);
        params.put("to", accid);
        // A group id of 0 is sent as an empty string.
        params.put("toGroupId", toGroupId == 0 ? "" : toGroupId);
        if (establishData != null) {
            params.putAll(establishData);
        }
        showLoading();
        WebService.getService().establish(params).subscribe(new WebObserver<ResponseData<EstablishData>>() {
            @Override
            public void success(ResponseData<EstablishData> response) {
                if (isDestroyed()) return;
                updateSessionPrivacy();
                if (response.getModel().getCode() == 0) {
                    getClientCurrentSession();
                    // The group id is passed as text, so 0 becomes "0" for the working-time check.
                    checkUserWorkingTime(accid, "" + toGroupId);
                } else if (response.getModel().getCode() == 5) {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(response.getModel().getMsg()).show();
                } else if (response.getModel().getCode() == 3) {
                    getUserQueueByGroup();
                } else if (response.getModel().getCode() == 4) {
                    getUserQueueByGroup();
                    showReconnectDialog(response.getModel().getTips());
                } else {
                    if (container != null) {
                        container.account = "";
                    }
                    dismissLoading();
                    ToastUtils.show(response.getModel().getMsg());
                }
            }

            @Override
            public void fail(ResponseData<EstablishData> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Shows a warning banner only when the server reports that the agent is outside working time;
     * failures leave the banner unchanged.
     */
    private void checkUserWorkingTime(String toAccId, String toGroupId) {
        WebService.getService().checkUserWorkingTime(toAccId, toGroupId).subscribe(new WebObserver<ResponseData<UserWorkingTimeEntity>>() {
            @Override
            public void success(ResponseData<UserWorkingTimeEntity> response) {
                if (isDestroyed()) return;
                if (response.getModel() != null && !response.getModel().isWorkTime()) {
                    topMsgPrompt.setType(TopMsgPrompt.TYPE_WARNING).setMessage(response.getModel().getTip()).show();
                }
            }

            @Override
            public void fail(ResponseData<UserWorkingTimeEntity> response) {
                super.fail(response);
            }
        });
    }

    /**
     * Sends the post type for the current session, but only while connected and with establish
     * parameters present. On success it refreshes the titles, since the displayed names can
     * change.
     */
    public void updateSessionPrivacy() {
        if (!isConnectingSession() || establishData == null) return;
        Map<String, Object> params = new HashMap<>();
        params.put("sessionId", btrRecentContact.getCurrentSession().getSessionId());
        params.put("postType", establishData.get("postType"));
        WebService.getService().updateSessionPrivacy(params).subscribe(new WebObserver<ResponseData<Object>>() {
            @Override
            public void success(ResponseData<Object> response) {
                getUserDisplayNameMap(sessionId);
            }

            @Override
            public void fail(ResponseData<Object> response) {
                super.fail(response);
            }
        });
    }

    /**
     * Sends one order card after a connect, using the "order" map from the establish parameters.
     * That map's "type" selects the lookup (1 order, 2 order detail, 3 inquiry, 4 inquiry detail
     * with "inquiryId"), and any other type sends nothing. "type" must be present as an Integer.
     */
    public void sendOrderMessage() {
        if (!needConnect || establishData == null || establishData.get("order") == null) return;
        HashMap<String, Object> orderInfo = (HashMap<String, Object>) establishData.get("order");
        int type = (int) orderInfo.get("type");
        Single<ResponseData<OrderData>> responseDataSingle = null;
        if (type == 1) {
            responseDataSingle = WebService.getService().getOrderInfo((String) orderInfo.get("id"));
        } else if (type == 2) {
            responseDataSingle = WebService.getService().getOrderDetailInfo((String) orderInfo.get("id"));
        } else if (type == 3) {
            responseDataSingle = WebService.getService().getInquiryInfo((String) orderInfo.get("id"));
        } else if (type == 4) {
            responseDataSingle = WebService.getService().getInquiryDetailInfo((String) orderInfo.get("inquiryId"), (String) orderInfo.get("id"));
        }
        if (responseDataSingle == null) return;
        responseDataSingle.subscribe(new WebObserver<ResponseData<OrderData>>() {
            @Override
            public void success(ResponseData<OrderData> responseData) {
                dismissLoading();
                if (isDestroyed()) return;
                if (responseData.getModel() == null) return;
                OrderAttachment orderAttachment = new OrderAttachment();
                // The model is converted to a JSON object, and carType is then written in
                // explicitly before the attachment parses it.
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(responseData.getModel());
                jsonObject.put("carType", responseData.getModel().getCarType());
                orderAttachment.parseContent(jsonObject);
                // The card goes through sendMessage, so the queue redirect applies there too, and
                // it is addressed to container.account, which getClientCurrentSession has just
                // set.
                IMMessage message = MessageBuilder.createCustomMessage(container.account, container.sessionType, "", orderAttachment);
                sendMessage(message);
            }

            @Override
            public void fail(ResponseData<OrderData> response) {
                dismissLoading();
            }
        });
    }


    /**
     * Fetches the user's live sessions and binds the first one whose group id equals the latest
     * session's. Binding clears queue state, sets sessionId and container.account, marks the chat
     * as active in the SDK, shows the close button and sends any pending order. When nothing
     * matches, only the loading dialog is dismissed. A latest session must exist.
     */
    public void getClientCurrentSession() {
        WebService.getService().getClientCurrentSession().subscribe(new WebObserver<ResponseData<List<SessionsDate>>>() {
            @Override
            public void success(ResponseData<List<SessionsDate>> response) {
                dismissLoading();
                if (isDestroyed()) return;
                if (response.getModel() != null && response.getModel().size() > 0) {
                    for (SessionsDate sessionsDate : response.getModel()) {
                        Log.e("Tag", String.valueOf("btrRecentContact.getLatestSession()==" + btrRecentContact.getLatestSession() == null));
                        Log.e("Tag", String.valueOf("sessionsDate==" + sessionsDate == null));
                        if (btrRecentContact.getLatestSession().getToGroupId() == sessionsDate.getToGroupId()) {
                            // Being connected ends queueing, so the queue record is dropped both
                            // on the contact and locally.
                            btrRecentContact.setCurrentQueue(null);
                            queueByGroupData = null;
                            btrRecentContact.setCurrentSession(sessionsDate);
                            sessionId = sessionsDate.getTo();
                            getUserDisplayNameMap(sessionId);
                            if (container != null) {
                                container.account = sessionId;
                            }
                            // Tells the SDK which conversation is in front; disconnect and
                            // disconnectByRemote reset it to none.
                            NIMClient.getService(MsgService.class).setChattingAccount(sessionId, sessionType);
                            showCloseBtn(true);
                            // The connect succeeded: an order it was opened for goes to the agent now.
                            sendOrderMessage();
                            // Cleared right after the order is sent, so a later current-session
                            // change does not send the card again or merge stale parameters into a
                            // new connect.
                            establishData = null;
                            return;
                        }
                    }
                }
            }

            @Override
            public void fail(ResponseData<List<SessionsDate>> response) {
                super.fail(response);
                dismissLoading();
            }
        });

    }


    /**
     * Handles server push notifications whose content is JSON with a "type" field. A session
     * change re-fetches the current session, a queue change re-fetches the queue entry, and
     * "FORWARD" shows the "msg" text as an error banner or hides the banner when the text is
     * empty. Other types are ignored, and malformed JSON is only logged.
     */
    Observer myCustomNotificationObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The observable delivers CustomNotification objects; any other argument type fails
            // this cast.
            CustomNotification customNotification = (CustomNotification) arg;
            try {
                JSONObject jsonData = JSONObject.parseObject(customNotification.getContent());
                // Empty content parses to null, which has no type.
                String businessType = jsonData != null ? jsonData.getString("type") : null;

                if (jsonData != null && "USER_CURRENT_SESSION_CHANGE".equals(businessType)) {
                    getClientCurrentSession();
                    return;
                }

                if (jsonData != null && "SESSION_QUEUE".equals(businessType)) {
                    getUserQueueByGroup();
                    return;
                }
                if (jsonData != null && "FORWARD".equals(businessType)) {
                    String msg = jsonData.getString("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        topMsgPrompt.setType(TopMsgPrompt.TYPE_ERROR).setMessage(msg).show();
                    } else {
                        topMsgPrompt.hide();
                    }
                    return;
                }

            } catch (JSONException e) {
                LogUtil.e("myCustomNotificationObserver", e.getMessage());
            }


        }
    };


    /**
     * Ends the session locally after a disconnect or timeout pushed by the server, without any
     * request. When the latest session has a positive id, evaluation is checked after a short
     * delay. The chatting account is reset to none so that the SDK no longer treats this chat as
     * active.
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
     * Asks the server to end the session with sessionId. On success it clears the local session
     * the same way as disconnectByRemote. On failure the state is cleared only when the server
     * reports the session as already ended.
     */
    public void disconnect() {
        // Cleared before the request, so the establish parameters are gone even when the
        // disconnect fails.
        establishData = null;
        HashMap<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("to", sessionId);
        showLoading();
        WebService.getService().disconnect(params).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> response) {
                if (isDestroyed()) return;
                SessionsDate sessionsDate = btrRecentContact.getLatestSession();
                if (sessionsDate != null && sessionsDate.getSessionId() > 0) {
                    // The delayed evaluation check dismisses the loading dialog when its result
                    // arrives; without an evaluatable session it is dismissed here.
                    canEvaluateDelayed(sessionsDate);
                } else {
                    dismissLoading();
                }
                showCloseBtn(false);
                btrRecentContact.setCurrentSession(null);
                NIMClient.getService(MsgService.class).setChattingAccount(MsgService.MSG_CHATTING_ACCOUNT_NONE, SessionTypeEnum.None);
            }

            @Override
            public void fail(ResponseData<String> response) {
                super.fail(response);
                dismissLoading();
                if (response != null && "会话已结束".equals(response.getMessage())) {
                    showCloseBtn(false);
                    btrRecentContact.setCurrentSession(null);
                }
            }
        });
    }

    @Override
    protected void onMessageIncoming(List<IMMessage> messages) {
        // Queue messages are dropped before the base class sees them, so they never appear in the
        // list.
        List<IMMessage> nonQueueMessages = new ArrayList<>(messages.size());
        for (IMMessage message : messages) {
            if (message.getAttachment() instanceof QueueMessageAttachment) {
                continue;
            }
            nonQueueMessages.add(message);
        }
        super.onMessageIncoming(nonQueueMessages);
        BtrMessageListPanelEx btrMessageListPanelEx = (BtrMessageListPanelEx) messageListPanel;
        // The last message in the list, not the last incoming one, decides what happens next.
        // Example: a disconnect card at the end of the list triggers disconnectByRemote.
        IMMessage lastMessage = btrMessageListPanelEx.getLastMessage();
        if (lastMessage == null || lastMessage.getAttachment() == null) {
            return;
        }
        MsgAttachment attachment = lastMessage.getAttachment();
        if (attachment instanceof DisconnectAttachment || attachment instanceof TimeoutAttachment) {
            disconnectByRemote();
        } else if (attachment instanceof TransferOriginAttachment) {
            TransferOriginAttachment origin = ((TransferOriginAttachment) attachment);
            // Only a transfer marked to reconnect ends this session; the new group's screen is
            // scheduled first when its id is positive.
            if (origin.reconnect()) {
                if (origin.getTargetGroupId() > 0) {
                    transferOrigin(origin.getTargetGroupId());
                }
                disconnectByRemote();
            }
        }

    }

    /**
     * Shows a transfer notice, waits 1500 ms, then reloads recent sessions, finishes this screen
     * and opens the first session whose latest group id matches. The loading dialog is dismissed
     * right after the reload is subscribed, not when its result arrives.
     */
    public void transferOrigin(int groupId) {
        showLoading("您的会话正在转接中，请稍候");
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BTR_IMService.getClientRecentSession().subscribe(btrRecentContacts -> {
                    if (isDestroyed()) return;
                    getActivity().finish();
                    if (btrRecentContacts == null || btrRecentContacts.isEmpty())
                        return;
                    for (BtrRecentContact item : btrRecentContacts) {
                        if (item.getLatestSession() != null && item.getLatestSession().getToGroupId() == groupId) {
                            BtrP2PMessageActivity.start(getActivity(), item);
                            break;
                        }
                    }
                });
                dismissLoading();
            }
        }, 1500);

    }

    /**
     * Refreshes the sender name map, then sets the title by state. While queueing, the title is
     * the matching queue's group name; without a sessionId, it comes from the latest session;
     * otherwise it comes from the recent session with the same target and group, laid out by
     * organization type. The online status is fetched whenever a user display name is present.
     */
    public void getUserDisplayNameMap(String targetSessionId) {
        showUserNameMap();
        if (isQueueing()) {
            WebService.getService().getUserCurrentQueue().subscribe(new WebObserver<ResponseData<List<CurrentQueue>>>() {
                @Override
                public void success(ResponseData<List<CurrentQueue>> response) {
                    if (isDestroyed()) return;
                    CurrentQueue item = null;
                    // Keeps scanning after a match, so when several queues share the id, the last
                    // one supplies the title.
                    for (CurrentQueue queue : response.getModel()) {
                        if (queue.getQueueId() == queueByGroupData.getQueueId()) {
                            item = queue;
                        }
                    }

                    if (item != null) {
                        btrActivity.updateTitle(item.getGroupShowName());
                    } else {
                        btrActivity.updateTitle(btrRecentContact.getGroupShowName());
                    }
                }

                @Override
                public void fail(ResponseData<List<CurrentQueue>> response) {
                    super.fail(response);
                    btrActivity.updateTitle(btrRecentContact.getGroupShowName());
                }
            });

        } else if (TextUtils.isEmpty(sessionId)) {
            // A contact without any session keeps the title it was opened with.
            if (btrRecentContact.getLatestSession() == null) return;
            Log.e("Tag", "btrRecentContact.getLatestSession().getGroupShowName()==" + btrRecentContact.getLatestSession().getGroupShowName());
            btrActivity.updateTitle(btrRecentContact.getLatestSession().getGroupShowName());
            btrActivity.updateSubTitle(TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()) ? "" : btrRecentContact.getLatestSession().getUserShowName());

            if (!TextUtils.isEmpty(btrRecentContact.getLatestSession().getUserShowName()) && !TextUtils.isEmpty(btrRecentContact.getLatestSession().getTo())) {
                updateOnlineStatus(btrRecentContact.getLatestSession().getTo());
            }
        } else {

            BTR_IMService.getClientRecentSession().subscribe(btrRecentContacts -> {
                if (isDestroyed()) return;
                for (BtrRecentContact item : btrRecentContacts) {
                    // Both the target account and the group must match, so the same agent in
                    // another group is not used.
                    if (item.getLatestSession().getTo().equals(sessionId) && item.getLatestSession().getToGroupId() == btrRecentContact.getLatestSession().getToGroupId()) {
                        // The input panel receives the user display name, even when it is empty.
                        btrInputPanel.setDisplayName(item.getLatestSession().getUserShowName());
                        if (item.getLatestSession().getToOrganizationType() == 1 || item.getLatestSession().getToOrganizationType() == 6) {
                            btrActivity.updateTitle(item.getLatestSession().getGroupShowName());
                            btrActivity.updateSubTitle(item.getLatestSession().getUserShowName());

                            if (!TextUtils.isEmpty(item.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        } else if (item.getLatestSession().getToOrganizationType() == 2) {
                            btrActivity.updateTitle(item.getLatestSession().getGroupShowName());
                            btrActivity.updateSubTitle(item.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(item.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        } else if (item.getLatestSession().getToOrganizationType() == 3 || item.getLatestSession().getToOrganizationType() == 4) {
                            // Organization types 3 and 4 leave the title empty and show the user
                            // name as a 16-size subtitle.
                            btrActivity.updateTitle("");
                            btrActivity.updateSubTitle(item.getLatestSession().getUserShowName());
                            btrActivity.updateSubTitleSize(16);
                            if (!TextUtils.isEmpty(item.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        } else {
                            // Any other organization type uses the user name as both title and
                            // subtitle.
                            btrActivity.updateTitle(item.getLatestSession().getUserShowName());
                            btrActivity.updateSubTitle(TextUtils.isEmpty(item.getLatestSession().getUserShowName()) ? "" : item.getLatestSession().getUserShowName());
                            if (!TextUtils.isEmpty(item.getLatestSession().getUserShowName())) {
                                updateOnlineStatus(sessionId);
                            }
                        }
                        break;
                    }
                }
            });
        }
        // Called synchronously, before any of the titles requested above have arrived.
        if (mOnEstablishStatusListener != null) mOnEstablishStatusListener.onRefreshPhone();
    }

    private void updateOnlineStatus(String accId) {
        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> response) {
                // Skipped for the "dorvorix" app flag and for organization type 4. Failures of the
                // first query are silent.
                if (response.getModel() != null && !BTR_IM.APP_FLAG.equals("dorvorix") && response.getModel().getOrganizationType() != 4) {
                    WebService.getService().getUnifiedOnlineStatusByAccId(accId).subscribe(new WebObserver<ResponseData<String>>() {
                        @Override
                        public void success(ResponseData<String> response) {
                            if (isDestroyed()) return;
                            // The status string is passed to the activity as received.
                            btrActivity.updateOnlineStatusIcon(response.getModel());
                        }

                        @Override
                        public void fail(ResponseData<String> response) {
                            super.fail(response);
                        }
                    });
                }

            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start checks the latest session again, so an evaluation that is still open is
        // offered again when the user returns.
        canEvaluate(null);
    }

    /**
     * Waits 1200 ms before checking. The session passed in is used even if the contact's current
     * session is cleared in the meantime.
     */
    public void canEvaluateDelayed(SessionsDate sessionsDate) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                canEvaluate(sessionsDate);
            }
        }, 1200);
    }

    // 是否可评价（会话是否满足可评价 ）
    public void canEvaluate(SessionsDate sessionsDate) {
        // With no argument, the latest session is used and skipped when it is missing or its id is
        // 0 or less; an explicit session is used without that check.
        SessionsDate evaluatedDate = null;
        if (sessionsDate == null) {
            evaluatedDate = btrRecentContact.getLatestSession();
            if (evaluatedDate == null || evaluatedDate.getSessionId() <= 0) return;
        } else {
            evaluatedDate = sessionsDate;
        }
        // The id is stored as the dialog's tag, and the confirm handler reads it back from there,
        // so the score goes to this session.
        String evaluatedSessionId = "" + evaluatedDate.getSessionId();
        SessionsDate finalEvaluatedDate = evaluatedDate;
        WebService.getService().canEvaluate(evaluatedSessionId).subscribe(new WebObserver<ResponseData<CanEvaluate>>() {
            @Override
            public void success(ResponseData<CanEvaluate> response) {
                if (isDestroyed()) return;
                dismissLoading();
                // One evaluation dialog at a time: a start while it shows opens no second one.
                if (response.getModel() != null && response.getModel().isCanEvaluate() && (evaluateDialog == null || !evaluateDialog.isShowing())) {
                    // The server's display name is the title when it is present; otherwise the
                    // title is built from the evaluated session.
                    evaluateDialog = new EvaluateDialog(getActivity()).setConfirmListener((problemSolving, attitude) -> {
                        evaluate("" + evaluateDialog.getTag(), problemSolving, attitude);
                    }).setTitle(TextUtils.isEmpty(response.getModel().getDisplayName()) ? BTR_IM_UI.getBtrEvaluateTitle(finalEvaluatedDate) : response.getModel().getDisplayName());
                    evaluateDialog.setTag(evaluatedSessionId);
                    // The dialog cannot be dismissed with back; it closes through its own buttons.
                    evaluateDialog.setCancelable(false);
                    if (container != null && finalEvaluatedDate != null) {
                        // The recipient is pointed at the evaluated session's target, which can
                        // differ from the current one after a disconnect.
                        container.account = finalEvaluatedDate.getTo();
                    }
                    evaluateDialog.show();
                }
            }

            @Override
            public void fail(ResponseData<CanEvaluate> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }


    /**
     * Does nothing without queue data. On success it hides the banner, collapses the input,
     * removes list messages sent under this queue id and clears queue state. It then connects
     * again or just dismisses loading.
     */
    public void cancelQueue(boolean reConnect) {
        if (queueByGroupData == null) {
            return;
        }
        // Captured before the request, so the removal uses the cancelled queue's id even if queue
        // data changes while the request is running.
        int queueId = queueByGroupData.getQueueId();
        HashMap<String, Object> params = new HashMap<>();
        params.put("queueId", queueId);
        showLoading();
        WebService.getService().cancelQueue(params).subscribe(new WebObserver<ResponseData>() {
            @Override
            public void success(ResponseData response) {
                if (isDestroyed()) return;
                topMsgPrompt.hide();
                shouldCollapseInputPanel();
                BtrMessageListPanelEx btrMessageListPanelEx = (BtrMessageListPanelEx) messageListPanel;
                btrMessageListPanelEx.removeQueueingSendMessage(queueId);
                // The queue is left: no longer queueing, so sends and reconnect do not use it.
                queueByGroupData = null;
                if (reConnect) {
                    distributeToGroup();
                } else {
                    dismissLoading();
                }
            }

            @Override
            public void fail(ResponseData response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Shows nothing without an activity or after destruction, and only one progress dialog at a
     * time. Back cancels it with an empty handler; touching outside does not close it.
     */
    public void showLoading() {
        if (getActivity() == null || isDestroyed()) return;
        if (!DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, "加载中", true, dialog -> {
            }).setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Same as showLoading, but with custom text; when a dialog is already up, its text stays as it
     * was.
     */
    public void showLoading(String message) {
        if (getActivity() == null || isDestroyed()) return;
        if (!DialogMaker.isShowing()) {
            DialogMaker.showProgressDialog(getActivity(), null, message, true, dialog -> {
            }).setCanceledOnTouchOutside(false);
        }
    }

    public void dismissLoading() {
        if (DialogMaker.isShowing()) {
            DialogMaker.dismissProgressDialog();
        }
    }

    /**
     * An empty id falls back to the latest session's id. The scores, and the loading dialog, are
     * added only when problemSolving is non-empty; otherwise only the session id is posted.
     */
    public void evaluate(String sessionId, String problemSolving, String attitude) {

        if (TextUtils.isEmpty(sessionId)) {
            if (btrRecentContact.getLatestSession() != null) {
                sessionId = "" + btrRecentContact.getLatestSession().getSessionId();
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("sessionId", sessionId);

        if (!TextUtils.isEmpty(problemSolving)) {
            params.put("problemSolving", problemSolving);
            params.put("attitude", attitude);
            showLoading();
        }
        WebService.getService().evaluate(params).subscribe(new WebObserver<ResponseData<String>>() {
            @Override
            public void success(ResponseData<String> response) {
                if (isDestroyed()) return;
                dismissLoading();
            }

            @Override
            public void fail(ResponseData<String> response) {
                super.fail(response);
                dismissLoading();
            }
        });
    }

    /**
     * Looks up the user's queue entry for the latest session's group and stores it (null means not
     * queueing). With queue tips, it shows a warning banner with a cancel-queue link, prefixed by
     * the off-hours tip when the group is outside working time; without tips, it hides the banner.
     * The titles are refreshed afterwards.
     */
    public void getUserQueueByGroup() {
        SessionsDate sessionsDate = btrRecentContact.getLatestSession();
        if (sessionsDate == null) {
            return;
        }
        String groupId = "" + sessionsDate.getToGroupId();
        WebService.getService().getUserQueueByGroup(groupId).subscribe(new WebObserver<ResponseData<QueueByGroupData>>() {
            @Override
            public void success(ResponseData<QueueByGroupData> response) {
                if (isDestroyed()) return;
                dismissLoading();
                queueByGroupData = response.getModel();
                if (queueByGroupData == null || TextUtils.isEmpty(queueByGroupData.getTips())) {
                    topMsgPrompt.hide();
                } else {
                    // The working-time check passes no account, only the group id.
                    WebService.getService().checkUserWorkingTime(null, groupId).subscribe(new WebObserver<ResponseData<UserWorkingTimeEntity>>() {
                        @Override
                        public void success(ResponseData<UserWorkingTimeEntity> response) {
                            // During working time only the queue tips show. Example: off-hours tip
                            // "A" and queue tips "B" give "A\nB".
                            String message = response.getModel() == null || response.getModel().isWorkTime() ? queueByGroupData.getTips() : response.getModel().getTip() + "\n" + queueByGroupData.getTips();
                            topMsgPrompt.setType(TopMsgPrompt.TYPE_WARNING).setMessage(message).appendMessage("取消排队", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showCancelConnectDialog();
                                }
                            }).show();
                        }

                        @Override
                        public void fail(ResponseData<UserWorkingTimeEntity> response) {
                            super.fail(response);
                        }
                    });
                }
                // Runs after queueByGroupData is updated, so isQueueing inside the title code
                // reflects the new result.
                getUserDisplayNameMap(null);
            }
        });
    }


    @Override
    public boolean sendMessage(IMMessage message) {
        // While cached queue sending is on, the user is queueing and a system account is known,
        // the message is readdressed to that account. Its remote extension carries the queue id
        // and group id (0 without a latest session), and its local extension hides the read
        // receipt.
        if (BTR_IMService.queueCachedOpen && this.isQueueing() && !TextUtils.isEmpty(BTR_IMService.systemAccount)) {
            // The readdressing requires the SDK's message implementation class.
            IMMessageImpl iMMessageImpl = (IMMessageImpl) message;
            iMMessageImpl.setSessionId(BTR_IMService.systemAccount);

            Map<String, Object> remoteExtension = message.getRemoteExtension();
            if (remoteExtension == null) {
                remoteExtension = new HashMap<>();
            }
            // cancelQueue later removes messages by this queue id.
            remoteExtension.put("queueId", queueByGroupData.getQueueId());
            long toGroupId = btrRecentContact.getLatestSession() != null ? btrRecentContact.getLatestSession().getToGroupId() : 0;
            remoteExtension.put("groupId", toGroupId);

            Map<String, Object> localExtension = message.getLocalExtension();
            if (localExtension == null) {
                localExtension = new HashMap<>();
            }
            localExtension.put("hideReadReceipt", true);
            message.setRemoteExtension(remoteExtension);
            message.setLocalExtension(localExtension);
        }
        return super.sendMessage(message);
    }

    @Override
    public boolean sendURLStickerMessage(String to, String memeId, String memePackId) {
        // An empty recipient is rejected only while queueing. The sticker request is sent
        // independently, and the base method's result is returned.
        if (TextUtils.isEmpty(to) && this.isQueueing()) {
            Toast.makeText(getActivity(), "正在排队中", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The request holds one MEME content with the sticker id and its pack id.
        MEMERequestBody memeRequestBody = new MEMERequestBody();
        memeRequestBody.setTo(to);
        List<MEMERequestBody.MEMETypeBean> list = new ArrayList<>();
        MEMERequestBody.MEMETypeBean memeTypeBean = new MEMERequestBody.MEMETypeBean();
        memeTypeBean.setContentType("MEME");
        memeTypeBean.setMeme(memeId);
        memeTypeBean.setForm(memePackId);
        list.add(memeTypeBean);
        memeRequestBody.setContents(list);
        WebService.getService().sendUrlStickerMessage(memeRequestBody).subscribe(new WebObserver<ResponseData<Object>>() {
            @Override
            public void success(ResponseData<Object> response) {

            }

            @Override
            public void fail(ResponseData<Object> response) {
                super.fail(response);
            }
        });
        return super.sendURLStickerMessage(to, memeId, memePackId);
    }
    @Override
    public void onMoreCheckForwardButtonClick() {
        super.onMoreCheckForwardButtonClick();
        // The transfer button is shown only while connected and when the channel is 2; otherwise
        // it is hidden.
        if(isConnectingSession() &&BTR_IM.CHANNEL == 2){
            mIv_transfer.setVisibility(View.VISIBLE);
        }else{
            mIv_transfer.setVisibility(View.GONE);
        }
    }

    /**
     * 点击转发或转接按钮
     */
    @Override
    public void onForwardOrTransferClick(List<IMMessage> imMessages, boolean isForward) {
        super.onForwardOrTransferClick(imMessages, isForward);

        // The first pass only decides whether anything is checked; the second pass collects the
        // checked messages in list order.
        boolean isCheck = false;
        for (int i = 0; i < imMessages.size(); i++) {
            Map<String, Object> map = imMessages.get(i).getLocalExtension();
            if ((boolean) map.get("isCheck")) {
                isCheck = true;
            }
        }
        // 校验是否已经选好了信息内容
        if (!isCheck) {
            Toast.makeText(getActivity(), "请选择消息", Toast.LENGTH_SHORT).show();
            return;
        }
        //筛选出被勾选的消息
        List<IMMessage> checkList = new ArrayList<>();
        for (int i = 0; i < imMessages.size(); i++) {
            Map<String, Object> map = imMessages.get(i).getLocalExtension();
            if ((boolean) map.get("isCheck")) {
                checkList.add(imMessages.get(i));
            }
        }

        // Every success and failure callback below dismisses this dialog.
        showLoading();
        if (btrRecentContact.getOrganizationType() == 6) {
            if (isForward) {
                WebService.getService().getForwardHistoryPerson2("").subscribe(new WebObserver<ResponseData<PageData<List<ForwardChoosePersonEntity>>>>() {
                    @Override
                    public void success(ResponseData<PageData<List<ForwardChoosePersonEntity>>> response) {
                        if (isDestroyed()) return;
                        dismissLoading();
                        //跳转到选择人界面
                        ForwardFSChoosePersonActivity.start(getActivity(), response.getModel().getRecords(), createJsonData(checkList, isForward), isForward, ForwardChoosePersonActivity.REQUEST_CODE);
                    }

                    @Override
                    public void fail(ResponseData<PageData<List<ForwardChoosePersonEntity>>> response) {
                        super.fail(response);
                        dismissLoading();
                    }
                });
            } else {
                WebService.getService().getForwardPerson2(null).subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
                    @Override
                    public void success(ResponseData<List<ForwardChoosePersonEntity>> response) {
                        if (isDestroyed()) return;
                        dismissLoading();
                        //跳转到选择人界面
                        ForwardFSChoosePersonActivity.start(getActivity(), response.getModel(), createJsonData(checkList, isForward), isForward, ForwardChoosePersonActivity.REQUEST_CODE);
                    }

                    @Override
                    public void fail(ResponseData<List<ForwardChoosePersonEntity>> response) {
                        super.fail(response);
                        dismissLoading();
                    }
                });
            }
        } else {
            Single<ResponseData<List<ForwardChoosePersonEntity>>> personRequest;
            if (isForward) {
                personRequest = WebService.getService().getForwardHistoryPerson("");
            } else {
                personRequest = WebService.getService().getForwardCRMPerson(null);
            }
            personRequest.subscribe(new WebObserver<ResponseData<List<ForwardChoosePersonEntity>>>() {
                @Override
                public void success(ResponseData<List<ForwardChoosePersonEntity>> response) {
                    if (isDestroyed()) return;
                    dismissLoading();
                    //跳转到选择人界面
                    ForwardChoosePersonActivity.start(getActivity(), response.getModel(), createJsonData(checkList, isForward), isForward, ForwardChoosePersonActivity.REQUEST_CODE);
                }

                @Override
                public void fail(ResponseData<List<ForwardChoosePersonEntity>> response) {
                    super.fail(response);
                    dismissLoading();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the forward request restores the normal input bar and clears the list's
        // check state, whether or not the user picked anyone.
        if (requestCode == ForwardChoosePersonActivity.REQUEST_CODE) {
            mLl_bottom_forward.setVisibility(View.GONE);
            inputPanel.messageActivityBottomLayout.setVisibility(View.VISIBLE);
            messageListPanel.setDefShowCheckAttribute();
        }
    }


    /**
     * The same list and map instances are cleared and refilled by each createJsonData call, and
     * the map instance itself is returned.
     */
    private List<String> msgIdsList = new ArrayList<>();
    private List<AbbreviatedMsgEntity> abbreviatedMsgList = new ArrayList<>();
    private HashMap<String, Object> map = new HashMap<>();

    /**
     * Builds the forward/transfer payload: the server ids of every checked message, a summary of
     * at most the first three (sender nick plus a type label) and the first and last times.
     * Transfers also carry the source account and group. The list must hold at least one message.
     * Example: five checked messages give five ids and three summary entries.
     */
    public HashMap<String, Object> createJsonData(List<IMMessage> checkList, boolean isForward) {
        abbreviatedMsgList.clear();
        msgIdsList.clear();
        for (IMMessage imMessage : checkList) {
            msgIdsList.add(imMessage.getServerId() + "");
        }
        if (checkList.size() == 1) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(0).getFromNick(), parseMsgType(checkList.get(0))));
        } else if (checkList.size() == 2) {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(0).getFromNick(), parseMsgType(checkList.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(1).getFromNick(), parseMsgType(checkList.get(1))));
        } else {
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(0).getFromNick(), parseMsgType(checkList.get(0))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(1).getFromNick(), parseMsgType(checkList.get(1))));
            abbreviatedMsgList.add(new AbbreviatedMsgEntity(checkList.get(2).getFromNick(), parseMsgType(checkList.get(2))));
        }

        //时间是毫秒，需要转化一下
        firstDateStr = millis2String(checkList.get(checkList.size() - 1).getTime());  //第一条
        lastDateStr = millis2String(checkList.get(0).getTime());//最后一条

        map.put("msgIds", msgIdsList);
        map.put("abbreviatedMsg", abbreviatedMsgList);
        map.put("firstDate", firstDateStr);
        map.put("lastDate", lastDateStr);
        // For a transfer, the source account is sessionId when it is set. Otherwise it is the
        // target of the current session, then of the last history session, then of the current
        // queue's session. The latest session must exist for fromGroupId.
        if (!isForward) {
            String fromAccount = null;
            if (TextUtils.isEmpty(sessionId)) {
                SessionsDate currSession = btrRecentContact.getCurrentSession();

                if (currSession != null && !TextUtils.isEmpty(btrRecentContact.getCurrentSession().getTo())) {
                    currSession = btrRecentContact.getCurrentSession();
                } else if (btrRecentContact.getHistorySessions() != null && !btrRecentContact.getHistorySessions().isEmpty()) {
                    currSession = btrRecentContact.getHistorySessions().get(btrRecentContact.getHistorySessions().size() - 1);
                } else if (btrRecentContact.getCurrentQueue() != null) {
                    currSession = btrRecentContact.getCurrentQueue().getSessionsDate();
                } else {
                    currSession = null;
                }
                if (currSession != null) {
                    fromAccount = currSession.getTo();
                }
            } else {
                fromAccount = sessionId;
            }
            map.put("from", fromAccount);
            map.put("fromGroupId", btrRecentContact.getLatestSession().getToGroupId() + "");
        }
        return map;
    }

    /**
     * Gives a bracketed label for each media and custom attachment type. Text messages return
     * their own content, and anything unmatched, including unknown custom attachments, gets the
     * generic label.
     */
    private String parseMsgType(IMMessage imMessage) {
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
            if (imMessage.getAttachment() instanceof OrderAttachment) {
                return "[订单消息]";
            } else if (imMessage.getAttachment() instanceof QueueMessageAttachment) {
                return "[排队消息]";
            } else if (imMessage.getAttachment() instanceof ForwardAttachment) {
                return "[转发消息]";
            } else if (imMessage.getAttachment() instanceof AutoAttachment) {
                return "[自动回复]";
            } else if (imMessage.getAttachment() instanceof QuoteAttachment) {
                return "[引用消息]";
            } else if (imMessage.getAttachment() instanceof TransferTargetAttachment) {
                return "[转接前沟通记录]";
            } else if (imMessage.getAttachment() instanceof MEMEAttachment) {
                return "[表情]";
            }
        }
        return "[消息]";
    }

    /**
     * Formats in the device's default time zone with the pattern yyyy-MM-dd HH:mm:ss; a new
     * formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private String millis2String(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return fmt.format(date);
    }

    protected void registerCustomMessageObserver(boolean register) {
        // Adds or removes the notification observer on the shared custom-notification observable,
        // depending on the flag.
        BTR_IM.addCustomNotificationObervable(myCustomNotificationObserver, register);
    }

    public interface OnEstablishStatusListener {
        void onRefreshPhone();
    }

    /**
     * Returns the live contact object, so a caller sees and shares every change this fragment
     * makes to it.
     */
    public BtrRecentContact getBtrRecentContact() {
        return btrRecentContact;
    }

}
