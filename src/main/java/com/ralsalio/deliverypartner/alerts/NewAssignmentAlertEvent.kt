package com.ralsalio.deliverypartner.alerts

import com.ralsalio.deliverypartner.data.Delivery

/** Ephemeral, in-memory event for a newly observed assignment. */
data class NewAssignmentAlertEvent(
    val riderId: Long,
    val delivery: Delivery
) {
    /**
     * Same format as the tracker key, e.g. "7:42:3"; it feeds the notification tag and request
     * code.
     */
    val idempotencyKey: String
        get() = "$riderId:${delivery.id}:${delivery.runId}"
}
