/*
 * Connects NIM message events to a single OnRefreshListener. Constructing an instance registers
 * customNotificationObserver with MsgServiceObserve. From then on, each custom notification that
 * carries a push payload is turned into title, text, raw content, id and badge number and passed
 * to onCustomNotification. The recent-contact and message observers log and then call onRefresh.
 * Events that arrive while no listener is set are dropped.
 */
package expo.modules.xiaoba

import android.util.Log

import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact

class ReactNativeXiaobaHelper() {
    var mOnRefreshListener: OnRefreshListener? = null

    var recentContactObserver = Observer<List<RecentContact>> { recentContacts: List<RecentContact>? ->
        Log.e("Tag", "消息状态--------------")
        mOnRefreshListener?.onRefresh()
    }

    var messageReceiverObserver = Observer<List<IMMessage>> { imMessages: List<IMMessage>? ->
        Log.e("Tag", "接收到消息--------------")
        mOnRefreshListener?.onRefresh()
    }

    var customNotificationObserver: Observer<CustomNotification> =
        Observer<CustomNotification> { customNotification: CustomNotification ->
            if (customNotification.pushPayload != null && mOnRefreshListener != null) {
                // A missing payload key turns into the text "null" through String.valueOf, so the
                // title and text show "null". For pushId and pushBadge, parseInt then throws
                // NumberFormatException, as it does for any non-numeric value.
                mOnRefreshListener!!.onCustomNotification(
                    java.lang.String.valueOf(customNotification.pushPayload["pushTitle"]),
                    java.lang.String.valueOf(customNotification.pushPayload["pushContent"]),
                    customNotification.content,
                    Integer.parseInt(java.lang.String.valueOf(customNotification.pushPayload["pushId"])),
                    Integer.parseInt(java.lang.String.valueOf(customNotification.pushPayload["pushBadge"]))
                )
            }
        }

    init {
        // The second argument true registers the observer; the same call with false unregisters
        // it.
        NIMClient.getService(MsgServiceObserve::class.java).observeCustomNotification(customNotificationObserver, true)
    }

    interface OnRefreshListener {
        fun onRefresh()
        fun onCustomNotification(title: String, childTitle: String, content: String, notificationId: Int, number: Int)
    }

    fun setOnRefreshListener(onRefreshListener: OnRefreshListener) {
        mOnRefreshListener = onRefreshListener
    }
}
