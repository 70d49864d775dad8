/*
 * Implements the rider repository on top of Gateway, with the session held in the volatile config
 * and the cookie jar. Every read and write funnels through post, which takes the cached bootstrap
 * (or fetches one) and passes it through riderConfig before sending with its nonce. On
 * INVALID_NONCE, post fetches a fresh bootstrap once and retries, but only if the same rider is
 * still signed in. Failures in AUTH_CODES wipe config and cookies. Writes are journaled before
 * sending, and the journal entry is cleared once transmit has checked the server's reply or
 * received a definitive 4xx rejection.
 */
package com.ralsalio.deliverypartner.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.UUID

class LiveRiderRepository(
    private val gateway: Gateway,
    private val jar: SecureCookieJar,
    private val journal: MutationJournal,
) : RiderRepository {

    /**
     * Cached bootstrap; null makes the next post fetch one. It is read and written without a lock
     * by post and the read methods.
     */
    @Volatile
    private var config: Bootstrap? = null
    /**
     * Serialises restore and login so two bootstrap or sign-in sequences cannot interleave their
     * cookie and config updates.
     */
    private val sessionLock = Mutex()
    /**
     * Ensures only one journaled mutation is begun or retransmitted at a time; reads do not take
     * this lock.
     */
    private val mutationLock = Mutex()

    override val fixtureLabel: String?
        get() = super.fixtureLabel

    override val pending: PendingMutation?
        get() = journal.current()

    override val configuration: Bootstrap?
        get() = config

    /**
     * Rejects signed-out bootstraps with a 401 and leaves local state alone. Administrator
     * bootstraps, missing riders and sessions that are not exactly 64 hex characters get a 403
     * after clearing local state; for example, a 63-character session fails.
     */
    private fun riderConfig(b: Bootstrap): Bootstrap {
        if (!b.signedIn) throw ApiFailure("AUTH_REQUIRED", "Your session has expired. Sign in again.", 401)
        if (b.admin || b.rider == null ||
            !Regex("^[a-fA-F0-9]{64}$").matches(b.session)
        ) {
            jar.clear()
            config = null
            throw ApiFailure(
                "RIDER_ACCOUNT_REQUIRED",
                "Use your own active delivery partner account, not an administrator account.",
                403,
            )
        }
        return b
    }

    private fun clearExpired() {
        config = null
        jar.clear()
    }

    /**
     * Returns null when signed out but still caches that bootstrap, so its nonce is available to
     * the following login.
     */
    override suspend fun restore(): Bootstrap? = sessionLock.withLock {
        try {
            val b = gateway.bootstrap()
            // clearExpired nulls config first, then the signed-out bootstrap is stored, so this
            // order matters.
            if (!b.signedIn) { clearExpired(); config = b; return@withLock null }
            config = riderConfig(b)
            // Journal sessions are "riderId:session". For example, "42:…" gives 42, and if the
            // bootstrap rider is 7 the pending entry is dropped. An unparseable prefix yields null
            // and keeps the entry.
            journal.current()?.session?.substringBefore(':')?.toLongOrNull()?.let {
                if (it != b.rider?.id) journal.clear()
            }
            config
        } catch (failure: ApiFailure) {
            // Network or other non-auth failures leave cookies and config untouched. A
            // RIDER_ACCOUNT_REQUIRED from riderConfig has already cleared them.
            if (failure.code in AUTH_CODES) {
                clearExpired()
            }
            throw failure
        }
    }

    override suspend fun login(username: String, password: String): Bootstrap =
        sessionLock.withLock {
            // Throws IllegalArgumentException, not ApiFailure, for a blank username or empty
            // password; only the username is trimmed.
            require(username.isNotBlank() && password.isNotEmpty())
            // Cookies are cleared first so the nonce from the next bootstrap belongs to a fresh
            // anonymous session.
            jar.clear(); config = null
            val b = gateway.bootstrap()
            gateway.post(
                "bdmr_login",
                b.nonce,
                mapOf("login" to username.trim(), "password" to password),
            )
            // A second bootstrap reads the session created by the login post. Any exception here
            // drops the cookies, and config stays null.
            val fresh = try {
                riderConfig(gateway.bootstrap())
            } catch (e: Exception) { jar.clear(); throw e }
            config = fresh
            journal.current()?.session?.substringBefore(':')?.toLongOrNull()
                ?.let { if (it != fresh.rider?.id) journal.clear() }
            fresh
        }

    private suspend fun post(
        action: String,
        fields: Map<String, String>,
        refresh: Boolean = true,
    ): JSONObject {
        // A freshly fetched bootstrap is cached before riderConfig checks it; if the check fails,
        // riderConfig itself clears it again.
        val c = riderConfig(config ?: gateway.bootstrap().also { config = it })
        try {
            return gateway.post(action, c.nonce, fields)
        } catch (failure: ApiFailure) {
            // refresh is false on the retried call, so a second INVALID_NONCE is rethrown.
            // INVALID_NONCE is not an auth code, so nothing is cleared.
            if (failure.code != "INVALID_NONCE" || !refresh) {
                if (failure.code in AUTH_CODES) {
                    clearExpired()
                }
                throw failure
            }
            // Fetch a fresh nonce once and retry, provided the same rider is still signed in.
            val fresh = try {
                riderConfig(gateway.bootstrap())
            } catch (refreshFailure: ApiFailure) {
                if (refreshFailure.code in AUTH_CODES) {
                    clearExpired()
                }
                throw refreshFailure
            }
            // c.rider is non-null after riderConfig, so any change of rider id between bootstraps
            // ends the session rather than retrying as someone else.
            if (fresh.rider?.id != c.rider?.id) {
                clearExpired()
                throw ApiFailure("AUTH_REQUIRED", "The signed-in rider changed. Sign in again.", 401)
            }
            config = fresh
            return post(action, fields, false)
        }
    }

    /**
     * Packs an operation, its order id (sent as "0" when omitted) and JSON input into one post;
     * action is overridable, as routeResume does.
     */
    private suspend fun aux(
        operation: String,
        input: JSONObject = JSONObject(),
        orderId: Long = 0,
        action: String = "bdmr_aux",
    ): JSONObject = post(action, mapOf(
        "operation" to operation,
        "order_id" to orderId.toString(),
        "input" to input.toString(),
    ))

    /**
     * A page below 1 is sent as "1".
     */
    override suspend fun jobs(page: Int): Dashboard {
        val j = post(
            "bdmr_read",
            mapOf("mode" to "jobs", "page" to page.coerceAtLeast(1).toString()),
        )
        // The profile carries no login, so it is copied from the cached bootstrap.
        val profile = j.optJSONObject("rider_profile")?.let {
            Rider(
                it.optLong("id"),
                it.text("name", "Rider"),
                config?.rider?.login.orEmpty(),
                it.flag("available"),
            )
        }
        // Only checked when the response includes a profile; a different rider id than the cached
        // one ends the session.
        if (profile != null && config?.rider?.id != profile.id) {
            clearExpired()
            throw ApiFailure("AUTH_REQUIRED", "Rider session changed. Sign in again.", 401)
        }
        val c = j.optJSONObject("counts") ?: JSONObject()
        val g = j.optJSONObject("gps")
        // GPS settings fall back from the response, to the cached bootstrap, to a default
        // GpsConfig.
        return Dashboard(
            page(j) { Delivery.fromJson(it) },
            profile,
            Stats(c.number("active"), c.number("delivered_today"), c.number("cash_minor")),
            g?.let { GpsConfig(it.flag("enabled"), it.optDouble("accuracy", 0.0).toFloat(), it.text("reason")) }
                ?: config?.gps ?: GpsConfig(),
        )
    }

    /**
     * Throws IllegalArgumentException for id ≤ 0, and NOT_ASSIGNED unless the server returns that
     * same id marked VERIFIED_CURRENT.
     */
    override suspend fun ownJob(id: Long): Delivery {
        require(id > 0)
        return Delivery.fromJson(
            post("bdmr_read", mapOf("mode" to "job", "order_id" to id.toString())),
        ).also { d ->
            if (d.id != id || d.provenance != "VERIFIED_CURRENT") throw ApiFailure(
                "NOT_ASSIGNED",
                "This delivery is no longer available to you.",
                404,
            )
        }
    }

    override suspend fun history(page: Int, state: String, orderId: Long): Page<HistoryRun> {
        val fields = mutableMapOf(
            "mode" to "history",
            "page" to page.coerceAtLeast(1).toString(),
        )
        // Filters are sent only when set: a non-blank state and a positive order id.
        if (state.isNotBlank()) fields["state"] = state
        if (orderId > 0) fields["order_id"] = orderId.toString()
        return page(post("bdmr_read", fields)) {
            HistoryRun(
                it.optLong("id"), it.optLong("order_id"), it.text("status"),
                it.text("customer_name"), it.text("assigned_at"), it.text("started_at"),
                it.text("ended_at"), it.text("reason"), it.text("attempt_no"),
            )
        }
    }

    override suspend fun finance(): CashAccount {
        val j = aux("finance")
        return CashAccount(
            j.number("cash_minor"), j.text("currency", "INR"),
            j.optJSONArray("rows")?.objects()?.map {
                // details may arrive as an object or as a JSON string; an unparseable string or
                // any other type is read as an empty object.
                val details = when (val raw = it.opt("details")) {
                    is JSONObject -> raw
                    is String -> try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
                    else -> JSONObject()
                }
                LedgerRow(
                    it.optLong("id"), it.optLong("order_id"), it.text("kind"),
                    it.optLong("amount_minor"), it.text("currency", "INR"),
                    it.optLong("parent_id"), it.text("created_at"),
                    details.number("declared_minor"), details.text("reason"),
                )
            } ?: emptyList(),
            j.optJSONArray("collections")?.objects()?.map {
                Collection(it.optLong("id"), it.optLong("order_id"), it.optLong("available_minor"))
            } ?: emptyList(),
        )
    }

    override suspend fun alerts(page: Int, unreadOnly: Boolean, readId: Long, readAll: Boolean): AlertPage {
        // read_id is added only when positive and read_all only when true, in the same request
        // that fetches the page.
        val input = JSONObject().put("page", page.coerceAtLeast(1))
            .put("filter", if (unreadOnly) "unread" else "all")
        if (readId > 0) input.put("read_id", readId)
        if (readAll) input.put("read_all", true)
        val j = aux("notifications", input)
        return AlertPage(
            page(j) {
                val m = it.optJSONObject("meta") ?: JSONObject()
                RiderAlert(
                    it.optLong("id"), it.optLong("order_id"), it.text("title"),
                    it.text("summary"), it.text("event_type"), m.text("target_mode", "jobs"),
                    m.optLong("ticket_id"), it.text("created_at"),
                    it.text("read_at").isNotBlank(),
                )
            },
            j.optInt("unread_count"),
            j.optLong("latest_id"),
        )
    }

    override suspend fun support(page: Int, status: String): SupportPage {
        val input = JSONObject().put("page", page.coerceAtLeast(1)).put("status", status)
        val j = aux("support_list", input)
        // A missing contact object yields empty contact fields.
        val c = j.optJSONObject("contact") ?: JSONObject()
        return SupportPage(
            page(j) { t ->
                Ticket(
                    t.optLong("id"), t.optLong("order_id"), t.text("category"),
                    t.text("subject"), t.text("description"), t.text("status"),
                    t.text("admin_response"),
                    t.optJSONArray("messages")?.objects()?.map { m ->
                        SupportMessage(
                            m.text("sender_name"), m.text("sender_role"),
                            m.text("body"), m.text("created_at"),
                        )
                    } ?: emptyList(),
                    t.text("updated_at"),
                )
            },
            Contact(
                c.text("phone"), ExternalLinks.safeTel(c.text("tel_href")).orEmpty(),
                ExternalLinks.safeWhatsApp(c.text("whatsapp_href")).orEmpty(),
            ),
            j.optJSONArray("categories")?.objects()
                ?.map { Category(it.text("code"), it.text("label")) }
                ?: emptyList(),
            j.optJSONArray("rider_orders")?.objects()
                ?.map { it.optLong("order_id") }?.filter { it > 0 }
                ?: emptyList(),
            j.optInt("open_count"),
        )
    }

    override suspend fun availability(available: Boolean): Boolean {
        val j = post(
            "bdmr_availability",
            mapOf("available" to if (available) "1" else "0"),
        )
        // A response without the key is treated as unconfirmed instead of assuming the requested
        // value.
        if (!j.has("available")) {
            throw ApiFailure(
                "UNCONFIRMED_RESPONSE",
                "Availability was not confirmed. Refresh before trying again.",
            )
        }
        val value = j.flag("available")
        // The cache takes the server's value, not the requested one; with no cached config it
        // stays null.
        config = config?.copy(rider = config?.rider?.copy(available = value))
        return value
    }

    override suspend fun mutate(spec: MutationSpec): MutationReceipt = mutationLock.withLock {
        val c = riderConfig(config ?: throw ApiFailure("AUTH_REQUIRED", "Sign in again.", 401))
        // The journal entry is written before any network call, keyed by rider id and session, so
        // an unconfirmed send can be retried by retryPending.
        transmit(journal.begin(spec, "${c.rider!!.id}:${c.session}"))
    }

    override suspend fun retryPending(): MutationReceipt = mutationLock.withLock {
        val p = journal.current() ?: throw ApiFailure(
            "NO_PENDING_ACTION",
            "There is no unconfirmed action to retry.",
        )
        val c = riderConfig(config ?: throw ApiFailure("AUTH_REQUIRED", "Sign in again before retrying.", 401))
        // An entry recorded for another rider is discarded instead of being sent under the current
        // session.
        if (p.session.substringBefore(':').toLongOrNull() != c.rider?.id) {
            journal.clear()
            throw ApiFailure(
                "SESSION_CHANGED",
                "This request belongs to a different rider.",
                403,
            )
        }
        transmit(p)
    }

    private suspend fun transmit(p: PendingMutation): MutationReceipt {
        try {
            val j = post(p.endpoint, mapOf(
            "operation" to p.operation,
            "order_id" to p.orderId.toString(),
            "input" to p.input,
        ))
            // Every endpoint must return ok=true before the endpoint-specific checks run.
            if (!j.flag("ok")) throw ApiFailure("UNCONFIRMED_RESPONSE", "No authoritative confirmation was received.")
            val input = JSONObject(p.input)
            // Handover requires receipt "BDM-" plus the ledger id (ledger 15 gives "BDM-15"). A
            // command must echo the order id, report a version above the one sent, and name a
            // state. With no version in the input, -1 is used, so any version ≥ 0 passes. An aux
            // reply must return a ticket owned by the cached rider. Any other endpoint never
            // confirms.
            val expected = when (p.endpoint) {
                "bdmr_handover" ->
                    j.optLong("ledger_id") > 0 &&
                        j.text("receipt") == "BDM-${j.optLong("ledger_id")}" &&
                        j.text("kind") == "HANDOVER_DECLARE" &&
                        j.number("cash_minor") != null
                "bdmr_command" -> j.optLong("order_id") == p.orderId &&
                    (j.number("version")?.let { it > input.optLong("version", -1) } ?: false) &&
                    j.text("state").isNotBlank()
                "bdmr_aux" -> j.optJSONObject("ticket")?.let {
                    it.optLong("id") > 0 && config?.rider?.id == it.optLong("rider_id")
                } == true
                else -> false
            }
            if (!expected) throw ApiFailure(
                "UNCONFIRMED_RESPONSE",
                "The server response did not identify the expected record. Retry the original request safely.",
            )
            // Delivery additionally needs state DELIVERED with the explicit rider confirmation
            // method.
            if (p.operation == "deliver" &&
                (j.text("state") != "DELIVERED" ||
                    j.text("confirmation_method") != "RIDER_EXPLICIT_CONFIRMATION")
            ) {
                throw ApiFailure("UNCONFIRMED_RESPONSE", "Delivery completion was not authoritatively confirmed.")
            }
            // The journal is cleared only after every check has passed.
            journal.clear()
            return MutationReceipt(p.operation, p.orderId, j.text("state"), j.toString())
        } catch (e: ApiFailure) {
            // A 4xx with a code outside this set clears the entry: for example, a 409 with another
            // code clears it, while a 409 BUSY keeps it. Other statuses and non-ApiFailure
            // exceptions leave the entry pending for retry.
            if (e.http in 400..499 && e.code !in setOf(
                    "BUSY", "CASH_BUSY", "INVALID_NONCE", "AUTH_REQUIRED", "UNCONFIRMED_RESPONSE",
                )
            ) journal.clear()
            throw e
        }
    }

    /**
     * Re-reads the job first; a changed run id or a state other than OUT_FOR_DELIVERY stops before
     * the resume request.
     */
    override suspend fun routeResume(job: Delivery): RouteSession {
        val fresh = ownJob(job.id)
        if (fresh.runId != job.runId || fresh.state != "OUT_FOR_DELIVERY") {
            throw ApiFailure("STALE_ASSIGNMENT", "Refresh this delivery before starting GPS.")
        }
        val j = aux(
            "route_resume",
            JSONObject().put("run_id", job.runId),
            job.id,
            "bdmp_resume",
        )
        // The reply must echo the run id and give a positive server time.
        if (!j.flag("ok") || j.optLong("run_id") != job.runId ||
            j.optLong("server_time") <= 0
        ) {
            throw ApiFailure("GPS_RESUME_FAILED", "The active delivery leg could not be verified.")
        }
        return RouteSession(
            j.optLong("run_id"),
            j.optLong("server_time"),
            j.text("leg_started_at"),
        )
    }

    /**
     * Each call sends a new dash-free UUID as request_id along with the current session, so two
     * calls are never sent with the same request_id.
     */
    override suspend fun sendGps(job: Delivery, sample: GpsSample): Boolean {
        val c = riderConfig(config ?: throw ApiFailure("AUTH_REQUIRED", "Sign in again.", 401))
        return aux("gps", JSONObject()
            .put("run_id", job.runId)
            .put("request_id", UUID.randomUUID().toString().replace("-", ""))
            .put("latitude", sample.latitude).put("longitude", sample.longitude)
            .put("accuracy", sample.accuracy).put("client_time", sample.clientTime)
            .put("sample_sequence", sample.sequence)
            .put("session", c.session),
            job.id).flag("ok")
    }

    override suspend fun logout(): Boolean {
        // Called before the request, so the jar is asked to invalidate on restart even if the
        // logout post fails.
        jar.invalidateOnRestart()
        val confirmed = try {
            post("bdmr_logout", emptyMap()).flag("ok")
        } catch (_: ApiFailure) {
            false
        } finally {
            // Local state is wiped whether or not the server confirmed. Non-ApiFailure exceptions
            // still propagate after this runs.
            clearLocally()
        }
        return confirmed
    }

    override fun clearLocally() {
        // Unlike clearExpired, this also empties the mutation journal.
        config = null; jar.clear(); journal.clear()
    }

    /**
     * Requires both rows and a non-negative total. A total above Int.MAX_VALUE is capped
     * (5000000000 becomes 2147483647). A missing page defaults to 1 and per_page to 20.
     */
    private fun <T> page(j: JSONObject, parse: (JSONObject) -> T): Page<T> {
        val raw = j.optJSONArray("rows") ?: throw ApiFailure(
            "UNCONFIRMED_RESPONSE",
            "The server returned incomplete list data. Refresh safely.",
        )
        val total = j.number("total") ?: throw ApiFailure(
            "UNCONFIRMED_RESPONSE",
            "The server returned incomplete list data. Refresh safely.",
        )
        if (total < 0) throw ApiFailure("UNCONFIRMED_RESPONSE", "Invalid list total. Refresh safely.")
        return Page(raw.objects().map(parse), total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), j.optInt("page", 1), j.optInt("per_page", 20))
    }

    companion object {
        /**
         * Codes that make restore and post discard the local session; INVALID_NONCE is
         * deliberately handled by the retry instead.
         */
        val AUTH_CODES = setOf(
            "AUTH_REQUIRED",
            "RIDER_INACTIVE",
            "INVALID_RIDER",
            "RIDER_ACCOUNT_REQUIRED",
            "DEMO_EXCLUDED",
            "FORBIDDEN",
        )
    }
}
