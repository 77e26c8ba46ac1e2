package it.velnoza.velnoza

import android.os.Looper
import android.provider.Settings
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.util.Util
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The host's part: a device id, the restaurant server stand-in on loopback and the settings pointing at it. */
object TestHost {
    fun start(): RestaurantServer {
        val server = RestaurantServer(RestaurantServer.load()).start(0)
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        Util.addToSharedPref(Constants.SHARED_IP_SERVER, "127.0.0.1", app)
        Util.addToSharedPref(Constants.SHARED_PORT, server.port.toString(), app)
        Util.addToSharedPref(Constants.SHARED_PASSWORD, "1234", app)
        return server
    }

    /** Runs the main looper until the condition holds (network replies arrive on other threads). */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS)
        }
    }
}
