/*
 * Serves a RiderRepository from memory, picking canned rider, delivery, cash and support data by
 * the scenario string given to the constructor. Bootstrap, the primary delivery and the support
 * ticket are mutable fields. Login, availability, mutate and clearLocally replace them with
 * copies, and later reads from restore, jobs, ownJob and support see those copies, so one test can
 * walk a delivery through its states. Some scenarios delay for two minutes or throw ApiFailure or
 * ConnectionFailure to exercise loading and error screens. Public counters record how often jobs,
 * alerts and mutate ran, while GPS submission and pending retries always fail.
 */
package com.ralsalio.deliverypartner

import com.ralsalio.deliverypartner.data.AlertPage
import com.ralsalio.deliverypartner.data.ApiFailure
import com.ralsalio.deliverypartner.data.Bootstrap
import com.ralsalio.deliverypartner.data.CashAccount
import com.ralsalio.deliverypartner.data.Category
import com.ralsalio.deliverypartner.data.Collection
import com.ralsalio.deliverypartner.data.ConnectionFailure
import com.ralsalio.deliverypartner.data.Contact
import com.ralsalio.deliverypartner.data.Coordinates
import com.ralsalio.deliverypartner.data.Dashboard
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.GpsConfig
import com.ralsalio.deliverypartner.data.GpsSample
import com.ralsalio.deliverypartner.data.HistoryRun
import com.ralsalio.deliverypartner.data.LedgerRow
import com.ralsalio.deliverypartner.data.MutationReceipt
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.Page
import com.ralsalio.deliverypartner.data.ParcelItem
import com.ralsalio.deliverypartner.data.PendingMutation
import com.ralsalio.deliverypartner.data.Rider
import com.ralsalio.deliverypartner.data.RiderAlert
import com.ralsalio.deliverypartner.data.RiderRepository
import com.ralsalio.deliverypartner.data.RouteSession
import com.ralsalio.deliverypartner.data.Slot
import com.ralsalio.deliverypartner.data.Stats
import com.ralsalio.deliverypartner.data.SupportMessage
import com.ralsalio.deliverypartner.data.SupportPage
import com.ralsalio.deliverypartner.data.Ticket

import kotlinx.coroutines.delay

import org.json.JSONObject

/** In-memory repository that serves canned data for UI fixture scenarios. */
class FixtureRiderRepository(val scenario: String = "dashboard") : RiderRepository {
    override var pending: PendingMutation? = null
        private set
    override val fixtureLabel = "TEST FIXTURE · NOT CONNECTED TO PRODUCTION"

    /**
     * The name depends on the scenario, and the last argument is false only in the offline
     * scenario; availability changes a copy inside bootstrap, not this field, so a later login
     * restores this original value.
     */
    private val rider = Rider(99001, when (scenario) {
        "longname" -> "QA Configured Rider With A Long Display Name"
        "rawname" -> "qa_fixture_only"
        else -> "QA Rider"
    }, "qa_fixture_only", scenario != "offline")
    /**
     * Shared by bootstrap and support, so both screens offer the same category codes and labels.
     */
    private val categories = listOf(
        Category("ADDRESS_OR_PIN_ISSUE", "Address / Map Pin Issue"),
        Category("CUSTOMER_UNREACHABLE", "Customer Unreachable"),
        Category("PAYMENT_OR_COD_ISSUE", "Payment / COD Discrepancy"),
        Category("PARCEL_OR_PACKING_ISSUE", "Parcel / Packing Issue"),
        Category("GPS_OR_APP_ISSUE", "GPS / App Technical Issue"),
        Category("OTHER", "Other Dispatch Support")
    )
    /**
     * In the login scenario this starts signed out with no rider, so restore returns null and only
     * login can fill it; the first GpsConfig flag is true only in the permission scenario.
     */
    private var bootstrap = Bootstrap(
        nonce = "fixtureNonce01", signedIn = scenario != "login", admin = false,
        rider = if (scenario == "login") null else rider, session = "a".repeat(64),
        contact = Contact("Fixture contact disabled", "", ""), categories = categories,
        gps = GpsConfig(scenario == "permission", 30f, "Fixture never submits GPS;" +
            "permission scenario enables UI eligibility only"),
        version = "3.6.0-rc3-p4 · fixture", timezone = "Asia/Kolkata")

