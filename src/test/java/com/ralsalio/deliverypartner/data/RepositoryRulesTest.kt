/*
 * Drives LiveRiderRepository against a scripted gateway to fix its session and mutation rules. It
 * covers which failures end the session, how a rejected nonce is refreshed, which replies confirm
 * a command, handover, support ticket or read, and when the pending-action journal is kept or
 * cleared. The repository, cookie jar and journal share one in-memory store, so tests inspect the
 * persisted cookies and journal entry directly. The file also defines helpers shared by the data
 * tests: the memory store, `rejects`, a well-formed session string and a cookie builder.
 */
package com.ralsalio.deliverypartner.data

import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In-memory SecretStore shared by the data tests. */
internal class MemorySecrets : SecretStore {
    /**
     * Public so that tests can assert the whole contents of the store, such as being empty after a
     * wipe.
     */
    val map = HashMap<String, String>()
    override fun get(key: String) = map[key]
    override fun put(key: String, value: String) { map[key] = value }
    override fun remove(key: String) { map.remove(key) }
}

/**
 * Returns the ApiFailure the block throws. Any other exception propagates, and a block that
 * completes normally fails the test.
 */
internal suspend fun rejects(block: suspend () -> Unit): ApiFailure {
    try { block() } catch (e: ApiFailure) { return e }
    throw AssertionError("expected an ApiFailure")
}

/**
 * 64 lowercase hex characters. Tests derive malformed sessions from it by dropping a character or
 * by using non-hex text of the same length.
 */
internal val HEX64 = "ab01".repeat(16)

/**
 * The expiry is absolute epoch milliseconds. Cookies are secure unless a test opts out, because
 * the jar keeps only secure ones.
 */
internal fun secureCookie(name: String, expiresAt: Long, secure: Boolean = true): Cookie =
    Cookie.Builder().name(name).value("v").domain("shop.example").path("/").expiresAt(expiresAt)
        .apply { if (secure) secure() }.build()

