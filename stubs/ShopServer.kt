// Stands in for the WordPress shop at https://shop.example: the delivery panel page
// (/delivery-panel/) and the rider actions on /wp-admin/admin-ajax.php, with in-memory state.
package stubs

import java.io.FileInputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * A small working shop: riders, sessions and nonces, orders with runs and their state machine,
 * the cash ledger, alerts, support tickets and GPS samples. Every reply is computed from that state.
 * One server per JVM (port 443 on 127.0.0.1); [start] returns it and by default restores the seed data.
 */
class ShopServer private constructor() {
    data class Account(val id: Long, val login: String, val password: String, val name: String,
                       val admin: Boolean, var active: Boolean, var available: Boolean)
    data class Order(
        val id: Long, var riderId: Long, var runId: Long, var state: String, var version: Long,
        val customer: String, val address: List<String>, val lat: Double, val lng: Double, val slot: List<String>,
        val phone: String, val instructions: String, val totalMinor: Long, val paymentMethod: String,
        var paymentReadiness: String, var packingReady: Boolean, var serviceable: Boolean, var exception: String,
        val items: List<Pair<String, Int>>, var collectedMinor: Long? = null, var proof: String = "NONE",
        var legStartedAt: Long = 0, val currency: String = "INR",
    ) { val cod get() = paymentMethod == "cod" }
    data class Run(val id: Long, val orderId: Long, val riderId: Long, var status: String, val assignedAt: Long,
                   var startedAt: Long = 0, var endedAt: Long = 0, var reason: String = "", val attempt: Int = 1)
    data class LedgerEntry(val id: Long, val riderId: Long, val orderId: Long, val kind: String, val amountMinor: Long,
                           val parentId: Long, val createdAt: Long, val declaredMinor: Long? = null, val reason: String = "",
                           var availableMinor: Long = 0, val collectionIds: List<Long> = emptyList())
    data class Alert(val id: Long, val riderId: Long, val orderId: Long, val title: String, val summary: String,
                     val eventType: String, val targetMode: String, val ticketId: Long, val createdAt: Long, var readAt: Long = 0)
    data class Message(val sender: String, val role: String, val body: String, val createdAt: Long)
    data class Ticket(val id: Long, val riderId: Long, val orderId: Long, val category: String, val subject: String,
                      val description: String, var status: String, var adminResponse: String,
                      val messages: MutableList<Message>, val createdAt: Long, var updatedAt: Long)
    data class GpsSample(val id: Long, val riderId: Long, val orderId: Long, val runId: Long, val latitude: Double,
                         val longitude: Double, val accuracy: Double, val clientTime: Long, val sequence: Long,
                         val requestId: String, val receivedAt: Long)
    data class Session(val token: String, val accountId: Long, var nonce: String, val hash: String, val expiresAt: Long)

    private class Fail(val status: Int, val code: String, message: String) : Exception(message)
    private fun fail(status: Int, code: String, message: String): Nothing = throw Fail(status, code, message)

    /** Everything the shop knows; [reset] replaces it with a fresh seed. */
    private class Db {
        val accounts = linkedMapOf<Long, Account>()
        val orders = linkedMapOf<Long, Order>()
        val runs = linkedMapOf<Long, Run>()
        val ledger = linkedMapOf<Long, LedgerEntry>()
        val alerts = linkedMapOf<Long, Alert>()
        val tickets = linkedMapOf<Long, Ticket>()
        val gps = mutableListOf<GpsSample>()
        val sessions = linkedMapOf<String, Session>()
        val confirmed = hashMapOf<String, String>() // "rider|action|request_id" -> reply body
        val calls = mutableListOf<String>()
        // The signed-out nonce keeps one value until reset replaces the Db, unlike WordPress,
        // which derives logged-out nonces from the same 12-hour ticks as signed-in ones.
        var loginNonce = token(5)
        var nextOrder = 5101L; var nextRun = 9101L; var nextLedger = 7001L; var nextAlert = 8001L
        var nextTicket = 6001L; var nextGps = 1L
        var failNext: Pair<String, Int>? = null // test hook, see failNext()
    }

    private val lock = Any()
    private var db = Db()
    private lateinit var web: MockWebServer
    @Volatile private var closed = false
    private var keeper: Thread? = null

    // ---------------------------------------------------------------- test API

    /** Restores the seed data and revokes every session. */
    fun reset() = synchronized(lock) { db = Db(); seed() }

    /** Adds a new ASSIGNED delivery (with its run and an unread alert) for the rider; returns the order id. */
    fun assignNewOrder(customer: String = "Meera Iyer", cod: Boolean = true, totalMinor: Long = 53_000,
                       riderId: Long = RIDER_ID): Long = synchronized(lock) {
        val o = place(riderId, "ASSIGNED", customer, totalMinor, cod, listOf("Flat 12, Lake View Residency", "3rd Cross",
            "Bengaluru", "Karnataka", "560034", "IN"), 12.9352, 77.6245, listOf("Milk packet" to 2, "Bread" to 1))
        alert(riderId, o.id, "New delivery assigned", "Order #${o.id} for ${o.customer} · ₹${decimal(o.totalMinor)}" +
            if (cod) " COD" else " prepaid", "ASSIGN", "jobs", 0)
        o.id
    }

    /** Revokes the rider's sessions: the next request answers "0" as WordPress does. */
    fun expireSessions(login: String = RIDER_LOGIN) = synchronized(lock) {
        val id = db.accounts.values.firstOrNull { it.login == login }?.id
        db.sessions.values.removeAll { it.accountId == id }
    }

    /**
     * Test hook: the next call of [action] is applied as usual, but its reply is lost behind an HTTP
     * [status] error, as when a proxy times out after the shop committed the change.
     */
    fun failNext(action: String, status: Int = 502) = synchronized(lock) { db.failNext = action to status }

