/*
 * Exercises SettingsActivity under Robolectric against a stub RestaurantServer that setUp starts
 * and tearDown stops for each test. Each test fills the screen's fields, clicks its buttons and
 * then checks shared preferences, snackbar text, the finishing state or the result code.
 * Connecting talks to the server and its outcome arrives later, so those checks go through
 * TestHost.waitFor. The demo button and the field and radio changes are asserted right away, so
 * their effects are already in place when the click returns.
 */
package it.velnoza.velnoza.activity

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.util.Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set anew in setUp before every test, so no server state carries over from one test to the
     * next.
     */
    private lateinit var server: RestaurantServer

    @Before
    fun setUp() {
        server = TestHost.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun connectRegistersTheDeviceAndSavesItsLogin() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.frag_settings_password).setText("1234")
        activity.findViewById<TextView>(R.id.frag_settings_btn_connect).performClick()
        // Only the WAITER_ prefix of the stored login is checked, so whatever the server adds
        // after it is left open by this test.
        TestHost.waitFor { Util.getStringFromSharedPref(Constants.SHARED_LOGIN, activity)?.startsWith("WAITER_") == true }
        // Each condition is awaited on its own, so the test does not assume the login is saved and
        // the screen closed at the same moment.
        TestHost.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun connectReportsAMissingServerAWrongPasswordAndNoServer() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val serverField = activity.findViewById<EditText>(R.id.frag_settings_server)
        val connect = activity.findViewById<TextView>(R.id.frag_settings_btn_connect)
        // With an empty server field the missing-server message is expected, so the screen refuses
        // the connect without reaching the server.
        serverField.setText("")
        connect.performClick()
        TestHost.waitFor { TestHost.snackbarText(activity) == activity.getString(R.string.err_missing_server) }

        serverField.setText("127.0.0.1")
        activity.findViewById<EditText>(R.id.frag_settings_password).setText("0000")
        connect.performClick()
        // A rejected password must give a message that starts with the auth error text; startsWith
        // allows more detail after it.
        TestHost.waitFor { TestHost.snackbarText(activity)?.startsWith(activity.getString(R.string.err_auth_error)) == true }

        // Stopping the server here makes the third attempt, now with an accepted password, end in
        // the connection error, and the screen must stay open after all three failures.
        server.stop()
        activity.findViewById<EditText>(R.id.frag_settings_password).setText("1234")
        connect.performClick()
        TestHost.waitFor { TestHost.snackbarText(activity) == activity.getString(R.string.err_connection_error) }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun theDemoButtonTurnsDemoModeOnAndClosesTheSettings() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.frag_settings_test_btn).performClick()
        // No waitFor is used, so the demo flag is set and finish is called before performClick
        // returns.
        assertTrue(it.velnoza.velnoza.manager.SessionManager.instance(activity).isTest)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theSettingsAreSavedAsTypedAndChosen() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.frag_settings_server).setText("127.0.0.9")
        activity.findViewById<EditText>(R.id.frag_settings_port).setText("9999")
        activity.findViewById<EditText>(R.id.frag_settings_password).setText("secret")
        activity.findViewById<android.widget.RadioButton>(R.id.screen_full).performClick()
        activity.findViewById<android.widget.CheckBox>(R.id.checkbox_RefreshTables).performClick()
        fun pref(key: String) = Util.getStringFromSharedPref(key, activity)
        // These are read right after typing, with no save button pressed, so each field and choice
        // is stored as it changes; the full-screen radio is expected to store "3" and the checked
        // refresh box "Y".
        assertEquals(listOf("127.0.0.9", "9999", "secret", "3", "Y"),
            listOf(Constants.SHARED_IP_SERVER, Constants.SHARED_PORT, Constants.SHARED_PASSWORD, Constants.SHARED_TABLESIZE, Constants.SHARED_TABLESREFRESH).map { pref(it) })
        activity.findViewById<android.widget.RadioButton>(R.id.screen_compact).performClick()
        assertEquals("5", pref(Constants.SHARED_TABLESIZE))
        // The UUID label must show the same value that is kept under SHARED_UUID.
        assertEquals(pref(Constants.SHARED_UUID), activity.findViewById<TextView>(R.id.frag_settings_uuid).text.toString())

        activity.findViewById<TextView>(R.id.frag_settings_lingua_cambia_btn).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog
        assertEquals(7, dialog.items!!.size)
        // A RecyclerView creates no child views until it is measured and laid out, so without this
        // getChildAt(0) would return null.
        dialog.recyclerView.measure(0, 0); dialog.recyclerView.layout(0, 0, 1000, 4000)
        dialog.recyclerView.getChildAt(0).performClick()
        // Choosing the first of the seven entries must change three things: the stored language,
        // the JVM default Locale and the activity's resource configuration.
        assertEquals("it", pref(Constants.SHARED_LANG))
        assertEquals("it", java.util.Locale.getDefault().language)
        assertEquals(java.util.Locale.ITALIAN, activity.resources.configuration.locale)
    }
}
