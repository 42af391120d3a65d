/*
 * Tests SetupActivity's owner login, manual and QR pairing, and the employee screen against Robo's
 * server. The activity is built and resumed as each test instance is created, with nothing saved.
 * fill writes values into the screen's EditTexts in view-tree order. Results are awaited through
 * toasts, saved preferences or the pairing dialog, because the answers arrive asynchronously.
 */
package mr.visionpro.certif

import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SetupTest : Robo() {

    private val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    /**
     * Fields and values are paired by position; extra fields keep their text and extra values are
     * dropped.
     */
    private fun fill(vararg values: String) = setup.all<EditText>().zip(values).forEach { (e, v) -> e.setText(v) }

    /**
     * Waits until the newest toast starts with start.
     */
    private fun toast(start: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(start) == true }

    @Test fun ownerLogin() {
        setup.click("أنا صاحب")
        fill(server.url, "owner@shop.mr", "secret")
        setup.click("دخول")
        until { prefs.loggedIn }
        assertEquals(listOf(server.url, "owner", "محل النور"), listOf(prefs.server, prefs.role, prefs.shop))
        assertEquals(setOf("mr.bankily"), prefs.packages)
        setup.opened(OwnerActivity::class.java)
    }

    @Test fun ownerLoginErrors() {
        setup.click("أنا صاحب")
        setup.click("دخول")
        toast("أدخل عنوان الخادم")
        fill(server.url, "owner@shop.mr", "wrong")
        setup.click("دخول")
        // The login button stays disabled while the request is out and is enabled again once the
        // error arrives.
        assertFalse(setup.find("دخول").isEnabled)
        toast("كلمة السر غير صحيحة")
        assertTrue(setup.find("دخول").isEnabled)
        assertFalse(prefs.loggedIn)
    }

    /**
     * Shared ending of both pairing tests: the dialog must name the server's shop; after it is
     * confirmed, the role is employee and the employee screen opens.
     */
    private fun paired() {
        until { ShadowDialog.getLatestDialog() != null }
        assertEquals("تم ربط الهاتف بـ «محل النور»", dialog().findViewById<TextView>(android.R.id.message)!!.text)
        ok()
        assertEquals("employee", prefs.role)
        setup.opened(EmployeeActivity::class.java)
    }

    @Test fun manualPairing() {
        setup.click("إدخال رمز الربط")
        fill(server.url, "")
        setup.click("ربط")
        toast("أدخل العنوان والرمز")
        // Pairing must still succeed, although the server accepts only exactly ABC123; so the
        // screen trims the code and upper-cases it before sending.
        fill(server.url, " abc123 ")
        setup.click("ربط")
        paired()
    }

    /**
     * The scanner stub returns this property's text as the scanned code, or fails when the
     * property is unset; the button then starts the scan.
     */
    private fun scan(code: String?) {
        if (code == null) System.clearProperty("scanner.code") else System.setProperty("scanner.code", code)
        setup.click("أنا موظف")
    }

    @Test fun qrPairing() {
        scan(JSONObject().put("url", server.url).put("code", "ABC123").toString())
        paired()
    }

    @Test fun qrErrors() {
        // A bare URL is not the JSON object with url and code, so it is refused.
        scan(server.url)
        toast("هذا الرمز ليس رمز ربط")
        scan(null)
        toast("تعذّر تشغيل الماسح")
    }

    @Test fun employeeScreen() {
        // With nothing saved, the employee screen sends the user to setup; after login, it loads
        // employee.php with the token header.
        Robolectric.buildActivity(EmployeeActivity::class.java).setup().get().opened(SetupActivity::class.java)
        login("employee")
        val web = shadowOf(Robolectric.buildActivity(EmployeeActivity::class.java).setup().get().all<WebView>().single())
        assertEquals("${server.url}/employee.php", web.lastLoadedUrl)
        assertEquals("Bearer ${prefs.token}", web.lastAdditionalHttpHeaders["Authorization"])
    }
}
