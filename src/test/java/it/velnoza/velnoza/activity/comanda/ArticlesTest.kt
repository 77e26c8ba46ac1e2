package it.velnoza.velnoza.activity.comanda

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticlesTest {
    private lateinit var server: RestaurantServer

    @After
    fun tearDown() = server.stop()


    @Test
    fun theOrderFabListsTheLoadedArticlesOfTheDefaultMenuAndDepartment() {
        server = TestHost.start()
        val order = TestHost.openFromHome(R.id.row_table_table1).get()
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
