/*
 * Drives the demo mode and checks its bundled data under Robolectric. The first test walks a
 * waiter's whole path with no RestaurantServer started: the home screen's room, a table with three
 * guests, an article with a variation, a chat message, sending the order, and leaving a reopened
 * order through its confirm dialog. The second test loads each language's assets through
 * DataManager and checks that every language holds the same room name, departments and articles.
 */
package it.velnoza.velnoza.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.comanda.ComandaActivity
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @Test
    fun demoModeShowsTheBundledRoomsAndOpensATableWithNoServer() {
        // freshProcess clears the session, so the isTest flag set below lands on a new
        // SessionManager rather than on one left by an earlier test.
        TestHost.freshProcess()
        val app = RuntimeEnvironment.getApplication()
        Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
        // No server is started on port 1 here, so the rows the test waits for appear without any
        // RestaurantServer.
        Util.addToSharedPref(Constants.SHARED_PORT, "1", app)
        Util.addToSharedPref(Constants.SHARED_LANG, "it", app)
        // Set before the activity is built, so the flag is already in place when the home screen
        // first loads.
        SessionManager.instance(app).isTest = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Sala", activity.findViewById<TextView>(R.id.frag_home_sala).text.toString())
        assertEquals(3, list.adapter!!.itemCount)
        TestHost.laidOut(list)
        list.getChildAt(0).findViewById<View>(R.id.row_table_table2).performClick()
        activity.findViewById<View>(R.id.frag_home_guest_panel_sel_3).performClick()
        activity.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComandaActivity::class.java.name, intent.component!!.className)
        val order = Robolectric.buildActivity(ComandaActivity::class.java, intent).setup().get()
        val (pick, articles) = TestHost.openArticles(order)
        val arts = articles.findViewById<RecyclerView>(R.id.frag_selez_articoli_list_articoli)
        // The first category shows only Bruschetta; the categories button and the dialog's second
        // entry switch to the list that holds Spaghetti al pomodoro.
        assertEquals(listOf("Bruschetta"), TestHost.names(arts))
        articles.findViewById<View>(R.id.frag_selez_articoli_categorie).performClick()
        TestHost.chooseInDialog(1)
        TestHost.row(arts, "Spaghetti al pomodoro").findViewById<View>(R.id.row_articoli_btn_Variazioni).performClick()
        TestHost.waitFor { articles.findViewById<View>(R.id.frag_variazioni_lista_variazioni) != null }
        val variations = TestHost.laidOut(articles.findViewById(R.id.frag_variazioni_lista_variazioni))
        variations.getChildAt(0).findViewById<View>(R.id.row_variazione_var1).performClick()
        articles.findViewById<View>(R.id.frag_variazioni_btn_done).performClick()
        articles.findViewById<View>(R.id.frag_selez_articoli_add_order_btn).performClick()
        shadowOf(order).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(articles).resultIntent)
        // The chosen variation is expected in brackets on the second row of the order list.
        assertEquals("(Extra parmigiano)", TestHost.names(order.findViewById(R.id.frag_comanda_list_comanda), R.id.row_comanda_variazioni)[1])
        order.findViewById<View>(R.id.frag_comanda_chat).performClick()
        order.findViewById<TextView>(R.id.frag_comanda_Messaggio).text = "Pronto?"
        order.findViewById<View>(R.id.frag_comanda_chatprinter_1).performClick()
        // The chat button numbered 1 is expected to show the typed message as a toast, prefixed
        // with "1 - ".
        assertEquals("1 - Pronto?", ShadowToast.getTextOfLatestToast())
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        assertEquals(order.getString(R.string.msg_send_comanda_ok), ShadowToast.getTextOfLatestToast())
        assertTrue(order.isFinishing)
        // The same intent opens the table again; back asks for confirmation, and the dialog's
        // positive button closes the screen.
        val again = Robolectric.buildActivity(ComandaActivity::class.java, intent).setup().get()
        again.onBackPressed()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun everyLanguageTheSettingsOfferHasItsBundledDemoData() {
        val app = RuntimeEnvironment.getApplication()
        // assertEquals and assertTrue take lang as their message, so a failure names the language
        // whose assets differ.
        for (lang in listOf("it", "en", "es", "pt", "fr", "tk", "de")) {
            // A DataManager is built directly for each language, and SetLanguage is called on it
            // before any asset is read.
            val data = it.velnoza.velnoza.manager.DataManager(app).apply { SetLanguage(lang) }
            assertEquals(lang, "Sala", data.readConfigFromAssets().nomeSala01)
            assertEquals(lang, 4, data.readRepartiFromAssets().reparti!!.size)
            assertTrue(lang, data.readArticoliFromAssets().articoli!!.any { it.codArt == "02902" })
            assertTrue(lang, data.readSegmentiFromAssets().segmenti!!.isNotEmpty())
        }
    }
}
