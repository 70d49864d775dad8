package com.ralsalio.deliverypartner.alerts

import com.ralsalio.deliverypartner.data.Delivery

/**
 * Remembers only in-process listed assignment pairs for the current verified rider. It never stores
 * ride details beyond the ids needed to suppress duplicate foreground alerts.
 */
class ForegroundAssignmentTracker {
    private var riderId = 0L
    private var primed = false
    private val seen = LinkedHashSet<String>()

    @Synchronized
    fun observe(
        currentRiderId: Long,
        rows: List<Delivery>,
        authoritative: Boolean
    ): List<Delivery> {
        // Non-authoritative or rider-less snapshots alert nothing and leave the remembered state
        // untouched.
        if (!authoritative || currentRiderId <= 0L) return emptyList()
        // A different rider starts unprimed, so that rider's first snapshot only primes.
        if (riderId != currentRiderId) resetFor(currentRiderId)

        // Apply the same predicate to the first snapshot and later rows. Ineligible rows are
        // never remembered merely for priming.
        val eligible = rows.filter { it.isNewActionableAssignment() }

        if (!primed) {
            // First load after a reset or rider change. Existing eligible rows are only
            // remembered silently, so a pre-existing assignment does not create an alert.
            eligible.forEach { seen += key(currentRiderId, it) }
            primed = true
            return emptyList()
        }

        // add() is false for keys already held, so a pair alerts at most once while remembered.
        val fresh = eligible.filter { seen.add(key(currentRiderId, it)) }
        // Insertion order makes the oldest keys go first; an evicted pair that reappears alerts
        // again.
        while (seen.size > MAX_SEEN) seen.remove(seen.first())
        return fresh
    }

    @Synchronized
    fun reset() {
        riderId = 0L
        primed = false
        seen.clear()
    }

    private fun resetFor(id: Long) {
        riderId = id
        primed = false
        seen.clear()
    }

    /**
     * Including runId makes the same order in another run a new key, e.g. "7:42:3".
     */
    private fun key(rider: Long, delivery: Delivery): String =
        "$rider:${delivery.id}:${delivery.runId}"

    private fun Delivery.isNewActionableAssignment(): Boolean =
        id > 0L &&
            runId > 0L &&
            state == "ASSIGNED" &&
            actions.contains("accept") &&
            provenance == "VERIFIED_CURRENT"

    private companion object { const val MAX_SEEN = 1_000 }
}
