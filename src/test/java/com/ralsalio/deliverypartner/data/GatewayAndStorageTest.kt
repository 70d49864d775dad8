/*
 * Exercises the network gateway, the HTML bootstrap parser, the persistent cookie jar and the
 * mutation journal against in-process fakes. Gateway calls are answered by an OkHttp interceptor
 * that records the outgoing request in `sent`, while the jar and the journal share one in-memory
 * secret store. JUnit builds a new instance for each test method, so `store`, `now` and `sent`
 * start clean every time. Cookie tests move the jar's clock by assigning to `now`, and failures
 * are captured with the shared `rejects` helper, which returns the ApiFailure a block throws.
 */
package com.ralsalio.deliverypartner.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.BufferedSource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatewayAndStorageTest {
    /**
     * Last request the interceptor saw. It stays null when the gateway refuses a call before
     * building a request, and one test relies on that.
     */
    private var sent: Request? = null

    /** A gateway whose calls are answered in-process by an interceptor; no network is used. */
    private fun gateway(code: Int, body: () -> ResponseBody) = NativeGateway(OkHttpClient.Builder().addInterceptor { chain ->
        sent = chain.request()
        // `body()` runs inside the interceptor, so a factory that throws IOException fails the
        // call itself, which is how the network-failure case is produced.
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("x").body(body()).build()
    }.build())
    /**
     * `toResponseBody()` without a media type declares the exact byte length, unlike
     * `undeclaredLength` below.
     */
    private fun gateway(code: Int, text: String) = gateway(code) { text.toResponseBody() }
    /**
     * Every gateway test posts the same read action with nonce "n1" and one extra field, so
     * assertions on `sent` can compare the whole form.
     */
    private suspend fun read(g: NativeGateway) = g.post("bdmr_read", "n1", mapOf("mode" to "jobs"))

    /**
     * Reports a content length of -1, so the size cap has to be enforced while the body is read
     * rather than from a declared length.
     */
    private fun undeclaredLength(text: String) = object : ResponseBody() {
        private val buffered = Buffer().writeUtf8(text)
        override fun contentType(): MediaType? = null
        override fun contentLength() = -1L
        override fun source(): BufferedSource = buffered
    }

    /**
     * Wraps config JSON in the script element the bootstrap parser looks for. The text is inserted
     * verbatim, so malformed JSON reaches the parser unchanged.
     */
    private fun page(config: String) = """<html><head><script type="application/json" id="bdmr-native-config">$config</script></head><body></body></html>"""

    // ---- NativeGateway ----

    @Test fun postSendsActionAndNonceAndMapsFailureReplies(): Unit = runBlocking {
        assertEquals(1, read(gateway(200, """{"ok":true,"n":1}""")).getInt("n"))
        val form = sent!!.body as FormBody
        // The form must hold exactly action, nonce and the caller's fields. Comparing as a map
        // checks names and values but not their order.
        assertEquals(mapOf("action" to "bdmr_read", "nonce" to "n1", "mode" to "jobs"), (0 until form.size).associate { form.name(it) to form.value(it) })
        assertEquals("https://shop.example/wp-admin/admin-ajax.php", sent!!.url.toString())

        // A 200 reply whose trimmed body is -1 counts as an expired session. It maps to
        // AUTH_REQUIRED with the reported status forced to 401.
        val expired = rejects { read(gateway(200, " -1\n")) }
        assertEquals("AUTH_REQUIRED", expired.code); assertEquals(401, expired.http)
        // Server messages are reduced to plain text: tags and control characters are removed, so
        // the sample becomes "Order changed", and the real status 200 is kept.
        val rejected = rejects { read(gateway(200, """{"ok":false,"code":"STALE_VERSION","message":"<b>Order</b>\u0007 changed"}""")) }
        assertEquals("STALE_VERSION", rejected.code); assertEquals("Order changed", rejected.message); assertEquals(200, rejected.http)
        // When stripping leaves no text, the fixed fallback message is used instead.
        assertEquals("Request rejected.", rejects { read(gateway(200, """{"ok":false,"code":"X","message":"<br>"}""")) }.message)
        // A 5xx status maps to SERVER_UNAVAILABLE whatever the body says, and the real status is
        // kept.
        val down = rejects { read(gateway(502, """{"message":"down"}""")) }
        assertEquals("SERVER_UNAVAILABLE", down.code); assertEquals(502, down.http)
        // A 200 reply that is not JSON cannot be trusted as an answer.
        assertEquals("UNCONFIRMED_RESPONSE", rejects { read(gateway(200, "<html>Error</html>")) }.code)
        // A failure while reading the body means the server may have acted, hence the
        // "unconfirmed" code rather than a plain network error.
        assertEquals("NETWORK_UNCONFIRMED", rejects { read(gateway(200) { throw IOException("reset") }) }.code)
    }

    /**
     * Each case breaks one rule: a field named nonce, a field named action, or an action outside
     * the allowed set.
     */
    @Test fun fieldsCannotOverrideActionOrNonceAndUnknownActionsAreRefused() {
        val g = gateway(200, """{"ok":true}""")
        for ((action, fields) in listOf("bdmr_read" to mapOf("nonce" to "x"), "bdmr_read" to mapOf("action" to "bdmr_logout"), "bdmr_delete" to emptyMap<String, String>())) {
            assertThrows(IllegalArgumentException::class.java) { runBlocking { g.post(action, "n1", fields) } }
        }
        // The refusals happen before any request is built, so the interceptor never runs.
        assertNull(sent)
    }

    @Test fun repliesOverFourMebibytesAreRefusedWhetherDeclaredOrNot(): Unit = runBlocking {
        // 4,194,304 bytes is 4 MiB. `padded` builds ASCII JSON of exactly `size` characters,
        // because the fixed wrapper takes 18 characters and the padding fills the rest.
        val limit = 4_194_304
        fun padded(size: Int) = "{\"ok\":true,\"p\":\"" + "x".repeat(size - 18) + "\"}"
        assertEquals("RESPONSE_LIMIT", rejects { read(gateway(200) { padded(limit + 1).toResponseBody() }) }.code)
        assertEquals("RESPONSE_LIMIT", rejects { read(gateway(200) { undeclaredLength(padded(limit + 1)) }) }.code)
        // A reply of exactly the limit is accepted, so the cap is inclusive whether or not the
        // length is declared.
        assertEquals(limit - 18, read(gateway(200) { undeclaredLength(padded(limit)) }).getString("p").length)
    }

    @Test fun bootstrapMapsStatusesAndParsesThePanel(): Unit = runBlocking {
        // For bootstrap a 403 means signed out and keeps its real status. A 5xx is
        // SERVER_UNAVAILABLE even when the page is valid.
        val denied = rejects { gateway(403, "").bootstrap() }
        assertEquals("AUTH_REQUIRED", denied.code); assertEquals(403, denied.http)
        assertEquals("SERVER_UNAVAILABLE", rejects { gateway(503, page("""{"nonce":"n"}""")).bootstrap() }.code)
        assertEquals("n9", gateway(200, page("""{"nonce":"n9"}""")).bootstrap().nonce)
        // Bootstrap fetches the delivery panel page, not the ajax endpoint.
        assertEquals("https://shop.example/delivery-panel/", sent!!.url.toString())
    }

    // ---- Bootstrap.parseHtml ----

    @Test fun parseHtmlReadsTheNativeConfig() {
        // Loose JSON types are coerced: "1" becomes true, 0 becomes false, and the accuracy 25.5
        // becomes a Float.
        val b = Bootstrap.parseHtml(page("""{"signed_in":"1","admin":0,"nonce":"abc","session":"$HEX64",
            "rider":{"id":7,"name":"Asha","login":"asha","available":true},"gps":{"enabled":true,"accuracy":25.5,"reason":"route"},
            "contact":{"phone":"+91 98765 43210","tel_href":"tel:+919876543210","whatsapp_href":"https://wa.me/919876543210"},
            "categories":[{"code":"cash","label":"Cash"}],"version":"2.1","timezone":"Asia/Dubai"}"""))
        // Bootstrap is positional: nonce, signedIn, admin, rider, session, contact, categories,
        // gps, version, timezone.
        assertEquals(Bootstrap("abc", true, false, Rider(7, "Asha", "asha", true), HEX64,
            Contact("+91 98765 43210", "tel:+919876543210", "https://wa.me/919876543210"), listOf(Category("cash", "Cash")),
            GpsConfig(true, 25.5f, "route"), "2.1", "Asia/Dubai"), b)
    }

    @Test fun parseHtmlDropsUnsafeLinksAndDefaultsMissingParts() {
        // The script link and the lookalike WhatsApp host are both replaced by empty strings,
        // while the phone text is kept as given.
        val b = Bootstrap.parseHtml(page("""{"signed_in":false,"contact":{"phone":"123","tel_href":"javascript:alert(1)","whatsapp_href":"https://evil.example/wa.me/919876543210"}}"""))
        assertEquals(Contact("123", "", ""), b.contact)
        // A missing rider stays null and a missing timezone falls back to Asia/Kolkata.
        assertNull(b.rider); assertEquals("Asia/Kolkata", b.timezone)
    }

    @Test fun parseHtmlWithoutAReadableConfigIsUnconfirmed() {
        // Covers both a page without the config element and one whose config is not JSON.
        for (html in listOf("<html><body>Log in</body></html>", page("{not json"))) {
            assertEquals("UNCONFIRMED_RESPONSE", assertThrows(ApiFailure::class.java) { Bootstrap.parseHtml(html) }.code)
        }
    }

    // ---- SecureCookieJar ----

    private val store = MemorySecrets()
    /**
     * Mutable clock that every jar reads through its lambda, so tests can advance or rewind time
     * between calls.
     */
    private var now = System.currentTimeMillis()
    private val site = "https://shop.example/".toHttpUrl()
    /**
     * Each call builds a new jar over the same store, which simulates an app restart and proves
     * what was persisted under "cookies".
     */
    private fun jar() = SecureCookieJar(store) { now }
    private fun SecureCookieJar.names(url: String = "https://shop.example/x") = loadForRequest(url.toHttpUrl()).map { it.name }
    private val day = 86_400_000L

    /**
     * Plain http, another port and another host are all refused. Nothing is written to the store
     * for them, not even an empty entry.
     */
    @Test fun cookiesAreSavedAndSentOnlyForTheHttpsSiteOrigin() {
        val jar = jar()
        for (other in listOf("http://shop.example/", "https://shop.example:8443/", "https://evil.example/")) {
            jar.saveFromResponse(other.toHttpUrl(), listOf(secureCookie("wordpress_a", now + day)))
        }
        assertNull(store.get("cookies"))
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now + day)))
        assertEquals(listOf("wordpress_a"), jar.names())
        assertEquals(emptyList<String>(), jar.names("http://shop.example/x"))
        assertEquals(emptyList<String>(), jar.names("https://shop.example:8443/x"))
    }

    /**
     * Only the cookie that is both secure and named with the wordpress_ prefix survives. Reading
     * it through a fresh jar shows it was persisted.
     */
    @Test fun onlySecureWordpressCookiesAreKeptAndRestored() {
        jar().saveFromResponse(site, listOf(secureCookie("wordpress_a", now + day, secure = false),
            secureCookie("PHPSESSID", now + day), secureCookie("wordpress_b", now + day)))
        assertEquals(listOf("wordpress_b"), jar().names())
    }

    @Test fun anExpiredIncomingCookieRemovesTheStoredOne() {
        val jar = jar()
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now + day)))
        // An already expired incoming cookie deletes the stored one. Once none remain, the store
        // key itself is removed.
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now - day)))
        assertEquals(emptyList<String>(), jar.names()); assertNull(store.get("cookies"))
    }

    /**
     * The cookies expire in 10 days, but the session is capped at 48 hours from the first save. A
     * refresh at hour 47 keeps it, and one more hour (47 + 1 = 48) ends it despite the refresh.
     */
    @Test fun sessionLastsFortyEightHoursFromFirstSaveEvenWhenRefreshed() {
        val jar = jar()
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now + 10 * day)))
        now += 47 * 3_600_000L
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now + 10 * day)))
        assertEquals(listOf("wordpress_a"), jar.names())
        now += 3_600_000L
        assertEquals(emptyList<String>(), jar.names()); assertNull(store.get("cookies"))
    }

    /**
     * A clock 60 seconds earlier than the first save ends the session, so the age check cannot be
     * defeated by going back in time.
     */
    @Test fun aClockSetBackEndsTheSession() {
        jar().saveFromResponse(site, listOf(secureCookie("wordpress_a", now + day)))
        now -= 60_000
        assertEquals(emptyList<String>(), jar().names())
    }

    /**
     * `invalidateOnRestart` takes effect when the next jar is built, which wipes the cookies and
     * the pending journal entry. The whole store ends up empty, with no marker left behind.
     */
    @Test fun logoutMarkerWipesCookiesAndPendingActionAtNextStart() {
        val jar = jar()
        jar.saveFromResponse(site, listOf(secureCookie("wordpress_a", now + day)))
        store.put("pending_mutation", "{}")
        jar.invalidateOnRestart()
        assertEquals(emptyList<String>(), jar().names())
        assertEquals(emptyMap<String, String>(), store.map)
    }

    /**
     * Unreadable stored cookies end the session and are deleted rather than retried.
     */
    @Test fun corruptStoredCookiesEndTheSession() {
        store.put("cookies", "{not json")
        assertEquals(emptyList<String>(), jar().names()); assertNull(store.get("cookies"))
    }

    // ---- MutationJournal ----

    private val accept = MutationSpec("bdmr_command", "accept", 42, """{"version":3}""")

    /**
     * The journal holds a single slot: a second `begin` fails until `clear` is called, whatever
     * the second spec is.
     */
    @Test fun onlyOneMutationMayBePending() {
        val journal = MutationJournal(store)
        journal.begin(accept, "7:s")
        assertThrows(PendingExists::class.java) { journal.begin(MutationSpec("bdmr_handover", "declare", 0, "{}"), "7:s") }
        journal.clear()
        assertNotNull(journal.begin(accept, "7:s"))
    }

    /**
     * Each pair breaks one rule: an action that is not a mutation, a kind not valid for its
     * action, a zero order id for a command, or a blank session key.
     */
    @Test fun unsupportedMutationsAreRefusedAndNotStored() {
        val journal = MutationJournal(store)
        for ((spec, session) in listOf(
            MutationSpec("bdmr_read", "accept", 42, "{}") to "7:s",
            MutationSpec("bdmr_command", "declare", 42, "{}") to "7:s",
            MutationSpec("bdmr_command", "accept", 0, "{}") to "7:s",
            MutationSpec("bdmr_handover", "accept", 0, "{}") to "7:s",
            MutationSpec("bdmr_aux", "finance", 0, "{}") to "7:s",
            accept to " ",
        )) assertThrows(IllegalArgumentException::class.java) { journal.begin(spec, session) }
        // Refused specs leave nothing in the journal.
        assertNull(journal.current())
    }

    /**
     * An unreadable entry is removed the first time `current()` reads it, which frees the slot for
     * `begin`.
     */
    @Test fun aCorruptEntryIsDroppedSoBeginWorksAgain() {
        store.put("pending_mutation", "garbage")
        val journal = MutationJournal(store)
        assertNull(journal.current()); assertNull(store.get("pending_mutation"))
        assertNotNull(journal.begin(accept, "7:s"))
    }

    /**
     * The fixed clock value 1234 makes the id source deterministic. The request id is merged into
     * the stored input next to the caller's version, and a new journal over the same store
     * restores an equal entry.
     */
    @Test fun theRequestIdIsStoredInTheInputAndSurvivesARestart() {
        val begun = MutationJournal(store) { 1234L }.begin(accept, "7:s")
        val input = JSONObject(begun.input)
        assertEquals(begun.requestId, input.getString("request_id")); assertEquals(3, input.getInt("version"))
        assertTrue(begun.requestId.isNotBlank())
        assertEquals(begun, MutationJournal(store).current())
    }
}
