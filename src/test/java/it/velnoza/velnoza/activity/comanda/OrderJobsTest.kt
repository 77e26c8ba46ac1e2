package it.velnoza.velnoza.activity.comanda

import android.view.View
import android.widget.TextView
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.R
import it.velnoza.velnoza.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest {
    private lateinit var server: RestaurantServer

    @Before
    fun setUp() {
        server = TestHost.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun table(idTable: String) = com.google.gson.JsonParser.parseString(server.answer("""{"Comando":"SendTavoli","Sala":"1"}"""))
        .asJsonObject.getAsJsonArray("Tavoli").map { it.asJsonObject }.first { it.get("IdTable").asString == idTable }

    @Test
    fun chosenArticlesJoinTheOrderAndSendingStoresItAndReleasesTheTable() {
        val order = TestHost.openFromHome()
        TestHost.pickArticles(order) { _, list ->
            TestHost.row(list, "Spaghetti al pomodoro").findViewById<View>(R.id.row_articoli_check_articolo).performClick()
        }
        assertEquals(listOf("--- Course 1", "Spaghetti al pomodoro"), TestHost.orderLines(order))
        assertEquals("9.00 €", order.findViewById<TextView>(R.id.frag_comanda_totale).text.toString())
        order.findViewById<View>(R.id.frag_comanda_invia_comanda).performClick()
        TestHost.waitFor { order.isFinishing }
        val t = table("1_3")
        assertEquals("A", t.get("Status").asString)
        assertEquals(9.0, t.get("Totale").asDouble, 0.001)
        assertTrue(t.get("Flag")?.asString.isNullOrEmpty())
    }
}
