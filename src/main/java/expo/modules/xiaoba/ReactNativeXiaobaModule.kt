/*
 * Connects the React Native side to the IM library. OnCreate initialises IM and registers a
 * helper's observers, the JavaScript functions forward to BTR_IM_Util or start screens, and
 * OnDestroy unregisters the same observer instances. Screens start from the current Activity when
 * one exists and fall back to the React context otherwise. Login is the one asynchronous call, and
 * it settles its promise from the IM callback.
 */
package expo.modules.xiaoba

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.dorvorix.app.im.BTR_IM
import com.dorvorix.app.im.main.NoticeActivity
import com.dorvorix.app.im.question.QuestionListActivity
import com.dorvorix.app.im.session.activity.WebViewActivity
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgServiceObserve

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The Expo module that the React Native app loads: it brings up IM once, wraps BTR_IM_Util's calls
 * as JavaScript functions, turns IM custom notifications into system notifications, sends
 * "onRefresh" when recent contacts or messages change, and declares ReactNativeXiaobaView.
 */
class ReactNativeXiaobaModule : Module() {
    companion object {
        /**
         * Asks BTR_IM on every call; nothing is cached here.
         */
        fun isLogin(): Boolean = BTR_IM.getLoginInfo() != null
    }

    /**
     * Kept so OnDestroy can unregister exactly the observer objects that OnCreate registered; null
     * before OnCreate and after OnDestroy.
     */
    private var helper: ReactNativeXiaobaHelper? = null

    /**
     * Throws if React has no context yet, because the non-null assertion fails.
     */
    private val context: Context
        get() = appContext.reactContext!!

    // Screens and the loading dialog need an Activity; QuestionListActivity.start adds no NEW_TASK.
    private val activityContext: Context
        get() = appContext.currentActivity ?: context

    override fun definition() = ModuleDefinition {
        Name("ReactNativeXiaoba")

        Events("onRefresh")

        OnCreate {
            // IM is set up before any observer is registered below.
            ReactNativeXiaobaUtils.initIM(context.applicationContext as Application)
            val h = ReactNativeXiaobaHelper()
            h.setOnRefreshListener(object : ReactNativeXiaobaHelper.OnRefreshListener {
                override fun onRefresh() {
                    // An empty Bundle: the event carries no data and only tells JavaScript to
                    // reload.
                    sendEvent("onRefresh", Bundle())
                }

                override fun onCustomNotification(title: String, childTitle: String, content: String, notificationId: Int, number: Int) {
                    NotificationHelper.show(context, title, childTitle, content, notificationId, number)
                }
            })
            val observe = NIMClient.getService(MsgServiceObserve::class.java)
            observe.observeRecentContact(h.recentContactObserver, true)
            observe.observeReceiveMessage(h.messageReceiverObserver, true)
            helper = h
        }

        OnDestroy {
            // With no helper, OnCreate never finished and there is nothing to unregister; passing
            // false removes each observer.
            helper?.let { h ->
                val observe = NIMClient.getService(MsgServiceObserve::class.java)
                observe.observeRecentContact(h.recentContactObserver, false)
                observe.observeReceiveMessage(h.messageReceiverObserver, false)
                observe.observeCustomNotification(h.customNotificationObserver, false)
            }
            // Cleared so a second destroy finds no helper.
            helper = null
        }

        Function("isLogin") { isLogin() }

        Function("setIMAppKey") { appKey: String -> BTR_IM_Util.setIMAppKey(appKey) }

        Function("setHost") { host: String -> BTR_IM_Util.setHost(host) }

        Function("setChannel") { channel: Int -> BTR_IM_Util.setChannel(channel) }

        AsyncFunction("login") { account: String, token: String, promise: Promise ->
            BTR_IM_Util.login(account, token, object : RequestCallback<LoginInfo> {
                // Resolves with the account from LoginInfo, or with null when the callback gives
                // none.
                override fun onSuccess(param: LoginInfo?) {
                    promise.resolve(param?.account)
                }

                override fun onFailed(code: Int) {
                    // The failure code becomes part of the message, under the fixed code
                    // LOGIN_FAILED.
                    promise.reject("LOGIN_FAILED", "登录失败: $code", null)
                }

                override fun onException(exception: Throwable?) {
                    promise.reject("LOGIN_ERROR", exception?.message, exception)
                }
            })
        }

        Function("logout") { BTR_IM_Util.logout() }

        // jsonData is the payload (a JSON object's text) the question-category screen reads as JSON_DATA.
        Function("openRecentContactsActivity") { openQuestionList: Boolean, jsonData: String?, activityMenuId: Int? ->
            val extras = Intent()
            // When JavaScript passes no payload, the extra is left out rather than set to null.
            if (jsonData != null) {
                extras.putExtra(QuestionListActivity.JSON_DATA, jsonData)
            }
            // With no menu id the shorter overload is called, instead of passing a default value.
            if (activityMenuId == null) {
                BTR_IM_Util.openRecentContactsActivity(activityContext, extras, openQuestionList)
            } else {
                BTR_IM_Util.openRecentContactsActivity(activityContext, extras, openQuestionList, activityMenuId)
            }
        }

        // Passes currentActivity as it is, with no fallback to the React context, so it may be
        // null.
        Function("showLoading") { BTR_IM_Util.showLoading(appContext.currentActivity) }

        Function("dismissLoading") { BTR_IM_Util.dismissLoading() }

        Function("openNoticeActivity") { NoticeActivity.start(activityContext, null) }

        Function("openWebViewActivity") { url: String -> WebViewActivity.startWebViewActivityWithURL(activityContext, url) }

        View(ReactNativeXiaobaView::class) {
            Prop("name") { view: ReactNativeXiaobaView, name: String -> view.setName(name) }
            // Runs after each batch of prop updates; the result of getView is not used.
            OnViewDidUpdateProps { view: ReactNativeXiaobaView -> view.getView() }
        }
    }
}
