/*
 * Posts the shop's alerts as high-importance notifications on one fixed channel; show only names
 * that channel, so it relies on ensureChannel having created it first.
 */
package mr.visionpro.certif

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The shop's alerts, shown as notifications on their own channel. */
object Notifier {

    private const val CHANNEL = "alerts"

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannel(ctx: Context) = manager(ctx).createNotificationChannel(
        NotificationChannel(CHANNEL, "تنبيهات المحل", NotificationManager.IMPORTANCE_HIGH))

    fun show(ctx: Context, id: Int, title: String, text: String) {
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // Posting again with an id that is already showing replaces that notification, so each
        // server alert id gives one notification.
        manager(ctx).notify(id, n)
    }
}
