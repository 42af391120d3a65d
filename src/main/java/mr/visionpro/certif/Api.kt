/*
 * Runs one JSON request on a new background thread and hands the result back on the main looper,
 * so the callbacks can touch views. A status below 400 gives the parsed body to onOk. A higher
 * status gives onErr the body's "error" text, or "HTTP <code>". Any exception, including a body
 * that is not a JSON object, gives onErr one fixed message.
 */
package mr.visionpro.certif

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** JSON calls to the shop server: sent off the main thread, answered on it. */
object Api {

    /** POSTs [payload] (GETs without one); [onErr] gets the server's "error" text. */
    fun call(base: String, path: String, token: String?, payload: JSONObject?,
             onOk: (JSONObject) -> Unit, onErr: (String) -> Unit) {
        thread {
            val result = try {
                val c = URL("$base/$path").openConnection() as HttpURLConnection
                c.connectTimeout = 15000
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                // A payload turns the request into a POST, because setting doOutput makes
                // HttpURLConnection send a body; without a payload the call is a plain GET, as for
                // alerts.php.
                if (payload != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(payload.toString().toByteArray()) }
                }
                // Reading responseCode waits for the server's answer; for a 401 carrying {"error":
                // ...}, the body is read from errorStream and its text becomes the failure.
                val ok = c.responseCode < 400
                val json = JSONObject((if (ok) c.inputStream else c.errorStream).reader().use { it.readText() })
                if (ok) Result.success(json) else Result.failure(Exception(json.optString("error", "HTTP ${c.responseCode}")))
            } catch (e: Exception) {
                // Connection errors and unparsable bodies both end here, and their own messages
                // are lost.
                Result.failure(Exception("تعذّر الاتصال بالخادم"))
            }
            // The callback is posted to the main looper, so onOk or onErr runs on the UI thread.
            Handler(Looper.getMainLooper()).post {
                result.fold(onOk) { onErr(it.message ?: "") }
            }
        }
    }
}
