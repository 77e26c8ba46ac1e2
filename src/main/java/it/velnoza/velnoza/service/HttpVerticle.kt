/*
 * Runs an HTTP server on port 8080 that takes encrypted command requests on one path and answers
 * each with an encrypted reply. start builds the server and router; evaluateCommand reads the
 * body, decrypts it, parses it into a Command and dispatches on its comando field to a
 * ServerOperations method. It then encrypts that method's string result for the response. The
 * server handle is kept so stop can close it.
 */
package it.velnoza.velnoza.service

import android.content.Context
import io.vertx.core.AbstractVerticle
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import io.vertx.core.http.HttpServer
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.bean.server.Command
import it.velnoza.velnoza.util.BeanSerialiazer
import it.velnoza.velnoza.util.EncryptionUtils
import it.velnoza.velnoza.util.Log

class HttpVerticle(var ctx: Context) : AbstractVerticle() {

    private var server: HttpServer? = null

    companion object {
        const val TAG = "HttpVerticle"

        /**
         * Single path for every command; route(path) matches it for any HTTP method.
         */
        const val API_COMANDA = "/api/Comanda"
    }

    override fun start() {
        Log.i(TAG, "<vertx> HttpVerticle start called")

        // When started directly instead of deployed, the verticle has no Vert.x instance yet
        if (vertx == null) {
            vertx = Vertx.vertx(VertxOptions().setWorkerPoolSize(40));
        }
        server = vertx.createHttpServer()
        val router = Router.router(vertx)
        router.route(API_COMANDA).handler { rc ->
            evaluateCommand(rc)
        }
        // The listen outcome is only logged, so a failure such as the port already being in use
        // does not stop start from returning normally.
        server?.requestHandler(router)?.listen(8080) { result ->
            if (result.succeeded()) {
                Log.i(TAG, "<vertx> HttpVerticle listen on port 8080")
            } else {
                Log.i(TAG, "<vertx> HttpVerticle failed listen on port 8080 - " + result.cause())
            }
        }
    }

    /**
     * Handles one request; the reply is built entirely inside the asynchronous body callback, so
     * nothing is sent until the body has arrived.
     */
    private fun evaluateCommand(rc: RoutingContext) {

        val commandInfo = CommandInfo()
        Log.i(TAG, "<vertx> <evaluateCommand> on Thread " + Thread.currentThread())

        rc.request().body { buffer ->
            val requestJson = EncryptionUtils.decrypt("${buffer.result()}") ?: ""
            commandInfo.command = BeanSerialiazer.json2Bean("json", requestJson, Command::class.java) as Command?
            commandInfo.commandRequest = requestJson
            Log.i(TAG, "<vertx> Received command: ${commandInfo.command?.comando}")
            // A missing command or an unrecognized comando value falls to the else branch, giving
            // an empty response string that is still encrypted and sent.
            val responseJson = when (commandInfo.command?.comando) {
                Constants.CMD_REGISTRA_DEVICE -> ServerOperations.registraDevice(commandInfo, ctx)
                Constants.CMD_SEND_CONFIG -> ServerOperations.sendConfig(commandInfo, ctx)
                Constants.CMD_SEND_REPARTI -> ServerOperations.sendReparti(commandInfo, ctx)
                Constants.CMD_SEND_ARTICOLI -> ServerOperations.sendArticoli(commandInfo, ctx)
                Constants.CMD_SEND_SEGMENTI -> ServerOperations.sendSegmenti(commandInfo, ctx)
                Constants.CMD_SEND_TAVOLI -> ServerOperations.sendTavoli(commandInfo, ctx)
                Constants.CMD_IMPEGNA_BLOCCA_TAVOLO -> ServerOperations.impegnaBloccaTavolo(commandInfo, ctx)
                Constants.CMD_RECEIVE_COMANDA -> ServerOperations.receiveComanda(commandInfo, ctx)
                Constants.CMD_SBLOCCA_TAVOLO -> ServerOperations.sbloccaTavolo(commandInfo, ctx)
                else -> ""
            }
            Log.i(TAG, "<vertx> Response command: ${commandInfo.command?.comando} - $responseJson")
            val encrypted = EncryptionUtils.encrypt(responseJson) ?: ""
            rc.response()
                .putHeader("Content-Type", "text/plain")
                .putHeader("Content-Length", encrypted.toByteArray(Charsets.UTF_8).size.toString())
                .end(encrypted);
        }
    }

    override fun start(startPromise: Promise<Void>) {
        TODO()
    }

    override fun stop() {
        super.stop()
        // If start never ran, server is null and nothing is closed.
        server?.close()
        Log.i(TAG, "<vertx> HttpVerticle stop called")
    }

}
