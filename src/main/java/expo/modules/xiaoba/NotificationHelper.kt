/*
 * Posts one local notification that opens MyTestActivity, with the given content passed as a
 * "json" extra. show builds a PendingIntent keyed by notificationId. On Android 8 and later it
 * sets up a channel with lights, a badge, the default notification sound and the shared vibration
 * pattern. It then builds the notification with the Builder constructor that matches the API
 * level, registers the channel and posts it. Reusing a notificationId replaces the earlier
 * notification and the extras of its PendingIntent.
 */
package expo.modules.xiaoba

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import com.dorvorix.app.im.main.MyTestActivity

object NotificationHelper {
    /**
     * Values are alternating off and on times in milliseconds: wait 0, vibrate 1000, pause 500,
     * vibrate 1000. It is a var, so a change reaches later calls, but a channel that already
     * exists keeps the vibration it was created with.
     */
    var VIBRATION_PATTERN = longArrayOf(0, 1000, 500, 1000)
    private const val CHANNEL_ID = "channel_id"
    const val CHANNEL_NAME = "chanel_name"
    fun show(
        context: Context,
        title: String,
        childTitle: String,
        content: String,
        notificationId: Int,
        number: Int
    ) {
        val intent = Intent(context, MyTestActivity::class.java)
        intent.putExtra("json", content)
        val pendingIntent: PendingIntent
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT overwrites
            // the extras of a pending intent with the same request code, so the newest content
            // wins.
            PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        var channel: NotificationChannel? = null
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Channels exist only from API 26, so below that the channel stays null and is never used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.enableLights(true)
            channel.lightColor = Color.GREEN //灯光颜色
            channel.setShowBadge(true) //是否显示角标
            val att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
            channel.setSound(sound, att)
            channel.enableVibration(true)
            //自定义振动
            channel.vibrationPattern = VIBRATION_PATTERN
        }
        val notification: Notification
        // The two-argument Builder needs API 26. The older path uses the one-argument constructor,
        // and there the sound and vibration set on the notification itself take effect instead of
        // the channel's.
        notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(childTitle)
                .setContentIntent(pendingIntent) //点击跳转
                .setWhen(System.currentTimeMillis()) //时间
                .setSmallIcon(R.mipmap.ic_launcher) //小图标
                .setColor(Color.parseColor("#FEDA26")) //小图标背景颜色
                .setSound(sound) //声音
                .setVibrate(VIBRATION_PATTERN)
                .setNumber(number)
                .setTicker(title) //通知提示字体（来信时首先出现在状态栏上的字）
                .build()
        } else {
            Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(childTitle)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.parseColor("#FEDA26"))
                .setSound(sound)
                .setVibrate(VIBRATION_PATTERN)
                .setNumber(number)
                .setTicker(title) //通知提示字体（来信时首先出现在状态栏上的字）
                .build()
        }
        //获取服务,使用该服务来推送通知
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The `!!` holds because the same version check above assigned the channel. Creating a
            // channel id that already exists does not change its sound, lights or vibration.
            mNotificationManager.createNotificationChannel(channel!!)
        }
        // Posting again with the same id updates the notification that is already shown instead of
        // adding a new one.
        mNotificationManager.notify(notificationId, notification)
    }
}
