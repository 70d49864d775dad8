/*
 * Lenient readers for the shop's JSON replies and the labels the screens show for its codes.
 */
package com.ralsalio.deliverypartner.data

import org.json.JSONArray
import org.json.JSONObject

/** The actions a rider may be offered on a delivery. */
val RIDER_ACTIONS = setOf("accept", "reject", "pickup", "start", "collect", "deliver", "fail", "reschedule_request", "return_request")

/** Reason codes for a failed, rescheduled or returned delivery. */
val EXCEPTION_CODES = listOf(
    "CUSTOMER_UNREACHABLE", "CUSTOMER_UNAVAILABLE", "CUSTOMER_REFUSED", "CUSTOMER_RESCHEDULE",
    "ADDRESS_NOT_FOUND", "PAYMENT_NOT_READY", "PARCEL_DAMAGED", "OTHER",
)

/** A missing or null value gives [default]; numbers and booleans are given as text. */
fun JSONObject.text(key: String, default: String = ""): String =
    if (!has(key) || isNull(key)) default else optString(key, default)

/** True for JSON true, a non-zero number, or the text "1", "true" or "yes". */
fun JSONObject.flag(key: String): Boolean = when (val v = opt(key)) {
    is Boolean -> v
    is Number -> v.toLong() != 0L
    is String -> v.trim().lowercase() in setOf("1", "true", "yes")
    else -> false
}

/** A whole number, also when given as text; null when missing, null or not a whole number. */
fun JSONObject.number(key: String): Long? = when (val v = opt(key)) {
    is Int, is Long -> (v as Number).toLong()
    is Number -> v.toDouble().takeIf { it % 1.0 == 0.0 && it in -9.2e18..9.2e18 }?.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}

fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { i -> opt(i)?.takeIf { it != JSONObject.NULL }?.toString() }

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Drops markup and control characters and folds white space, for server text shown to the rider. */
fun String.cleanText(): String = replace(Regex("<[^>]*>"), " ").replace(Regex("[\\p{Cntrl}&&[^\\n]]"), " ")
    .replace(Regex("[ \\t]+"), " ").replace(Regex(" *\\n+ *"), "\n").trim()

fun actionLabel(op: String): String = when (op) {
    "accept" -> "Accept"
    "reject" -> "Reject"
    "pickup" -> "Confirm pickup"
    "start" -> "Start delivery"
    "collect" -> "Collect COD"
    "deliver" -> "Confirm delivery"
    "fail" -> "Delivery failed"
    "reschedule_request" -> "Request reschedule"
    "return_request" -> "Request return"
    "declare" -> "Declare handover"
    else -> stateLabel(op)
}

@JvmName("actionLabelOf")
fun String.actionLabel(): String = actionLabel(this)

/** "OUT_FOR_DELIVERY" gives "Out for delivery"; a blank code gives "—". */
fun stateLabel(code: String): String = code.trim().replace('_', ' ').lowercase()
    .replaceFirstChar { it.uppercase() }.ifBlank { "—" }

@JvmName("stateLabelOf")
fun String.stateLabel(): String = stateLabel(this)
