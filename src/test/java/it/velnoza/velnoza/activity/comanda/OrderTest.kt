package it.velnoza.velnoza.activity.comanda

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.activity.HomeFragment
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.util.Util
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrderTest {
    private lateinit var server: RestaurantServer
    private val gson = Gson()

    @Before
    fun setUp() {
        server = TestHost.start()
        TestHost.loadRooms(server)
    }

    @After
    fun tearDown() = server.stop()

    private fun openTable(idTable: String): ComandaActivity =
        Robolectric.buildActivity(ComandaActivity::class.java, TestHost.orderIntent(server, ComandaActivity::class.java, idTable, "dev1")).setup().get()

    @Test
    fun theOrderScreenShowsTheTablesLinesAndTotal() {
        server.answer("""{"Comando":"ReceiveComanda","IdTable":"1_3","DataComanda":{"ListComande":[
            {"CodArticolo":"02001","DeskArticolo":"Spaghetti al pomodoro","Qta":2.0,"Prezzo":9.0,"IdProg":1,"Uscita":1}]}}""")
        val activity = openTable("1_3")
        val list = activity.findViewById<RecyclerView>(R.id.frag_comanda_list_comanda)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        val texts = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.row_comanda_desc).text.toString() }
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro"), texts)
        assertEquals("18.00 €", activity.findViewById<TextView>(R.id.frag_comanda_totale).text.toString())
    }
}
