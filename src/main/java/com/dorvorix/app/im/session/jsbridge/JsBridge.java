/*
 * Lets a WebView page close its host activity or open a chat session, through methods the page
 * calls from JavaScript. sessionEstablish reads a JSON payload and loads the recent contacts. From
 * that it picks a route: a check of the server's current sessions, group distribution, supplier
 * distribution, or session routing. The group and session-routing routes end in an establish
 * request, then a reload of recent contacts, then a message activity for the matched contact, and
 * then the host activity is finished. Every callback reads the activity given at construction, and
 * every network step is an asynchronous subscription, so nothing is returned to the page.
 */
package com.dorvorix.app.im.session.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.dorvorix.app.im.BTR_IM;
import com.dorvorix.app.im.BTR_IMService;
import com.dorvorix.app.im.BTR_IM_UI;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.entity.BtrRecentContact;
import com.dorvorix.app.im.main.helper.UnreadMessageCountHelper;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.activity.BtrFSP2PMessageActivity;
import com.dorvorix.app.im.session.activity.BtrP2PMessageActivity;
import com.dorvorix.app.im.ui.ToolBarStyle;
import com.dorvorix.app.im.utils.LoadingUtil;
import com.dorvorix.app.im.view.dialog.OnlineStatusDialog;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.EstablishData;
import com.dorvorix.app.im.webservice.response.GroupData;
import com.dorvorix.app.im.webservice.response.RecentSession;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.dorvorix.app.im.webservice.response.SessionRouteEntity;
import com.dorvorix.app.im.webservice.response.SessionsDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsBridge {
    /**
     * Package-private host activity, used as the context for toasts, the route dialog, the loading
     * indicator and the message activities it starts, and finished once navigation has begun.
     */
    Activity activity;
    private WebView mWebView;

    public JsBridge(Activity activity, WebView mWebView) {
        this.activity = activity;
        this.mWebView = mWebView;
    }

    @JavascriptInterface
    public void closePage() {
        // A null activity, or one that is already finishing, is left alone, so repeated calls from
        // the page do nothing.
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @JavascriptInterface
    public void sessionEstablish(String json) {
        try {
            // Malformed JSON throws here and lands in the empty catch below, so the page gets no
            // feedback and no navigation happens.
            JSONObject jsonObject = JSON.parseObject(json);

            // Everything after this runs in the callback once the recent contacts are loaded, so
            // the lookup below works on that list.
            BTR_IMService.getClientRecentSession().subscribe(recentList -> {
                String accId = jsonObject.getString("accId");
                BtrRecentContact recentContact = null;
                // Only postType is put in the extras, and only the supplier route reads the intent
                // that carries them.
                HashMap<String, Object> extras = new HashMap<>();
                String postType = jsonObject.getString("postType");
                extras.put("postType", postType);
                // An empty or missing accId skips the search, so recentContact stays null and the
                // choice below falls into the else branch.
                if (!TextUtils.isEmpty(accId)) {
                    for(BtrRecentContact contact:recentList){
                        // A groupId that is missing or 0 matches on recipient alone; any other
                        // value needs both recipient and group to match. For example, accId "a"
                        // with groupId 12 skips a contact sent to "a" in group 0 and matches one
                        // sent to "a" in group 12.
                        if (jsonObject.getLong("groupId")==null||(jsonObject.getLong("groupId")!=null&&jsonObject.getLong("groupId").longValue()==0)) {
                            if (accId.equals(contact.getLatestSession().getTo())) {
                                recentContact = contact;
                                break;
                            }
                        }else{
                            if (accId.equals(contact.getLatestSession().getTo())&&jsonObject.getLong("groupId").longValue()==contact.getLatestSession().getToGroupId()) {
                                recentContact = contact;
                                break;
                            }
                        }
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("ESTABLISH_DATA", extras);
                // Only an existing ungrouped contact whose organization type is 6 takes this
                // branch, which asks the server for the current sessions with names.
                if (recentContact != null && recentContact.getLatestSession().getToGroupId() == 0&&recentContact.getOrganizationType()==6) {
                    WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
                        @Override
                        public void success(ResponseData<RecentSession> responseData) {
                            // 1 if the account already has a current session, otherwise 0
                            int findCount = 0;
                            if (responseData.getModel()!=null&&responseData.getModel().getCurrentSessions()!=null) {
                                List<SessionsDate> sessions = responseData.getModel().getCurrentSessions();
                                // The loop does not break, so findCount stays 1 after any match,
                                // even with duplicates.
                                for (int i = 0; i < sessions.size(); i++) {
                                    if (accId.equals(sessions.get(i).getTo())) {
                                        findCount = 1;
                                    }
                                }
                            }
                            // With no current session the call is routed with group 0; a null
                            // model also ends here, so getModel() is not read in the else branch
                            // when it is null.
                            if (findCount == 0) {
                                sessionRoute(accId, 0, postType);
                            }  else {
                                startFSMessageActivity(accId, responseData.getModel().getGroupId(), postType);
                            }
                        }
                    });
                } else {
                    // Only null is tested here, so an explicit groupId of 0 with no matched
                    // contact still takes this branch and can call distributeToGroup(0).
                    if (jsonObject.getLong("groupId")!=null) {
                        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
                            @Override
                            public void success(ResponseData<BtrOriginationTypeEntity> responseData) {
                                // A null model ends the flow silently; an organization type other
                                // than 6 goes through group distribution, and type 6 goes through
                                // session routing with the page's groupId.
                                if (responseData.getModel()!=null) {
                                    if(responseData.getModel().getOrganizationType()!=6) {
                                        distributeToGroup(jsonObject.getLong("groupId"));
                                    }else{
                                        sessionRoute(accId, jsonObject.getLong("groupId"), postType);
                                    }
                                }
                            }

                            @Override
                            public void fail(ResponseData<BtrOriginationTypeEntity> responseData) {
                                super.fail(responseData);
                            }
                        });
                    }else if(jsonObject.getLong("supplierId")!=null){
                        distributeToSupplier(jsonObject.getLong("supplierId"), accId, intent);
                    }else{
                        // With neither id present, the code runs the same current-session check as
                        // the organization-type-6 branch above.
                        WebService.getService().getClientRecentSessionWithName().subscribe(new WebObserver<ResponseData<RecentSession>>() {
                            @Override
                            public void success(ResponseData<RecentSession> responseData) {
                                // 1 if the account already has a current session, otherwise 0
                                int findCount = 0;
                                if (responseData.getModel()!=null&&responseData.getModel().getCurrentSessions()!=null) {
                                    List<SessionsDate> sessions = responseData.getModel().getCurrentSessions();
                                    for (int i = 0; i < sessions.size(); i++) {
                                        if (accId.equals(sessions.get(i).getTo())) {
                                            findCount = 1;
                                        }
                                    }
                                }
                                if (findCount == 0) {
                                    sessionRoute(accId, 0, postType);
                                }  else {
                                    startFSMessageActivity(accId, responseData.getModel().getGroupId(), postType);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Continues only when the account query returns a non-null model, though it reads nothing from
     * that model. The route request always sends postType "history", while the postType argument
     * is passed on to startFSMessageActivity.
     */
    private void sessionRoute(String accId, long groupId, String postType) {
        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> responseData) {
                if (responseData.getModel()!=null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("fromAccId", BTR_IM.getLoginInfo().getAccount());
                    params.put("toAccId", accId);
                    // A group of 0 is sent as an empty string, not the number 0.
                    params.put("toGroupId", groupId == 0 ? "" : groupId);
                    params.put("postType", "history");
                    WebService.getService().sessionRoute(params)
                            .subscribe(new WebObserver<ResponseData<SessionRouteEntity>>() {
                                @Override
                                public void success(ResponseData<SessionRouteEntity> responseData) {
                                    // When the server reports several users to choose from, a
                                    // dialog lets the user pick one; both buttons open the session
                                    // of the chosen entry with its own group id.
                                    if (responseData.getModel()!=null&&responseData.getModel().isMoreSelectUser()) {
                                        OnlineStatusDialog dialog = new OnlineStatusDialog(activity, responseData.getModel());
                                        dialog.setOnOnlineStatusClickListener(new OnlineStatusDialog.OnOnlineStatusClickListener() {
                                            @Override
                                            public void onContinueClick(SessionRouteEntity.ConnectUsersEntity data) {
                                                startFSMessageActivity(data.getAccId(), data.getGroupId(), postType);
                                            }

                                            @Override
                                            public void onCustomerClick(SessionRouteEntity.ConnectUsersEntity data) {
                                                startFSMessageActivity(data.getAccId(), data.getGroupId(), postType);
                                            }
                                        });
                                        dialog.show();

                                    } else {
                                        // Otherwise the first connect user is opened. With no
                                        // model or an empty list, the original accId is used with
                                        // group 0.
                                        if (responseData.getModel()!=null&&responseData.getModel().getConnectUsers()!=null&&responseData.getModel().getConnectUsers().size()>0) {
                                            startFSMessageActivity(responseData.getModel().getConnectUsers().get(0).getAccId(),
                                                    responseData.getModel().getConnectUsers().get(0).getGroupId(), postType);
                                        } else {
                                            startFSMessageActivity(accId, 0, postType);
                                        }
                                    }
                                }

                                @Override
                                public void fail(ResponseData<SessionRouteEntity> responseData) {
                                    super.fail(responseData);
                                }
                            });
                }
            }
        });
    }

    /**
     * Registers the session with the server, then opens the first recent contact addressed to the
     * target. A groupId of 0 is sent as an empty toGroupId.
     */
    private void startFSMessageActivity(String to, long groupId, String postType) {
        UserInfoHelper.getUserName(to);

        Map<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("source", BTR_IM.CHANNEL);
        params.put("to", to);
        params.put("toGroupId", groupId == 0 ? "" : groupId);
        params.put("postType", postType);
        WebService.getService().establish(params)
                .subscribe(new WebObserver<ResponseData<EstablishData>>() {
                    @Override
                    public void success(ResponseData<EstablishData> responseData) {
                        BTR_IMService.getClientRecentSession().subscribe(recentList -> {
                            // Code 5 shows the server message and stops without navigating; this
                            // test runs only after the recent contacts have loaded.
                            if (responseData.getModel().getCode() == 5) {
                                Toast.makeText(activity, responseData.getModel().getMsg(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            for (BtrRecentContact contact : recentList) {
                                // Matches on recipient alone, ignoring the group, and opens the
                                // first such contact with the flag set to true. Finishing the host
                                // afterwards takes the web page out of the back stack.
                                if (contact.getLatestSession().getTo().equals(to)) {
                                    ToolBarStyle style = new ToolBarStyle();
                                    style.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                    UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                    BtrFSP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), style, true);
                                    activity.finish();
                                    break;
                                }
                            }
                        });
                    }

                    @Override
                    public void fail(ResponseData<EstablishData> responseData) {
                        super.fail(responseData);
                    }
                });
    }

    /**
     * Confirms that the account query gives a non-null model, then asks the server to assign the
     * logged-in user to the group. The accId and group id in the reply become the target, opened
     * with postType "history".
     */
    private void distributeToGroup(long groupId) {
        BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
            @Override
            public void success(ResponseData<BtrOriginationTypeEntity> responseData) {
                if(responseData.getModel()!=null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("accId", BTR_IM.getLoginInfo().getAccount());
                    params.put("groupId", groupId);
                    WebService.getService().distributeToGroup(params)
                            .subscribe(new WebObserver<ResponseData<GroupData>>() {
                                @Override
                                public void success(ResponseData<GroupData> responseData) {
                                    if (responseData.getModel() != null) {
                                        startP2PMessageActivity(responseData.getModel().getAccId(), responseData.getModel().getGroupId(), "history");
                                    }
                                }

                                @Override
                                public void fail(ResponseData<GroupData> responseData) {
                                    super.fail(responseData);
                                }
                            });
                }
            }
        });
    }

    /**
     * Sends the same establish request as startFSMessageActivity, but code 4 only shows a toast
     * and keeps going, while code 5 shows a toast and stops.
     */
    private void startP2PMessageActivity(String to,long groupId,String postType){
        UserInfoHelper.getUserName(to);

        Map<String, Object> params = new HashMap<>();
        params.put("from", BTR_IM.getLoginInfo().getAccount());
        params.put("source", BTR_IM.CHANNEL);
        params.put("to", to);
        params.put("toGroupId", groupId == 0 ? "" : groupId);
        params.put("postType", postType);
        WebService.getService().establish(params)
                .subscribe(new WebObserver<ResponseData<EstablishData>>() {
                    @Override
                    public void success(ResponseData<EstablishData> responseData) {
                        if (responseData.getModel().getCode() == 5) {
                            Toast.makeText(activity, responseData.getModel().getMsg(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (responseData.getModel().getCode() == 4) {
                            Toast.makeText(activity, responseData.getModel().getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        BTR_IMService.getClientRecentSession().subscribe(recentList -> {
                            for (BtrRecentContact contact : recentList) {
                                // Unlike the FS variant, both the recipient and the group id must
                                // match the established target.
                                if (contact.getLatestSession().getTo().equals(to) && groupId == contact.getLatestSession().getToGroupId()) {
                                    ToolBarStyle style = new ToolBarStyle();
                                    style.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                    UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                    // The last flag is true only when the establish code was 0, so
                                    // a code-4 reply opens the session with it set to false.
                                    BtrP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), style, responseData.getModel().getCode() == 0);
                                    activity.finish();
                                    return;
                                }
                            }
                            // With no direct match, the user's current queue is loaded first, and
                            // the search then runs over the sorted contact list.
                            BTR_IMService.getUserCurrentQueue(recentList)
                                    .subscribe(queueLoaded -> {
                                        if (queueLoaded) {
                                            BtrRecentContact contact = null;
                                            List<BtrRecentContact> contactList = BTR_IMService.sortedRecentContactList(recentList);
                                            for (BtrRecentContact candidate : contactList) {
                                                // Takes the first sorted contact in the same group
                                                // whatever its recipient. If the queue fails to load
                                                // or no contact matches, nothing opens and the host
                                                // stays open.
                                                if (groupId == candidate.getLatestSession().getToGroupId()) {
                                                    contact = candidate;
                                                    break;
                                                }
                                            }
                                            if (contact == null) {
                                                return;
                                            }
                                            ToolBarStyle style = new ToolBarStyle();
                                            style.titleString = BTR_IM_UI.getBtrSessionTitle(contact);
                                            UnreadMessageCountHelper.clearUnreadCount(contact.getUnreadSessionIds());
                                            BtrP2PMessageActivity.start(activity, contact, SessionHelper.getP2pCustomization(), style, responseData.getModel().getCode() == 0);
                                            activity.finish();
                                        }
                                    });
                        });
                    }

                    @Override
                    public void fail(ResponseData<EstablishData> responseData) {
                        super.fail(responseData);
                    }
                });

    }

    /**
     * Public, and shows a loading indicator before the request. The indicator is dismissed here
     * only on a null model or on failure; on success the group id, supplier accId and extras
     * intent go to BTR_IMService.startBtrP2PMessageActivity, and this method leaves the indicator
     * showing.
     */
    public void distributeToSupplier(long supplierId, String supplierAccId, Intent extra) {
        LoadingUtil.showLoading(activity);
        Map<String, Object> params = new HashMap<>();
        params.put("accId", BTR_IM.getLoginInfo().getAccount());
        params.put("supplierId", supplierId);
        WebService.getService().distributeToSupplier(params)
                .subscribe(new WebObserver<ResponseData<GroupData>>() {
                    @Override
                    public void success(ResponseData<GroupData> responseData) {
                        if (responseData.getModel() != null) {
                            BTR_IMService.startBtrP2PMessageActivity(activity, responseData.getModel().getGroupId(), supplierAccId, true, extra);
                        } else {
                            LoadingUtil.dismissLoading();
                        }
                    }

                    @Override
                    public void fail(ResponseData<GroupData> responseData) {
                        super.fail(responseData);
                        LoadingUtil.dismissLoading();
                    }
                });
    }
}