    // Read-only views (copies) of what the shop recorded.
    fun order(id: Long): Order? = synchronized(lock) { db.orders[id]?.copy() }
    fun orders(): List<Order> = synchronized(lock) { db.orders.values.map { it.copy() } }
    fun runs(riderId: Long = RIDER_ID): List<Run> = synchronized(lock) { db.runs.values.filter { it.riderId == riderId }.map { it.copy() } }
    fun ledger(riderId: Long = RIDER_ID): List<LedgerEntry> = synchronized(lock) { db.ledger.values.filter { it.riderId == riderId }.map { it.copy() } }
    fun cashMinor(riderId: Long = RIDER_ID): Long = synchronized(lock) { balance(riderId) }
    fun alerts(riderId: Long = RIDER_ID): List<Alert> = synchronized(lock) { db.alerts.values.filter { it.riderId == riderId }.map { it.copy() } }
    fun tickets(riderId: Long = RIDER_ID): List<Ticket> = synchronized(lock) {
        db.tickets.values.filter { it.riderId == riderId }.map { it.copy(messages = it.messages.toMutableList()) } }
    fun gpsSamples(): List<GpsSample> = synchronized(lock) { db.gps.toList() }
    fun account(login: String): Account? = synchronized(lock) { db.accounts.values.firstOrNull { it.login == login }?.copy() }
    fun sessionCount(login: String = RIDER_LOGIN): Int = synchronized(lock) {
        db.sessions.values.count { s -> db.accounts[s.accountId]?.login == login && s.expiresAt > now() } }
    /** Every admin-ajax call received, as "action" or "action/operation", oldest first. */
    fun calls(): List<String> = synchronized(lock) { db.calls.toList() }

    // ---------------------------------------------------------------- seed

    private fun seed() {
        listOf(Account(RIDER_ID, RIDER_LOGIN, RIDER_PASSWORD, RIDER_NAME, admin = false, active = true, available = true),
            Account(INACTIVE_RIDER_ID, INACTIVE_LOGIN, INACTIVE_PASSWORD, "Ravi Kumar", admin = false, active = false, available = false),
            Account(1, ADMIN_LOGIN, ADMIN_PASSWORD, "Shop Administrator", admin = true, active = true, available = false),
        ).forEach { db.accounts[it.id] = it }
        val h = 3_600_000L
        val koramangala = listOf("42, 5th Block", "Near Sony Signal", "Bengaluru", "Karnataka", "560095", "IN")
        // Current work of the active rider.
        place(RIDER_ID, "ASSIGNED", "Priya Sharma", 84_500, cod = true, address = koramangala, lat = 12.9352, lng = 77.6245,
            items = listOf("Basmati rice 5 kg" to 1, "Toor dal 1 kg" to 2), at = now() - h / 4)
        place(RIDER_ID, "ACCEPTED", "Arjun Nair", 129_900, cod = false, address = listOf("B-304, Prestige Shantiniketan",
            "Whitefield Main Road", "Bengaluru", "Karnataka", "560048", "IN"), lat = 12.9915, lng = 77.7284,
            items = listOf("Olive oil 1 L" to 1, "Green tea" to 3), at = now() - h)
        place(RIDER_ID, "OUT_FOR_DELIVERY", "Kavya Reddy", 125_000, cod = true, address = listOf("17, 12th Main", "Indiranagar",
            "Bengaluru", "Karnataka", "560038", "IN"), lat = 12.9719, lng = 77.6412,
            items = listOf("Atta 10 kg" to 1, "Sugar 1 kg" to 2, "Ghee 500 ml" to 1), at = now() - 2 * h)
        // Another rider's delivery: never visible to the active rider.
        place(INACTIVE_RIDER_ID, "ACCEPTED", "Rahul Verma", 45_000, cod = true, address = listOf("9, Church Street", "",
            "Bengaluru", "Karnataka", "560001", "IN"), lat = 12.9756, lng = 77.6050, items = listOf("Coffee 250 g" to 1))
        // Past runs for history (7 rows, so two pages of 5); order 5108 had a failed first attempt.
        val past = listOf(
            Triple("Sneha Patil", 45_050L, "DELIVERED"), Triple("Vikram Singh", 72_050L, "DELIVERED"),
            Triple("Anita Desai", 30_000L, "DELIVERED"), Triple("Farhan Ali", 61_000L, "FAILED"),
            Triple("Lakshmi Menon", 98_000L, "RETURNED_STORE"), Triple("Deepak Joshi", 52_500L, "DELIVERED"))
        past.forEachIndexed { i, (name, total, end) ->
            val at = now() - (30 - i * 4) * h
            val o = place(RIDER_ID, end, name, total, cod = i % 2 == 0 || i == 1, address = koramangala, lat = 12.93 + i / 1000.0,
                lng = 77.62, items = listOf("Grocery bag" to 1 + i % 3), at = at)
            val r = db.runs.getValue(o.runId)
            r.startedAt = at + h / 2; r.endedAt = at + h
            r.reason = when (end) { "FAILED" -> "CUSTOMER_UNREACHABLE: No answer at the door or on the phone"
                "RETURNED_STORE" -> "CUSTOMER_REFUSED: Parcel returned to the store"; else -> "" }
            if (end == "DELIVERED") o.proof = "RIDER_CONFIRMED"
            if (end == "DELIVERED" && o.cod) { o.collectedMinor = total; o.paymentReadiness = "COD_COLLECTED" }
            if (end == "FAILED") { // a second, successful attempt
                val again = Run(db.nextRun++, o.id, RIDER_ID, "DELIVERED", at + 3 * h, at + 4 * h, at + 5 * h, attempt = 2)
                db.runs[again.id] = again; o.runId = again.id; o.state = "DELIVERED"; o.proof = "RIDER_CONFIRMED"
            }
        }
        // Cash: collections of the delivered COD orders; one part handed over (declared and acknowledged).
        val cod = db.orders.values.filter { it.riderId == RIDER_ID && it.state == "DELIVERED" && it.collectedMinor != null }
        val cols = cod.map { o -> ledgerRow(LedgerEntry(0, RIDER_ID, o.id, "COLLECTION", o.collectedMinor!!, 0,
            db.runs.getValue(o.runId).endedAt, availableMinor = o.collectedMinor!!)) }
        val first = cols.first()
        first.availableMinor -= 40_000
        val declare = ledgerRow(LedgerEntry(0, RIDER_ID, 0, "HANDOVER_DECLARE", 40_000, 0, first.createdAt + h, 40_000,
            "Handed to the store counter", collectionIds = listOf(first.id)))
        ledgerRow(LedgerEntry(0, RIDER_ID, 0, "HANDOVER_ACK", 40_000, declare.id, first.createdAt + 2 * h))
        // Alerts (6, two unread) and support tickets (6, three active).
        val ids = db.orders.values.filter { it.riderId == RIDER_ID }.map { it.id }
        alert(RIDER_ID, ids[4], "Delivery completed", "Order #${ids[4]} was confirmed delivered.", "RUN_UPDATED", "jobs", 0, true, now() - 9 * h)
        alert(RIDER_ID, 0, "Cash handover received", "Dispatch acknowledged ₹400.00.", "HANDOVER_ACK", "cash", 0, true, now() - 6 * h)
        alert(RIDER_ID, ids[2], "New delivery assigned", "Order #${ids[2]} for Kavya Reddy.", "ASSIGN", "jobs", 0, true, now() - 2 * h)
        alert(RIDER_ID, ids[1], "New delivery assigned", "Order #${ids[1]} for Arjun Nair.", "ASSIGN", "jobs", 0, true, now() - h)
        val subjects = listOf("CUSTOMER_UNREACHABLE" to "Customer not answering", "PAYMENT_OR_COD_ISSUE" to "Change short at COD",
            "GPS_OR_APP_ISSUE" to "Map pin slightly off", "PARCEL_OR_PACKING_ISSUE" to "Torn bag at pickup",
            "OTHER" to "Shift timing question", "ADDRESS_OR_PIN_ISSUE" to "Gate number missing")
        val statuses = listOf("CLOSED", "RESOLVED", "CLOSED", "OPEN", "OPEN", "IN_PROGRESS")
        subjects.forEachIndexed { i, (category, subject) ->
            val at = now() - (20 - i * 3) * h
            val t = Ticket(db.nextTicket++, RIDER_ID, if (i % 2 == 0) ids[4 + i / 2] else 0, category, subject,
                "$subject. Please advise how to proceed with this delivery.", statuses[i], "", mutableListOf(), at, at)
            if (statuses[i] != "OPEN") { t.adminResponse = "Noted. Dispatch has updated the order."
                t.messages += Message("Dispatch desk", "admin", t.adminResponse, at + h / 2); t.updatedAt = at + h / 2 }
            db.tickets[t.id] = t
        }
        val busy = db.tickets.values.last()
        alert(RIDER_ID, busy.orderId, "Dispatch replied to your request", "Open your support conversation.",
            "SUPPORT_TICKET_UPDATED", "support", busy.id, at = busy.updatedAt)
        alert(RIDER_ID, ids[0], "New delivery assigned", "Order #${ids[0]} for Priya Sharma · ₹845.00 COD.", "ASSIGN", "jobs", 0)
    }

