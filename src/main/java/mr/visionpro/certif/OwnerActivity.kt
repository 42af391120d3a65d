/*
 * Shows the shop owner's dashboard: a WebView loaded from the configured server, with a status row
 * above it that reports whether payment-notification capture is on. onCreate sends users who are
 * not logged in to SetupActivity, builds the layout in code, loads the dashboard and refreshes the
 * package list and shop name from the server. onResume rebuilds the status row and passes queued
 * and pending alert work to PaymentNotificationListener. A menu and a JavaScript bridge handle
 * navigation, battery settings, logout and printing the current page.
 */
package mr.visionpro.certif

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class OwnerActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var web: WebView
    private lateinit var statusBox: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var statusBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Returning right after finish() keeps the lateinit views below unassigned; because
        // finish() is called inside onCreate, the activity is destroyed without reaching onResume,
        // so refreshStatus never touches them.
        if (!prefs.loggedIn) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Child views inherit this right-to-left direction, so the status row is laid out from
            // the right, matching the Arabic labels.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        // Status bar: detection health + menu.
        statusBox = Ui.row(this).apply {
            val pad = Ui.dp(context, 12)
            setPadding(pad, pad, pad, pad)
        }
        statusText = Ui.text(this, "", 14f, true)
        // Zero width with weight 1 makes the text take all leftover width, which pushes the action
        // button and menu to the row's far end.
        statusBox.addView(statusText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        statusBtn = Ui.text(this, "", 14f, true, android.R.color.white).apply {
            val pad = Ui.dp(context, 10)
            setPadding(pad, pad / 2, pad, pad / 2)
            background = Ui.rounded(context, R.color.ink, 8)
        }
        statusBox.addView(statusBtn)
        val menuBtn = Ui.text(this, "  ⋮", 22f, true)
        menuBtn.setOnClickListener { showMenu() }
        statusBox.addView(menuBtn)
        root.addView(statusBox)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Page scripts can call VCApp.print(title); this only works because JavaScript is
            // enabled two lines above.
            addJavascriptInterface(Bridge(), "VCApp")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                    // Keep server pages inside the app; open any other URL externally.
                    val url = req.url.toString()
                    // Returning true cancels the WebView load, and false lets the WebView load the
                    // page itself. A page path under the server prefix stays inside the app, while
                    // a tel: or mailto: URL goes to ACTION_VIEW. If no app can handle it, the
                    // exception is swallowed and the tap does nothing.
                    if (!url.startsWith(prefs.server)) {
                        try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Exception) {}
                        return true
                    }
                    return false
                }
            }
        }
        // Zero height with weight 1 makes the WebView fill all the space below the status row.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // Back button navigates WebView history instead of exiting.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
        }
        Notifier.ensureChannel(this)

        loadDashboard()
        // Refresh package list and shop name from the server.
        Api.call(prefs.server, "api/me.php", prefs.token, null, { resp ->
            prefs.setPackagesFromJson(resp.optJSONObject("packages"))
            // The current shop name is passed as the fallback, so a response without the key
            // leaves the name unchanged.
            prefs.shop = resp.optString("shop", prefs.shop)
        }, { err ->
            if (err.contains("إلغاء ربط")) logout()
        })
    }

    override fun onResume() {
        super.onResume()
        // The user may come back from the notification-listener settings opened by the status
        // button, so the row is re-evaluated on every resume.
        refreshStatus()
        // Re-send queued notifications.
        PaymentNotificationListener.flush(this)
        // Fetch pending alerts from the server.
        PaymentNotificationListener.pollAlerts(this)
    }

    private fun loadDashboard() {
        val url = "${prefs.server}/auto.php"
        // loadUrl sends the bearer header only on this one request; pages opened later from inside
        // the WebView do not get it from this call.
        web.loadUrl(url, mapOf("Authorization" to "Bearer ${prefs.token}"))
    }

    private fun refreshStatus() {
        val active = PaymentNotificationListener.isEnabled(this)
        val q = prefs.queueSize()
        if (active) {
            statusBox.setBackgroundColor(Ui.color(this, R.color.green_bg))
            statusText.setTextColor(Ui.color(this, R.color.green))
            // With q = 3 the text gains a suffix holding the count 3; with q = 0 nothing is
            // appended.
            statusText.text = "التقاط إشعارات الدفع يعمل" + if (q > 0) " · $q في انتظار الإرسال" else ""
            statusBtn.text = "تحديث"
            // The click listener is replaced on every call, so the button always acts on the state
            // just checked. Tapping it re-runs refreshStatus, which redraws the row.
            statusBtn.setOnClickListener {
                PaymentNotificationListener.flush(this)
                web.reload()
                refreshStatus()
            }
        } else {
            statusBox.setBackgroundColor(Ui.color(this, R.color.red_bg))
            statusText.setTextColor(Ui.color(this, R.color.red))
            statusText.text = "التقاط الإشعارات غير مفعّل: لن تُطابق أي دفعة"
            statusBtn.text = "تفعيل"
            statusBtn.setOnClickListener {
                AlertDialog.Builder(this)
                    .setMessage("في الصفحة التالية فعّل «VisionPro Certif» ثم ارجع. يقرأ التطبيق إشعارات الدفع فقط ويرسلها إلى خادم المحل.")
                    .setPositiveButton("متابعة") { _, _ ->
                        startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                    }.show()
            }
        }
    }

    private fun showMenu() {
        // Each index in this array must match its branch in the when below, so reorder both
        // together.
        val items = arrayOf("الرئيسية", "التقرير اليومي", "إعدادات البطارية (للعمل في الخلفية)", "تسجيل الخروج")
        AlertDialog.Builder(this)
            .setTitle(prefs.shop)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> loadDashboard()
                    1 -> web.loadUrl("${prefs.server}/report.php")
                    // Some devices lack this settings screen; the resulting exception falls back
                    // to this app's details page.
                    2 -> try {
                        startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                    } catch (e: Exception) {
                        startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:$packageName")))
                    }
                    3 -> AlertDialog.Builder(this)
                        .setMessage("تسجيل الخروج من هذا الهاتف؟ لن تُلتقط الإشعارات بعدها.")
                        .setPositiveButton("نعم") { _, _ -> logout() }
                        .setNegativeButton("لا", null).show()
                }
            }.show()
    }

    private fun logout() {
        prefs.logout()
        // CLEAR_TASK together with NEW_TASK empties the task, so pressing back in SetupActivity
        // cannot return to this dashboard.
        startActivity(Intent(this, SetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Bridge exposed to the web page as VCApp for printing the current page. */
    inner class Bridge {
        /**
         * Only methods marked with this annotation can be called from page JavaScript.
         */
        @JavascriptInterface
        fun print(title: String) {
            // Bridge calls arrive on a background thread, but WebView and PrintManager calls have
            // to run on the UI thread.
            runOnUiThread {
                val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The adapter prints whatever the WebView currently shows, and the same title
                // names the print job.
                val adapter = web.createPrintDocumentAdapter(title)
                pm.print(title, adapter, PrintAttributes.Builder().build())
            }
        }
    }
}
