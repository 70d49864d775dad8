/*
 * The small records that the repositories build from the shop's replies and the screens read.
 */
package com.ralsalio.deliverypartner.data

import org.json.JSONObject

data class Rider(val id: Long, val name: String, val login: String, val available: Boolean)

data class GpsConfig(val enabled: Boolean = false, val accuracy: Float = 0f, val reason: String = "")

data class Contact(val phone: String = "", val tel: String = "", val whatsapp: String = "")

data class Category(val code: String, val label: String)

data class RiderAlert(
    val id: Long, val orderId: Long, val title: String, val summary: String, val eventType: String,
    val target: String, val ticketId: Long, val createdAt: String, val read: Boolean,
)

data class AlertPage(val page: Page<RiderAlert>, val unread: Int, val latestId: Long)

data class HistoryRun(
    val id: Long, val orderId: Long, val status: String, val customer: String, val assignedAt: String,
    val startedAt: String, val endedAt: String, val reason: String, val attemptNo: String,
)

data class LedgerRow(
    val id: Long, val orderId: Long, val kind: String, val amountMinor: Long, val currency: String,
    val parentId: Long, val createdAt: String, val declaredMinor: Long?, val reason: String,
)

data class Collection(val id: Long, val orderId: Long, val availableMinor: Long)

data class SupportMessage(val sender: String, val role: String, val body: String, val createdAt: String)

data class ParcelItem(val name: String, val quantity: String)

data class MutationSpec(val endpoint: String, val operation: String, val orderId: Long = 0, val input: String)

data class MutationReceipt(val operation: String, val orderId: Long, val state: String, val data: String) {
    /** A delivery counts as confirmed only with the DELIVERED state and the rider's explicit confirmation. */
    val deliveryConfirmed: Boolean
        get() = operation == "deliver" && state == "DELIVERED" &&
            JSONObject(data).optString("confirmation_method") == "RIDER_EXPLICIT_CONFIRMATION"
}

data class RouteSession(val runId: Long, val serverTime: Long, val startedAt: String)

data class GpsSample(val latitude: Double, val longitude: Double, val accuracy: Float, val clientTime: Long, val sequence: Long)

/** The user's message is [message]; [http] is 0 when no HTTP status applies. */
open class ApiFailure(val code: String, userMessage: String, val http: Int = 0) : Exception(userMessage) {
    override val message: String = userMessage
}

interface Gateway {
    suspend fun bootstrap(): Bootstrap
    suspend fun post(action: String, nonce: String, fields: Map<String, String>): JSONObject
}

interface SecretStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
