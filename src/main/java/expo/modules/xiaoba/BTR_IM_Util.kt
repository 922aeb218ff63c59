/*
 * Wraps the IM layer in static calls that a host app makes in a set order: setIMAppKey, setHost
 * and setChannel store settings, and init records the menu id and the icon resource ids on the
 * toolbar-button classes before starting BTR_IM with the push config. login reads the stored
 * appKey when it is called, so the key must be set first. Both openRecentContactsActivity
 * overloads tag an extras Intent with ACTIVITY_MENU_ID and open a screen only while BTR_IM reports
 * login info. showLoading and dismissLoading share the single DialogMaker progress dialog.
 */
package expo.modules.xiaoba

import android.content.Context
import android.content.Intent

import com.netease.nim.uikit.api.wrapper.NimToolBarOptions
import com.netease.nim.uikit.common.ui.dialog.DialogMaker
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.mixpush.MixPushConfig
import com.dorvorix.app.im.BTR_IM
import com.dorvorix.app.im.question.QuestionListActivity
import com.dorvorix.app.im.ui.OptionsButtonClose
import com.dorvorix.app.im.ui.OptionsButtonHistory
import com.dorvorix.app.im.ui.OptionsButtonPhone

open class BTR_IM_Util {
    companion object {

        var appKey: String? = ""
        /**
         * init writes this value and the three-argument openRecentContactsActivity reads it; it
         * stays 0 until init has run.
         */
        var activity_menu_id = 0

        fun setIMAppKey(imAppKey: String){
            appKey = imAppKey
        }

        @JvmOverloads
        fun setHost(host: String) {
            BTR_IM.setHost(host)
        }

        fun  setChannel(channel: Int){
            BTR_IM.CHANNEL = channel
        }

        @JvmOverloads
        fun  init(context: Context?,buttonCloseIconId: Int,buttonHistoryIconId: Int,navigate_id: Int,
                  activity_menu_id: Int,pushConfig: MixPushConfig?) {
            // The parameter has the same name and hides the field, so `this.` is needed to write
            // the companion field.
            this.activity_menu_id = activity_menu_id
            OptionsButtonPhone.phone = R.mipmap.phone
            OptionsButtonPhone.phone_no = R.mipmap.phone_no
            OptionsButtonClose.customIconId = buttonCloseIconId
            OptionsButtonHistory.customIconId = buttonHistoryIconId

            BTR_IM.init(context,pushConfig)
            NimToolBarOptions.NAVIGATE_ID = navigate_id
        }

        @JvmOverloads
        fun openRecentContactsActivity(context: Context?, extras: Intent?, openQuestionList: Boolean) {
            // Kotlin parameters are read-only, so a local copy lets a null extras be swapped for a
            // new empty Intent.
            var extras = extras
            if (extras == null) {
                extras = Intent()
            }
            extras.putExtra("ACTIVITY_MENU_ID", activity_menu_id)
            // Without login info the call does nothing, even though the extras were already
            // tagged.
            if (BTR_IM.getLoginInfo() != null) {
                if (openQuestionList) {
                    QuestionListActivity.start(context, extras)
                } else {
                    BTR_IM.openRecentContactsActivity(context, extras, openQuestionList)
                }
            }
        }

        /**
         * Same flow as above, but it puts the caller's menu id into the extras instead of the one
         * that init stored.
         */
        fun openRecentContactsActivity(context: Context?, extras: Intent?, openQuestionList: Boolean,activity_menu_id: Int) {
            var extras = extras
            if (extras == null) {
                extras = Intent()
            }
            extras.putExtra("ACTIVITY_MENU_ID", activity_menu_id)
            if (BTR_IM.getLoginInfo() != null) {
                if (openQuestionList) {
                    QuestionListActivity.start(context, extras)
                } else {
                    BTR_IM.openRecentContactsActivity(context, extras, openQuestionList)
                }
            }
        }

        @JvmOverloads
        fun showLoading(context: Context?) {
            // The isShowing check keeps repeated calls from stacking dialogs, and a null context
            // skips the call. The dialog can be cancelled, but not by a touch outside it.
            if (context != null && !DialogMaker.isShowing()) {
                DialogMaker.showProgressDialog(context, null, "加载中", true, null)
                    .setCanceledOnTouchOutside(false)
            }
        }

        fun dismissLoading() {
            if (DialogMaker.isShowing()) {
                DialogMaker.dismissProgressDialog()
            }
        }

        fun login(account: String?,token: String?,callback: RequestCallback<LoginInfo>?){
            BTR_IM.login(account,token,appKey,callback)

        }

        fun logout(){
            BTR_IM.logout()
        }
    }
}
