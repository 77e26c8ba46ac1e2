/*
 * Checks the home screen against a RestaurantServer that TestHost starts on loopback. The tests
 * cover a fresh install going to the settings, the current room's table rows, and taking a table
 * with its guest count. They also cover refusals for tables another device holds, switching rooms
 * through the room dialog, the back key, and the automatic refresh of table totals.
 */
package it.velnoza.velnoza.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.comanda.ComandaActivity
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.bean.Tavolo
import it.velnoza.velnoza.util.Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Runs before every test, so a session or snackbar left by an earlier test cannot leak into
     * this one.
     */
    @org.junit.Before
    fun freshProcess() = it.velnoza.velnoza.TestHost.freshProcess()

    /**
     * Stays null in tests that start no server, so tearDown stops a server only when a test
     * started one.
     */
    private var server: RestaurantServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    @Test
    fun aFreshInstallOpensTheSettings() {
        // freshProcess saves no server address or login, so the home screen is expected to start
        // SettingsActivity for a result at once.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, next.intent.component!!.className)
    }

    @Test
    fun theHomeScreenShowsTheTablesOfTheCurrentRoom() {
        server = TestHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        // Room 1, as the server lists it, gives three rows; the first row's first cell is table 1
        // and is visible.
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Sala", activity.findViewById<TextView>(R.id.frag_home_sala).text.toString())
        val first = list.getChildAt(0)
        assertEquals("1", first.findViewById<TextView>(R.id.row_table_num_table1).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.row_table_table1).visibility)
    }

    @Test
    fun tappingATableLocksItAndOpensItsOrder() {
        server = TestHost.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        list.getChildAt(0).findViewById<View>(R.id.row_table_table3).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.frag_home_guest_panel).visibility)
        activity.findViewById<View>(R.id.frag_home_guest_panel_sel_2).performClick()
        activity.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).performClick()
        TestHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComandaActivity::class.java.name, intent.component!!.className)
        // The guest panel's second choice becomes coperti "2" in the Tavolo handed to the order
        // screen.
        val tavolo = intent.getSerializableExtra(ComandaActivity.ARG_TAVOLO) as Tavolo
        assertEquals("3", tavolo.numTable)
        assertEquals("2", tavolo.coperti)
        // Another UID asking for the tapped table's id 1_3 is refused with "ERR: in use", so the
        // confirm left the table held by this device.
        assertEquals("ERR: in use", server!!.answer("""{"Comando":"ImpegnaBloccaTavolo","IdTable":"1_3","UID":"other"}""").let {
            com.google.gson.JsonParser.parseString(it).asJsonObject.get("Risposta").asString })
    }

    @Test
    fun aTableHeldByAnotherDeviceShowsItsErrorAndTheRoomButtonChangesRoom() {
        server = TestHost.start()
        // Another UID holds 1_1 before the home screen loads, so the tap is expected to show
        // err_tavolo_in_gestione and keep the guest panel hidden.
        server!!.answer("""{"Comando":"ImpegnaBloccaTavolo","IdTable":"1_1","UID":"other"}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        list.getChildAt(0).findViewById<View>(R.id.row_table_table1).performClick()
        TestHost.waitFor { TestHost.snackbarText(activity) == activity.getString(R.string.err_tavolo_in_gestione) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frag_home_guest_panel).visibility)

        // 1_2 is taken only after the list has loaded. The tap still opens the guest panel, and
        // the refusal is expected after confirm, as a snackbar starting with err_impegna_tavolo.
        server!!.answer("""{"Comando":"ImpegnaBloccaTavolo","IdTable":"1_2","UID":"other"}""")
        list.getChildAt(0).findViewById<View>(R.id.row_table_table2).performClick()
        activity.findViewById<View>(R.id.frag_home_guest_panel_sel_1).performClick()
        activity.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).performClick()
        TestHost.waitFor { TestHost.snackbarText(activity)?.startsWith(activity.getString(R.string.err_impegna_tavolo)) == true }

        activity.findViewById<View>(R.id.frag_home_sala_btn).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Item 1 of the room dialog is the second room, Terrazza, whose two rows start with table
        // 21.
        dialog.listView.performItemClick(null, 1, 1)
        TestHost.waitFor { activity.findViewById<TextView>(R.id.frag_home_sala).text.toString() == "Terrazza" }
        TestHost.waitFor { list.adapter?.itemCount == 2 }
        TestHost.laidOut(list)
        assertEquals("21", list.getChildAt(0).findViewById<TextView>(R.id.row_table_num_table1).text.toString())
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "en")
    fun backClosesTheGuestPanelAndAutomaticRefreshReloadsTheTables() {
        server = TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        // Turns on the automatic table refresh before the activity is built.
        Util.addToSharedPref(Constants.SHARED_TABLESREFRESH, "Y", app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        list.getChildAt(0).findViewById<View>(R.id.row_table_table3).performClick()
        // With the guest panel open, back is expected to close the panel and leave the activity
        // running.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.frag_home_guest_panel).visibility)
        assertEquals(false, activity.isFinishing)

        // Three Acqua naturale at 2.0 give table 2 a total of 3 × 2.0 = 6.00 €, which shows only
        // once a refresh reloads the rows.
        server!!.answer("""{"Comando":"ReceiveComanda","IdTable":"1_2","DataComanda":{"ListComande":[
            {"CodArticolo":"04001","DeskArticolo":"Acqua naturale","Qta":3.0,"Prezzo":2.0,"IdProg":1,"Uscita":1}]}}""")
        // Advances the main looper past one REFRESH_MILLIS period. waitFor then polls and lays the
        // list out again on each pass, because the reloaded rows arrive from another thread.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(HomeFragment.REFRESH_MILLIS + 100))
        TestHost.waitFor {
            TestHost.laidOut(list)
            list.getChildAt(0)?.findViewById<TextView>(R.id.row_table_totale_table2)?.text?.toString() == "6.00 €"
        }
    }
}
