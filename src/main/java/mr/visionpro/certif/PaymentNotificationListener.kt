package mr.visionpro.certif

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

/** Queues the notifications of the payment apps saved in Prefs and sends them to the shop server. */
class PaymentNotificationListener : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val prefs = Prefs(this)
        if (sbn.packageName !in prefs.packages) return
        val extras = sbn.notification.extras
        prefs.enqueue(JSONObject()
            .put("app", sbn.packageName)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
            .put("time", sbn.postTime))
        flush(this)
    }

    companion object {
        // One send at a time, so that a queued notification is never sent twice.
        private var sending = false

        /** Whether the system has this app's listener among the enabled ones. */
        fun isEnabled(ctx: Context) =
            Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
                ?.split(':')?.contains(ComponentName(ctx, PaymentNotificationListener::class.java)
                    .flattenToString()) == true

        /** Sends the queue; what the server took leaves it. */
        fun flush(ctx: Context) {
            val prefs = Prefs(ctx)
            val items = prefs.queue()
            if (sending || items.length() == 0) return
            sending = true
            Api.call(prefs.server, "api/notify.php", prefs.token, JSONObject().put("items", items), {
                sending = false
                prefs.dequeue(items.length())
                flush(ctx)
            }, { sending = false })
        }

        /** Shows each of the server's pending alerts as a notification. */
        fun pollAlerts(ctx: Context) {
            val prefs = Prefs(ctx)
            Api.call(prefs.server, "api/alerts.php", prefs.token, null, { resp ->
                val alerts = resp.optJSONArray("alerts") ?: return@call
                for (i in 0 until alerts.length()) {
                    val a = alerts.getJSONObject(i)
                    Notifier.show(ctx, a.getInt("id"), a.optString("title"), a.optString("text"))
                }
            }, {})
        }
    }
}
