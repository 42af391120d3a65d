package mr.visionpro.certif

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** The employee's screen: the shop server's result page, loaded with this phone's token. */
class EmployeeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(this)
        if (!prefs.loggedIn) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Links stay in this WebView.
            webViewClient = WebViewClient()
        }
        setContentView(web)
        web.loadUrl("${prefs.server}/employee.php", mapOf("Authorization" to "Bearer ${prefs.token}"))
    }
}
