package it.velnoza.velnoza.service

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.TestHost
import it.velnoza.velnoza.activity.settings.SettingsActivity
import it.velnoza.velnoza.backend.ServerApi
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.util.Util
import org.junit.Assert.assertEquals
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
    fun theDeviceServesRegistrationConfigAndItsTablesAndIgnoresUnknownCommands() {
        TestHost.freshProcess()
        val app = RuntimeEnvironment.getApplication()
        Util.addToSharedPref(Constants.SHARED_ACT_AS_SERVER, "Y", app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val started = shadowOf(settings).nextStartedService
        assertEquals(RestApiService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RestApiService::class.java, started).create().get()
        try {
            Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
            Util.addToSharedPref(Constants.SHARED_PORT, "8080", app)
            val api = ServerApi.Factory.create(app)!!
            fun msg(cmd: String) = Rec_MessageBase().also { it.comando = cmd; it.sala = "1" }
            var reg: String? = null
            TestHost.waitFor { reg = runCatching { api.registraDevice(msg(Constants.CMD_REGISTRA_DEVICE)).execute().body()?.risposta }.getOrNull(); reg != null }
            assertEquals(null, Util.checkResponse(reg))
            assertEquals("Sala", api.sendConfig(msg(Constants.CMD_SEND_CONFIG)).execute().body()!!.nomeSala01)
            assertEquals(10, api.sendTavoli(msg(Constants.CMD_SEND_TAVOLI)).execute().body()!!.tavoli!!.size)
            // an unknown command gets an empty reply, which the app's client reports as a failure
            assertTrue(runCatching { api.registraDevice(msg("NoSuchCommand")).execute() }.exceptionOrNull() is java.io.EOFException)
        } finally {
            service.onDestroy()
        }
    }
}
