/*
 * Declares the suspending operations the rider screens call: session restore, login and logout,
 * paged lists, finance, support, availability, route and GPS updates, and mutations, including a
 * retry of the stored pending one.
 */
package com.ralsalio.deliverypartner.data

/**
 * Data access used by the rider screens.
 */
interface RiderRepository {
    suspend fun restore(): Bootstrap?

    suspend fun login(username: String, password: String): Bootstrap

    suspend fun logout(): Boolean

    /**
     * Defaults to null, so an implementation overrides it only when it has a label to show.
     */
    val fixtureLabel: String?
        get() = null

    val pending: PendingMutation?

    val configuration: Bootstrap?

    suspend fun retryPending(): MutationReceipt

    suspend fun alerts(page: Int = 1, unreadOnly: Boolean = false, readId: Long = 0, readAll: Boolean = false): AlertPage

    suspend fun jobs(page: Int = 1): Dashboard

    suspend fun ownJob(id: Long): Delivery

    suspend fun history(page: Int = 1, state: String = "", orderId: Long = 0): Page<HistoryRun>

    suspend fun finance(): CashAccount

    suspend fun support(page: Int = 1, status: String = ""): SupportPage

    suspend fun availability(available: Boolean): Boolean

    suspend fun routeResume(job: Delivery): RouteSession

    suspend fun sendGps(job: Delivery, sample: GpsSample): Boolean

    suspend fun mutate(spec: MutationSpec): MutationReceipt

    fun clearLocally()
}
