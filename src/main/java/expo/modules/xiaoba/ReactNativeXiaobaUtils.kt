/*
 * Sets up the IM layer at app startup. initIM sets the app flag and the outgoing bubble background
 * on BTR_IM, builds the vendor push config and passes this module's resource ids to
 * BTR_IM_Util.init. It then initialises the Huawei ActivityMgr with the Application.
 */
package expo.modules.xiaoba

import android.app.Application

import com.huawei.hms.support.common.ActivityMgr
import com.netease.nimlib.sdk.mixpush.MixPushConfig
import com.dorvorix.app.im.BTR_IM

open class ReactNativeXiaobaUtils {
    companion object {
        fun initIM(context: Application) {
            BTR_IM.APP_FLAG = "merchant"
            BTR_IM.messageRightBackground = R.drawable.message_right_bg
            val pushConfig = buildMixPushConfig()
            // The arguments are positional: close icon, history icon, navigate id, then the menu
            // resource that later travels as ACTIVITY_MENU_ID. All are Int, so swapping two of
            // them still compiles.
            BTR_IM_Util.init(context,
                R.mipmap.close_white,
                R.mipmap.icon_license,
                R.mipmap.back_white,
                R.menu.recent_contacts_activity_menu,
                pushConfig)
            ActivityMgr.INST.init(context)
        }

        /**
         * Fills in per-vendor push identifiers and certificate names. The vivo entry has only a
         * certificate name and the privacy-consent flag, and Huawei gets an app id with no key.
         */
        private fun buildMixPushConfig(): MixPushConfig {

            val config = MixPushConfig()
            // 小米推送
            config.xmAppId = "YOUR_XIAOMI_APP_ID"
            config.xmAppKey = "YOUR_XIAOMI_APP_KEY"
            config.xmCertificateName = "merchantXiaomi"

            // 华为推送
            config.hwAppId = "YOUR_HUAWEI_APP_ID"
            config.hwCertificateName = "merchantHuawei"
            //vivo推送
            config.vivoCertificateName = "merchantVivo"
            config.vivoAgreePrivacyStatement = true// 是否同意vivopush隐私协议
            // oppo推送
            config.oppoAppId = "YOUR_OPPO_APP_ID"
            config.oppoAppKey = "YOUR_OPPO_APP_KEY"
            config.oppoAppSercet = "YOUR_OPPO_APP_SECRET"
            config.oppoCertificateName = "merchantOppo"
            return config
        }
    }
}