    /**
     * Evaluated once to seed the delivery field, after which only mutate changes it. For example,
     * scenario "prepaid" gives OUT_FOR_DELIVERY, wc-upi, UPI_VERIFIED, no expected amount and no
     * collect action.
     */
    private fun delivery(): Delivery {
        // "packing" maps to the same stage as "accepted"; it differs only in packingReady being
        // false. Unknown scenarios fall through to OUT_FOR_DELIVERY.
        val stage = when (scenario) {
            "packing" -> "ACCEPTED"
            "accepted" -> "ACCEPTED"
            "assigned" -> "ASSIGNED"
            "picked" -> "PICKED_UP"
            "offline", "dashboard" -> "ASSIGNED"
            else -> "OUT_FOR_DELIVERY"
        }
        // Treats the cash collection as already recorded for these three scenarios; this drives
        // collectionRecorded, confirmationReady and whether collect is offered.
        val collected = scenario in setOf("prepaid", "confirmation", "success")
        val prepaid = scenario == "prepaid"
        // For COD, expectedMinor 84500 is the total 845.00 expressed in minor units.
        return Delivery(
            id = 900001, version = 7, runId = 880001, state = stage,
            customer = "QA Sample Customer A",
            address = "Controlled test address A, Bengaluru, Karnataka, 560001, IN",
            phone = "", instructions = "Leave with the named test customer. Fixture note only.",
            slot = Slot("3–5 PM", "10 Nov 2026", "Controlled QA slot"),
            coordinates = Coordinates(12.9716, 77.5946), total = "845.00", currency = "INR",
            paymentMethod = if (prepaid) "wc-upi" else "cod",
            paymentReadiness = if (prepaid) "UPI_VERIFIED" else "COD_DUE",
            packingReady = scenario != "packing",
            serviceable = true, expectedMinor = if (prepaid) null else 84500,
            collectionRecorded = collected, confirmationReady = collected, proof = "UNPROVEN", exception = "",
            actions = when (stage) {
                "ASSIGNED" -> listOf("accept", "reject")
                "ACCEPTED" -> listOf("pickup", "reject")
                "PICKED_UP" -> listOf("start", "fail", "return_request")
                else -> if (collected)
                    // Once collection is recorded the collect action is dropped, so "success" gets
                    // these four actions and an uncollected out-for-delivery job gets five.
                    listOf("deliver", "fail", "reschedule_request", "return_request")
                else listOf("collect", "deliver", "fail", "reschedule_request", "return_request")
            },
            items = listOf(
                ParcelItem("QA grocery parcel", "1"), ParcelItem("QA produce bag", "2")),
            synchronization = "CURRENT", provenance = "VERIFIED_CURRENT")
    }

