/*
 * Robolectric tests of the owner's screen and the background pieces it drives. Each test logs in
 * against the server that Robo starts, then builds OwnerActivity in start, so onCreate sees the
 * preferences the test has just written. The tests check the WebView's URL and headers, menu
 * navigation, printing through shadow classes, the listener banner and queue flushing, capture
 * filtering and alert notifications. Because Api answers come from background threads onto the
 * main looper, every wait goes through until or settle.
 */
package mr.visionpro.certif

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import print.PrintSpooler
import print.PrintableWebView

class OwnerTest : Robo() {

    /**
     * The activity is only built here; setup in start creates and resumes it.
     */
    private val owner = Robolectric.buildActivity(OwnerActivity::class.java)

    private fun start() = owner.setup().get()

    /**
     * There must be exactly one WebView in the owner's view tree, otherwise single throws.
     */
    private val webView get() = owner.get().all<WebView>().single()

    private val loaded get() = shadowOf(webView).lastLoadedUrl

    /**
     * Opens the overflow list through the view whose text begins with "  ⋮", then clicks the entry
     * at position item; position 0 leads home, 1 to the report and 3 to log out.
     */
    private fun menu(item: Int) {
        owner.get().click("  ⋮")
        dialog().listView.performItemClick(null, item, 0)
    }

    /**
     * The shop name written before start must be replaced by the server's name, and packages must
     * become the keys of the server's packages object, here only mr.bankily.
     */
    @Test fun dashboardRefreshesShopAndPackages() {
        login("owner")
        prefs.shop = "قديم"
        start()
        assertEquals("${server.url}/auto.php", loaded)
        assertEquals("Bearer ${prefs.token}", shadowOf(webView).lastAdditionalHttpHeaders["Authorization"])
        until { prefs.shop == "محل النور" }
        assertEquals(setOf("mr.bankily"), prefs.packages)
    }

    /**
     * The server rejects a token it never issued with 401, and that must end in a logout and a
     * move to setup.
     */
    @Test fun revokedTokenLogsOut() {
        login("owner")
        prefs.token = "revoked"
        start()
        until { !prefs.loggedIn }
        owner.get().opened(SetupActivity::class.java)
    }

    @Test fun menuReportHomeAndLogout() {
        login("owner")
        start()
        menu(1)
        assertEquals("${server.url}/report.php", loaded)
        menu(0)
        assertEquals("${server.url}/auto.php", loaded)
        menu(3)
        // Logging out goes through a confirmation dialog, and ok presses its positive button.
        ok()
        assertFalse(prefs.loggedIn)
        val next = owner.get().next()
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the setup screen replaces the whole task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /**
     * These shadows replace Robolectric's WebView and PrintManager, so a print job is recorded in
     * PrintSpooler.jobs.
     */
    @Config(shadows = [PrintableWebView::class, PrintSpooler::class])
    @Test fun printHandsThePageToThePrintManager() {
        login("owner")
        start()
        (shadowOf(webView).getJavascriptInterface("VCApp") as OwnerActivity.Bridge).print("report")
        // The job must carry the page's name and the same adapter that the WebView created.
        assertEquals(listOf("report" to Shadow.extract<PrintableWebView>(webView).adapter), PrintSpooler.jobs)
    }

    @Test fun bannerFollowsTheListenerAndFlushes() {
        login("owner")
        val live = prefs.server
        // An unreachable port keeps the two queued items unsent while the banner is still red.
        prefs.server = "http://127.0.0.1:1"
        repeat(2) { prefs.enqueue(JSONObject().put("time", 1)) }
        start()
        val status = owner.get().find("التقاط")
        // The banner's colour is the ColorDrawable on the parent of the status text.
        fun bg() = ((status.parent as View).background as ColorDrawable).color
        assertEquals(app.getColor(R.color.red_bg), bg())
        owner.get().click("تفعيل")
        ok()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, owner.get().next().action)

        // Marks this app's listener as enabled in the system's format, a colon-separated list of
        // component names, here with one entry.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, PaymentNotificationListener::class.java).flattenToString())
        // Pausing and resuming makes the screen read the listener state again, so the banner turns
        // green and shows the queue count of 2.
        owner.pause().resume()
        settle()
        assertEquals("التقاط إشعارات الدفع يعمل · 2 في انتظار الإرسال", status.text)
        assertEquals(app.getColor(R.color.green_bg), bg())
        // The real address is restored before the refresh clicks, so the queued items can reach
        // the server.
        prefs.server = live
        // A second flush while the first is on its way sends nothing twice.
        owner.get().click("تحديث")
        owner.get().click("تحديث")
        until { prefs.queueSize() == 0 }
        settle()
        assertEquals(2, server.payments.size)
    }

    @Test fun captureQueuesAndSendsPaymentAppsOnly() {
        login("owner")
        prefs.setPackagesFromJson(server.packages)
        val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
        // The same notification is posted by a chat app and by mr.bankily; only mr.bankily is in
        // packages, so the queue gets a single item.
        for (app in listOf("com.chat", "mr.bankily")) {
            val n = Notification.Builder(this.app, "x").setContentTitle("Bankily").setContentText("500 MRU").build()
            // The last argument, 42, is the post time, and it becomes the item's "time".
            listener.onNotificationPosted(StatusBarNotification(app, app, 1, null, 0, 0, n, Process.myUserHandle(), null, 42))
        }
        // The queue is read before the main looper runs Api's answer, so the item is still queued
        // at this point.
        val sent = prefs.queue().getJSONObject(0)
        assertEquals("""{"app":"mr.bankily","title":"Bankily","text":"500 MRU","time":42}""", sent.toString())
        assertEquals(1, prefs.queueSize())
        until { prefs.queueSize() == 0 }
        assertEquals(sent.toString(), server.payments.single().toString())
    }

    @Test fun alertsShowOnceOnTheChannel() {
        login("owner")
        server.alert("تنبيه", "دفعة مكررة")
        start()
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The alert waiting on the server appears once the answer to the poll has been processed.
        until { shadowOf(nm).allNotifications.isNotEmpty() }
        val n = shadowOf(nm).allNotifications.single()
        assertNotNull(nm.getNotificationChannel(n.channelId))
        assertEquals("تنبيه", n.extras.getString(Notification.EXTRA_TITLE))
        // alerts.php clears what it has served, so the poll on resume gets an empty list and there
        // is still one notification.
        owner.pause().resume()
        settle()
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }
}
