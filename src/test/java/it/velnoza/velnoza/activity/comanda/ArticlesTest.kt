package it.velnoza.velnoza.activity.comanda

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.MainActivity
import it.velnoza.velnoza.util.Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    private lateinit var server: RestaurantServer

    @After
    fun tearDown() = server.stop()


    @Test
    fun theOrderFabListsTheLoadedArticlesOfTheDefaultMenuAndDepartment() {
        server = TestHost.start()
        Util.addToSharedPref(Constants.SHARED_LOGIN, "WAITER_1", RuntimeEnvironment.getApplication())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tables = main.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (tables.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(tables).getChildAt(0).findViewById<View>(R.id.row_table_table1).performClick()
        main.findViewById<View>(R.id.frag_home_guest_panel_sel_2).performClick()
        main.findViewById<View>(R.id.frag_home_guest_panel_btn_confirm).performClick()
        TestHost.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val order = Robolectric.buildActivity(ComandaActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        order.findViewById<View>(R.id.fab).performClick()
        val pick = shadowOf(order).nextStartedActivityForResult
        assertEquals(SelezionaArticoliActivity::class.java.name, pick.intent.component!!.className)
        val articles = Robolectric.buildActivity(SelezionaArticoliActivity::class.java, pick.intent).setup().get()
        val list = articles.findViewById<RecyclerView>(R.id.frag_selez_articoli_list_articoli)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.row_articoli_desc_articolo).text.toString() }
        assertEquals(listOf("Risotto ai funghi", "Spaghetti al pomodoro"), names)
        list.getChildAt(1).findViewById<View>(R.id.row_articoli_btn_Variazioni).performClick()
        TestHost.waitFor { articles.supportFragmentManager.fragments.any { it is VariazioniFragment && it.view != null } }
    }
}
