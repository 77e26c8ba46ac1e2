/*
 * Robolectric tests of the article-choice screen, driven as a user would, against a stub
 * restaurant server on loopback. Each test starts the server and registers the device, opens the
 * order screen from the home screen, then opens the article choice from it. Tests act through taps
 * and list-dialog choices, then read what the screen hands back from its result intent. Some tests
 * pass that result back to the order screen, send the order and check the lines the server keeps.
 * Setup order matters: the home screen can only load its tables once the server is running and the
 * device is registered.
 */
package it.velnoza.velnoza.activity.comanda

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import org.junit.After
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArticleChoiceTest {
    /**
     * Each test gets a new server, because setUp runs before every test and tearDown stops the
     * server afterwards.
     */
    private lateinit var server: RestaurantServer
    private lateinit var order: ComandaActivity
    /**
     * The intent that started the article choice. It is kept so that a test can pass the result
     * back to the order screen with receiveResult, or build a second screen from it.
     */
    private lateinit var pick: Intent
    private lateinit var articles: SelezionaArticoliActivity
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        // start also clears the session and data singletons left over from the previous test, so
        // no earlier state leaks in.
        server = TestHost.start()
        order = TestHost.openFromHome().get()
        // openArticles returns only after the article list has rows, so every test starts from a
        // loaded list.
        TestHost.openArticles(order).let { pick = it.first; articles = it.second }
        list = articles.findViewById(R.id.frag_selez_articoli_list_articoli)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Also reaches the variations panel's views, because that fragment's views belong to the same
     * activity.
     */
    private fun tap(id: Int) = articles.findViewById<View>(id).performClick()

    /**
     * TestHost.row lays the list out first, so rows that were scrolled or newly filtered exist as
     * children.
     */
    private fun row(name: String) = TestHost.row(list, name)

    private fun openVariations(name: String) = TestHost.openVariations(articles, name)

    /** The articles "add to order" hands back to the order screen. */
    @Suppress("UNCHECKED_CAST")
    private fun added(): List<SelezionaArticoliFragment.ArticoliItem> {
        tap(R.id.frag_selez_articoli_add_order_btn)
        // Tapping "add to order" sets the result intent. The list is serializable, so the cast is
        // unchecked.
        return shadowOf(articles).resultIntent.getSerializableExtra(SelezionaArticoliActivity.ARTICOLI_LIST) as List<SelezionaArticoliFragment.ArticoliItem>
    }

    @Test
    fun theDefaultMenuAndDepartmentComeFirstAndTheDialogsFilterByMenuAndDepartment() {
        assertEquals("Pranzo", articles.findViewById<TextView>(R.id.frag_selez_articoli_menu).text.toString())
        assertEquals("Primi", articles.findViewById<TextView>(R.id.frag_selez_articoli_categorie).text.toString())
        assertEquals(listOf("Risotto ai funghi", "Spaghetti al pomodoro"), TestHost.names(list))
        tap(R.id.frag_selez_articoli_categorie)
        TestHost.chooseInDialog(0)
        assertEquals(listOf("Bruschetta"), TestHost.names(list))
        tap(R.id.frag_selez_articoli_menu)
        // Changing the menu keeps the department already chosen, so the list now shows that
        // department's articles from the other menu.
        TestHost.chooseInDialog(1)
        assertEquals(listOf("Bruschetta", "Tagliere misto"), TestHost.names(list))
        tap(R.id.frag_selez_articoli_categorie)
        TestHost.chooseInDialog(2)
        assertEquals(listOf("Tagliata di manzo"), TestHost.names(list))
    }

    @Test
    fun searchFindsArticlesOfEveryDepartmentAndAScannedBarcodeFindsItsArticle() {
        tap(R.id.frag_selez_articoli_search_btn)
        articles.findViewById<EditText>(R.id.frag_selez_articoli_search_area).setText("al")
        // Search matches any part of the description, across every department. For example, "al"
        // matches both "naturale" and "al forno".
        assertEquals(listOf("Acqua naturale", "Branzino al forno", "Spaghetti al pomodoro"), TestHost.names(list))
        tap(R.id.frag_comanda_barcode)
        val scan = shadowOf(articles).nextStartedActivityForResult.intent
        // Delivers a scan result as the scanner would. The barcode replaces the search results
        // with its one article.
        shadowOf(articles).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "8001234567890"))
        assertEquals(listOf("Spaghetti al pomodoro"), TestHost.names(list))
    }

    @Test
    fun quickButtonsHalfPortionsCourseAndSeatGoWithTheSelection() {
        // The quantity button opens the row's quick buttons, and tapping "4" sets the quantity to
        // 4.
        row("Risotto ai funghi").findViewById<View>(R.id.row_articoli_btn_qta_articolo).performClick()
        row("Risotto ai funghi").findViewById<View>(R.id.row_articoli_fast_qta_4).performClick()
        tap(R.id.frag_selez_articoli_uscita)
        // The course change applies only to articles chosen after it, so the risotto keeps course
        // 1 and the spaghetti gets course 2.
        tap(R.id.frag_selez_cambia_uscita_2)
        row("Spaghetti al pomodoro").findViewById<View>(R.id.row_articoli_mezza_porzione).performClick()
        // Two half portions add up to 0.5 + 0.5 = 1.0.
        row("Spaghetti al pomodoro").findViewById<View>(R.id.row_articoli_mezza_porzione).performClick()
        tap(R.id.frag_comanda_numposto)
        // Entry 2 is seat 3. Unlike the course, the seat also applies to the risotto chosen before
        // it.
        TestHost.chooseInDialog(2)
        val chosen = added().associate { it.articolo!!.deskArt to Triple(it.qta, it.uscita, it.numposto) }
        assertEquals(mapOf("Risotto ai funghi" to Triple(4.0, 1, 3), "Spaghetti al pomodoro" to Triple(1.0, 2, 3)), chosen)
    }

    @Test
    fun aHalfPortionGivenAVariationLeavesNoNegativeLineAndAnUnchosenSeatIsTheFirst() {
        row("Spaghetti al pomodoro").findViewById<View>(R.id.row_articoli_mezza_porzione).performClick()
        // The variation is ticked on an article whose quantity came only from a half portion.
        openVariations("Spaghetti al pomodoro").getChildAt(0).findViewById<View>(R.id.row_variazione_var1).performClick()
        tap(R.id.frag_variazioni_btn_done)
        val items = added()
        assertTrue(items.all { it.qta > 0 })
        // With no seat chosen, every item gets seat 1.
        assertEquals(setOf(1), items.map { it.numposto }.toSet())
    }

    @Test
    fun theVariationsPanelRestoredWithTheScreenKeepsItsArticle() {
        // A second screen is built from the same intent, because recreate works only through a
        // controller.
        val screen = Robolectric.buildActivity(SelezionaArticoliActivity::class.java, pick).setup()
        TestHost.waitFor { (screen.get().findViewById<RecyclerView>(R.id.frag_selez_articoli_list_articoli).adapter?.itemCount ?: 0) > 0 }
        TestHost.openVariations(screen.get(), "Spaghetti al pomodoro")
        screen.recreate()
        val panel = screen.get().supportFragmentManager.fragments.filterIsInstance<VariazioniFragment>().single()
        // The panel's article label begins with a space.
        assertEquals(" Spaghetti al pomodoro", panel.requireView().findViewById<TextView>(R.id.frag_variazioni_prodotto_collegato).text.toString())
    }

    @Test
    fun variationsFreeTextAndPricedVariationsGoWithTheArticleAndAnUntickedOneIsRemoved() {
        val panel = openVariations("Spaghetti al pomodoro")
        assertEquals(listOf("Extra parmigiano", "Senza sale"), listOf(R.id.row_variazione_var1, R.id.row_variazione_var2).map { TestHost.names(panel, it)[0] })
        panel.getChildAt(0).findViewById<View>(R.id.row_variazione_var1).performClick()
        panel.getChildAt(0).findViewById<View>(R.id.row_variazione_var2).performClick()
        tap(R.id.frag_variazioni_btn_variazione_manuale)
        articles.findViewById<EditText>(R.id.frag_variazioni_var_manuale).setText("poco piccante")
        tap(R.id.frag_variazioni_btn_aggiungi_variazione)
        tap(R.id.frag_variazioni_btn_mod_variazioni)
        // Entry 1 of the edit dialog is confirmed, which removes the ticked "Senza sale". Only
        // "Extra parmigiano" and the free text remain.
        TestHost.chooseInDialog(1)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        tap(R.id.frag_variazioni_btn_done)
        val item = added().single()
        // A list variation keeps its trailing newline and its price. Free text costs 0.0.
        assertEquals(listOf("Extra parmigiano\n" to 1.5, "poco piccante" to 0.0), item.variazioni!!.map { it.variazione to it.prezzo })
        shadowOf(order).receiveResult(pick, Activity.RESULT_OK, shadowOf(articles).resultIntent)
        val lines = order.findViewById<RecyclerView>(R.id.frag_comanda_list_comanda)
        assertEquals("(Extra parmigiano,poco piccante)", TestHost.names(lines, R.id.row_comanda_variazioni)[1])
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        // The order screen closes once the server has accepted the order.
        TestHost.waitFor { order.isFinishing }
        // Lines with a positive idAbbina are the variation lines linked to the article. Their
        // codes are compared after trimming.
        assertEquals(listOf("02####VAR####" to 1.5, "02----------" to 0.0),
            TestHost.keptLines(server, "1_3").filter { (it.idAbbina ?: 0) > 0 }.map { it.codArticolo!!.trim() to it.prezzo })
    }

    @Test
    fun variationSearchAddsAVariationAndAnOrderNoteComesBackAsItsOwnLine() {
        openVariations("Risotto ai funghi")
        tap(R.id.frag_variazioni_btn_search)
        articles.findViewById<EditText>(R.id.frag_variazioni_search_area).setText("sale")
        val found = articles.findViewById<RecyclerView>(R.id.frag_variazioni_search_result)
        assertEquals(listOf("Senza sale"), TestHost.names(found, R.id.row_search_variazioni_variazione))
        // Tapping a search result adds it to the note, followed by a newline.
        found.getChildAt(0).performClick()
        assertEquals("Senza sale\n", articles.findViewById<EditText>(R.id.frag_variazioni_note).text.toString())
        tap(R.id.frag_variazioni_btn_done)
        // The closed panel's fragment is recorded so that the wait below can tell the new note
        // panel apart from it.
        val first = articles.supportFragmentManager.fragments.single { it is VariazioniFragment }
        tap(R.id.frag_selez_articoli_add_note)
        TestHost.waitFor { articles.supportFragmentManager.fragments.any { it is VariazioniFragment && it !== first && it.view != null } }
        val note = articles.supportFragmentManager.fragments.single { it is VariazioniFragment }.requireView()
        note.findViewById<EditText>(R.id.frag_variazioni_note).setText("Compleanno")
        note.findViewById<View>(R.id.frag_variazioni_btn_done).performClick()
        // There is no "add to order" tap here: "done" on the note panel has already set the result
        // intent.
        val lines = (shadowOf(articles).resultIntent.getSerializableExtra(SelezionaArticoliActivity.ARTICOLI_LIST) as List<*>)
            .map { it as SelezionaArticoliFragment.ArticoliItem }.map { it.articolo!!.deskArt!!.trim() to it.variazioni?.map { v -> v.variazione } }
        // The note comes back as its own item, labelled with its price and carrying no variations.
        assertEquals(listOf("Risotto ai funghi" to listOf("Senza sale\n"), "Compleanno(0.0)" to emptyList<String>()), lines)
    }

    @Test
    fun theClearDialogEmptiesTheVariationsPriceChangeNeedsAnArticleAndBackStepsBack() {
        openVariations("Spaghetti al pomodoro").getChildAt(0).findViewById<View>(R.id.row_variazione_var1).performClick()
        tap(R.id.frag_variazioni_btn_delete_variazioni)
        val clear = ShadowDialog.getLatestDialog() as MaterialDialog
        // Confirming the clear dialog empties the note field.
        clear.getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals("", articles.findViewById<EditText>(R.id.frag_variazioni_note).text.toString())
        tap(R.id.frag_selez_articoli_chg_price)
        // Changing the price with no article selected only shows an error snackbar. Waiting lets
        // the main looper display it.
        TestHost.waitFor { TestHost.snackbarText(articles) == articles.getString(R.string.err_sel_articolo) }
        articles.onBackPressed()
        // The first back press creates no new dialog.
        assertSame(clear, ShadowDialog.getLatestDialog())
        articles.onBackPressed()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The second back press asks for confirmation, and accepting it finishes the screen.
        assertTrue(articles.isFinishing)
    }
}
