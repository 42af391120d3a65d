/*
 * Sends a phone either straight to its role's screen or through setup, using one scrolling column
 * whose contents each screen rebuilds. Owner login and employee pairing both normalize the server
 * address and post a JSON payload through Api.call. On success they store server, token, role and
 * shop in Prefs, which the next launch reads in onCreate to skip setup. Failures only show a toast
 * and leave the user on the current screen.
 */
package mr.visionpro.certif

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

/**
 * Entry point for first-time use. Two paths, same outcome — a Bearer token
 * plus the shop server base URL, stored in Prefs:
 *
 *  - Employee: scan the pairing QR code (Google code scanner), or type the
 *    pairing code by hand, then continue to the employee screen.
 *  - Owner: log in with e-mail + password, then continue to the dashboard.
 */
class SetupActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate, before any branch, because the launch check and every success
     * callback read or write it.
     */
    private lateinit var prefs: Prefs
    /**
     * The single container every screen fills; header() empties it, so the show* methods replace
     * the screen rather than stacking views.
     */
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // The launcher: a phone already set up goes straight to its role's screen.
        if (prefs.loggedIn) {
            // Any role other than "owner", including an unset one, opens EmployeeActivity.
            go(if (prefs.role == "owner") OwnerActivity::class.java else EmployeeActivity::class.java)
            // Returning here skips building the layout, because go() has already finished this
            // activity.
            return
        }
        val root = ScrollView(this)
        body = Ui.column(this, 24)
        root.addView(body)
        setContentView(root)
        showChoice()
    }

    private fun header() {
        // Clearing here makes the back buttons work by rebuilding the choice screen in place
        // instead of using the activity back stack.
        body.removeAllViews()
        Ui.add(body, Ui.text(this, "لأصحاب المحلات والمطاعم والشركات",
            14f, true, R.color.gold), 24)
        Ui.add(body, Ui.text(this, "تحقّق من الدفع في ثوانٍ", 30f, true), 6)
        Ui.add(body, Ui.text(this, "بنكيلي · السداد · مصرفي", 16f, false, R.color.muted), 4)
    }

    private fun showChoice() {
        header()
        Ui.add(body, Ui.text(this, "من يستعمل هذا الهاتف؟", 18f, true), 36)
        Ui.add(body, Ui.button(this, "أنا موظف — ربط بالمحل عبر رمز QR", R.color.gold) { scanQr() }, 14)
        Ui.add(body, Ui.button(this, "أنا صاحب المحل — هذا الهاتف يتلقى إشعارات الدفع") {
            showOwnerLogin()
        }, 12)
        Ui.add(body, Ui.text(this, "الموظف يرى النتيجة فقط. صاحب المحل يرى لائحة الانتظار" +
            " والتقارير والإعدادات.", 14f, false, R.color.muted), 20)
        Ui.add(body, Ui.button(this, "إدخال رمز الربط يدويًا", R.color.bg,
            R.color.ink) { showManualPair() }, 24)
    }

    private fun showOwnerLogin() {
        header()
        Ui.add(body, Ui.text(this, "دخول صاحب المحل", 20f, true), 28)
        val serverIn = Ui.input(this, "https://server.example",
            true).apply { setText(prefs.server) }
        val emailIn = Ui.input(this, "البريد الإلكتروني", true)
        val passIn = Ui.input(this, "كلمة السر", true, true)
        Ui.add(body, Ui.text(this, "عنوان الخادم", 14f, true), 16)
        Ui.add(body, serverIn, 4)
        Ui.add(body, Ui.text(this, "البريد الإلكتروني", 14f, true), 12)
        Ui.add(body, emailIn, 4)
        Ui.add(body, Ui.text(this, "كلمة السر", 14f, true), 12)
        Ui.add(body, passIn, 4)
        // The real click handler is attached separately below so it can refer to button itself to
        // disable and re-enable it.
        val button = Ui.button(this, "دخول", R.color.gold) {}
        button.setOnClickListener {
            val base = normalizeServer(serverIn.text.toString())
            if (base.isEmpty()) {
                toast("أدخل عنوان الخادم"); return@setOnClickListener
            }
            // Disabled while the request runs to block duplicate logins; only the error callback
            // re-enables it, since success leaves the activity.
            button.isEnabled = false
            val payload = JSONObject()
                .put("email", emailIn.text.toString().trim())
                .put("password", passIn.text.toString())
                .put("device_name", "هاتف المدير · ${android.os.Build.MODEL}")
            // Server, token and role are written only on success, so a failed attempt keeps
            // whatever server was stored before.
            Api.call(base, "api/login.php", null, payload, { resp ->
                prefs.server = base
                prefs.token = resp.getString("token")
                prefs.role = "owner"
                prefs.shop = resp.optString("shop")
                // Only the owner path stores the packages object; pairing never touches it.
                prefs.setPackagesFromJson(resp.optJSONObject("packages"))
                go(OwnerActivity::class.java)
            }, { msg ->
                button.isEnabled = true
                toast(msg)
            })
        }
        Ui.add(body, button, 20)
        Ui.add(body, Ui.button(this, "رجوع", R.color.bg, R.color.ink) {
            showChoice()
        }, 10)
    }

    private fun showManualPair() {
        header()
        Ui.add(body, Ui.text(this, "ربط هاتف موظف", 20f, true), 28)
        val serverIn = Ui.input(this, "https://server.example", true).apply {
            setText(prefs.server)
        }
        val codeIn = Ui.input(this, "ABC123", true)
        Ui.add(body, Ui.text(this, "عنوان الخادم (يظهر تحت رمز QR)", 14f, true), 16)
        Ui.add(body, serverIn, 4)
        Ui.add(body, Ui.text(this, "رمز الربط", 14f, true), 12)
        Ui.add(body, codeIn, 4)
        Ui.add(body, Ui.button(this, "ربط", R.color.gold) {
            val base = normalizeServer(serverIn.text.toString())
            // The typed code is upper-cased, while a scanned code is passed to pair() exactly as
            // it appears in the QR payload.
            val code = codeIn.text.toString().trim().uppercase()
            pair(base, code)
        }, 20)
        Ui.add(body, Ui.button(this, "رجوع", R.color.bg, R.color.ink) { showChoice() }, 10)
    }

    private fun scanQr() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        GmsBarcodeScanning.getClient(this, options).startScan()
            .addOnSuccessListener { barcode ->
                try {
                    // A null rawValue becomes an empty string, which JSONObject rejects; that
                    // case, and a missing "url" or "code", all end in the catch toast.
                    val obj = JSONObject(barcode.rawValue ?: "")
                    val base = normalizeServer(obj.getString("url"))
                    val code = obj.getString("code")
                    pair(base, code)
                } catch (e: Exception) {
                    toast("هذا الرمز ليس رمز ربط Acme Pay")
                }
            }
            .addOnFailureListener { e ->
                toast("تعذّر تشغيل الماسح: ${e.message}. استعمل الإدخال اليدوي.")
            }
    }

    /** Pair this phone as an employee and store the resulting token. */
    private fun pair(server: String, code: String) {
        // normalizeServer returns an empty string for blank input, so this check also covers an
        // empty server field from either path.
        if (server.isEmpty() || code.isEmpty()) {
            toast("أدخل العنوان والرمز"); return
        }
        val payload = JSONObject()
            .put("code", code)
            .put("device_name", "موظف · ${android.os.Build.MODEL}")
        Api.call(server, "api/pair.php", null, payload, { resp ->
            prefs.server = server
            prefs.token = resp.getString("token")
            prefs.role = "employee"
            prefs.shop = resp.optString("shop")
            // The dialog cannot be dismissed, so the only way forward is its button, which
            // replaces the task with the employee screen.
            AlertDialog.Builder(this)
                .setMessage("تم ربط الهاتف بـ «${prefs.shop}»")
                .setPositiveButton("متابعة") { _, _ -> go(EmployeeActivity::class.java) }
                .setCancelable(false)
                .show()
        }, { msg -> toast(msg) })
    }

    private fun normalizeServer(s: String): String {
        var v = s.trim().trimEnd('/').replace(" ", "%20")
        if (v.isNotEmpty() && !v.startsWith("http")) v = "https://$v"
        return v
    }

    private fun go(c: Class<*>) {
        // CLEAR_TASK together with NEW_TASK removes this setup activity from the task, so Back
        // from the role screen does not return to it.
        startActivity(Intent(this, c).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /**
     * A long, centered toast used for every validation and network error message on these screens.
     */
    private fun toast(s: String) =
        Toast.makeText(this, s, Toast.LENGTH_LONG).apply { setGravity(Gravity.CENTER, 0, 0) }.show()
}
