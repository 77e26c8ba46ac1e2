/*
 * Encrypts each outgoing request body and decrypts each response body, so callers see plain JSON
 * while the network carries ciphertext. The request body is read as text through
 * ServerApi.Factory.bodyToString, encrypted, and sent as application/json with a User-Agent header
 * added. The response body is then read in full, decrypted, and put back under the response's
 * original content type.
 */
package it.velnoza.velnoza.backend

import android.content.Context

import it.velnoza.velnoza.util.EncryptionUtils
import it.velnoza.velnoza.util.Log
import it.velnoza.velnoza.util.Util

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

// Encrypts every outgoing request body and decrypts the response body before handing it on.
class EncryptingInterceptor(private val mContext: Context?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        var request = chain.request()
        // With no body, an empty string is encrypted, so the rebuilt request still carries an
        // encrypted payload.
        val body: String = if (request.body() != null)
            ServerApi.Factory.bodyToString(request.body()!!)
        else
            ""

        var reqEncr = EncryptionUtils.encrypt(body)

        var newRequest: Request = request.newBuilder()
                .method(request.method(), RequestBody.create(MediaType.parse("application/json"), reqEncr))
                .build()

        Util.isTablet(mContext)
        // The User-Agent value comes from the JVM's http.agent property; addHeader appends to any
        // existing headers rather than replacing them.
        var userAgent = System.getProperty("http.agent")

        newRequest = newRequest
                .newBuilder()
                .addHeader(ServerApi.HEADER_USER_AGENT, userAgent)
                .method(newRequest.method(), newRequest.body())
                .build()

        Log. v(ServerApi.Factory.TAG, "\n-- <ServerApi.Factory> Request:\nheaders:\n${ newRequest.headers() }")

        val response = chain.proceed(newRequest)
        val responseBody = response.body()
        // string() consumes the body, so the response must be rebuilt with a new body; a missing
        // body or a null decrypt result both become "".
        val string_body = responseBody?.string() ?: ""
        val decrypted_body = EncryptionUtils.decrypt(string_body) ?: ""

        val e_response = ResponseBody.create(responseBody?.contentType(), decrypted_body)
        return response.newBuilder().body(e_response).build()
    }
}