    private fun place(riderId: Long, state: String, customer: String, totalMinor: Long, cod: Boolean, address: List<String>,
                      lat: Double, lng: Double, items: List<Pair<String, Int>>, at: Long = now()): Order {
        val o = Order(db.nextOrder++, riderId, db.nextRun++, state, 1, customer, address, lat, lng,
            listOf("4–6 PM", DateTimeFormatter.ofPattern("dd MMM yyyy").format(Instant.ofEpochMilli(at).atZone(IST)), "Ring the bell once"),
            "+91 98450 ${10000 + riderId * 7 + db.nextOrder % 1000}", "Call on arrival. Leave with security if not home.",
            totalMinor, if (cod) "cod" else "upi", if (cod) "COD_DUE" else "UPI_VERIFIED", packingReady = true,
            serviceable = true, exception = "", items = items)
        val run = Run(o.runId, o.id, riderId, state, at)
        if (state == "OUT_FOR_DELIVERY") { run.startedAt = at + 600_000; o.legStartedAt = run.startedAt }
        db.orders[o.id] = o; db.runs[run.id] = run
        return o
    }

    private fun ledgerRow(e: LedgerEntry): LedgerEntry = e.copy(id = db.nextLedger++).also { db.ledger[it.id] = it }

    private fun alert(riderId: Long, orderId: Long, title: String, summary: String, type: String, target: String,
                      ticketId: Long, read: Boolean = false, at: Long = now()): Alert =
        Alert(db.nextAlert++, riderId, orderId, title, summary, type, target, ticketId, at, if (read) at else 0)
            .also { db.alerts[it.id] = it }

