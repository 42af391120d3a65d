package mr.visionpro.certif

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KProperty

/** What this phone keeps: server, token, role, shop, the payment apps and the unsent queue. */
class Prefs(ctx: Context) {

    private val sp = ctx.getSharedPreferences("certif", Context.MODE_PRIVATE)

    // Each string property is stored under its own name.
    var server by this
    var token by this
    var role by this
    var shop by this

    val loggedIn get() = token.isNotEmpty()

    /** The payment apps: the keys of the server's "packages". */
    val packages: Set<String> get() = sp.getStringSet("packages", emptySet())!!

    fun setPackagesFromJson(o: JSONObject?) {
        if (o != null) sp.edit().putStringSet("packages", o.keys().asSequence().toSet()).apply()
    }

    fun queue() = JSONArray(sp.getString("queue", "[]"))

    fun queueSize() = queue().length()

    fun enqueue(item: JSONObject) = sp.edit().putString("queue", queue().put(item).toString()).apply()

    /** Drops the [n] oldest items, once the server has taken them. */
    fun dequeue(n: Int) {
        val q = queue()
        repeat(n) { q.remove(0) }
        sp.edit().putString("queue", q.toString()).apply()
    }

    fun logout() = sp.edit().clear().apply()

    private operator fun getValue(p: Prefs, prop: KProperty<*>) = sp.getString(prop.name, "")!!

    private operator fun setValue(p: Prefs, prop: KProperty<*>, v: String) =
        sp.edit().putString(prop.name, v).apply()
}