/** Replays queued bootstraps and replies (an ApiFailure in a queue is thrown) and records every post. */
private class FakeGateway : Gateway {
    // The queues hold Bootstrap or JSONObject answers, or an ApiFailure to throw. `removeFirst` on
    // an empty queue throws, so a test that queues too few answers fails loudly.
    val boots = ArrayDeque<Any>()
    val replies = ArrayDeque<Any>()
    val posts = mutableListOf<Triple<String, String, Map<String, String>>>()
    fun nextReply(vararg r: Any) { replies.addAll(r) }
    fun nextBoot(vararg b: Any) { boots.addAll(b) }
    override suspend fun bootstrap(): Bootstrap = when (val b = boots.removeFirst()) {
        is ApiFailure -> throw b
        else -> b as Bootstrap
    }
    override suspend fun post(action: String, nonce: String, fields: Map<String, String>): JSONObject {
        // The post is recorded before its answer is taken, so failed attempts are counted as well.
        posts += Triple(action, nonce, fields)
        return when (val r = replies.removeFirst()) {
            is ApiFailure -> throw r
            else -> r as JSONObject
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val store = MemorySecrets()
    /**
     * A fixed clock keeps the jar's 48-hour window from ever elapsing in these tests.
     */
    private val clock = System.currentTimeMillis()
    private val jar = SecureCookieJar(store) { clock }
    private val journal = MutationJournal(store)
    private val gw = FakeGateway()
    private val repo = LiveRiderRepository(gw, jar, journal)
    private val accept = MutationSpec("bdmr_command", "accept", 42, """{"version":3}""")

    /**
     * Defaults describe a valid signed-in rider: id 7, nonce "n1", not an admin, a well-formed
     * session.
     */
    private fun boot(rider: Long = 7, nonce: String = "n1", admin: Boolean = false, session: String = HEX64, signedIn: Boolean = true) =
        Bootstrap(nonce, signedIn, admin, Rider(rider, "Asha", "asha", true), session, Contact(), emptyList(), GpsConfig(), "2", "Asia/Kolkata")

    /**
     * The message equals the code, because only the code and status matter here.
     */
    private fun fail(code: String, http: Int) = ApiFailure(code, code, http)
    private fun json(text: String) = JSONObject(text)
    private suspend fun signIn(rider: Long = 7) { gw.nextBoot(boot(rider)); repo.restore() }
    /**
     * A secure cookie with the wordpress_ prefix for the site origin, so the jar persists it under
     * "cookies".
     */
    private fun saveCookie() = jar.saveFromResponse("https://shop.example/".toHttpUrl(), listOf(secureCookie("wordpress_sec_a", clock + 86_400_000)))

    /**
     * The first INVALID_NONCE triggers one bootstrap and a retry with "n2". The second is thrown,
     * so exactly two posts are made.
     */
    @Test fun invalidNonceIsRefreshedOnceThenASecondOneIsThrown(): Unit = runBlocking {
        signIn()
        gw.nextReply(fail("INVALID_NONCE", 403), fail("INVALID_NONCE", 403))
        gw.nextBoot(boot(nonce = "n2"))
        assertEquals("INVALID_NONCE", rejects { repo.availability(true) }.code)
        assertEquals(listOf("n1", "n2"), gw.posts.map { it.second })
    }

    /**
     * A server outage during a post or a restore keeps the configuration and cookies.
     * RIDER_INACTIVE clears both, and an AUTH_REQUIRED bootstrap clears the configuration.
     */
    @Test fun authCodesEndTheSessionWhileOtherFailuresKeepIt(): Unit = runBlocking {
        signIn(); saveCookie()
        gw.nextReply(fail("SERVER_UNAVAILABLE", 503))
        rejects { repo.availability(true) }
        gw.nextBoot(fail("SERVER_UNAVAILABLE", 503))
        rejects { repo.restore() }
        assertNotNull(repo.configuration); assertNotNull(store.get("cookies"))
        gw.nextReply(fail("RIDER_INACTIVE", 403))
        assertEquals("RIDER_INACTIVE", rejects { repo.availability(true) }.code)
        assertNull(repo.configuration); assertNull(store.get("cookies"))
        signIn()
        gw.nextBoot(fail("AUTH_REQUIRED", 401))
        rejects { repo.restore() }
        assertNull(repo.configuration)
    }

    /**
     * A nonce refresh that returns a different rider ends the session without resending the post.
     * A read reply whose rider_profile id differs does the same.
     */
    @Test fun aDifferentRiderEndsTheSession(): Unit = runBlocking {
        signIn(7)
        gw.nextReply(fail("INVALID_NONCE", 403))
        gw.nextBoot(boot(rider = 8, nonce = "n2"))
        assertEquals("AUTH_REQUIRED", rejects { repo.availability(true) }.code)
        assertNull(repo.configuration); assertEquals(1, gw.posts.size)
        signIn(7)
        gw.nextReply(json("""{"rider_profile":{"id":8},"rows":[],"total":0}"""))
        assertEquals("AUTH_REQUIRED", rejects { repo.jobs() }.code)
        assertNull(repo.configuration)
    }

    /**
     * An admin account, a 63-character session and a non-hex session are each refused, and the
     * stored cookies are wiped. A signed-out bootstrap is not an error: restore returns null and
     * the configuration records signedIn = false.
     */
    @Test fun restoreRefusesAdminAndMalformedSessionsAndWipesCookies(): Unit = runBlocking {
        for (b in listOf(boot(admin = true), boot(session = HEX64.drop(1)), boot(session = "z".repeat(64)))) {
            saveCookie()
            gw.nextBoot(b)
            assertEquals("RIDER_ACCOUNT_REQUIRED", rejects { repo.restore() }.code)
            assertNull(repo.configuration); assertNull(store.get("cookies"))
        }
        gw.nextBoot(boot(signedIn = false))
        assertNull(repo.restore())
        assertEquals(false, repo.configuration?.signedIn)
    }

    @Test fun restoreKeepsOnlyThePendingActionOfTheSameRider(): Unit = runBlocking {
        // Journal session keys take the form "riderId:session".
        journal.begin(accept, "8:$HEX64")
        signIn(8); assertNotNull(repo.pending)
        signIn(7); assertNull(repo.pending)
    }

    /**
     * Login takes the pre-login nonce from the first bootstrap, trims the login name, and returns
     * the second bootstrap. The cookie saved beforehand is gone because the fake never sets new
     * ones.
     */
    @Test fun loginPostsWithThePreLoginNonceAndRefusesAdmins(): Unit = runBlocking {
        saveCookie()
        gw.nextBoot(boot(nonce = "pre"), boot(nonce = "n2"))
        gw.nextReply(json("""{"ok":true}"""))
        assertEquals("n2", repo.login(" asha ", "pw").nonce)
        assertEquals(Triple("bdmr_login", "pre", mapOf("login" to "asha", "password" to "pw")), gw.posts[0])
        assertNull(store.get("cookies"))
        // An admin seen after the password is accepted is still refused, and no configuration
        // remains.
        gw.nextBoot(boot(), boot(admin = true)); gw.nextReply(json("""{"ok":true}"""))
        assertEquals("RIDER_ACCOUNT_REQUIRED", rejects { repo.login("admin", "pw") }.code)
        assertNull(repo.configuration)
    }

    /**
     * A command counts as confirmed only when ok is true, the order id is echoed, the version is
     * above the sent 3 and the state is non-empty. Each unconfirmed reply keeps the journal entry
     * for a retry.
     */
    @Test fun commandNeedsEchoedOrderHigherVersionAndStateAndRetryResendsTheSameRequest(): Unit = runBlocking {
        signIn()
        gw.nextReply(json("""{"ok":true,"order_id":41,"version":4,"state":"ACCEPTED"}"""))
        assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.mutate(accept) }.code)
        for (bad in listOf(
            """{"ok":true,"order_id":42,"version":3,"state":"ACCEPTED"}""",
            """{"ok":true,"order_id":42,"version":4,"state":""}""",
            """{"order_id":42,"version":4,"state":"ACCEPTED"}""",
        )) {
            gw.nextReply(json(bad))
            assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.retryPending() }.code)
            assertNotNull(repo.pending)
        }
        gw.nextReply(json("""{"ok":true,"order_id":42,"version":4,"state":"ACCEPTED"}"""))
        assertEquals("ACCEPTED", repo.retryPending().state)
        assertNull(repo.pending)
        val inputs = gw.posts.map { it.third["input"] }
        // One mutate, three bad retries and one good retry make 5 posts, all carrying the
        // identical input and request id.
        assertEquals(5, inputs.size); assertEquals(1, inputs.toSet().size)
        assertTrue(JSONObject(inputs[0]!!).getString("request_id").isNotBlank())
    }

    /**
     * Deliver additionally needs the DELIVERED state together with the rider's explicit
     * confirmation method.
     */
    @Test fun deliveryNeedsDeliveredStateAndExplicitRiderConfirmation(): Unit = runBlocking {
        signIn()
        gw.nextReply(json("""{"ok":true,"order_id":42,"version":5,"state":"DELIVERED"}"""))
        rejects { repo.mutate(MutationSpec("bdmr_command", "deliver", 42, """{"version":4}""")) }
        gw.nextReply(json("""{"ok":true,"order_id":42,"version":5,"state":"OUT_FOR_DELIVERY","confirmation_method":"RIDER_EXPLICIT_CONFIRMATION"}"""))
        assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.retryPending() }.code)
        assertNotNull(repo.pending)
        gw.nextReply(json("""{"ok":true,"order_id":42,"version":5,"state":"DELIVERED","confirmation_method":"RIDER_EXPLICIT_CONFIRMATION"}"""))
        assertTrue(repo.retryPending().deliveryConfirmed)
        assertNull(repo.pending)
    }

    /**
     * A handover is confirmed only by a positive ledger id whose receipt matches it, the
     * HANDOVER_DECLARE kind and a cash_minor field. Ledger 5 with receipt BDM-6 fails, and so does
     * ledger 0 with BDM-0.
     */
    @Test fun handoverNeedsLedgerReceiptKindAndCash(): Unit = runBlocking {
        signIn()
        val good = """{"ok":true,"ledger_id":5,"receipt":"BDM-5","kind":"HANDOVER_DECLARE","cash_minor":0}"""
        gw.nextReply(json(good).put("receipt", "BDM-6"))
        rejects { repo.mutate(MutationSpec("bdmr_handover", "declare", 0, """{"declared_minor":500}""")) }
        for (bad in listOf(
            json(good).put("ledger_id", 0).put("receipt", "BDM-0"),
            json(good).put("kind", "COLLECTION"),
            json(good).apply { remove("cash_minor") },
        )) {
            gw.nextReply(bad)
            assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.retryPending() }.code)
            assertNotNull(repo.pending)
        }
        gw.nextReply(json(good))
        repo.retryPending()
        assertNull(repo.pending)
    }

    /**
     * The created ticket must carry the signed-in rider's id (7), otherwise the entry stays
     * pending.
     */
    @Test fun supportTicketMustBelongToTheSignedInRider(): Unit = runBlocking {
        signIn(7)
        gw.nextReply(json("""{"ok":true,"ticket":{"id":9,"rider_id":8}}"""))
        rejects { repo.mutate(MutationSpec("bdmr_aux", "support_create", 0, """{"subject":"x"}""")) }
        assertNotNull(repo.pending)
        gw.nextReply(json("""{"ok":true,"ticket":{"id":9,"rider_id":7}}"""))
        repo.retryPending()
        assertNull(repo.pending)
    }

    /**
     * An outage, a connection failure, BUSY, repeated INVALID_NONCE and AUTH_REQUIRED all keep the
     * entry, because the server may still act on it. STALE_VERSION clears it, so the decision
     * follows the code rather than the 409 status.
     */
    @Test fun journalKeptOnServerAndRetryableFailuresClearedOnDefiniteRejection(): Unit = runBlocking {
        signIn()
        gw.nextReply(fail("SERVER_UNAVAILABLE", 503))
        rejects { repo.mutate(accept) }
        assertNotNull(repo.pending)
        gw.nextReply(ConnectionFailure())
        rejects { repo.retryPending() }
        gw.nextReply(fail("BUSY", 409))
        rejects { repo.retryPending() }
        gw.nextReply(fail("INVALID_NONCE", 403), fail("INVALID_NONCE", 403)); gw.nextBoot(boot(nonce = "n2"))
        rejects { repo.retryPending() }
        gw.nextReply(fail("AUTH_REQUIRED", 401))
        rejects { repo.retryPending() }
        // AUTH_REQUIRED ends the session, but the entry survives so the same rider can retry after
        // signing in again.
        assertNull(repo.configuration); assertNotNull(repo.pending)
        signIn()
        gw.nextReply(fail("STALE_VERSION", 409))
        assertEquals("STALE_VERSION", rejects { repo.retryPending() }.code)
        assertNull(repo.pending)
    }

    /**
     * With no entry the result is NO_PENDING_ACTION. An entry from rider 8 gives SESSION_CHANGED
     * and is discarded without anything being posted.
     */
    @Test fun retryPendingNeedsAnEntryOfTheSignedInRider(): Unit = runBlocking {
        signIn(7)
        assertEquals("NO_PENDING_ACTION", rejects { repo.retryPending() }.code)
        journal.begin(accept, "8:$HEX64")
        assertEquals("SESSION_CHANGED", rejects { repo.retryPending() }.code)
        assertNull(repo.pending); assertTrue(gw.posts.isEmpty())
    }

    /**
     * Rows and a non-negative total are required. A total of 3,000,000,000 sent as a string
     * exceeds Int and is clamped to Int.MAX_VALUE.
     */
    @Test fun listTotalsMustBePresentNonNegativeAndAreClampedToInt(): Unit = runBlocking {
        signIn()
        for (bad in listOf("""{"total":1}""", """{"rows":[]}""", """{"rows":[],"total":-1}""")) {
            gw.nextReply(json(bad))
            assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.history() }.code)
        }
        gw.nextReply(json("""{"rows":[{"id":1,"order_id":42}],"total":"3000000000","page":2}"""))
        val page = repo.history()
        assertEquals(Int.MAX_VALUE, page.total); assertEquals(2, page.page); assertEquals(42L, page.rows.single().orderId)
    }

    /**
     * An own-job read must echo the order id and be VERIFIED_CURRENT, otherwise it yields
     * NOT_ASSIGNED. An availability reply must state "available", and 0 is stored as false in the
     * configuration.
     */
    @Test fun readsRejectAnswersThatDoNotProveTheirRecord(): Unit = runBlocking {
        signIn()
        gw.nextReply(json("""{"order_id":43,"provenance":"VERIFIED_CURRENT"}"""))
        assertEquals("NOT_ASSIGNED", rejects { repo.ownJob(42) }.code)
        gw.nextReply(json("""{"order_id":42,"provenance":"CACHED"}"""))
        assertEquals("NOT_ASSIGNED", rejects { repo.ownJob(42) }.code)
        gw.nextReply(json("""{"ok":true}"""))
        assertEquals("UNCONFIRMED_RESPONSE", rejects { repo.availability(true) }.code)
        gw.nextReply(json("""{"ok":true,"available":0}"""))
        assertFalse(repo.availability(true))
        assertEquals(false, repo.configuration?.rider?.available)
    }

    /**
     * routeResume first re-reads the job: another run id gives STALE_ASSIGNMENT. The resume reply
     * must then echo a non-zero server time, or GPS_RESUME_FAILED is raised.
     */
    @Test fun routeResumeNeedsTheSameLiveRunAndAnEchoedServerTime(): Unit = runBlocking {
        signIn()
        val live = """{"order_id":42,"run_id":3,"state":"OUT_FOR_DELIVERY","provenance":"VERIFIED_CURRENT"}"""
        val job = Delivery.fromJson(json(live))
        gw.nextReply(json(live).put("run_id", 4))
        assertEquals("STALE_ASSIGNMENT", rejects { repo.routeResume(job) }.code)
        gw.nextReply(json(live), json("""{"ok":true,"run_id":3,"server_time":0}"""))
        assertEquals("GPS_RESUME_FAILED", rejects { repo.routeResume(job) }.code)
        gw.nextReply(json(live), json("""{"ok":true,"run_id":3,"server_time":1700000000}"""))
        assertEquals(1700000000L, repo.routeResume(job).serverTime)
        assertEquals("bdmp_resume", gw.posts.last().first)
    }

    /**
     * Logout reports the server failure as false, but the configuration, the journal entry and the
     * cookies are cleared regardless.
     */
    @Test fun logoutClearsLocalStateEvenWhenTheServerFails(): Unit = runBlocking {
        signIn(); saveCookie(); journal.begin(accept, "7:$HEX64")
        gw.nextReply(fail("SERVER_UNAVAILABLE", 503))
        assertFalse(repo.logout())
        assertNull(repo.configuration); assertNull(repo.pending); assertNull(store.get("cookies"))
    }
}