    // ---------------------------------------------------------------- HTTP

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
            try {
                val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
                when {
                    // Any other path or method gets a plain-text 404 "Not found", unlike
                    // WordPress, which renders its theme's HTML 404 page.
                    request.method == "GET" && path.trimEnd('/') == "/delivery-panel" -> page(session(request))
                    request.method == "POST" && path == "/wp-admin/admin-ajax.php" -> ajax(request)
                    else -> MockResponse().setResponseCode(404).setBody("Not found")
                }
            } catch (f: Fail) {
                json(f.status, JSONObject().put("ok", false).put("code", f.code).put("message", f.message))
            } catch (e: Exception) {
                json(500, JSONObject().put("ok", false).put("code", "SERVER_ERROR").put("message", "Internal error: ${e.javaClass.simpleName}"))
            }
        }
    }

    private fun session(request: RecordedRequest): Session? {
        val cookies = request.headers.values("Cookie").flatMap { it.split(';') }.map { it.trim() }
        val token = cookies.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=') ?: return null
        val s = db.sessions[token] ?: return null
        if (s.expiresAt <= now() || db.accounts[s.accountId] == null) { db.sessions.remove(token); return null }
        return s
    }

    /** The panel page: the app reads the JSON in the script element with id "bdmr-native-config". */
    private fun page(s: Session?): MockResponse {
        val a = s?.let { db.accounts[it.accountId] }
        val config = JSONObject().put("signed_in", a != null).put("admin", a?.admin == true)
            .put("nonce", s?.nonce ?: db.loginNonce).put("session", s?.hash ?: "")
            .put("rider", if (a != null && !a.admin) JSONObject().put("id", a.id).put("name", a.name).put("login", a.login)
                .put("available", a.available) else JSONObject.NULL)
            .put("gps", gpsJson()).put("contact", contactJson()).put("categories", categoriesJson())
            .put("version", VERSION).put("timezone", "Asia/Kolkata")
        // "<" is written as \u003c, so no "</script>" can end the element early.
        val data = config.toString().replace("<", "\\u003c")
        val html = """<!DOCTYPE html>
<html lang="en"><head><meta charset="utf-8"><title>Delivery panel · Ralsalio</title></head>
<body class="bdmr-panel"><div id="bdmr-root">Loading the delivery panel…</div>
<script type="application/json" id="bdmr-native-config">$data</script>
</body></html>
"""
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=UTF-8")
            .setHeader("Cache-Control", "no-store").setBody(html)
    }

    private fun ajax(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val action = form["action"].orEmpty()
        db.calls += listOfNotNull(action, form["operation"] ?: form["mode"]).joinToString("/")
        val s = session(request)
        if (action !in ACTIONS) return bare("0", 400)
        if (action == "bdmr_login") return login(form, s)
        // WordPress has no handler for signed-out users here and answers a bare "0".
        s ?: return bare("0", 400)
        if (form["nonce"] != s.nonce) fail(403, "INVALID_NONCE", "Security check failed. Refresh and try again.")
        val a = db.accounts.getValue(s.accountId)
        if (action == "bdmr_logout") {
            db.sessions.remove(s.token)
            // The session cookie is cleared with Max-Age=0, unlike WordPress, which clears its
            // auth cookies by setting them with an expiry date a year in the past.
            return json(200, JSONObject().put("ok", true).put("signed_in", false), "$COOKIE=deleted; Path=/; Max-Age=0; Secure; HttpOnly")
        }
        if (a.admin) fail(403, "RIDER_ACCOUNT_REQUIRED", "Use your own delivery partner account, not an administrator account.")
        if (!a.active) fail(403, "RIDER_INACTIVE", INACTIVE_MESSAGE)
        val input = form["input"]?.takeIf { it.isNotBlank() }?.let {
            try { JSONObject(it) } catch (_: Exception) { fail(400, "INVALID_INPUT", "The request could not be read.") }
        } ?: JSONObject()
        val orderId = form["order_id"]?.toLongOrNull() ?: 0
        val op = form["operation"].orEmpty()
        val reply = when (action) {
            "bdmr_read" -> read(a, form)
            "bdmr_availability" -> availability(a, form["available"])
            "bdmr_command" -> once(a, action, input) { command(a, op, orderId, input) }
            "bdmr_handover" -> once(a, action, input) { handover(a, op, input) }
            "bdmp_resume" -> resume(a, op, orderId, input)
            else -> when (op) {
                "finance" -> finance(a)
                "notifications" -> notifications(a, input)
                "support_list" -> supportList(a, input)
                "support_create", "support_reply" -> once(a, action, input) { support(a, op, input) }
                "gps" -> gps(a, s, orderId, input)
                else -> fail(400, "INVALID_OPERATION", "Unknown operation.")
            }
        }
        db.failNext?.takeIf { it.first == action }?.let { (_, status) -> // the failNext() test hook
            db.failNext = null
            return json(status, JSONObject().put("ok", false).put("code", "SERVER_ERROR").put("message", "The gateway timed out."))
        }
        return json(200, reply)
    }

    private fun login(form: Map<String, String>, current: Session?): MockResponse {
        if (form["nonce"] != db.loginNonce && form["nonce"] != current?.nonce)
            fail(403, "INVALID_NONCE", "The sign-in form expired. Refresh and try again.")
        // Only the login name is matched (ignoring case), unlike WordPress, which also accepts the
        // account's email address in place of the username. The password is compared as stored
        // text, where WordPress checks it against a stored hash.
        val a = db.accounts.values.firstOrNull { it.login.equals(form["login"].orEmpty().trim(), ignoreCase = true) }
        if (a == null || a.password != form["password"]) fail(403, "LOGIN_FAILED", "Incorrect username or password.")
        if (!a.admin && !a.active) fail(403, "RIDER_INACTIVE", INACTIVE_MESSAGE)
        val token = token(32)
        // The cookie value here is only a random 64-hex-character key into the in-memory session
        // map, unlike WordPress, whose logged-in cookie carries the login, expiry, session token
        // and an HMAC that it checks on each request. The nonce is 10 hex characters, the same
        // length as a WordPress nonce, but it stays fixed for the whole session, whereas WordPress
        // nonces change every 12-hour tick and stay valid for two ticks.
        db.sessions[token] = Session(token, a.id, token(5), sha256(token), now() + SESSION_SECONDS * 1000)
        // The cookie always gets Max-Age of SESSION_SECONDS (172,800 s, 48 hours). WordPress, when
        // "remember me" is off, also puts a two-day expiry inside the cookie value but sends the
        // cookie itself with no lifetime, so it ends with the browser session. WordPress core also
        // sends no SameSite attribute.
        return json(200, JSONObject().put("ok", true).put("user_id", a.id).put("admin", a.admin),
            "$COOKIE=$token; Path=/; Max-Age=$SESSION_SECONDS; Secure; HttpOnly; SameSite=Lax")
    }

    /** Answers a repeated request_id with the confirmation already given, without applying it again. */
    private fun once(a: Account, action: String, input: JSONObject, apply: () -> JSONObject): JSONObject {
        val id = input.optString("request_id")
        val key = "${a.id}|$action|$id"
        if (id.isNotBlank()) db.confirmed[key]?.let { return JSONObject(it).put("replayed", true) }
        return apply().also { if (id.isNotBlank()) db.confirmed[key] = it.toString() }
    }

    // ---------------------------------------------------------------- reads

    private fun read(a: Account, form: Map<String, String>): JSONObject {
        val page = form["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return when (form["mode"]) {
            "jobs" -> {
                val rank = listOf("ASSIGNED", "OUT_FOR_DELIVERY", "PICKED_UP", "ACCEPTED")
                val active = db.orders.values.filter { it.riderId == a.id && it.state in ACTIVE }
                    .sortedWith(compareBy({ rank.indexOf(it.state) }, { it.id }))
                val today = java.time.LocalDate.now(IST)
                val delivered = db.runs.values.count { it.riderId == a.id && it.status == "DELIVERED" && it.endedAt > 0 &&
                    Instant.ofEpochMilli(it.endedAt).atZone(IST).toLocalDate() == today }
                paged(active, page, JOBS_PER_PAGE) { orderJson(it) }
                    .put("rider_profile", JSONObject().put("id", a.id).put("name", a.name).put("available", a.available))
                    .put("counts", JSONObject().put("active", active.size).put("delivered_today", delivered).put("cash_minor", balance(a.id)))
                    .put("gps", gpsJson())
            }
            "job" -> orderJson(own(a, form["order_id"]?.toLongOrNull() ?: 0)).put("ok", true)
            "history" -> {
                val state = form["state"].orEmpty(); val orderId = form["order_id"]?.toLongOrNull() ?: 0
                val rows = db.runs.values.filter { it.riderId == a.id && it.status in ENDED &&
                    (state.isBlank() || it.status == state) && (orderId <= 0 || it.orderId == orderId) }
                    .sortedWith(compareByDescending<Run> { it.endedAt }.thenByDescending { it.id })
                paged(rows, page, SMALL_PER_PAGE) { r ->
                    JSONObject().put("id", r.id).put("order_id", r.orderId).put("status", r.status)
                        .put("customer_name", db.orders[r.orderId]?.customer ?: "").put("assigned_at", stamp(r.assignedAt))
                        .put("started_at", stamp(r.startedAt)).put("ended_at", stamp(r.endedAt)).put("reason", r.reason)
                        .put("attempt_no", r.attempt.toString())
                }.put("state", state)
            }
            else -> fail(400, "INVALID_MODE", "Unknown read mode.")
        }
    }

    private fun own(a: Account, orderId: Long): Order = db.orders[orderId]?.takeIf { it.riderId == a.id }
        ?: fail(404, "NOT_ASSIGNED", "This delivery is not assigned to you.")

    private fun allowed(o: Order): List<String> = when (o.state) {
        "ASSIGNED" -> listOf("accept", "reject")
        "ACCEPTED" -> listOf("pickup", "reject")
        "PICKED_UP" -> listOf("start", "fail", "return_request")
        "OUT_FOR_DELIVERY" -> (if (o.cod && o.collectedMinor == null) listOf("collect") else emptyList()) +
            listOf("deliver", "fail", "reschedule_request", "return_request")
        else -> emptyList()
    }

    private fun orderJson(o: Order): JSONObject {
        val live = o.state in ACTIVE
        val j = JSONObject().put("order_id", o.id).put("version", o.version).put("run_id", o.runId).put("state", o.state)
            .put("customer_name", o.customer)
            .put("delivery_address", JSONObject().apply { ADDRESS_KEYS.zip(o.address).forEach { (k, v) -> put(k, v) } })
            .put("delivery_coords", JSONObject().put("lat", o.lat).put("lng", o.lng))
            .put("delivery_slot", JSONObject().put("label", o.slot[0]).put("date", o.slot[1]).put("note", o.slot[2]))
            .put("phone", if (live) o.phone else "").put("instructions", o.instructions)
            .put("total", decimal(o.totalMinor)).put("currency", o.currency).put("payment_method", o.paymentMethod)
            .put("payment_readiness", o.paymentReadiness).put("packing_ready", o.packingReady)
            .put("address_serviceable", o.serviceable).put("collection_recorded", o.collectedMinor != null)
            .put("confirmation_ready", o.state == "OUT_FOR_DELIVERY" && (!o.cod || o.collectedMinor != null))
            .put("proof_status", o.proof).put("exception", o.exception)
            .put("allowed_actions", JSONArray(allowed(o)))
            .put("items", JSONArray().apply { o.items.forEach { (n, q) -> put(JSONObject().put("name", n).put("quantity", q.toString())) } })
            .put("synchronization", "CURRENT").put("provenance", "VERIFIED_CURRENT")
        if (o.cod) j.put("expected_minor", o.totalMinor)
        o.collectedMinor?.let { j.put("collected_minor", it) }
        return j
    }

    // ---------------------------------------------------------------- commands

    private fun command(a: Account, op: String, orderId: Long, input: JSONObject): JSONObject {
        if (op !in COMMANDS) fail(400, "INVALID_ACTION", "Unknown delivery action.")
        val o = own(a, orderId)
        val version = input.optLong("version", -1)
        if (version != o.version) fail(409, "STALE_VERSION", "This delivery changed since you opened it. Refresh and try again.")
        if (op !in allowed(o)) fail(409, "ACTION_NOT_ALLOWED", "This action is not available for the delivery right now.")
        val run = db.runs.getValue(o.runId)
        val reason = input.optString("reason").trim()
        val code = input.optString("reason_code").trim()
        val reply = JSONObject()
        fun end(state: String) {
            if (state != "DELIVERED" && reason.isBlank()) fail(422, "REASON_REQUIRED", "Give a short reason.")
            o.state = state; run.status = state; run.endedAt = now()
            run.reason = listOf(code, reason).filter { it.isNotBlank() }.joinToString(": ")
        }
        when (op) {
            "accept" -> { o.state = "ACCEPTED"; run.status = "ACCEPTED" }
            "reject" -> { o.state = "UNASSIGNED"; run.status = "REJECTED"; run.endedAt = now(); run.reason = reason }
            "pickup", "start" -> {
                if (!o.packingReady || !o.serviceable || o.exception.isNotBlank() || o.paymentReadiness !in setOf("COD_DUE", "UPI_VERIFIED"))
                    fail(409, "NOT_READY", "The parcel is not ready for dispatch yet.")
                if (op == "pickup") { o.state = "PICKED_UP"; run.status = "PICKED_UP" }
                else { o.state = "OUT_FOR_DELIVERY"; run.status = o.state; run.startedAt = now(); o.legStartedAt = now() }
            }
            "collect" -> {
                val amount = amountOf(input) ?: fail(422, "INVALID_AMOUNT", "Enter the amount collected, e.g. 845.00.")
                if (amount <= 0) fail(422, "INVALID_AMOUNT", "Enter the amount collected.")
                if (amount != o.totalMinor && reason.length < 8) fail(422, "REASON_REQUIRED", "Explain why the amount differs from the order amount.")
                o.collectedMinor = amount; o.paymentReadiness = "COD_COLLECTED"
                val row = ledgerRow(LedgerEntry(0, a.id, o.id, "COLLECTION", amount, 0, now(), reason = reason, availableMinor = amount))
                reply.put("ledger_id", row.id).put("collected_minor", amount).put("cash_minor", balance(a.id))
            }
            "deliver" -> {
                val confirmed = input.optBoolean("confirm_delivery") || input.optBoolean("confirm") ||
                    input.optString("confirmation_ack") == "CONFIRMED"
                if (!confirmed) fail(422, "CONFIRMATION_REQUIRED", "Confirm that you handed the parcel to the customer.")
                if (o.cod && o.collectedMinor == null) fail(409, "COLLECTION_REQUIRED", "Record the cash collection first.")
                end("DELIVERED"); o.proof = "RIDER_CONFIRMED"
                reply.put("confirmation_method", "RIDER_EXPLICIT_CONFIRMATION").put("confirmed_by_rider_name", a.name)
                    .put("confirmed_at_utc", stamp(now())).put("cod_collected_minor", o.collectedMinor ?: 0)
            }
            "fail" -> end("FAILED")
            "reschedule_request" -> end("RESCHEDULE_REQUESTED")
            "return_request" -> end("RETURN_REQUESTED")
        }
        o.version++
        if (op == "reject") o.riderId = 0
        return reply.put("ok", true).put("order_id", o.id).put("version", o.version).put("state", o.state)
            .put("run_id", o.runId).put("allowed_actions", JSONArray(if (o.riderId == a.id) allowed(o) else emptyList()))
    }

    private fun handover(a: Account, op: String, input: JSONObject): JSONObject {
        if (op != "declare") fail(400, "INVALID_OPERATION", "Unknown cash operation.")
        val amount = amountOf(input)?.takeIf { it > 0 } ?: fail(422, "INVALID_AMOUNT", "Enter the amount you are handing over.")
        val own = db.ledger.values.filter { it.riderId == a.id && it.kind == "COLLECTION" && it.availableMinor > 0 }
        val ids = input.optJSONArray("collection_ids")?.let { arr -> (0 until arr.length()).map { arr.optLong(it) } } ?: emptyList()
        if (ids.any { id -> own.none { it.id == id } }) fail(422, "INVALID_COLLECTION", "A selected collection is not available.")
        val pool = if (ids.isEmpty()) own else own.filter { it.id in ids }
        if (pool.sumOf { it.availableMinor } < amount) fail(422, "AMOUNT_EXCEEDS_CASH", "The amount is more than the cash you hold.")
        var left = amount
        val used = pool.sortedBy { it.id }.mapNotNull { c ->
            val take = minOf(left, c.availableMinor).takeIf { it > 0 } ?: return@mapNotNull null
            c.availableMinor -= take; left -= take; c.id
        }
        val row = ledgerRow(LedgerEntry(0, a.id, 0, "HANDOVER_DECLARE", amount, 0, now(), amount,
            input.optString("reason").trim(), collectionIds = used))
        return JSONObject().put("ok", true).put("ledger_id", row.id).put("receipt", "BDM-${row.id}").put("kind", row.kind)
            .put("amount_minor", amount).put("cash_minor", balance(a.id)).put("collection_ids", JSONArray(used)).put("state", "DECLARED")
    }

    private fun availability(a: Account, value: String?): JSONObject {
        a.available = when (value) { "1" -> true; "0" -> false; else -> fail(422, "INVALID_INPUT", "Choose available or unavailable.") }
        return JSONObject().put("ok", true).put("available", a.available)
    }

    // ---------------------------------------------------------------- aux

    private fun balance(riderId: Long) = db.ledger.values.filter { it.riderId == riderId && it.kind == "COLLECTION" }.sumOf { it.availableMinor }

    private fun finance(a: Account): JSONObject {
        val rows = db.ledger.values.filter { it.riderId == a.id }.sortedByDescending { it.id }
        return JSONObject().put("ok", true).put("cash_minor", balance(a.id)).put("currency", "INR")
            .put("rows", JSONArray().apply { rows.forEach { e -> put(JSONObject().put("id", e.id).put("order_id", e.orderId)
                .put("kind", e.kind).put("amount_minor", e.amountMinor).put("currency", "INR").put("parent_id", e.parentId)
                .put("created_at", stamp(e.createdAt)).put("details", JSONObject().put("reason", e.reason)
                    .apply { e.declaredMinor?.let { put("declared_minor", it).put("collection_ids", JSONArray(e.collectionIds)) } })) } })
            .put("collections", JSONArray().apply { rows.filter { it.kind == "COLLECTION" && it.availableMinor > 0 }.reversed()
                .forEach { put(JSONObject().put("id", it.id).put("order_id", it.orderId).put("available_minor", it.availableMinor)) } })
    }

    private fun notifications(a: Account, input: JSONObject): JSONObject {
        val mine = db.alerts.values.filter { it.riderId == a.id }
        input.optLong("read_id").takeIf { it > 0 }?.let { id ->
            val n = mine.firstOrNull { it.id == id } ?: fail(404, "NOT_FOUND", "This alert is not available.")
            if (n.readAt == 0L) n.readAt = now()
        }
        if (input.optBoolean("read_all")) mine.filter { it.readAt == 0L }.forEach { it.readAt = now() }
        val rows = mine.filter { input.optString("filter") != "unread" || it.readAt == 0L }.sortedByDescending { it.id }
        return paged(rows, input.optInt("page", 1).coerceAtLeast(1), SMALL_PER_PAGE) { n ->
            JSONObject().put("id", n.id).put("order_id", n.orderId).put("title", n.title).put("summary", n.summary)
                .put("event_type", n.eventType).put("created_at", stamp(n.createdAt)).put("read_at", if (n.readAt > 0) stamp(n.readAt) else "")
                .put("meta", JSONObject().put("target_mode", n.targetMode).put("ticket_id", n.ticketId))
        }.put("unread_count", mine.count { it.readAt == 0L }).put("latest_id", mine.maxOfOrNull { it.id } ?: 0)
    }

    private fun ticketJson(t: Ticket) = JSONObject().put("id", t.id).put("rider_id", t.riderId).put("order_id", t.orderId)
        .put("category", t.category).put("subject", t.subject).put("description", t.description).put("status", t.status)
        .put("admin_response", t.adminResponse).put("created_at", stamp(t.createdAt)).put("updated_at", stamp(t.updatedAt))
        .put("messages", JSONArray().apply { t.messages.forEach { m -> put(JSONObject().put("sender_name", m.sender)
            .put("sender_role", m.role).put("body", m.body).put("created_at", stamp(m.createdAt))) } })

    private fun supportList(a: Account, input: JSONObject): JSONObject {
        val mine = db.tickets.values.filter { it.riderId == a.id }
        val status = input.optString("status").trim().uppercase()
        val rows = mine.filter { status.isBlank() || (if (status == "ACTIVE") it.status in OPEN_TICKETS else it.status == status) }
            .sortedWith(compareByDescending<Ticket> { it.updatedAt }.thenByDescending { it.id })
        return paged(rows, input.optInt("page", 1).coerceAtLeast(1), SMALL_PER_PAGE) { ticketJson(it) }
            .put("contact", contactJson()).put("categories", categoriesJson())
            .put("rider_orders", JSONArray().apply { db.orders.values.filter { it.riderId == a.id }.sortedByDescending { it.id }
                .take(20).forEach { put(JSONObject().put("order_id", it.id).put("state", it.state).put("customer_name", it.customer)) } })
            .put("open_count", mine.count { it.status in OPEN_TICKETS }).put("status", status)
    }

    private fun support(a: Account, op: String, input: JSONObject): JSONObject {
        val t: Ticket
        if (op == "support_create") {
            val category = input.optString("category").trim()
            val subject = input.optString("subject").trim(); val description = input.optString("description").trim()
            if (CATEGORIES.none { it.first == category }) fail(422, "INVALID_CATEGORY", "Choose a category.")
            if (subject.length !in 3..150) fail(422, "INVALID_SUBJECT", "The subject needs 3 to 150 characters.")
            if (description.length !in 10..2000) fail(422, "INVALID_DESCRIPTION", "The description needs 10 to 2000 characters.")
            val orderId = input.optLong("order_id")
            if (orderId > 0) own(a, orderId)
            t = Ticket(db.nextTicket++, a.id, orderId.coerceAtLeast(0), category, subject, description, "OPEN", "",
                mutableListOf(), now(), now())
            db.tickets[t.id] = t
        } else {
            t = db.tickets[input.optLong("ticket_id")]?.takeIf { it.riderId == a.id }
                ?: fail(404, "NOT_FOUND", "This support request is not available.")
            val message = input.optString("message").trim(); val status = input.optString("status").trim().uppercase()
            if (status.isNotBlank() && status !in setOf("OPEN", "CLOSED")) fail(422, "INVALID_STATUS", "A request can only be reopened or closed.")
            if (message.isBlank() && status.isBlank()) fail(422, "MESSAGE_REQUIRED", "Write a message.")
            if (message.isNotBlank() && message.length < 5) fail(422, "MESSAGE_TOO_SHORT", "Write at least 5 characters.")
            if (t.status !in OPEN_TICKETS && status != "OPEN" && message.isNotBlank()) fail(409, "TICKET_CLOSED", "Reopen this request to reply.")
            if (message.isNotBlank()) t.messages += Message(a.name, "rider", message, now())
            if (status.isNotBlank()) t.status = status else if (t.status == "IN_PROGRESS") t.status = "OPEN"
            t.updatedAt = now()
        }
        return JSONObject().put("ok", true).put("ticket", ticketJson(t))
    }

    /** The active leg of a rider's run: the order must be the rider's, OUT_FOR_DELIVERY, on that run. */
    private fun activeLeg(a: Account, orderId: Long, runId: Long): Order {
        val o = own(a, orderId)
        if (o.state != "OUT_FOR_DELIVERY" || o.runId != runId) fail(409, "STALE_ASSIGNMENT", "This delivery is not out for delivery on that run.")
        return o
    }

    private fun resume(a: Account, op: String, orderId: Long, input: JSONObject): JSONObject {
        if (op != "route_resume") fail(400, "INVALID_OPERATION", "Unknown operation.")
        val o = activeLeg(a, orderId, input.optLong("run_id"))
        return JSONObject().put("ok", true).put("order_id", o.id).put("run_id", o.runId).put("server_time", now() / 1000)
            .put("leg_started_at", stamp(o.legStartedAt))
    }

    private fun gps(a: Account, s: Session, orderId: Long, input: JSONObject): JSONObject {
        val o = activeLeg(a, orderId, input.optLong("run_id"))
        if (input.optString("session") != s.hash) fail(403, "SESSION_MISMATCH", "Location belongs to another session.")
        val lat = input.optDouble("latitude", Double.NaN); val lng = input.optDouble("longitude", Double.NaN)
        val accuracy = input.optDouble("accuracy", Double.NaN)
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0 || !(accuracy > 0)) fail(422, "INVALID_LOCATION", "The location fix is not valid.")
        val requestId = input.optString("request_id")
        val existing = db.gps.firstOrNull { requestId.isNotBlank() && it.requestId == requestId }
        val sample = existing ?: GpsSample(db.nextGps++, a.id, o.id, o.runId, lat, lng, accuracy, input.optLong("client_time"),
            input.optLong("sample_sequence"), requestId, now()).also { db.gps += it }
        return JSONObject().put("ok", true).put("sample_id", sample.id).put("run_id", o.runId).put("server_time", now() / 1000)
    }

    // ---------------------------------------------------------------- helpers

    private fun <T> paged(rows: List<T>, page: Int, perPage: Int, row: (T) -> JSONObject) = JSONObject().put("ok", true)
        .put("rows", JSONArray().apply { rows.drop((page - 1) * perPage).take(perPage).forEach { put(row(it)) } })
        .put("total", rows.size).put("page", page).put("per_page", perPage)

    private fun gpsJson() = JSONObject().put("enabled", true).put("accuracy", 50)
        .put("reason", "Your location is shared with dispatch only while a delivery is out for delivery.")
    private fun contactJson() = JSONObject().put("phone", "+91 98000 00000").put("tel_href", "tel:+919800000000")
        .put("whatsapp_href", "https://wa.me/919800000000")
    private fun categoriesJson() = JSONArray().apply { CATEGORIES.forEach { (c, l) -> put(JSONObject().put("code", c).put("label", l)) } }

    private fun json(status: Int, body: JSONObject, vararg cookies: String) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=UTF-8").setHeader("Cache-Control", "no-store")
        .apply { cookies.forEach { addHeader("Set-Cookie", it) } }.setBody(body.toString())
    private fun bare(text: String, status: Int) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "text/html; charset=UTF-8").setBody(text)

    companion object {
        const val RIDER_ID = 7L
        const val RIDER_LOGIN = "rider1"
        const val RIDER_PASSWORD = "rider-pass-1"
        const val RIDER_NAME = "Asha Rider"
        const val INACTIVE_RIDER_ID = 8L
        const val INACTIVE_LOGIN = "rider2"
        const val INACTIVE_PASSWORD = "rider-pass-2"
        const val ADMIN_LOGIN = "admin"
        const val ADMIN_PASSWORD = "admin-pass"
        const val PAGE_URL = "https://shop.example/delivery-panel/"
        const val AJAX_URL = "https://shop.example/wp-admin/admin-ajax.php"
        const val VERSION = "2.0.0-stub"
        const val JOBS_PER_PAGE = 20
        const val SMALL_PER_PAGE = 5
        const val SESSION_SECONDS = 172_800L
        /** WordPress names its login cookie after a hash of the site URL. */
        val COOKIE = "wordpress_logged_in_" + md5("https://shop.example")
        val ACTIONS = setOf("bdmr_login", "bdmr_logout", "bdmr_read", "bdmr_command", "bdmr_handover", "bdmr_availability", "bdmr_aux", "bdmp_resume")
        val COMMANDS = setOf("accept", "reject", "pickup", "start", "collect", "deliver", "fail", "reschedule_request", "return_request")
        val ACTIVE = setOf("ASSIGNED", "ACCEPTED", "PICKED_UP", "OUT_FOR_DELIVERY")
        val ENDED = setOf("DELIVERED", "FAILED", "RETURN_REQUESTED", "RESCHEDULE_REQUESTED", "RETURNED_STORE", "REJECTED")
        val OPEN_TICKETS = setOf("OPEN", "IN_PROGRESS")
        val CATEGORIES = listOf("ADDRESS_OR_PIN_ISSUE" to "Address / Map Pin Issue", "CUSTOMER_UNREACHABLE" to "Customer Unreachable",
            "PAYMENT_OR_COD_ISSUE" to "Payment / COD Discrepancy", "PARCEL_OR_PACKING_ISSUE" to "Parcel / Packing Issue",
            "GPS_OR_APP_ISSUE" to "GPS / App Technical Issue", "OTHER" to "Other Dispatch Support")
        private const val INACTIVE_MESSAGE = "Your rider account is inactive. Contact dispatch to reactivate it."
        private val ADDRESS_KEYS = listOf("address_1", "address_2", "city", "state", "postcode", "country")
        private val IST: ZoneId = ZoneId.of("Asia/Kolkata")
        private val UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
        private val random = SecureRandom()
        /**
         * Each running shop has a daemon thread of this name; interrupting it stops that shop. That lets a
         * start from another class loader (another Robolectric sandbox) free port 443 first.
         */
        private const val KEEPER = "stubs.ShopServer.keeper"
        private var instance: ShopServer? = null

        /**
         * Starts the shop once per JVM (HTTPS on 127.0.0.1:443, or -Dshop.port) and returns it; with
         * [reset] (the default) the seed data is restored and every session revoked.
         */
        @JvmStatic @JvmOverloads @Synchronized
        fun start(reset: Boolean = true): ShopServer {
            val running = instance?.takeIf { !it.closed }
            if (running != null) { if (reset) running.reset(); return running }
            Thread.getAllStackTraces().keys.filter { it.name == KEEPER && it.isAlive }.forEach { it.interrupt(); it.join(10_000) }
            val shop = ShopServer().apply { reset() }
            shop.web = MockWebServer().apply {
                dispatcher = shop.dispatcher
                useHttps(tls().socketFactory, false)
                start(InetAddress.getByName("127.0.0.1"), System.getProperty("shop.port")?.toIntOrNull() ?: 443)
            }
            shop.keeper = Thread({
                try { Thread.sleep(Long.MAX_VALUE) } catch (_: InterruptedException) { }
                shop.shutdown()
            }, KEEPER).apply { isDaemon = true; start() }
            instance = shop
            return shop
        }

        private fun tls(): SSLContext {
            val path = System.getProperty("shop.tls.keystore")
                ?: error("Set -Dshop.tls.keystore to the PKCS12 file holding the shop.example key (alias shop, password changeit)")
            val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, "changeit".toCharArray()) } }
            val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }
            // Under Robolectric, Conscrypt is the first provider and the JDK's own TLS stops working in that JVM
            // (its EC parameters come from Conscrypt), so the server then uses Conscrypt as the client does.
            val context = Security.getProvider("Conscrypt")?.let { SSLContext.getInstance("TLS", it) }
                ?: try { SSLContext.getInstance("TLS", "SunJSSE") } catch (_: Exception) { SSLContext.getInstance("TLS") }
            return context.apply { init(managers.keyManagers, null, null) }
        }

        /** Runs the shop on its own: `java ... stubs.ShopServer` serves until the process ends. */
        @JvmStatic fun main(args: Array<String>) {
            start()
            println("Shop serving https://shop.example/ (rider $RIDER_LOGIN / $RIDER_PASSWORD)")
            Thread.currentThread().join()
        }

        private fun now() = System.currentTimeMillis()
        private fun stamp(ms: Long) = if (ms <= 0) "" else UTC.format(Instant.ofEpochMilli(ms))
        private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        private fun hex(algorithm: String, text: String) = MessageDigest.getInstance(algorithm).digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
        private fun sha256(text: String) = hex("SHA-256", text)
        private fun md5(text: String) = hex("MD5", text)
        private fun decimal(minor: Long) = BigDecimal.valueOf(minor, 2).toPlainString()
        /** The amount as decimal text ("amount": "845.00") or in minor units ("amount_minor": 84500). */
        private fun amountOf(input: JSONObject): Long? = if (input.has("amount")) minor(input.opt("amount"))
            else (input.opt("amount_minor") ?: input.opt("confirmed_amount_minor"))?.toString()?.trim()?.toLongOrNull()
        /** "845", "845.5" or "845.00" (text or number) in minor units; null when not a plain amount. */
        private fun minor(v: Any?): Long? {
            val text = v?.toString()?.trim() ?: return null
            if (!Regex("^\\d{1,10}(\\.\\d{1,2})?$").matches(text)) return null
            return BigDecimal(text).movePointRight(2).longValueExact()
        }
    }

    /** Stops this server and frees the port; [start] then makes a new one. */
    fun shutdown() {
        synchronized(this) { if (closed) return; closed = true }
        try { web.shutdown() } catch (_: Exception) { }
        keeper?.takeIf { it !== Thread.currentThread() }?.interrupt()
    }
}