    /**
     * Read by jobs, ownJob and the state field of every mutate receipt, and replaced by each
     * delivery operation in mutate.
     */
    private var delivery = delivery()
    /**
     * The only ticket support returns; support_create replaces its fields and support_reply
     * appends messages.
     */
    private var ticket = Ticket(
        id = 70001, orderId = 900001, category = "ADDRESS_OR_PIN_ISSUE",
        subject = "Help locating the test entrance",
        description = "The controlled test address needs an entrance clarification.",
        status = "IN_PROGRESS", "",
        messages = listOf(
            SupportMessage("QA Rider", "rider", "Please confirm which entrance to use for " +
                "this controlled test.", "2026-11-10 09:20:00"),
            SupportMessage("QA Dispatch", "admin", "Use the entrance listed in the saved " +
                "delivery address. This is a UI fixture, not live dispatch.",
                "2026-11-10 09:22:00")),
        updatedAt = "2026-11-10 09:22:00")
    /**
     * Copied from the freshly built delivery, so it inherits the scenario's payment fields; mutate
     * never changes it, and jobs lists it only for the dashboard and offline scenarios.
     */
    private var other = delivery.copy(id = 900002, runId = 880002, state = "ACCEPTED",
        customer = "QA Sample Customer B",
        address = "Controlled test address B · Bengaluru 560001", expectedMinor = 93500,
        actions = listOf("pickup", "reject"))
    /**
     * Call counters are incremented at the start of alerts, jobs and mutate so a test can assert
     * how many requests the UI made.
     */
    var alertCalls = 0
    var jobsCalls = 0
    var mutateCalls = 0

    override val configuration: Bootstrap?
        get() = bootstrap

    /**
     * The splash scenario suspends for 120 seconds to hold the splash screen; the login scenario
     * returns null to force the sign-in screen.
     */
    override suspend fun restore(): Bootstrap? {
        if (scenario == "splash") delay(120_000)
        return if (scenario == "login") null else bootstrap
    }

    @Throws(ApiFailure::class)
    override suspend fun login(username: String, password: String): Bootstrap {
        // Checked before the credential match, so "inactive" fails with 403 whatever the password.
        if (username == "inactive") throw ApiFailure("RIDER_INACTIVE", "Your rider " +
            "account is inactive. Contact the administrator to activate.", 403)
        // Only this one username and password pair succeeds; anything else gets a generic 403.
        if (username != "qa_fixture_only" || password != "fixture-only")
            throw ApiFailure("LOGIN_FAILED", "Sign-in failed.", 403)
        // Restores the signed-in rider after a login scenario start or after clearLocally cleared
        // it.
        bootstrap = bootstrap.copy(signedIn = true, rider = rider)
        return bootstrap
    }

    @Throws(ApiFailure::class)
    override suspend fun jobs(page: Int): Dashboard {
        // Counted before the delay and the failure branches, so failed and hanging attempts are
        // counted too.
        jobsCalls++
        if (scenario == "loading") delay(120_000)
        if (scenario == "session_expired")
            throw ApiFailure("AUTH_REQUIRED", "Your session expired. Sign in again.", 401)
        if (scenario == "error") throw ConnectionFailure()
        // A delivery in one of these end states hides the whole list, so after mutate runs reject,
        // fail, deliver or a request operation, jobs returns no rows.
        val active = scenario != "empty" && delivery.state !in setOf("DELIVERED",
            "UNASSIGNED", "FAILED", "RETURN_REQUESTED", "RESCHEDULE_REQUESTED")
        val rows = when {
            !active -> emptyList()
            scenario in setOf("dashboard", "offline") -> listOf(delivery, other)
            else -> listOf(delivery)
        }
        // The first Stats value is the row count; the third is Long.MAX_VALUE for largecash,
        // 319400 for metric3194 and 178000 otherwise.
        return Dashboard(Page(rows, rows.size), bootstrap.rider,
            Stats(rows.size.toLong(), 4, when (scenario) {
                "largecash" -> Long.MAX_VALUE
                "metric3194" -> 3_194_00
                else -> 1_78_000
            }), bootstrap.gps)
    }

    @Throws(ApiFailure::class)
    override suspend fun ownJob(id: Long): Delivery {
        // The primary delivery is refused with 404 once it reaches the same end states that jobs
        // hides; the second delivery is returned without a state check.
        if (id == delivery.id) {
            if (delivery.state in setOf("DELIVERED", "UNASSIGNED", "FAILED",
                    "RETURN_REQUESTED", "RESCHEDULE_REQUESTED"))
                throw ApiFailure("NOT_ASSIGNED", "No active assigned job.", 404)
            return delivery
        }
        if (id == other.id) return other
        throw ApiFailure("NOT_ASSIGNED", "No active assigned job.", 404)
    }

