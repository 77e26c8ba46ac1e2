/*
 * Android service that keeps the command HTTP server running in the foreground. onCreate first
 * posts the foreground notification and then starts the HttpVerticle, and onDestroy stops that
 * verticle, so the listener lives as long as this service instance.
 */
package it.velnoza.velnoza.service

import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.vertx.core.DeploymentOptions
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import it.velnoza.velnoza.R
import it.velnoza.velnoza.util.Log

class RestApiService : Service() {

    companion object {
        const val CHANNEL_ID = "QuickContoService"
        val TAG = "RestApiService"
    }

    override fun onCreate() {
        super.onCreate()
        // startForeground catches its own exceptions, so the listener below is started even if
        // foreground promotion is refused.
        startForeground()
        startListenHttp()
    }

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "<RestApiService> onStartCommand called")
        // START_STICKY asks the system to recreate the service after it is killed; repeated start
        // requests only reach here, so they never open a second listener.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        stopListener()
        Log.i(TAG, "<RestApiService> RestApiService stopped")
    }

    private fun createNotificationChannel() {
        // The channel must exist before a notification using CHANNEL_ID is posted; creating it
        // again with the same id keeps a single channel.
        val channel = NotificationChannel(CHANNEL_ID, "Quick Conto Service Channel",
            NotificationManager.IMPORTANCE_DEFAULT)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    public fun startForeground() {
        try {
            createNotificationChannel()
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .build()
            // Id 1 identifies the ongoing notification; startForeground requires a nonzero id.
            startForeground(1, notification)
            Log.i(TAG, "<RestApiService> RestApiService foreground started")
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && e is ForegroundServiceStartNotAllowedException
            ) {
                // App not in a valid state to start foreground service
                // (e.g., started from bg)
                e.printStackTrace()
            } else {
                e.printStackTrace()
            }
        }
    }

    lateinit var vertx: Vertx
    lateinit var httpVert: HttpVerticle

    private fun startListenHttp() {
        vertx = Vertx.vertx(VertxOptions().setWorkerPoolSize(40));
        val depOptions = DeploymentOptions()
        httpVert = HttpVerticle(this)
        // The verticle's start is called directly instead of deploying it, so it runs
        // synchronously on the thread running onCreate.
        httpVert.start()

        Log.i(TAG, "<RestApiService> <vertx> vertx verticle deployed on thread: ${Thread.currentThread()}")
    }

    private fun stopListener() {
        // httpVert is set only in startListenHttp, so this relies on onCreate having run first.
        httpVert.stop()
    }
}
