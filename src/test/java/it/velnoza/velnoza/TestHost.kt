package it.velnoza.velnoza

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.provider.Settings
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.activity.MainActivity
import it.velnoza.velnoza.activity.comanda.ComandaActivity
import it.velnoza.velnoza.activity.comanda.SelezionaArticoliActivity
import it.velnoza.velnoza.activity.comanda.VariazioniFragment
import it.velnoza.velnoza.bean.ListComande_
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.manager.DataManager
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit

/** The host's part: a device id, the restaurant server stand-in on loopback and the settings pointing at it. */
object TestHost {
    private val gson = Gson()

    /**
     * A new process on a device starts with no session and no snackbar queue; Robolectric keeps
     * singletons between tests, so each test clears them first. (A snackbar still current when a
     * test ended never times out, as the looper is reset; a later one then waits behind it, held
     * only weakly, and a garbage collection can drop it unseen.)
     */
    fun freshProcess() {
        for (cls in listOf(SessionManager::class.java, DataManager::class.java)) {
            cls.getDeclaredField("__instance").apply { isAccessible = true }.set(null, null)
        }
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** Starts the server and leaves the device registered with it as the settings screen does (the kitchen's password gives a KDS_ login). */
    fun start(password: String = "1234"): RestaurantServer {
        freshProcess()
        val server = RestaurantServer(RestaurantServer.load()).start(0)
        val app = RuntimeEnvironment.getApplication()
        Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
        Util.addToSharedPref(Constants.SHARED_PORT, server.port.toString(), app)
        Util.addToSharedPref(Constants.SHARED_PASSWORD, password, app)
        Util.addToSharedPref(Constants.SHARED_UUID, "a1b2c3d4e5f60718", app)
        val reply = server.answer("""{"Comando":"RegistraDevice","Password":"$password","UID":"a1b2c3d4e5f60718"}""")
        Util.addToSharedPref(Constants.SHARED_LOGIN, gson.fromJson(reply, Rec_Response::class.java).risposta!!.substring(15), app)
        return server
    }

    /** A table of room 1 as the server lists it (SendTavoli). */
    fun table(server: RestaurantServer, idTable: String): JsonObject =
        JsonParser.parseString(server.answer("""{"Comando":"SendTavoli","Sala":"1"}""")).asJsonObject
            .getAsJsonArray("Tavoli").map { it.asJsonObject }.first { it.get("IdTable").asString == idTable }

    /** The order the server keeps for a table, as a kitchen display reads it (without holding the table). */
    fun kept(server: RestaurantServer, idTable: String): Rec_ResponseImpegnaBlocca =
        gson.fromJson(server.answer("""{"Comando":"ImpegnaBloccaTavolo","IdTable":"$idTable","UID":"check","Login":"KDS_check"}"""), Rec_ResponseImpegnaBlocca::class.java)

    /** The kept order's lines without its course headers. */
    fun keptLines(server: RestaurantServer, idTable: String): List<ListComande_> =
        kept(server, idTable).listComande!!.listComande!!.filter { it.codArticolo?.startsWith("===") != true }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
    }

    /** Taps a table of the first row on the home screen, takes two guests and opens the order screen the home screen starts. */
    fun openFromHome(cell: Int = R.id.row_table_table3): ActivityController<ComandaActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tables = main.findViewById<RecyclerView>(R.id.frag_home_table_list)
        waitFor { (tables.adapter?.itemCount ?: 0) > 0 }
        shadowOf(main).clearNextStartedActivities()
        laidOut(tables).getChildAt(0).findViewById<View>(cell).performClick()
        main.findViewById<View>(R.id.frag_home_guest_panel_sel_2).performClick()
        main.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(ComandaActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    /** Taps the order screen's FAB and opens the article choice it starts, once its list shows; with the starting intent. */
    fun openArticles(order: ComandaActivity): Pair<Intent, SelezionaArticoliActivity> {
        order.findViewById<View>(R.id.fab).performClick()
        val pick = shadowOf(order).nextStartedActivityForResult.intent
        val articles = Robolectric.buildActivity(SelezionaArticoliActivity::class.java, pick).setup().get()
        val list = articles.findViewById<RecyclerView>(R.id.frag_selez_articoli_list_articoli)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        return pick to articles
    }

    /** Opens the article choice, runs [choose] on it and hands its result back. */
    fun pickArticles(order: ComandaActivity, choose: (SelezionaArticoliActivity, RecyclerView) -> Unit) {
        val (pick, articles) = openArticles(order)
        choose(articles, laidOut(articles.findViewById(R.id.frag_selez_articoli_list_articoli)))
        articles.findViewById<View>(R.id.frag_selez_articoli_add_order_btn).performClick()
        shadowOf(order).receiveResult(pick, Activity.RESULT_OK, shadowOf(articles).resultIntent)
    }

    /** Opens the variations panel of an article of the article choice and lays out its buttons. */
    fun openVariations(articles: SelezionaArticoliActivity, name: String): RecyclerView {
        row(articles.findViewById(R.id.frag_selez_articoli_list_articoli), name).findViewById<View>(R.id.row_articoli_btn_Variazioni).performClick()
        waitFor { articles.supportFragmentManager.fragments.any { it is VariazioniFragment && it.view != null } }
        return laidOut(articles.findViewById(R.id.frag_variazioni_lista_variazioni))
    }

    /** The row of [list] whose description is [name], after laying the list out. */
    fun row(list: RecyclerView, name: String, desc: Int = R.id.row_articoli_desc_articolo): View {
        laidOut(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(desc).text.toString() == name }
    }

    /** The descriptions shown by the rows of a list. */
    fun names(list: RecyclerView, desc: Int = R.id.row_articoli_desc_articolo): List<String> {
        laidOut(list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(desc).text.toString() }
    }

    /** Taps the entry at [index] of the list dialog on screen. */
    fun chooseInDialog(index: Int) {
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog() is com.afollestad.materialdialogs.MaterialDialog }
        val rows = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as com.afollestad.materialdialogs.MaterialDialog).recyclerView
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 3000)
        rows.getChildAt(index).performClick()
    }

    /** The descriptions shown by the rows of the order list. */
    fun orderLines(order: Activity): List<String> = names(order.findViewById(R.id.frag_comanda_list_comanda), R.id.row_comanda_desc)

    /** Lays a list out on a tall screen so that its rows exist as children. */
    fun laidOut(list: RecyclerView): RecyclerView {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 8000)
        return list
    }

    /** The text of the newest snackbar on screen (an older one may still be leaving). */
    fun snackbarText(activity: Activity): String? {
        fun texts(v: View): List<String> = when {
            v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
            v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(activity.window.decorView).lastOrNull()
    }
}