    /**
     * A blank state and an orderId of 0 each mean no filter, so state "DELIVERED" yields one row
     * and orderId 900098 yields the rescheduled row.
     */
    override suspend fun history(page: Int, state: String, orderId: Long): Page<HistoryRun> {
        val rows = listOf(
            HistoryRun(880099, 900099, "DELIVERED", "QA Sample Customer C",
                "2026-11-10 07:40:00", "2026-11-10 08:00:00", "2026-11-10 08:30:00", "", "1"),
            HistoryRun(880098, 900098, "RESCHEDULE_REQUESTED", "QA Sample Customer D",
                "2026-11-10 06:40:00", "2026-11-10 07:00:00", "2026-11-10 07:20:00",
                "CUSTOMER_RESCHEDULE: Controlled test request", "1"))
            .filter { (state.isBlank() || it.status == state) && (orderId == 0L || it.orderId == orderId) }
        return Page(rows, rows.size)
    }

    /**
     * Fixed data that mutate does not touch, so declaring or collecting cash never changes these
     * rows or the balance.
     */
    override suspend fun finance(): CashAccount {
        val rows = listOf(
            LedgerRow(660003, 0, "HANDOVER_DECLARE", 0, "INR", 0, "2026-11-10 09:30:00",
                40000, "Controlled fixture handover"),
            LedgerRow(660002, 900002, "COLLECTION", 93500, "INR", 0,
                "2026-11-10 09:00:00", null, ""),
            LedgerRow(660001, 900001, "COLLECTION", 84500, "INR", 0,
                "2026-11-10 08:30:00", null, ""))
        return CashAccount(1_78_000, "INR", rows, listOf(
            Collection(660001, 900001, 44500), Collection(660002, 900002, 93500)))
    }

    /**
     * With unreadOnly only the two unread alerts remain, but the returned count of 2 and the id
     * 550003 are the same either way.
     */
    override suspend fun alerts(page: Int, unreadOnly: Boolean, readId: Long,
                                readAll: Boolean): AlertPage {
        alertCalls++
        val rows = listOf(
            RiderAlert(550003, 900001, "New delivery assigned",
                "Review the controlled test delivery before accepting.", "ASSIGN", "jobs", 0,
                "2026-11-10 09:35:00", false),
            RiderAlert(550002, 900001, "Dispatch replied to your request",
                "Open your support conversation.", "SUPPORT_TICKET_UPDATED", "support", 70001,
                "2026-11-10 09:22:00", false),
            RiderAlert(550001, 0, "Cash handover awaiting review",
                "Dispatch will acknowledge the declared amount.", "HANDOVER_DECLARE",
                "cash", 0, "2026-11-10 09:30:00", true)
        ).filter { !unreadOnly || !it.read }
        return AlertPage(Page(rows, rows.size), 2, 550003)
    }

    /**
     * Returns the current ticket whatever status or page is requested, together with both fixture
     * order ids.
     */
    override suspend fun support(page: Int, status: String) = SupportPage(
        Page(listOf(ticket), 1), bootstrap.contact, categories, listOf(900001, 900002), 1)

    /**
     * When signed out the rider is null and stays null, so the call then only echoes the requested
     * value.
     */
    override suspend fun availability(available: Boolean): Boolean {
        bootstrap = bootstrap.copy(rider = bootstrap.rider?.copy(available = available))
        return available
    }

