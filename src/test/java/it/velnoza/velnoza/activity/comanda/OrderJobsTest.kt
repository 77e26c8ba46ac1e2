/*
 * Drives the order screen, ComandaActivity, for table "1_3" against a stub RestaurantServer, from
 * picking articles through sending, corrections, course requests, bill, receipt, closing, chat and
 * customer search. Helpers open the screen from home, preload a sent order, tick articles and
 * confirm dialogs; the server's table record and kept lines are then read back through TestHost.
 * Many actions finish the activity only after the server answers, so tests wait for isFinishing
 * before reading server state. setUp and tearDown start and stop the server around each test.
 */
package it.velnoza.velnoza.activity.comanda

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    private lateinit var server: RestaurantServer

    @Before
    fun setUp() {
        server = TestHost.start()
    }

    @After
    fun tearDown() = server.stop()

    /** Table 3 holds a sent and printed order: two Spaghetti at 9.00 in course 1. */
    private fun sentOrder() = server.answer("""{"Comando":"ReceiveComanda","IdTable":"1_3","DataComanda":{"ListComande":[
        {"CodArticolo":"02001","DeskArticolo":"Spaghetti al pomodoro","Qta":2.0,"Prezzo":9.0,"IdProg":1,"Uscita":1,"Reparto":2}]}}""")

    /**
     * The RecyclerView that holds the order's course headers and article lines.
     */
    private fun list(order: ComandaActivity) = order.findViewById<RecyclerView>(R.id.frag_comanda_list_comanda)

    /**
     * Finds the order row whose description view shows the given name.
     */
    private fun line(order: ComandaActivity, name: String) = TestHost.row(list(order), name, R.id.row_comanda_desc)

    /**
     * The order must be queued on the server before the screen opens so that it is loaded on open.
     * It shows one course header plus one article row, so more than one item means the lines have
     * arrived.
     */
    private fun openSent(): ComandaActivity {
        sentOrder()
        val order = TestHost.openFromHome().get()
        TestHost.waitFor { (list(order).adapter?.itemCount ?: 0) > 1 }
        return order
    }

    /**
     * Builds the callback for TestHost.pickArticles that ticks the check box on the named article
     * row; the activity argument is not needed.
     */
    private fun choose(name: String): (SelezionaArticoliActivity, RecyclerView) -> Unit = { _, list ->
        TestHost.row(list, name).findViewById<View>(R.id.row_articoli_check_articolo).performClick()
    }

    /**
     * Presses the positive button of the most recently shown MaterialDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()

    /** The kept articles with their printed mark. */
    private fun printed() = TestHost.keptLines(server, "1_3").map { it.deskArticolo to it.isPrinted }

    /**
     * The server's record for a table; tests read fields such as Status, Flag, Alert, Uscita and
     * Totale from it by name.
     */
    private fun table(idTable: String) = TestHost.table(server, idTable)

    @Test
    fun chosenArticlesJoinTheOrderAndSendingStoresItAndReleasesTheTable() {
        val order = TestHost.openFromHome().get()
        TestHost.pickArticles(order, choose("Spaghetti al pomodoro"))
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro"), TestHost.orderLines(order))
        // A single new Spaghetti at 9.00 gives the total 9.00 €.
        assertEquals("9.00 €", order.findViewById<TextView>(R.id.frag_comanda_totale).text.toString())
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        TestHost.waitFor { order.isFinishing }
        val t = table("1_3")
        // After sending, Status "A" and an empty Flag show that the order is stored and the table
        // released.
        assertEquals("A", t.get("Status").asString)
        assertTrue(t.get("Flag")?.asString.isNullOrEmpty())
        val home = Robolectric.buildActivity(it.velnoza.velnoza.activity.MainActivity::class.java).setup().get()
        val tables = home.findViewById<RecyclerView>(R.id.frag_home_table_list)
        // A newly opened home screen must show the table's total of 9.00 €; it fetches its tables
        // later, so the row is awaited.
        TestHost.waitFor { (tables.adapter?.itemCount ?: 0) > 0 && TestHost.laidOut(tables).getChildAt(0).findViewById<TextView>(R.id.row_table_totale_table3).text.toString() == "9.00 €" }
    }

    @Test
    fun aPricedVariationIsKeptOnceAcrossResendsAndTheScreenShowsTheKeptTotalAlsoAfterACorrection() {
        val first = TestHost.openFromHome().get()
        fun shown(order: ComandaActivity) = order.findViewById<TextView>(R.id.frag_comanda_totale).text.toString()
        // Formats the server's Totale with the same string resource the screen uses, so the two
        // can be compared as text.
        fun keptTotal() = first.getString(R.string.tot_currency, table("1_3").get("Totale").asDouble)
        // Sorted by their text form so that comparisons do not depend on the order the server
        // returns lines; names are trimmed so surrounding spaces do not matter.
        fun kept() = TestHost.keptLines(server, "1_3").map { Triple(it.deskArticolo!!.trim(), it.qta, it.prezzo) }.sortedBy { it.toString() }
        fun send(order: ComandaActivity) {
            order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
            TestHost.waitFor { order.isFinishing }
        }
        TestHost.pickArticles(first) { articles, _ ->
            val panel = TestHost.openVariations(articles, "Spaghetti al pomodoro").getChildAt(0)
            panel.findViewById<View>(R.id.row_variazione_var1).performClick()
            panel.findViewById<View>(R.id.row_variazione_var2).performClick()
            articles.findViewById<View>(R.id.frag_variazioni_btn_done).performClick()
        }
        line(first, "Spaghetti al pomodoro").performClick()
        first.findViewById<View>(R.id.frag_comanda_change_qta_more).performClick()
        first.findViewById<View>(R.id.frag_comanda_change_qta_done).performClick()
        // Two variations priced 1.50 and 0.00 ride on the 9.00 article, and raising the quantity
        // to 2 gives (9.00 + 1.50 + 0.00) × 2 = 21.00.
        assertEquals("21.00 €", shown(first))
        send(first)
        val sent = kept()
        // The server keeps three lines, the article and each variation, every one with quantity 2.
        assertEquals(listOf(Triple("Extra parmigiano", 2.0, 1.5), Triple("Senza sale", 2.0, 0.0), Triple("Spaghetti al pomodoro", 2.0, 9.0)), sent)
        val again = TestHost.openFromHome().get()
        TestHost.waitFor { (list(again).adapter?.itemCount ?: 0) > 1 }
        assertEquals(keptTotal(), shown(again))
        // A long press on a sent line opens the correction with quantity 1.
        line(again, "Spaghetti al pomodoro").performLongClick()
        again.findViewById<View>(R.id.frag_comanda_change_qta_done).performClick()
        val corrected = shown(again)
        send(again)
        // The resend adds only a -1 correction of the article; the variations are not sent again,
        // so each is kept once.
        assertEquals((sent + Triple("Spaghetti al pomodoro", -1.0, 9.0)).sortedBy { it.toString() }, kept())
        // Kept total 21.00 - 9.00 = 12.00, and the screen must have shown that same total after
        // the correction.
        assertEquals("12.00 €", keptTotal())
        assertEquals(keptTotal(), corrected)
    }

    @Test
    fun tappingANewLineChangesItsQuantityAndCourse() {
        val order = TestHost.openFromHome().get()
        TestHost.pickArticles(order, choose("Risotto ai funghi"))
        line(order, "Risotto ai funghi").performClick()
        order.findViewById<View>(R.id.frag_comanda_change_qta_more).performClick()
        order.findViewById<View>(R.id.frag_comanda_change_uscita_2).performClick()
        // Moving the only line to course 2 still shows the now empty Course 1 header before Course
        // 2.
        assertEquals(listOf("--- Course 1", "--- Course 2", "Risotto ai funghi"), TestHost.orderLines(order))
        assertEquals("2.0", line(order, "Risotto ai funghi").findViewById<TextView>(R.id.row_comanda_qta).text.toString())
        // Quantity 2 totalling 24.00 € puts the risotto at 12.00 each.
        assertEquals("24.00 €", order.findViewById<TextView>(R.id.frag_comanda_totale).text.toString())
    }

    @Test
    fun aSentOrderShowsItsLinesAndTotalAndItsPrintedLineTakesACorrectionNotAnEdit() {
        val order = openSent()
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro"), TestHost.orderLines(order))
        // Two Spaghetti at 9.00 give 18.00 €.
        assertEquals("18.00 €", order.findViewById<TextView>(R.id.frag_comanda_totale).text.toString())
        line(order, "Spaghetti al pomodoro").performClick()
        // A plain tap on a printed line must not open the edit panel.
        assertEquals(false, order.mComandaFragment!!.isBottomPanelVisible)
        line(order, "Spaghetti al pomodoro").performLongClick()
        assertEquals("1", order.findViewById<TextView>(R.id.frag_comanda_change_qta_qta).text.toString())
        order.findViewById<View>(R.id.frag_comanda_change_qta_done).performClick()
        val rows = TestHost.laidOut(list(order))
        val qtys = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.row_comanda_qta).text.toString() }
        // Header row, sent line and new correction row; the header shows 0.0 and the correction
        // -1.0.
        assertEquals(listOf("0.0", "2.0", "-1.0"), qtys)
    }

    @Test
    fun theBarcodeButtonOpensTheArticleChoiceThatStartsTheScan() {
        val order = TestHost.openFromHome().get()
        order.findViewById<View>(R.id.frag_comanda_barcode).performClick()
        val pick = shadowOf(order).nextStartedActivityForResult
        // The article choice is started for a result with extra qrcode "YES", and on setup it
        // starts the ZXing scan intent.
        assertEquals("YES", pick.intent.getStringExtra("qrcode"))
        val articles = Robolectric.buildActivity(SelezionaArticoliActivity::class.java, pick.intent).setup().get()
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(articles).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun sendingWithoutPrintingKeepsTheNewLineUnprinted() {
        val order = openSent()
        TestHost.pickArticles(order, choose("Risotto ai funghi"))
        order.findViewById<View>(R.id.frag_comanda_nostampaordine_cmd).performClick()
        TestHost.waitFor { order.isFinishing }
        // The sent Spaghetti stays printed while the risotto added here is kept unprinted.
        assertEquals(listOf("Spaghetti al pomodoro" to true, "Risotto ai funghi" to false), printed())
    }

    @Test
    fun leavingWithUnsentLinesSendsThemInStandByAndReleasesTheTable() {
        val screen = TestHost.openFromHome()
        TestHost.pickArticles(screen.get(), choose("Risotto ai funghi"))
        // Stopping the screen with unsent lines sends them unprinted and releases the table, with
        // no button pressed.
        screen.pause().stop()
        TestHost.waitFor { screen.get().isFinishing }
        assertTrue(table("1_3").get("Flag")?.asString.isNullOrEmpty())
        assertEquals(listOf("Risotto ai funghi" to false), printed())
    }

    @Test
    fun backAsksForConfirmationAndReleasesTheTable() {
        val order = TestHost.openFromHome().get()
        order.onBackPressed()
        confirm()
        TestHost.waitFor { order.isFinishing }
        assertTrue(table("1_3").get("Flag")?.asString.isNullOrEmpty())
    }

    @Test
    fun requestingACourseTellsTheServerItsNumberFromZero() {
        val order = openSent()
        order.findViewById<View>(R.id.frag_comanda_richiesta_uscita).performClick()
        order.findViewById<View>(R.id.frag_comanda_richiedi_uscita_1).performClick()
        TestHost.waitFor { ShadowToast.getTextOfLatestToast() == order.getString(R.string.msg_richiesta_uscita) + " 1" }
        // The toast names course 1 while the server receives 0, so course numbers are sent
        // counting from zero.
        assertEquals("0", table("1_3").get("Uscita").asString)
    }

    @Test
    fun askingForTheBillMarksTheTableAndReleasesIt() {
        val order = openSent()
        order.findViewById<View>(R.id.frag_comanda_richiesta_conto).performClick()
        confirm()
        TestHost.waitFor { order.isFinishing }
        // Asking for the bill sets Alert "C" and releases the table.
        assertEquals("C", table("1_3").get("Alert").asString)
        assertTrue(table("1_3").get("Flag")?.asString.isNullOrEmpty())
    }

    @Test
    fun thePreBillPrintsOnTheOnlyPreBillPrinter() {
        val order = openSent()
        order.findViewById<View>(R.id.frag_comanda_stampapreconto_cmd).performClick()
        TestHost.waitFor { order.isFinishing }
        // The screen finishes with Alert "Z" without the test choosing any printer.
        assertEquals("Z", table("1_3").get("Alert").asString)
    }

    @Test
    fun theReceiptSendsTheOrderWithThePaymentChosen() {
        val order = openSent()
        order.findViewById<View>(R.id.frag_comanda_stampascontrino_cmd).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // single() also requires exactly one view in the payment dialog to carry the CONTANTI
        // text.
        val cash = ArrayList<View>().also { dialog.window!!.decorView.findViewsWithText(it, "CONTANTI", View.FIND_VIEWS_WITH_TEXT) }
        cash.single().performClick()
        TestHost.waitFor { order.isFinishing }
        assertEquals("P", table("1_3").get("Alert").asString)
    }

    @Test
    fun closingTheTableClearsItsOrder() {
        val order = openSent()
        order.findViewById<View>(R.id.frag_comanda_chiudetavolo_cmd).performClick()
        confirm()
        TestHost.waitFor { order.isFinishing }
        assertEquals("C", table("1_3").get("Status").asString)
        // Closing sets Status "C" and brings Totale to zero within 0.001.
        assertEquals(0.0, table("1_3").get("Totale").asDouble, 0.001)
    }

    @Test
    fun aChatMessageReachesTheChosenPrinter() {
        val order = TestHost.openFromHome().get()
        order.findViewById<View>(R.id.frag_comanda_chat).performClick()
        order.findViewById<TextView>(R.id.frag_comanda_Messaggio).text = "Allergia noci"
        order.findViewById<View>(R.id.frag_comanda_chatprinter_2).performClick()
        TestHost.waitFor { server.chatMessages().isNotEmpty() }
        // The server records the message prefixed with the chosen printer's name.
        assertEquals(listOf("Bar: Allergia noci"), server.chatMessages())
    }

    @Test
    fun aCustomerFoundByNameOrPhoneGoesWithTheOrder() {
        val order = TestHost.openFromHome().get()
        fun search(text: String): MaterialDialog {
            // The earlier dialog is noted so the wait can tell a new result dialog from a stale
            // one by identity.
            val before = ShadowDialog.getLatestDialog()
            order.findViewById<TextView>(R.id.frag_comanda_RicercaCliente).text = text
            order.findViewById<View>(R.id.frag_ricerca_clienti_btn).performClick()
            TestHost.waitFor { ShadowDialog.getLatestDialog().let { it !== before && it is MaterialDialog } }
            return ShadowDialog.getLatestDialog() as MaterialDialog
        }
        // A name fragment matches two customers; each item shows the name, a phone symbol and the
        // number.
        assertEquals(listOf("Mario Rossi \u2706 3331234567", "Luca Rossini \u2706 0612345678"), search("rossi").items!!.map { it.toString() })
        search("0612")
        TestHost.chooseInDialog(0)
        assertEquals("Luca Rossini \u2706 0612345678", order.findViewById<TextView>(R.id.frag_comanda_Desk_Cliente).text.toString())
        TestHost.pickArticles(order, choose("Risotto ai funghi"))
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        TestHost.waitFor { order.isFinishing }
        // Only the name, without the phone number, is kept with the order.
        assertEquals("Luca Rossini", TestHost.kept(server, "1_3").deskCliente)
    }

    @Test
    fun refusedActionsSayWhy() {
        val order = TestHost.openFromHome().get()
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        // Sending an empty order gives a snackbar; asking for the bill on an unsent table and
        // chatting with no message give toasts right away.
        TestHost.waitFor { TestHost.snackbarText(order) == order.getString(R.string.err_no_comanda_da_inviare) }
        order.findViewById<View>(R.id.frag_comanda_richiesta_conto).performClick()
        assertEquals(order.getString(R.string.err_funzione_nodisponibile), ShadowToast.getTextOfLatestToast())
        order.findViewById<View>(R.id.frag_comanda_chat).performClick()
        order.findViewById<View>(R.id.frag_comanda_chatprinter_1).performClick()
        assertEquals(order.getString(R.string.label_digit_mex), ShadowToast.getTextOfLatestToast())
        TestHost.pickArticles(order, choose("Risotto ai funghi"))
        order.findViewById<View>(R.id.frag_comanda_stampapreconto_cmd).performClick()
        // A pre-bill with unsent lines is refused.
        TestHost.waitFor { TestHost.snackbarText(order) == order.getString(R.string.err_comanda_product_da_inviare) }
        server.stop()
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        // Once the server is down, sending fails with the generic error and the screen stays open.
        TestHost.waitFor { TestHost.snackbarText(order) == order.getString(R.string.err_generic_error) }
        assertEquals(false, order.isFinishing)
    }
}
