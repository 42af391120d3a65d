/*
 * Base class for the Robolectric tests. Each test instance starts its own ShopServer on a free
 * local port, with one owner account, shop name, payment app and pairing code, and stops it after
 * the test. until and settle run the main looper, so Api callbacks posted from background threads
 * actually execute. The extension functions find views by walking the whole decor view tree and
 * read the intents an activity has started.
 */
package mr.visionpro.certif

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import shop.ShopServer

/** Each test has its own shop server stand-in and a phone with nothing saved. */
@RunWith(RobolectricTestRunner::class)
abstract class Robo {
    val server = ShopServer("owner@shop.mr", "secret", "محل النور",
        JSONObject().put("mr.bankily", "Bankily"), "ABC123").start()
    val app = RuntimeEnvironment.getApplication()!!
    val prefs = Prefs(app)

    @After fun stopServer() = server.stop()

    /**
     * Checks done about every 50 ms, running main looper tasks between checks, and fails with
     * "timed out" after 5 seconds.
     */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            settle()
        }
    }

    fun settle() {
        // The sleep gives request threads time to post their results before idle runs them.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Saves the server's address and a freshly issued valid token, which makes Prefs.loggedIn
     * true.
     */
    fun login(role: String) {
        prefs.server = server.url
        prefs.token = server.issue()
        prefs.role = role
    }
}

/**
 * Depth-first order: each view comes before its children.
 */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: listOf())

inline fun <reified T : View> Activity.all() = window.decorView.tree().filterIsInstance<T>()

/** The view whose text is [start], or else the first that starts with it. */
fun Activity.find(start: String) = all<TextView>().let { v -> v.firstOrNull { it.text == start } ?: v.first { it.text.startsWith(start) } }

fun Activity.click(start: String) = find(start).performClick()

/**
 * Each call takes the next started intent off the shadow's list, so a second call returns the one
 * after it.
 */
fun Activity.next() = shadowOf(this).nextStartedActivity

fun Activity.opened(screen: Class<*>) = assertEquals(screen.name, next().component!!.className)

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Idles the main looper so the button's effects have run before the test goes on.
 */
fun ok() {
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
