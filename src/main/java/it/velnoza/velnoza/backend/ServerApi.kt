/*
 * Declares a Retrofit service whose calls all POST to one path, told apart only by body type and
 * the response type Gson parses into. Factory.create builds an OkHttp client with timeouts and the
 * encrypting interceptor. It forms a plain http base URL from the host and port kept in shared
 * preferences and returns the service, or null after showing an error dialog. bodyToString lets
 * the interceptor read a request body as UTF-8 text.
 */
package it.velnoza.velnoza.backend

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog

import it.velnoza.velnoza.Constants
import it.velnoza.velnoza.R
import it.velnoza.velnoza.bean.Rec_MessageBase
import it.velnoza.velnoza.bean.Rec_ReceiveComandaRequest
import it.velnoza.velnoza.bean.Rec_Response
import it.velnoza.velnoza.bean.Rec_ResponseImpegnaBlocca
import it.velnoza.velnoza.bean.Rec_SendArticoliResponse
import it.velnoza.velnoza.bean.Rec_SendConfigResponse
import it.velnoza.velnoza.bean.Rec_SendRepartiResponse
import it.velnoza.velnoza.bean.Rec_SendRicercaElencoClientiResponse
import it.velnoza.velnoza.bean.Rec_SendSegmentiResponse
import it.velnoza.velnoza.bean.Rec_SendTavoliResponse
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.RequestBody

import okio.Okio

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

interface ServerApi {

    /**
     * The Kotlin method name is never sent; every call below hits this same path, so only the body
     * distinguishes operations.
     */
    @POST("/api/Comanda")
    fun sendConfig(@Body body: Rec_MessageBase): Call<Rec_SendConfigResponse>

    @POST("/api/Comanda")
    fun receiveComanda(@Body body: Rec_ReceiveComandaRequest): Call<Rec_Response>

    @POST("/api/Comanda")
    fun sendTavoli(@Body body: Rec_MessageBase): Call<Rec_SendTavoliResponse>

    @POST("/api/Comanda")
    fun impegnaTavolo(@Body body: Rec_MessageBase): Call<Rec_Response>

    @POST("/api/Comanda")
    fun impegnaBloccaTavolo(@Body body: Rec_MessageBase): Call<Rec_ResponseImpegnaBlocca>

    @POST("/api/Comanda")
    fun registraDevice(@Body body: Rec_MessageBase): Call<Rec_Response>

    @POST("/api/Comanda")
    fun sendArticoli(@Body body: Rec_MessageBase): Call<Rec_SendArticoliResponse>

    @POST("/api/Comanda")
    fun sendReparti(@Body body: Rec_MessageBase): Call<Rec_SendRepartiResponse>

    @POST("/api/Comanda")
    fun sendSegmenti(@Body body: Rec_MessageBase): Call<Rec_SendSegmentiResponse>

    @POST("/api/Comanda")
    fun requestConto(@Body body: Rec_ReceiveComandaRequest): Call<Rec_Response>

    @POST("/api/Comanda")
    fun requestUscita(@Body body: Rec_ReceiveComandaRequest): Call<Rec_Response>

    @POST("/api/Comanda")
    fun sendRicercaElencoClienti(@Body body: Rec_MessageBase): Call<Rec_SendRicercaElencoClientiResponse>

    companion object {

        const val BASE_URL = "https://www.server.example/"

        const val USER_AGENT_TABLET = "tablet"
        const val USER_AGENT_MOBILE = "mobile"
        // Header name the interceptor sets, with its value taken from the http.agent system
        // property.
        const val HEADER_USER_AGENT = "User-Agent"

        const val BASE_URL_TEST = "https://www.server.example/"
    }

    object Factory {

        const val TAG = "ServerApi.Factory"

        fun create(context: Context?): ServerApi? {

            // addInterceptor registers an application interceptor, so encryption sees the body
            // once per call before OkHttp's own retries and redirects.
            val client = OkHttpClient().newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(EncryptingInterceptor(context))
                    .build()

            // A missing port preference falls back to "80".
            val PORT = Util.getStringFromSharedPref(Constants.SHARED_PORT, context) ?: "80"
            var IP = Util.getStringFromSharedPref(Constants.SHARED_IP_SERVER, context)

            var port_base_url = ""
            if (IP != null) {
                IP += ":$PORT/"
                port_base_url = "http://$IP"
            }
            else {
                IP = "127.0.0.1:$PORT/"
                port_base_url = "http://$IP"
            }

            Log.i(TAG, "Server address: $port_base_url : $PORT")

            // Retrofit throws here if the composed URL cannot be parsed, for example a stored host
            // with spaces; the catch shows the message in a dialog and returns null, so every
            // caller must handle a null service.
            val api: ServerApi? = try {

                Retrofit.Builder()
                        .baseUrl(port_base_url)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(ServerApi::class.java)

            }
            catch (e: Throwable) {
                e.printStackTrace()

                MaterialDialog.Builder(context!!)
                        .title(R.string.msg_err_ip)
                        .content(e.message!!)
                        .positiveText("OK")
                        .build()
                        .show()

                null
            }

            return api
        }

        /**
         * The body writes itself into a buffered Okio sink over an in-memory array, and the bytes
         * are decoded as UTF-8.
         */
        @Throws(IOException::class)
        fun bodyToString(requestBody: RequestBody): String {
            val copy = requestBody

            val outputStream = ByteArrayOutputStream()
            val sink = Okio.sink(outputStream)
            val bufferedSink = Okio.buffer(sink)

            copy.writeTo(bufferedSink)
            // Without the flush, bytes still in the buffered sink would not reach the array before
            // it is read.
            bufferedSink.flush()
            val byteArray = outputStream.toByteArray()

            return String(byteArray, Charset.forName("UTF-8"))
        }
    }

    /**
     * Both check methods return without throwing, so any certificate chain passes them;
     * getAcceptedIssuers reports null.
     */
    class TrustEveryoneManager : X509TrustManager {
        override fun checkClientTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
        ) {
        }

        override fun checkServerTrusted(
                chain: Array<out X509Certificate>,
                authType: String,
        ) {
        }

        override fun getAcceptedIssuers(): Array<out X509Certificate>? =
                null
    }
}
