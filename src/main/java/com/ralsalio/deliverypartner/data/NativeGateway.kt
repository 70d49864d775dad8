/*
 * Carries the app's HTTP traffic. bootstrap fetches the delivery panel page and parses its HTML.
 * post sends a form-encoded action with a nonce to the AJAX endpoint and returns the JSON reply.
 * Both go through execute, which runs the call asynchronously, rejects bodies over 4 MiB and
 * returns the status plus the UTF-8 text. Errors reach callers as ApiFailure, with a code and a
 * user-facing message, or as ConnectionFailure for transport problems.
 */
package com.ralsalio.deliverypartner.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class NativeGateway(private val calls: Call.Factory) : Gateway {
    companion object {
        /**
         * Cookies come from the given jar, and redirects and automatic connection retries are off.
         * Each call is capped at 45 seconds overall, on top of a 20-second connect timeout and a
         * 35-second read timeout.
         */
        fun production(jar: SecureCookieJar): NativeGateway = NativeGateway(
            OkHttpClient.Builder().cookieJar(jar).followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).connectTimeout(20, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()
        )
        /**
         * Allow-list checked by post; any other action name fails its require.
         */
        val ACTIONS = setOf("bdmr_login", "bdmr_logout", "bdmr_read", "bdmr_command", "bdmr_handover", "bdmr_availability", "bdmr_aux", "bdmp_resume")
    }

    override suspend fun bootstrap(): Bootstrap {
        val request = Request.Builder().url("https://shop.example/delivery-panel/").header("Cache-Control", "no-store, no-cache")
            .header("User-Agent", "PartnerDeliveryNative/2.0.0 Android").get().build()
        val response = execute(request)
        // A 401 or 403 maps to AUTH_REQUIRED. Any other non-200 status is SERVER_UNAVAILABLE,
        // including redirects, because they are not followed.
        if (response.status in setOf(401, 403)) throw ApiFailure("AUTH_REQUIRED", "Your session or rider access has expired. Sign in again.", response.status)
        if (response.status != 200) throw ApiFailure("SERVER_UNAVAILABLE", "Delivery service is temporarily unavailable. Retry shortly.", response.status)
        return Bootstrap.parseHtml(response.body)
    }

    override suspend fun post(action: String, nonce: String, fields: Map<String, String>): JSONObject {
        // Callers cannot override action or nonce through fields, since both are always set from
        // the parameters.
        require(action in ACTIONS && fields.keys.none { it == "action" || it == "nonce" })
        val body = FormBody.Builder().add("action", action).add("nonce", nonce)
        fields.forEach { (name, value) -> body.add(name, value) }
        val request = Request.Builder().url("https://shop.example/wp-admin/admin-ajax.php").header("Cache-Control", "no-store")
            .header("Accept", "application/json").header("User-Agent", "PartnerDeliveryNative/2.0.0 Android").post(body.build()).build()
        val response = execute(request)
        val text = response.body.trim()
        // A bare "0" or "-1" body is treated as an expired session. This is checked before JSON
        // parsing, because neither string is a JSON object.
        if (text in setOf("0", "-1")) throw ApiFailure("AUTH_REQUIRED", "Your session has expired. Sign in again.", 401)
        val json = try { JSONObject(text) } catch (_: Exception) { throw ApiFailure("UNCONFIRMED_RESPONSE", "The server did not return a valid confirmation. Refresh and retry safely.", response.status) }
        // A non-2xx status, or an ok field that reads false, raises the server's code and cleaned
        // message. Defaults are used when either is absent or blank.
        if (response.status !in 200..299 || (json.has("ok") && !json.flag("ok"))) {
            throw ApiFailure(json.text("code", "SERVER_UNAVAILABLE"), json.text("message", "Request rejected. Refresh and try again.").cleanText().ifBlank { "Request rejected." }, response.status)
        }
        return json
    }

    /**
     * Bridges OkHttp's callback into a suspending call. Every resume is guarded by isActive, so a
     * call that was cancelled or already resumed is not resumed again.
     */
    private suspend fun execute(request: Request): Document = suspendCancellableCoroutine { continuation ->
        val call = calls.newCall(request)
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) continuation.resumeWithException(ConnectionFailure())
            }
            override fun onResponse(call: Call, response: Response) {
                try {
                    val document = response.use {
                        val body = it.body ?: throw ApiFailure("EMPTY_RESPONSE", "The server returned no confirmation.", it.code)
                        // The declared length only catches bodies advertised as too large, and an
                        // unknown length passes here. The buffered read below enforces the limit
                        // on the actual bytes.
                        if (body.contentLength() > 4_194_304) throw ApiFailure("RESPONSE_LIMIT", "Server response exceeds the safe limit.", it.code)
                        val source = body.source()
                        // Buffer at most one byte past the limit so oversized bodies are detected.
                        source.request(4_194_305)
                        val bytes = source.buffer.readByteArray()
                        if (bytes.size > 4_194_304) throw ApiFailure("RESPONSE_LIMIT", "Server response exceeds the safe limit.", it.code)
                        Document(it.code, bytes.toString(Charsets.UTF_8))
                    }
                    if (continuation.isActive) continuation.resume(document)
                } catch (error: Exception) {
                    // Any other exception, including an I/O error while reading the body, surfaces
                    // as ConnectionFailure. An ApiFailure passes through unchanged.
                    if (continuation.isActive) continuation.resumeWithException(if (error is ApiFailure) error else ConnectionFailure())
                }
            }
        })
    }

    private data class Document(val status: Int, val body: String)
}
