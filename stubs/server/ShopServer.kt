// Stand-in for the shop's server (not part of this project): a small working server on the JDK's
// HttpServer at 127.0.0.1, serving the paths the app calls. Its settings are the owner's account
// and the pairing code; it keeps the tokens it issued, the payments it got and the alerts it is given.
package shop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class ShopServer(val email: String, val password: String, val shop: String,
                 val packages: JSONObject, val pairCode: String) {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = mutableSetOf<String>()
    private val alerts = mutableListOf<JSONObject>()
    private var alertId = 0
    val payments = mutableListOf<JSONObject>()
    val url get() = "http://127.0.0.1:${http.address.port}"

    fun start() = apply { http.createContext("/") { synchronized(this) { handle(it) } }; http.start() }

    fun stop() = http.stop(0)

    fun alert(title: String, text: String) = synchronized(this) {
        alerts += JSONObject().put("id", ++alertId).put("title", title).put("text", text)
    }

    fun issue() = UUID.randomUUID().toString().also { tokens += it }

    private fun handle(ex: HttpExchange) {
        val req = JSONObject(ex.requestBody.reader().readText().ifEmpty { "{}" })
        // report.php comes without the Authorization header, with the cookie that auto.php set.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: ex.requestHeaders.getFirst("Cookie")?.substringAfter("token=")?.substringBefore(';')
        val ok = JSONObject()
        val path = ex.requestURI.path
        when {
            path == "/api/login.php" ->
                if (req.optString("email") == email && req.optString("password") == password)
                    send(ex, 200, ok.put("token", issue()).put("shop", shop).put("packages", packages))
                else send(ex, 401, ok.put("error", "كلمة السر غير صحيحة"))
            path == "/api/pair.php" ->
                if (req.optString("code") == pairCode) send(ex, 200, ok.put("token", issue()).put("shop", shop))
                else send(ex, 404, ok.put("error", "رمز الربط غير صحيح"))
            token !in tokens -> send(ex, 401, ok.put("error", "تم إلغاء ربط هذا الهاتف"))
            path == "/api/me.php" -> send(ex, 200, ok.put("shop", shop).put("packages", packages))
            path == "/api/notify.php" -> {
                val items = req.getJSONArray("items")
                for (i in 0 until items.length()) payments += items.getJSONObject(i)
                send(ex, 200, ok)
            }
            path == "/api/alerts.php" -> send(ex, 200, ok.put("alerts", JSONArray(alerts))).also { alerts.clear() }
            path == "/auto.php" -> {
                ex.responseHeaders.add("Set-Cookie", "token=$token; Path=/")
                page(ex, shop, payments)
            }
            path == "/report.php" -> page(ex, "<button onclick=\"VCApp.print('report')\">طباعة</button>",
                payments.filter { it.getLong("time") / 86400000 == System.currentTimeMillis() / 86400000 })
            path == "/employee.php" -> page(ex, shop, payments)
            else -> send(ex, 404, ok.put("error", path))
        }
    }

    private fun page(ex: HttpExchange, head: String, rows: List<JSONObject>) = send(ex, 200, null,
        "<html dir=rtl><meta charset=utf-8>$head" + rows.joinToString("") { "<p>$it</p>" })

    private fun send(ex: HttpExchange, code: Int, o: JSONObject?, html: String = o.toString()) {
        val bytes = html.toByteArray()
        ex.responseHeaders.add("Content-Type", if (o == null) "text/html" else "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
