/*
 * Checks the lists of rooms, tables, categories and products that the device keeps through
 * StorageUtil, edited in the Manage and Create activities. Each test starts from
 * TestHost.freshProcess, and the tests expect ten rooms, ten tables and ten categories at the
 * start. Clicks are followed by idling the main looper so that work the screens post runs before
 * storage is read. Only the drawer test needs a server, and it starts and stops its own.
 */
package it.velnoza.velnoza.activity.menu

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.MainActivity
import it.velnoza.velnoza.bean.server.CategoriaProdottiInfo
import it.velnoza.velnoza.bean.server.Categorie4Server
import it.velnoza.velnoza.bean.server.SalaInfo
import it.velnoza.velnoza.bean.server.Sale4Server
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.StorageUtil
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
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {
    @org.junit.Before
    fun freshProcess() = it.velnoza.velnoza.TestHost.freshProcess()

    /**
     * Read afresh on each use from Robolectric's runtime environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()


    /**
     * Idling after the click lets work posted by the confirmation run before the caller checks
     * storage.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun roomsAndTheirTablesAreAddedAndDeletedOnTheDevice() {
        val sale = Robolectric.buildActivity(ManageSaleActivity::class.java).setup().get()
        val list = TestHost.laidOut(sale.findViewById<RecyclerView>(R.id.lista_sale))
        assertEquals(10, list.adapter!!.itemCount)
        sale.findViewById<View>(R.id.fab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(11, StorageUtil.loadAllSale(app).listaSale!!.size)
        assertEquals(11, TestHost.laidOut(list).adapter!!.itemCount)
        list.getChildAt(0).performLongClick()
        confirmLatestDialog()
        // Deleting the first row removes room "1", leaving 2 to 11.
        assertEquals((2..11).map { "$it" }, StorageUtil.loadAllSale(app).listaSale!!.map { it.idSala })

        TestHost.laidOut(list).getChildAt(0).performClick()
        // Tapping a room starts the tables screen with that room's SalaInfo as an extra, here room
        // "2".
        val intent = shadowOf(sale).nextStartedActivity
        val sala = intent.getSerializableExtra(Constants.ARG_SALA_INFO) as SalaInfo
        val tavoli = Robolectric.buildActivity(ManageTavoliActivity::class.java, intent).setup().get()
        assertEquals(10, TestHost.laidOut(tavoli.findViewById<RecyclerView>(R.id.lista_tavoli)).adapter!!.itemCount)
        tavoli.findViewById<View>(R.id.fab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val stored = StorageUtil.loadAllSale(app).listaSale!!.first { it.idSala == sala.idSala }
        // A table added to a room of ten gets id "11".
        assertEquals("11", stored.listaTavoli.last().idTavolo)
        TestHost.laidOut(tavoli.findViewById<RecyclerView>(R.id.lista_tavoli)).getChildAt(0).performLongClick()
        confirmLatestDialog()
        assertEquals(10, StorageUtil.loadAllSale(app).listaSale!!.first { it.idSala == sala.idSala }.listaTavoli.size)
    }

    @Test
    fun aRepeatedDeleteRemovesNothingMoreAndAnEmptyDeviceGetsItsFirstRoomAndTable() {
        // Opens two confirmations for the same row, confirms the later one, then the earlier one;
        // the second confirmation must remove nothing more.
        fun deleteTwice(row: View) {
            row.performLongClick()
            val first = ShadowDialog.getLatestDialog() as MaterialDialog
            row.performLongClick()
            confirmLatestDialog()
            first.getActionButton(DialogAction.POSITIVE).performClick()
        }
        val sale = Robolectric.buildActivity(ManageSaleActivity::class.java).setup().get()
        deleteTwice(TestHost.laidOut(sale.findViewById<RecyclerView>(R.id.lista_sale)).getChildAt(0))
        // Ten rooms less the one row deleted twice leaves nine, ids 2 to 10.
        assertEquals((2..10).map { "$it" }, StorageUtil.loadAllSale(app).listaSale!!.map { it.idSala })
        StorageUtil.saveSale(Sale4Server(0, app), app)
        sale.findViewById<View>(R.id.fab).performClick()
        // After an empty room list is saved, adding gives room "1".
        assertEquals(listOf("1"), StorageUtil.loadAllSale(app).listaSale!!.map { it.idSala })

        val room = StorageUtil.loadAllSale(app).listaSale!!.single()
        val tavoli = Robolectric.buildActivity(ManageTavoliActivity::class.java,
            Intent(app, ManageTavoliActivity::class.java).putExtra(Constants.ARG_SALA_INFO, room)).setup().get()
        deleteTwice(TestHost.laidOut(tavoli.findViewById<RecyclerView>(R.id.lista_tavoli)).getChildAt(0))
        assertEquals((2..10).map { "$it" }, StorageUtil.loadAllSale(app).listaSale!!.single().listaTavoli.map { it.idTavolo })
        // Stores room "1" built anew, after which adding a table gives only table "1".
        StorageUtil.updateSalaInfo(SalaInfo("1", "1"), app)
        tavoli.findViewById<View>(R.id.fab).performClick()
        assertEquals(listOf("1"), StorageUtil.loadAllSale(app).listaSale!!.single().listaTavoli.map { it.idTavolo })
    }

    @Test
    fun updatingARoomOrCategoryThatIsNotKeptAddsItAndKeepsTheOthers() {
        val sale = Sale4Server(2, app)
        sale.updateSala(SalaInfo("3", "Terrazza"))
        // Sale4Server(2, ...) holds rooms 1 and 2, and updating id 3, which is not kept, appends
        // it.
        assertEquals(listOf("1", "2", "3"), sale.listaSale!!.map { it.idSala })
        val categorie = Categorie4Server(2, app)
        categorie.updateCategoria(CategoriaProdottiInfo("3", "Dolci"))
        assertEquals(listOf("1", "2", "3"), categorie.listaCategorie!!.map { it.idCategoria })
    }

    @Test
    fun theDrawersTablesEntryOpensTheTablesOfTheShownRoomOrSaysItIsNotKept() {
        val server = TestHost.start()
        // try/finally stops the server even when an assertion fails, since this class has no
        // @After.
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            TestHost.waitFor { SessionManager.instance(home)?.currentSala != null }
            fun tapTables() {
                // Finds the drawer row whose text includes the tables label and clicks it.
                val rows = TestHost.laidOut(home.slider.recyclerView)
                (0 until rows.childCount).map { rows.getChildAt(it) }
                    .first { v -> ArrayList<View>().also { v.findViewsWithText(it, app.getString(R.string.menu_tavoli), View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
                    .performClick()
            }
            fun openTables(): ManageTavoliActivity {
                tapTables()
                return Robolectric.buildActivity(ManageTavoliActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            }
            openTables().findViewById<View>(R.id.fab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The table added through the first screen shows in the second opened one: 10 + 1 =
            // 11.
            assertEquals(11, TestHost.laidOut(openTables().findViewById(R.id.lista_tavoli)).adapter!!.itemCount)
            // With an id no stored room has, the drawer starts no screen and shows
            // label_not_found.
            SessionManager.instance(home)!!.currentSala!!.idSala = 99
            tapTables()
            assertEquals(null, shadowOf(home).nextStartedActivity)
            TestHost.waitFor { TestHost.snackbarText(home) == app.getString(R.string.label_not_found) }
        } finally {
            server.stop()
        }
    }

    @Test
    fun categoriesAreRenamedAndProductsCreatedWithTheirChecks() {
        val categorie = Robolectric.buildActivity(ManageCategorieActivity::class.java).setup().get()
        val list = TestHost.laidOut(categorie.findViewById<RecyclerView>(R.id.lista_categorie))
        assertEquals(10, list.adapter!!.itemCount)
        // A long press opens the rename dialog, and its custom view holds the name field.
        list.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).customView!!.findViewById<EditText>(R.id.nome_categoria).setText("Pizze")
        confirmLatestDialog()
        assertEquals("Pizze", StorageUtil.loadAllCategorie(app).listaCategorie!!.first { it.idCategoria == "1" }.nomeCategoria)

        val cat = CategoriaProdottiInfo("1", "Pizze")
        val create = Intent(app, CreateProdottiActivity::class.java).putExtra(Constants.ARG_CAT_PROD_INFO, cat)
        val form = Robolectric.buildActivity(CreateProdottiActivity::class.java, create).setup().get()
        val button = form.findViewById<View>(R.id.btn_crea_prodotto)
        button.performClick()
        // The form checks the name first, then the first price, each refusal showing a toast.
        assertEquals(app.getString(R.string.err_missig_nome_prodotto), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.nome_prodotto).setText("Margherita")
        button.performClick()
        assertEquals(app.getString(R.string.err_missig_prezzo1), ShadowToast.getTextOfLatestToast())
        form.findViewById<EditText>(R.id.prezzo_prod1).setText("6")
        form.findViewById<EditText>(R.id.prezzo_prod2).setText("7")
        form.findViewById<EditText>(R.id.prezzo_prod3).setText("8")
        button.performClick()
        // Advances the main looper clock by one second so work posted with a delay also runs;
        // idle() alone runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(form.isFinishing)
        val prodotti = StorageUtil.loadProdottiXCategoria("1", app).listaProdotti!!
        assertEquals(listOf("Margherita"), prodotti.map { it.nomeProdotto })

        val again = Robolectric.buildActivity(CreateProdottiActivity::class.java, create).setup().get()
        again.findViewById<EditText>(R.id.nome_prodotto).setText("Margherita")
        for (id in listOf(R.id.prezzo_prod1, R.id.prezzo_prod2, R.id.prezzo_prod3)) again.findViewById<EditText>(id).setText("6")
        again.findViewById<View>(R.id.btn_crea_prodotto).performClick()
        // A second product with the same name is refused even with different prices.
        assertEquals(app.getString(R.string.err_product_already_present), ShadowToast.getTextOfLatestToast())

        val prodottiScreen = Robolectric.buildActivity(ManageProdottiActivity::class.java,
            Intent(app, ManageProdottiActivity::class.java).putExtra(Constants.ARG_CAT_PROD_INFO, cat)).setup().get()
        val prodList = TestHost.laidOut(prodottiScreen.findViewById<RecyclerView>(R.id.lista_prodotti))
        assertEquals(1, prodList.adapter!!.itemCount)
        prodList.getChildAt(0).performClick()
        val modify = Robolectric.buildActivity(CreateProdottiActivity::class.java, shadowOf(prodottiScreen).nextStartedActivity).setup().get()
        assertEquals("Margherita", modify.findViewById<EditText>(R.id.nome_prodotto).text.toString())
        modify.findViewById<EditText>(R.id.nome_prodotto).setText("Marinara")
        modify.findViewById<View>(R.id.btn_crea_prodotto).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        // Saving from the edit screen replaces the product rather than adding one.
        assertEquals(listOf("Marinara"), StorageUtil.loadProdottiXCategoria("1", app).listaProdotti!!.map { it.nomeProdotto })
        prodList.getChildAt(0).performLongClick()
        confirmLatestDialog()
        // Deleting the only product leaves the category with none.
        assertEquals(0, StorageUtil.loadProdottiXCategoria("1", app).listaProdotti!!.size)
    }
}
