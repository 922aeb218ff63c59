package com.dorvorix.app.im;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorvorix.app.im.entity.BtrOriginationTypeEntity;
import com.dorvorix.app.im.main.RecentContactsActivity;
import com.dorvorix.app.im.preference.Preferences;
import com.dorvorix.app.im.question.QuestionListActivity;
import com.dorvorix.app.im.session.SessionHelper;
import com.dorvorix.app.im.session.extension.ForwardAttachment;
import com.dorvorix.app.im.session.viewholder.MsgViewHolderForward;
import com.dorvorix.app.im.utils.ToastUtils;
import com.dorvorix.app.im.webservice.WebService;
import com.dorvorix.app.im.webservice.observer.WebObserver;
import com.dorvorix.app.im.webservice.response.ResponseData;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderFactory;
import com.netease.nim.uikit.common.util.log.LogUtil;
import com.netease.nim.uikit.impl.NimUIKitImpl;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.mixpush.MixPushConfig;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.model.CustomNotification;

import java.util.Observable;
import java.util.Observer;

/**
 * Static facade over the IM SDK, the UI kit and the business server.
 */
public class BTR_IM {

    /** App variant: "merchant" selects the merchant chats and routes. */
    public static String APP_FLAG = "";
    /** Channel id, sent as "source". */
    public static int CHANNEL;
    /** Drawable of the outgoing-message bubble. */
    public static int messageRightBackground;

    /** Content "type" of the custom notification that announces a fulfilment notice. */
    public static final String FULFILLMENT_NOTIFICATION_TYPE = "FULFILLMENT";

    /** Unread count of fulfilment notices; observers get the new count. */
    public static class UnreadCountObservable extends Observable {
        private int unreadCount;

        public int getUnreadCount() {
            return unreadCount;
        }

        void increase() {
            unreadCount++;
            setChanged();
            notifyObservers(unreadCount);
        }

        public void clearUnreadCount() {
            unreadCount = 0;
            setChanged();
            notifyObservers(unreadCount);
        }
    }

    /** Hands each IM custom notification to its observers. */
    private static class CustomNotificationObservable extends Observable {
        void post(CustomNotification notification) {
            setChanged();
            notifyObservers(notification);
        }
    }

    public static UnreadCountObservable fulfillmentMessageUnreadCountObervable = new UnreadCountObservable();
    private static final CustomNotificationObservable customNotificationObservable = new CustomNotificationObservable();

    private static final com.netease.nimlib.sdk.Observer<CustomNotification> customNotificationObserver = notification -> {
        customNotificationObservable.post(notification);
        if (!TextUtils.isEmpty(notification.getContent())) {
            try {
                JSONObject content = JSON.parseObject(notification.getContent());
                if (content != null && FULFILLMENT_NOTIFICATION_TYPE.equals(content.getString("type"))) {
                    fulfillmentMessageUnreadCountObervable.increase();
                }
            } catch (Exception e) {
                LogUtil.e("customNotificationObserver", e.getMessage());
            }
        }
    };

    /** Base URL of the business server that WebService calls. */
    public static void setHost(String host) {
        WebService.setHost(host);
    }

    /** The current IM login, null when logged out. */
    public static LoginInfo getLoginInfo() {
        return NIMClient.getService(AuthService.class).getLoginInfo();
    }

    /**
     * Brings up the SDK (vendor push config included), the project's message rows and toasts.
     */
    public static void init(Context context, MixPushConfig config) {
        NIMClient.init(context, config);
        if (messageRightBackground != 0) {
            NimUIKitImpl.getOptions().messageRightBackground = messageRightBackground;
        }
        SessionHelper.init();
        MsgViewHolderFactory.register(ForwardAttachment.class, MsgViewHolderForward.class);
        if (context != null) {
            ToastUtils.init(context);
        }
        MsgServiceObserve observe = NIMClient.getService(MsgServiceObserve.class);
        observe.observeCustomNotification(customNotificationObserver, false);
        observe.observeCustomNotification(customNotificationObserver, true);
    }

    /**
     * IM login. On success the account's organization type is stored (the recent-session merge
     * reads it), then the system account and the URL stickers are loaded and the callback runs.
     */
    public static void login(String account, String token, String appKey, RequestCallback<LoginInfo> callback) {
        NIMClient.getService(AuthService.class).login(new LoginInfo(account, token, appKey), new RequestCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo info) {
                Preferences.saveUserAccount(info.getAccount());
                BTR_IMService.queryAccountByAccId().subscribe(new WebObserver<ResponseData<BtrOriginationTypeEntity>>() {
                    @Override
                    public void success(ResponseData<BtrOriginationTypeEntity> responseData) {
                        if (responseData.getModel() != null) {
                            Preferences.saveOrganizationType(responseData.getModel().getOrganizationType());
                        }
                        loggedIn(info, callback);
                    }

                    @Override
                    public void fail(ResponseData<BtrOriginationTypeEntity> responseData) {
                        super.fail(responseData);
                        loggedIn(info, callback);
                    }
                });
            }

            @Override
            public void onFailed(int code) {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }

            @Override
            public void onException(Throwable exception) {
                if (callback != null) {
                    callback.onException(exception);
                }
            }
        });
    }

    private static void loggedIn(LoginInfo info, RequestCallback<LoginInfo> callback) {
        BTR_IMService.querySystemAccount(null);
        BTR_IMService.loadURLStickerData();
        if (callback != null) {
            callback.onSuccess(info);
        }
    }

    public static void logout() {
        NIMClient.getService(AuthService.class).logout();
        fulfillmentMessageUnreadCountObervable.clearUnreadCount();
    }

    public static void addCustomNotificationObervable(Observer observer, boolean register) {
        if (register) {
            customNotificationObservable.addObserver(observer);
        } else {
            customNotificationObservable.deleteObserver(observer);
        }
    }

    public static void addFulfillmentMessageUnreadCountObervable(Observer observer, boolean register) {
        if (register) {
            fulfillmentMessageUnreadCountObervable.addObserver(observer);
        } else {
            fulfillmentMessageUnreadCountObervable.deleteObserver(observer);
        }
    }

    /** Total unread count: the IM messages' plus the fulfilment notices'. */
    public static int getUnreadCount() {
        return NIMClient.getService(MsgService.class).getTotalUnreadCount() + fulfillmentMessageUnreadCountObervable.getUnreadCount();
    }

    /**
     * Opens the recent-contacts screen with the extras (its menu comes from "ACTIVITY_MENU_ID"), or
     * the question-category screen when openQuestionList is set.
     */
    public static void openRecentContactsActivity(Context context, Intent extras, boolean openQuestionList) {
        if (openQuestionList) {
            QuestionListActivity.start(context, extras);
        } else {
            RecentContactsActivity.start(context, extras);
        }
    }
}
