package it.velnoza.velnoza

import android.os.Looper
import android.provider.Settings
import it.velnoza.stubserver.RestaurantServer
import it.velnoza.velnoza.manager.DataManager
import it.velnoza.velnoza.manager.SessionManager
import it.velnoza.velnoza.util.Util
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The host's part: a device id, the restaurant server stand-in on loopback and the settings pointing at it. */
object TestHost {
    /**
     * A new process on a device starts with no session; Robolectric keeps the app's singletons
     * between tests, so each test clears them first.
     */
    fun freshProcess() {
        for (cls in listOf(SessionManager::class.java, DataManager::class.java)) {
            cls.getDeclaredField("__instance").apply { isAccessible = true }.set(null, null)
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    fun start(): RestaurantServer {
        freshProcess()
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
