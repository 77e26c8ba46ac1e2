/*
 * Checks the kitchen display. TestHost registers with password 9876, and the home screen is then
 * expected to list only tables with orders and to open ComandaActivity_KDS. The helpers put orders
 * on the RestaurantServer through its commands, then read back the server's kept lines and
 * prepared marks. Each test therefore checks both the screens and what the server ends up holding:
 * the list order, marking a course ready, resetting marks, a chat message, and leaving with back.
 */
package it.velnoza.velnoza.activity

import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.comanda.ComandaActivity_KDS
import it.velnoza.velnoza.bean.Tavolo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KitchenTest {
    /**
     * Set by TestHost.start at the top of every test, so tearDown can stop it without a check.
     */
    private lateinit var server: RestaurantServer

    @After
    fun tearDown() = server.stop()

    /**
     * Sends one Spaghetti line in course 1 for a table, then asks for course uscita on that table.
     */
    private fun order(idTable: String, uscita: Int) {
        server.answer("""{"Comando":"ReceiveComanda","IdTable":"$idTable","DataComanda":{"ListComande":[
            {"CodArticolo":"02001","DeskArticolo":"Spaghetti al pomodoro","Qta":1.0,"Prezzo":9.0,"IdProg":1,"Uscita":1}]}}""")
        server.answer("""{"Comando":"RequestUscita","IdTable":"$idTable","Uscita":"$uscita"}""")
    }

    @Test
    fun theKitchenListShowsTablesWithOrdersFirstCourseNotReadyFirstAndOpensOne() {
        server = TestHost.start("9876")
        // Table 5 is ordered first but asks for course 2, while table 2 asks for course 1; the
        // test expects table 2 in the first cell, then table 5.
        order("1_5", 2)
        order("1_2", 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        TestHost.laidOut(list)
        val row = list.getChildAt(0)
        assertEquals(listOf("2", "5"), listOf(R.id.row_table_num_table1, R.id.row_table_num_table2).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(2, list.adapter!!.itemCount)
        // Tapping the first cell is expected to open the kitchen order screen for 1_2 directly,
        // with no guest panel tapped in between.
        row.findViewById<android.view.View>(R.id.row_table_table1).performClick()
        TestHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComandaActivity_KDS::class.java.name, intent.component!!.className)
        assertEquals("1_2", (intent.getSerializableExtra(ComandaActivity_KDS.ARG_TAVOLO) as Tavolo).idTable)
    }

    /** Table 2 holds Spaghetti in course 1 and Tagliata in course 2, course 1 asked for. */
    private fun twoCourses() {
        server.answer("""{"Comando":"ReceiveComanda","IdTable":"1_2","DataComanda":{"ListComande":[
            {"CodArticolo":"02001","DeskArticolo":"Spaghetti al pomodoro","Qta":1.0,"Prezzo":9.0,"IdProg":1,"Uscita":1},
            {"CodArticolo":"03001","DeskArticolo":"Tagliata di manzo","Qta":1.0,"Prezzo":18.0,"IdProg":2,"Uscita":2}]}}""")
        server.answer("""{"Comando":"RequestUscita","IdTable":"1_2","Uscita":"0"}""")
    }

    /** Taps the first table of the kitchen list and opens the screen it starts. */
    private fun openFromKitchenList(): ComandaActivity_KDS {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tables = home.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (tables.adapter?.itemCount ?: 0) > 1 }
        TestHost.laidOut(tables).getChildAt(0).findViewById<View>(R.id.row_table_table1).performClick()
        TestHost.waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val kds = Robolectric.buildActivity(ComandaActivity_KDS::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The order lines come from the server on another thread, so the screen is returned only
        // once its list has rows.
        TestHost.waitFor { (lines(kds).adapter?.itemCount ?: 0) > 0 }
        return kds
    }

    private fun lines(kds: ComandaActivity_KDS) = kds.findViewById<RecyclerView>(R.id.frag_comanda_list_comanda)

    private fun table() = TestHost.table(server, "1_2")

    /** The kept articles with their prepared mark. */
    private fun prepared() = TestHost.keptLines(server, "1_2").map { it.deskArticolo to (it.isPreparato ?: false) }

    @Test
    fun markingACourseReadyTellsTheServerAndTheNextCourseComesUp() {
        server = TestHost.start("9876")
        twoCourses()
        val kds = openFromKitchenList()
        // Each course gets a "--- Course n" header row above its articles.
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro", "--- Course 2", "Tagliata di manzo"), TestHost.names(lines(kds), R.id.row_comanda_desc))
        // Ticking course 1's header marks that course done; the ready button and the course-1
        // request then send it and close the screen.
        TestHost.row(lines(kds), "--- Course 1", R.id.row_comanda_desc).findViewById<View>(R.id.row_comanda_chkdone).performClick()
        kds.findViewById<View>(R.id.frag_comanda_uscita_pronta).performClick()
        kds.findViewById<View>(R.id.frag_comanda_richiedi_uscita_1).performClick()
        TestHost.waitFor { kds.isFinishing }
        assertEquals(kds.getString(R.string.btnUscitaPronta) + " 1", ShadowToast.getTextOfLatestToast())
        // Afterwards the server holds table Uscita 1, with Spaghetti prepared and Tagliata, in
        // course 2, still not prepared.
        assertEquals("1", table().get("Uscita").asString)
        assertEquals(listOf("Spaghetti al pomodoro" to true, "Tagliata di manzo" to false), prepared())
    }

    @Test
    fun resetClearsTheMarksAndAMessageReachesTheWaiters() {
        server = TestHost.start("9876")
        twoCourses()
        // A KDS request marks 02001 in course 1 as prepared, so the reset has a mark to clear.
        server.answer("""{"Comando":"RequestUscita","IdTable":"1_2","Telefono":"KDS","Uscita":"0","DataComanda":{"ListComande":[
            {"CodArticolo":"02001","Uscita":1,"IsPreparato":true}]}}""")
        var kds = openFromKitchenList()
        kds.findViewById<View>(R.id.frag_comanda_reset).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        TestHost.waitFor { kds.isFinishing }
        assertEquals("0", table().get("Uscita").asString)
        kds = openFromKitchenList()
        kds.findViewById<View>(R.id.frag_comanda_chat).performClick()
        kds.findViewById<TextView>(R.id.frag_comanda_Messaggio).text = "Manca il sale"
        kds.findViewById<View>(R.id.frag_comanda_chatprinter_1).performClick()
        TestHost.waitFor { server.chatMessages().isNotEmpty() }
        // The message reaches the server prefixed with "KDS: ".
        assertEquals(listOf("KDS: Manca il sale"), server.chatMessages())
        assertEquals(listOf("Spaghetti al pomodoro" to false, "Tagliata di manzo" to false), prepared())
    }

    @Test
    fun backLeavesTheTableFreeForTheWaiters() {
        server = TestHost.start("9876")
        twoCourses()
        val kds = openFromKitchenList()
        // The back arrow closes the screen, and the server's order still keeps both lines.
        kds.findViewById<View>(R.id.frag_comanda_back_arrow).performClick()
        assertTrue(kds.isFinishing)
        assertEquals(2, prepared().size)
    }
}
