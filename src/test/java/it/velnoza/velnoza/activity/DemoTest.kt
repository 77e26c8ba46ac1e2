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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    @Test
    fun demoModeShowsTheBundledRoomsAndOpensATableWithNoServer() {
        TestHost.freshProcess()
        val app = RuntimeEnvironment.getApplication()
        Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
        Util.addToSharedPref(Constants.SHARED_PORT, "1", app)
        Util.addToSharedPref(Constants.SHARED_LANG, "it", app)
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
        order.findViewById<View>(R.id.fab).performClick()
        val pick = shadowOf(order).nextStartedActivityForResult.intent
        val articles = Robolectric.buildActivity(it.velnoza.velnoza.activity.comanda.SelezionaArticoliActivity::class.java, pick).setup().get()
        val arts = articles.findViewById<RecyclerView>(R.id.frag_selez_articoli_list_articoli)
        TestHost.waitFor { (arts.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, arts.adapter!!.itemCount)
    }
}