    /**
     * spec.input must be a JSON object string or JSONObject throws JSONException. Each delivery
     * operation changes the primary delivery whatever spec.orderId says, and only accept, pickup,
     * start and collect raise its version.
     */
    override suspend fun mutate(spec: MutationSpec): MutationReceipt {
        mutateCalls++
        val body = JSONObject(spec.input)
        val response = JSONObject().put("ok", true).put("order_id", spec.orderId)
        when (spec.operation) {
            "accept" -> delivery = delivery.copy(version = delivery.version + 1,
                state = "ACCEPTED", actions = listOf("pickup", "reject"))
            "reject" -> delivery = delivery.copy(state = "UNASSIGNED", actions = emptyList())
            "pickup" -> delivery = delivery.copy(version = delivery.version + 1,
                state = "PICKED_UP", actions = listOf("start", "fail", "return_request"))
            "start" -> delivery = delivery.copy(version = delivery.version + 1,
                state = "OUT_FOR_DELIVERY", actions = listOf("collect", "deliver",
                    "fail", "reschedule_request", "return_request"))
            "collect" -> delivery = delivery.copy(version = delivery.version + 1,
                collectionRecorded = true, confirmationReady = true,
                actions = listOf("deliver", "fail", "reschedule_request", "return_request"))
            "deliver" -> {
                // Marks the delivery rider-confirmed and adds fixed confirmation details,
                // including a COD amount of 84500 minor units, to the response.
                delivery = delivery.copy(state = "DELIVERED",
                    proof = "RIDER_CONFIRMED", actions = emptyList())
                response.put("confirmation_method", "RIDER_EXPLICIT_CONFIRMATION")
                    .put("confirmed_by_rider_name", rider.name)
                    .put("confirmed_at_utc", "2026-11-10 09:40:00")
                    .put("cod_collected_minor", 84500)
                    .put("otp_required", false)
            }
            "fail" -> delivery = delivery.copy(state = "FAILED", actions = emptyList())
            "reschedule_request" -> delivery = delivery.copy(state = "RESCHEDULE_REQUESTED",
                actions = emptyList())
            "return_request" -> delivery = delivery.copy(state = "RETURN_REQUESTED",
                actions = emptyList())
            "declare" -> response.put("receipt", "BDM-660004").put("kind", "HANDOVER_DECLARE")
            "support_create" -> {
                // optString yields an empty string for missing keys, so an empty body still
                // creates ticket 70002 with blank fields and status OPEN.
                ticket = ticket.copy(id = 70002, category = body.optString("category"),
                    subject = body.optString("subject"),
                    description = body.optString("description"), status = "OPEN")
                response.put("ticket", JSONObject().put("id", ticket.id))
            }
            "support_reply" -> ticket = ticket.copy(
                status = body.optString("status").ifBlank { ticket.status },
                messages = ticket.messages + listOfNotNull(
                    if (body.optString("message").isNotBlank()) SupportMessage(
                        rider.name, "rider", body.optString("message"), "2026-11-10 09:45:00")
                    else null))
                .also { response.put("ticket", JSONObject().put("id", it.id)) }
        }
        // Every receipt carries the primary delivery's state, including for declare and support
        // operations that do not change it.
        response.put("state", delivery.state)
        return MutationReceipt(spec.operation, spec.orderId, delivery.state, response.toString())
    }

    /**
     * No mutation is ever queued here, so a retry always fails.
     */
    override suspend fun retryPending(): MutationReceipt = throw ApiFailure(
        "NO_PENDING_ACTION", "No pending fixture action")

    /**
     * Route resume always throws, and sendGps always reports false.
     */
    @Throws(ApiFailure::class)
    override suspend fun routeResume(job: Delivery): RouteSession =
        throw ApiFailure("GPS_UNAVAILABLE", "UI fixtures never submit live GPS")

    override suspend fun sendGps(job: Delivery, sample: GpsSample) = false
    override suspend fun logout(): Boolean {
        // Logout does no network work and always succeeds after the local reset.
        clearLocally()
        return true
    }

    /**
     * Only the sign-in fields are reset; nonce, categories and the GPS config are kept.
     */
    override fun clearLocally() {
        // Clears any pending mutation so a later session does not see it.
        pending = null
        bootstrap = bootstrap.copy(signedIn = false, rider = null)
    }
}
