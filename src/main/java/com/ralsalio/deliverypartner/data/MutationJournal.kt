/*
 * Persists at most one pending mutation under a single secret-store key, so begin refuses a new
 * one until clear removes it. current parses the stored entry and deletes it if it cannot be read.
 * begin checks the endpoint and operation, adds a fresh request_id to the input and saves the
 * entry before returning it.
 */
package com.ralsalio.deliverypartner.data

import java.util.UUID

import org.json.JSONObject

class MutationJournal(private val store: SecretStore, private val now: () -> Long = System::currentTimeMillis) {
    @Synchronized fun current(): PendingMutation? = try { store.get(KEY)?.let { PendingMutation.parse(it) } } catch (_: Exception) { store.remove(KEY); null }
    @Synchronized fun begin(spec: MutationSpec, session: String): PendingMutation {
        if (current() != null) throw PendingExists()
        require(session.isNotBlank())
        // Only these endpoint and operation pairs pass; commands also need a positive order id.
        val valid = when (spec.endpoint) {
            "bdmr_handover" -> spec.operation == "declare"
            "bdmr_command" -> spec.operation in RIDER_ACTIONS && spec.orderId > 0
            "bdmr_aux" -> spec.operation in setOf("support_create", "support_reply")
            else -> false
        }
        require(valid) { "Unsupported native mutation" }
        val request = UUID.randomUUID().toString().replace("-", "")
        val input = JSONObject(spec.input).put("request_id", request).toString()
        val entry = PendingMutation(spec.endpoint, spec.operation, spec.orderId, input, request, session, now())
        store.put(KEY, entry.toJson())
        return entry
    }
    @Synchronized fun clear() { store.remove(KEY) }
    private companion object { const val KEY = "pending_mutation" }
}
