/*
 * Runs the app as its own server end to end. With the act-as-server preference set, opening the
 * settings screen starts RestApiService, which must post a foreground notification. A client from
 * ServerApi.Factory then calls it on loopback port 8080. The calls follow a device's order:
 * register, fetch config and catalogue data, lock two tables, send an order, release, then an
 * unknown command.
 */
package it.velnoza.velnoza.service

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceServerTest {
    @Test
    fun theDeviceServesRegistrationConfigItsTablesLockOrderAndReleaseAndIgnoresUnknownCommands() {
        TestHost.freshProcess()
        val app = RuntimeEnvironment.getApplication()
        // This must be set before the settings activity is built, since the test expects that
        // screen to start the service.
        Util.addToSharedPref(Constants.SHARED_ACT_AS_SERVER, "Y", app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val started = shadowOf(settings).nextStartedService
        assertEquals(RestApiService::class.java.name, started.component!!.className)
        // The service is created from the very intent the activity started, so it runs with the
        // same extras.
        val service = Robolectric.buildService(RestApiService::class.java, started).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        try {
            Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
            Util.addToSharedPref(Constants.SHARED_PORT, "8080", app)
            val api = ServerApi.Factory.create(app)!!
            fun msg(cmd: String, tavolo: String? = null) = Rec_MessageBase().also { it.comando = cmd; it.sala = "1"; it.tavolo = tavolo }
            var reg: String? = null
            // The listener may not be up yet, so registration is retried until a reply body
            // arrives. Connection failures are caught by runCatching and count as no reply.
            TestHost.waitFor { reg = runCatching { api.registraDevice(msg(Constants.CMD_REGISTRA_DEVICE)).execute().body()?.risposta }.getOrNull(); reg != null }
            // A null from checkResponse is taken as a successful registration.
            assertEquals(null, Util.checkResponse(reg))
            assertEquals("Sala", api.sendConfig(msg(Constants.CMD_SEND_CONFIG)).execute().body()!!.nomeSala01)
            assertEquals(4, api.sendReparti(msg(Constants.CMD_SEND_REPARTI)).execute().body()!!.reparti!!.size)
            assertEquals(2, api.sendSegmenti(msg(Constants.CMD_SEND_SEGMENTI)).execute().body()!!.segmenti!!.size)
            assertTrue(api.sendArticoli(msg(Constants.CMD_SEND_ARTICOLI)).execute().body()!!.articoli!!.any { it.codArt == "02001" })
            // These counts describe the data the device serves: 4 departments, 2 segments and 10
            // tables in room 1.
            assertEquals(10, api.sendTavoli(msg(Constants.CMD_SEND_TAVOLI)).execute().body()!!.tavoli!!.size)
            // After both tables of room 1 are locked, the files 1_1.json and 1_2.json, named
            // room_table, are expected to exist.
            for (tavolo in listOf("1", "2")) assertEquals("OK", api.impegnaBloccaTavolo(msg(Constants.CMD_IMPEGNA_BLOCCA_TAVOLO, tavolo)).execute().body()!!.risposta)
            // each table opened today keeps its own order file
            assertEquals(setOf("1_1.json", "1_2.json"), app.filesDir.resolve("comande").walk().filter { it.isFile }.map { it.name }.toSet())
            val order = Rec_ReceiveComandaRequest().also { it.comando = Constants.CMD_RECEIVE_COMANDA; it.sala = "1"; it.tavolo = "1" }
            assertEquals("OK", api.receiveComanda(order).execute().body()!!.risposta)
            assertEquals("OK", api.impegnaTavolo(msg(Constants.CMD_SBLOCCA_TAVOLO)).execute().body()!!.risposta)
            // an unknown command gets an empty reply, which the app's client reports as a failure
            assertTrue(runCatching { api.registraDevice(msg("NoSuchCommand")).execute() }.exceptionOrNull() is java.io.EOFException)
        } finally {
            // This sits in finally so the service is destroyed even after a failed assertion.
            service.onDestroy()
        }
    }
}
