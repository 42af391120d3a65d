/*
 * Checks that the launcher intent resolves to SetupActivity and that this screen routes by saved
 * state. With nobody logged in it shows the question of who uses the phone; a saved role opens the
 * owner's or the employee's screen.
 */
package mr.visionpro.certif

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/** The app's start, as the phone's launcher does it. Prints the texts of the screen it opens. */
class StartTest : Robo() {

    private fun launch(): SetupActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Fails unless the manifest makes SetupActivity the launcher entry.
        assertEquals(SetupActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
    }

    @Test fun nobodyLoggedInOpensSetupChoice() {
        val setup = launch()
        setup.all<TextView>().forEach { println(it.text) }
        setup.find("من يستعمل هذا الهاتف؟")
    }

    @Test fun roleOpensItsScreen() {
        login("owner")
        launch().opened(OwnerActivity::class.java)
        // Only the role changes; with the same token, the next launch opens the employee screen.
        prefs.role = "employee"
        launch().opened(EmployeeActivity::class.java)
    }
}
