/*
 * Models one delivery order for the rider app and builds it from a JSON object. fromJson reads the
 * server fields, flattens the address into one line, drops invalid coordinates and keeps only
 * allowed actions that appear in RIDER_ACTIONS. Derived properties turn the payment fields into a
 * label and a readiness flag, and pick a primary action, while canPresent gates each action on
 * those flags plus provenance and synchronization.
 */
package com.ralsalio.deliverypartner.data

import org.json.JSONObject

data class Delivery(
    val id: Long, val version: Long, val runId: Long, val state: String, val customer: String,
    val address: String, val phone: String, val instructions: String, val slot: Slot?,
    val coordinates: Coordinates?, val total: String, val currency: String, val paymentMethod: String,
    val paymentReadiness: String, val packingReady: Boolean, val serviceable: Boolean,
    val expectedMinor: Long?, val collectionRecorded: Boolean, val confirmationReady: Boolean,
    val proof: String, val exception: String, val actions: List<String>,
    val items: List<ParcelItem>, val synchronization: String, val provenance: String,
) {
    val isCod: Boolean get() = paymentMethod == "cod"
    /**
     * COD branches come first, so an authorized exception outranks a recorded collection: with
     * isCod true, exception COD_RELEASE_AUTHORIZED and collectionRecorded true, the label is "COD
     * exception authorized".
     */
    val paymentLabel: String get() = when {
        isCod && exception == "COD_RELEASE_AUTHORIZED" -> "COD exception authorized"
        isCod && collectionRecorded -> "COD collection recorded"
        isCod -> "Cash on delivery"
        paymentReadiness == "UPI_VERIFIED" -> "UPI verified"
        else -> stateLabel(paymentReadiness)
    }
    /**
     * Only these two readiness values count, and the pickup and start checks in canPresent depend
     * on this flag.
     */
    val paymentReady: Boolean get() = paymentReadiness in setOf("COD_DUE", "UPI_VERIFIED")
    /**
     * Uses this fixed priority order, not the order of actions, so actions ["deliver", "pickup"]
     * gives "pickup". Returns null when no listed action is present.
     */
    val primary: String? get() = listOf("accept", "pickup", "start", "collect", "deliver").firstOrNull { it in actions }

    // An allowed action is only shown for verified, fully synchronized data that meets the action's own preconditions.
    fun canPresent(op: String): Boolean = op in actions &&
        provenance == "VERIFIED_CURRENT" && synchronization !in setOf("NATIVE_RECONCILIATION_REQUIRED", "NATIVE_UPDATE_PENDING") &&
        when(op){
        "pickup" -> packingReady && serviceable && paymentReady && exception.isBlank()
        "start" -> packingReady && serviceable && paymentReady && exception.isBlank()
        "collect" -> expectedMinor != null && currency == "INR" && packingReady && paymentReadiness == "COD_DUE"
        "deliver" -> confirmationReady
        else -> true
    }
    companion object {
        fun fromJson(j: JSONObject): Delivery {
            // A missing address object becomes an empty one, so the address parts below are read
            // without a null check.
            val a = j.optJSONObject("delivery_address") ?: JSONObject()
            val c = j.optJSONObject("delivery_coords")
            // Missing lat or lng default to NaN, and coordinates that fail the valid check become
            // null.
            val pin = c?.let { Coordinates(it.optDouble("lat", Double.NaN), it.optDouble("lng", Double.NaN)) }?.takeIf { it.valid }
            val s = j.optJSONObject("delivery_slot")?.let { Slot(it.text("label"), it.text("date"), it.text("note")) }
            // Arguments are positional and must follow the constructor order. Blank address parts
            // are dropped before joining, so "12 Main St", "" and "Pune" become "12 Main St,
            // Pune".
            return Delivery(
                j.optLong("order_id"), j.optLong("version"), j.optLong("run_id"), j.text("state"), j.text("customer_name", "Customer"),
                listOf("address_1", "address_2", "city", "state", "postcode", "country").map { a.text(it) }.filter { it.isNotBlank() }.joinToString(", "),
                j.text("phone"), j.text("instructions"), s, pin, j.text("total"), j.text("currency", "INR"),
                j.text("payment_method"), j.text("payment_readiness"), j.flag("packing_ready"), j.flag("address_serviceable"),
                j.number("expected_minor"), j.flag("collection_recorded"), j.flag("confirmation_ready"),
                j.text("proof_status"), j.text("exception"), j.optJSONArray("allowed_actions")?.strings()?.filter { it in RIDER_ACTIONS } ?: emptyList(),
                j.optJSONArray("items")?.objects()?.map { ParcelItem(it.text("name"), it.text("quantity")) } ?: emptyList(),
                j.text("synchronization", "CURRENT"), j.text("provenance")
            )
        }
    }
}
