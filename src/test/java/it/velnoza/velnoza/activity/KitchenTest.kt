package it.velnoza.velnoza.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.comanda.ComandaActivity_KDS
import it.velnoza.velnoza.bean.Tavolo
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
class KitchenTest {
    private lateinit var server: RestaurantServer

    @After
    fun tearDown() = server.stop()

    private fun order(idTable: String, uscita: Int) {
        server.answer("""{"Comando":"ReceiveComanda","IdTable":"$idTable","DataComanda":{"ListComande":[
            {"CodArticolo":"02001","DeskArticolo":"Spaghetti al pomodoro","Qta":1.0,"Prezzo":9.0,"IdProg":1,"Uscita":1}]}}""")
        server.answer("""{"Comando":"RequestUscita","IdTable":"$idTable","Uscita":"$uscita"}""")
    }

    @Test
    fun theKitchenListShowsTablesWithOrdersFirstCourseNotReadyFirstAndOpensOne() {
        server = TestHost.start("9876")
        order("1_5", 2)
        order("1_2", 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_home_table_list)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        TestHost.laidOut(list)
        val row = list.getChildAt(0)
        assertEquals(listOf("2", "5"), listOf(R.id.row_table_num_table1, R.id.row_table_num_table2).map { row.findViewById<TextView>(it).text.toString() })
        assertEquals(2, list.adapter!!.itemCount)
        row.findViewById<android.view.View>(R.id.row_table_table1).performClick()
        TestHost.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ComandaActivity_KDS::class.java.name, intent.component!!.className)
        assertEquals("1_2", (intent.getSerializableExtra(ComandaActivity_KDS.ARG_TAVOLO) as Tavolo).idTable)
    }

    @Test
    fun theKitchenOrderScreenShowsTheOrderByCourse() {
        server = TestHost.start("9876")
        order("1_2", 1)
        TestHost.loadRooms(server)
        val intent = TestHost.orderIntent(server, ComandaActivity_KDS::class.java, "1_2", "kds")
        val activity = Robolectric.buildActivity(ComandaActivity_KDS::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.frag_comanda_list_comanda)
        TestHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        TestHost.laidOut(list)
        val texts = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.row_comanda_desc).text.toString() }
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro"), texts)
    }
}
