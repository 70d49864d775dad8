/*
 * Runs a suspending mutation block and folds its receipt into view-model state: it may stop GPS,
 * stores pending, the receipt and a status message, increments successSerial, then refreshes jobs,
 * cash, support, the selected job and alerts as the operation requires. On an exception it records
 * an error unless authFailure reports it as handled, and for some API codes stops GPS and reloads.
 * The finally block clears busy on every path.
 */
package com.ralsalio.deliverypartner

import com.ralsalio.deliverypartner.data.ApiFailure
import com.ralsalio.deliverypartner.data.ConnectionFailure
import com.ralsalio.deliverypartner.data.MutationReceipt
import com.ralsalio.deliverypartner.data.actionLabel

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun AppViewModel.runMutation(block: suspend () -> MutationReceipt) {
    try {
        val receipt = block()
        // GPS stops before the state update for these five operations.
        if (receipt.operation in setOf("deliver", "fail", "reschedule_request", "return_request", "reject")) stopGps("Stopped · delivery updated")
        update {
            it.copy(
                pending = repository.pending,
                receipt = receipt,
                message = if (!receipt.deliveryConfirmed)
                    when {
                        // Used only when deliveryConfirmed is false, and checked in order, so
                        // "support_open" gets the third message and an operation like "pickup"
                        // goes through actionLabel.
                        receipt.operation == "declare" -> "Declaration recorded · awaiting admin acknowledgement"
                        receipt.operation == "collect" -> "COD collection recorded by server"
                        receipt.operation.startsWith("support_") -> "Support update recorded"
                        else -> "${actionLabel(receipt.operation)} · recorded"
                    }
                else null, successSerial = it.successSerial + 1
            )
        }
        refreshJobs(false)
        if (receipt.operation == "declare" || receipt.operation == "collect") refreshCash()
        if (receipt.operation.startsWith("support_")) {
            refreshSupport()
            // A missing ticket or id yields 0, so no ticket is opened.
            val ticketID = JSONObject(receipt.data).optJSONObject("ticket")?.optLong("id") ?: 0L
            if (ticketID > 0L) openTicket(ticketID)
        }
        val selected = _state.value.selectedJob.data
        if (selected != null) {
            // The selected job is cleared only when the receipt is for that order and reports one
            // of these states; otherwise its detail is reloaded.
            if (receipt.orderId == selected.id && receipt.state in setOf("DELIVERED", "UNASSIGNED", "FAILED", "RESCHEDULE_REQUESTED", "RETURN_REQUESTED")) update { it.copy(selectedJob = Load()) }
            else refreshDetail(selected.id, true)
        }
        refreshAlerts(false)
    } catch (error: CancellationException) {
        // Cancellation is not reported as a mutation error
        throw error
    } catch (error: Exception) {
        // offline is true only for a ConnectionFailure.
        if (!authFailure(error)) update { it.copy(operationError = safeError(error), offline = error is ConnectionFailure, pending = repository.pending) }
        // Runs even when authFailure handled the error.
        if (error is ApiFailure && error.code in setOf("STALE_VERSION", "NOT_ASSIGNED", "READINESS_LOST", "NATIVE_RECONCILIATION_REQUIRED")) {
            stopGps("Stopped · refresh delivery")
            _state.value.selectedJob.data?.let { refreshDetail(it.id, true) }
            refreshJobs(false)
        }
    } finally {
        // Runs on success, failure and cancellation alike, so busy is always cleared and
        // pending re-read from the repository.
        update { it.copy(busy = false, pending = repository.pending) }
    }
}
