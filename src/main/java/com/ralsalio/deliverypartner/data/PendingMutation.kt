/*
 * Records one queued mutation, including its request id and session, and round-trips it through a
 * JSON string with toJson and parse.
 */
package com.ralsalio.deliverypartner.data

import org.json.JSONObject

data class PendingMutation(
    val endpoint: String,
    val operation: String,
    val orderId: Long,
    val input: String,
    val requestId: String,
    val session: String,
    val createdAt: Long
) {
    /**
     * The keys are snake_case, and parse reads back the same names, so renaming a key here stops
     * earlier stored values from restoring.
     */
    fun toJson(): String = JSONObject()
        .put("endpoint", endpoint)
        .put("operation", operation)
        .put("order_id", orderId)
        .put("input", input)
        .put("request_id", requestId)
        .put("session", session)
        .put("created_at", createdAt)
        .toString()

    companion object {
        // A missing order_id or created_at becomes 0 through optLong, and malformed JSON makes the
        // JSONObject constructor throw.
        fun parse(raw: String): PendingMutation {
            val json = JSONObject(raw)
            return PendingMutation(
                json.text("endpoint"),
                json.text("operation"),
                json.optLong("order_id"),
                json.text("input"),
                json.text("request_id"),
                json.text("session"),
                json.optLong("created_at")
            )
        }
    }
}
