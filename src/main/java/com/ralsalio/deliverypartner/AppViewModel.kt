/*
 * Holds the rider app's screen state in one StateFlow and fills it from the repository. Restore or
 * login starts a session; then jobs, alerts and the chosen area are loaded, and a foreground poll
 * keeps them fresh. Every session change bumps sessionGeneration, and each resource has its own
 * fetch counter, so a response publishes only if its session is still current and no newer request
 * for that resource has started. A mutex stops background passes and pull-to-refresh from
 * overlapping. Route GPS runs as its own job tied to one delivery leg, and the chosen area and
 * open order and ticket ids are kept in SavedStateHandle.
 */
package com.ralsalio.deliverypartner

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsalio.deliverypartner.alerts.ForegroundAssignmentTracker
import com.ralsalio.deliverypartner.alerts.NewAssignmentAlertEvent
import com.ralsalio.deliverypartner.data.ApiFailure
import com.ralsalio.deliverypartner.data.ConnectionFailure
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.GpsConfig
import com.ralsalio.deliverypartner.data.LiveRiderRepository
import com.ralsalio.deliverypartner.data.MutationReceipt
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.RiderRepository
import com.ralsalio.deliverypartner.gps.LocationFix
import com.ralsalio.deliverypartner.gps.LocationSource
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * location may be null, and startGps then only reports that no source is available; saved defaults
 * to an empty handle, so area starts as "jobs".
 */
class AppViewModel(
    internal val repository: RiderRepository,
    private val location: LocationSource?,
    private val saved: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    /**
     * Starts with only the fixture label set; every later write goes through update, and it is
     * internal so the GPS collector can publish through this view model.
     */
    internal val _state = MutableStateFlow(
        AppState(
            fixture = repository.fixtureLabel,
        ),
    )
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * Only chooseArea, login and logout change this, and each of them also writes it to the saved
     * handle.
     */
    var area: String = saved.get<String>("area") ?: "jobs"
        private set
    /**
     * Gates both polling and GPS, and only setForeground changes it; startPolling and startGps
     * both refuse to run while it is false.
     */
    internal var foreground = false
        private set
    private var restoreJob: Job? = null
    private var poll: Job? = null
    private var gpsJob: Job? = null
    private var detailJob: Job? = null
    private var ticketJob: Job? = null
    /**
     * Run id of the leg GPS was started for, with 0 meaning none; refreshDetail compares a
     * reloaded delivery against it.
     */
    private var gpsRunId = 0L
    /**
     * Bumped by restore, login, authFailure and logout; coroutines capture it at launch and drop
     * their results once it has moved on.
     */
    private var sessionGeneration = 0

    // Each epoch is bound to one authenticated session, and the latest request per resource may publish.
    private var jobsFetch = 0
    private var detailFetch = 0
    private var historyFetch = 0
    private var cashFetch = 0
    private var alertsFetch = 0
    private var supportFetch = 0
    /**
     * Only ever taken with tryLock, so a pass that finds it held is skipped rather than queued.
     */
    private val refreshLock = Mutex()

    // Detects assignments that are new since the last authoritative read.
    private val foregroundAssignmentTracker = ForegroundAssignmentTracker()

    /**
     * False once signed out, so results that arrive after a logout are dropped even when no
     * generation bump happened in between.
     */
    internal fun current(epoch: Int) = epoch == sessionGeneration && state.value.signedIn
    /**
     * MutableStateFlow.update retries the block if the value changes concurrently, so blocks
     * passed here must not have side effects.
     */
    internal fun update(block: (AppState) -> AppState) = _state.update(block)

    /**
     * A stored session is looked up as soon as the view model is built.
     */
    init {
        restore()
    }

    /**
     * Ignored while a login is in flight; otherwise it cancels the previous restore and takes a
     * new generation, so if login starts later the result is dropped at the generation check.
     */
    fun restore() {
        if (state.value.loginBusy) return
        restoreJob?.cancel()
        foregroundAssignmentTracker.reset()
        val epoch = ++sessionGeneration
        update { it.copy(starting = true, loginError = null, incomingAssignments = emptyList()) }
        restoreJob = viewModelScope.launch {
            try {
                // A null bootstrap means there is no usable session: signedIn becomes false and
                // the screen falls back to the repository configuration.
                val bootstrap = repository.restore()
                if (epoch != sessionGeneration) return@launch
                update {
                    it.copy(
                        starting = false,
                        signedIn = bootstrap != null,
                        bootstrap = bootstrap ?: repository.configuration,
                        pending = repository.pending,
                        offline = false,
                    )
                }
                // Jobs and alerts load first, then the saved area, which may fetch jobs again, and
                // polling starts last, because startPolling needs signedIn to be true already.
                if (bootstrap != null) {
                    refreshJobs()
                    refreshAlerts()
                    loadArea(area)
                    startPolling()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                update {
                    it.copy(
                        starting = false,
                        signedIn = false,
                        loginError = safeError(error),
                        offline = error is ConnectionFailure,
                    )
                }
            }
        }
    }

    /**
     * The username is trimmed but the password is passed unchanged, and an empty password is
     * rejected before any request is made.
     */
    fun login(username: String, password: String) {
        if (state.value.loginBusy) return
        if (username.isBlank() || password.isEmpty()) {
            update { it.copy(loginError = "Enter your rider username and password.") }
            return
        }
        // Work from the previous session is stopped before the new generation is taken, so none of
        // it can publish into the new session.
        restoreJob?.cancel(); detailJob?.cancel(); ticketJob?.cancel(); poll?.cancel(); poll = null
        foregroundAssignmentTracker.reset()
        val epoch = ++sessionGeneration
        update { it.copy(loginBusy = true, loginError = null) }
        viewModelScope.launch {
            try {
                val bootstrap = repository.login(username.trim(), password)
                if (epoch != sessionGeneration) return@launch
                // Each login starts on jobs; the state is rebuilt from scratch, keeping only the
                // fixture label and any order queued from a notification.
                area = "jobs"
                saved["area"] = area
                update {
                    AppState(
                        starting = false,
                        signedIn = true,
                        bootstrap = bootstrap,
                        pending = repository.pending,
                        fixture = it.fixture,
                        notificationOrderToOpen = it.notificationOrderToOpen,
                    )
                }
                // startPolling does nothing if the app is in the background, and
                // setForeground(true) starts it later.
                refreshJobs(); refreshAlerts(); startPolling()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Only loginBusy is cleared on failure; signedIn stays as it was.
                update { it.copy(loginBusy = false, loginError = safeError(error), offline = error is ConnectionFailure) }
            }
        }
    }

    /**
     * Unknown area names are ignored. The choice is saved even when signed out, so the next
     * restore opens it.
     */
    fun chooseArea(value: String) {
        if (value !in setOf("jobs", "history", "cash", "alerts", "support")) return
        area = value
        saved["area"] = value
        if (state.value.signedIn) viewModelScope.launch { loadArea(value) }
    }

    /**
     * Going to the background cancels the poll and stops GPS; coming back only restarts polling,
     * and GPS must be started again by hand.
     */
    fun setForeground(value: Boolean) {
        foreground = value
        if (value) startPolling() else { poll?.cancel(); poll = null; stopGps("Paused · app is not in the foreground") }
    }

    /**
     * Returns early if a poll is already active, so repeated foreground events never start a
     * second loop.
     */
    private fun startPolling() {
        if (!foreground || !state.value.signedIn || poll?.isActive == true) return
        poll = viewModelScope.launch {
            while (foreground && state.value.signedIn) {
                // Background refreshes never overlap a pull-to-refresh or another background pass.
                if (refreshLock.tryLock()) {
                    try {
                        refreshJobs(spinner = false)
                        refreshAlerts(spinner = false)
                        // Jobs and alerts were already refreshed above, so only the other areas
                        // need a fetch here.
                        when (area) {
                            "support" -> refreshSupport()
                            "cash" -> refreshCash()
                            "history" -> refreshHistory()
                        }
                        // An open job detail is refreshed too, without a spinner; refreshDetail
                        // drops it if the saved order id no longer matches.
                        state.value.selectedJob.data?.let { refreshDetail(it.id, spinner = false) }
                    } finally {
                        refreshLock.unlock()
                    }
                }
                // The delay runs even when the lock was busy, so a skipped pass waits a full
                // interval before trying again.
                delay(POLL_MS)
            }
        }
    }

    /**
     * When signed out this falls back to restore. While signed in, a refresh that finds the lock
     * held is dropped, and the saved order and ticket are reloaded only when their ids are
     * positive.
     */
    fun refresh() {
        if (!state.value.signedIn) return restore()
        viewModelScope.launch {
            if (!refreshLock.tryLock()) return@launch
            try {
                loadArea(area)
                saved.get<Long>("order_id")?.takeIf { it > 0 }?.let { refreshDetail(it, spinner = true) }
                saved.get<Long>("ticket_id")?.takeIf { it > 0 }?.let { openTicket(it) }
            } finally {
                refreshLock.unlock()
            }
        }
    }

    /**
     * Any name it does not know loads jobs.
     */
    private suspend fun loadArea(value: String) = when (value) {
        "jobs" -> refreshJobs(); "history" -> refreshHistory(); "cash" -> refreshCash()
        "alerts" -> refreshAlerts(); "support" -> refreshSupport(); else -> refreshJobs()
    }

    /**
     * Returns false, and does nothing, unless the error is an ApiFailure with an auth code.
     * Otherwise it ends the session, resets to a signed-out state that keeps the pending mutation
     * and fixture, and returns true so callers stop.
     */
    internal fun authFailure(error: Exception): Boolean {
        if (error !is ApiFailure || error.code !in LiveRiderRepository.AUTH_CODES) return false
        sessionGeneration++
        detailJob?.cancel(); ticketJob?.cancel(); foregroundAssignmentTracker.reset(); stopGps("Off · session expired"); poll?.cancel(); poll = null
        update { AppState(starting = false, loginError = safeError(error), pending = repository.pending, fixture = it.fixture) }
        return true
    }

    /**
     * The default page is the one shown now, or 1. The counter and the generation are captured
     * before the first await, so both can be checked again after each response.
     */
    internal suspend fun refreshJobs(spinner: Boolean = true, page: Int = state.value.jobs.data?.page?.page ?: 1) {
        val fetch = ++jobsFetch; val epoch = sessionGeneration
        if (!current(epoch)) return
        if (spinner) update { it.copy(jobs = it.jobs.copy(loading = true)) }
        try {
            val data = repository.jobs(page)
            if (fetch != jobsFetch || !current(epoch)) return
            // The assignment tracker always observes the first page, even when another page is displayed.
            val authoritativeActive = if (page == 1) data else try {
                // If the page-1 read fails, the tracker and the alert pruning are skipped, but the
                // requested page is still published.
                repository.jobs(1)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            }
            // Checked again because the second request gave time for a newer fetch or a session
            // change.
            if (fetch != jobsFetch || !current(epoch)) return
            // A rider id of 0 means unknown, and fullActiveRead is then false. It is also false
            // under a fixture or when the page-1 rider differs from the signed-in one.
            val signedInRiderId = state.value.bootstrap?.rider?.id ?: 0L
            val fullActiveRead = repository.fixtureLabel == null &&
                signedInRiderId > 0 &&
                authoritativeActive?.rider?.id == signedInRiderId
            // When there is no page-1 data, no new assignments are reported.
            val newAssignments = authoritativeActive?.let {
                foregroundAssignmentTracker.observe(
                    signedInRiderId,
                    it.page.rows,
                    fullActiveRead,
                )
            }.orEmpty()
            // After a full read, drop incoming alerts whose leg is no longer assigned and awaiting acceptance.
            update {
                // Without a full read, every existing alert is kept. With one, an alert survives
                // only if page 1 still has a row with the same id and runId that is ASSIGNED and
                // offers "accept".
                val current = it.incomingAssignments
                    .filter { row ->
                        if (!fullActiveRead) return@filter true
                        val active = authoritativeActive?.page?.rows.orEmpty()
                        active.any { activeRow ->
                            activeRow.id == row.delivery.id &&
                                activeRow.runId == row.delivery.runId &&
                                activeRow.state == "ASSIGNED" && "accept" in activeRow.actions
                        }
                    }
                    .let { active ->
                        active + newAssignments.map {
                            // New events are appended after the surviving ones, and distinctBy
                            // keeps the first of each key, so an alert already on screen wins over
                            // a repeat.
                            NewAssignmentAlertEvent(signedInRiderId, it)
                        }
                    }
                    .distinctBy { it.idempotencyKey }
                // The rider is taken from the response when it has one, but the GPS config is
                // always replaced with the response's.
                it.copy(
                    jobs = Load(data, updatedAt = System.currentTimeMillis()),
                    bootstrap = it.bootstrap?.copy(rider = data.rider ?: it.bootstrap.rider, gps = data.gps),
                    pending = repository.pending,
                    offline = false,
                    incomingAssignments = current,
                )
            }
            // GPS is only stopped if its order is on this page in another state; an order missing
            // from the page leaves GPS running.
            val activeGps = state.value.gps
            val gpsDelivery = data.page.rows.firstOrNull { it.id == activeGps.orderId }
            if (gpsDelivery != null && gpsDelivery.state != "OUT_FOR_DELIVERY") stopGps("Stopped · delivery leg changed")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Stale results and auth failures end here. Other errors pause GPS, because the leg
            // can no longer be confirmed, and keep the old jobs alongside the error.
            if (fetch != jobsFetch || !current(epoch) || authFailure(error)) return
            stopGps("Paused · assignment could not be refreshed")
            update { it.copy(jobs = it.jobs.copy(loading = false, error = safeError(error)), offline = error is ConnectionFailure) }
        }
    }

    /**
     * Removes every event with this key; any other events stay.
     */
    fun dismissNewAssignment(key: String) = update {
        it.copy(incomingAssignments = it.incomingAssignments.filterNot { event -> event.idempotencyKey == key })
    }

    /**
     * Ids of 0 or below are ignored. Login keeps this value so the order can still be opened after
     * signing in.
     */
    fun queueAssignmentFromNotification(orderId: Long) {
        if (orderId > 0) update { it.copy(notificationOrderToOpen = orderId) }
    }

    fun consumeNotificationOrder() = update { it.copy(notificationOrderToOpen = null) }

    fun jobsPage(page: Int) = viewModelScope.launch { refreshJobs(page = page) }
    /**
     * The id is saved first because refreshDetail drops any result whose id differs from the saved
     * one. The current detail stays visible while the same id reloads.
     */
    fun openJob(id: Long) {
        saved["order_id"] = id
        if (state.value.selectedJob.data?.id != id) update { it.copy(selectedJob = Load(loading = true)) }
        detailJob?.cancel()
        detailJob = viewModelScope.launch { refreshDetail(id, spinner = true) }
    }
    /**
     * Clearing the saved id also makes any refreshDetail still in flight discard its result.
     */
    fun closeJob() {
        detailJob?.cancel(); update { it.copy(selectedJob = Load()) }; saved["order_id"] = null
    }

    /**
     * Each publish needs three checks: the newest detail fetch, the current session, and the saved
     * order id.
     */
    internal suspend fun refreshDetail(id: Long, spinner: Boolean) {
        val fetch = ++detailFetch; val epoch = sessionGeneration
        if (!current(epoch) || saved.get<Long>("order_id") != id) return
        if (spinner) update { it.copy(selectedJob = it.selectedJob.copy(loading = true)) }
        try {
            val delivery = repository.ownJob(id)
            if (fetch != detailFetch || !current(epoch) || saved.get<Long>("order_id") != id) return
            update { it.copy(selectedJob = Load(delivery, updatedAt = System.currentTimeMillis()), offline = false) }
            // For example, if GPS started on run 7 and the detail now reports run 8 or a state
            // other than OUT_FOR_DELIVERY, GPS is stopped.
            if (state.value.gps.orderId == id && (delivery.state != "OUT_FOR_DELIVERY" || delivery.runId != gpsRunId)) {
                stopGps("Stopped · delivery leg changed")
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (fetch != detailFetch || !current(epoch) || saved.get<Long>("order_id") != id) return
            // GPS is stopped before the auth check, so it stops even when the error ends the
            // session.
            if (state.value.gps.orderId == id) stopGps("Stopped · assignment unavailable")
            if (authFailure(error)) return
            update {
                // NOT_ASSIGNED drops the previous delivery and shows only the error; other errors
                // keep the last data.
                val mapped = if (error is ApiFailure && error.code == "NOT_ASSIGNED") {
                    Load(error = safeError(error))
                } else {
                    it.selectedJob.copy(loading = false, error = safeError(error))
                }
                it.copy(
                    selectedJob = mapped,
                    offline = error is ConnectionFailure,
                )
            }
        }
    }

    /**
     * The spinner always shows here. The state and order filters are read from the state when the
     * request starts.
     */
    private suspend fun refreshHistory(page: Int = state.value.history.data?.page ?: 1) {
        val fetch = ++historyFetch; val epoch = sessionGeneration
        if (!current(epoch)) return
        update { it.copy(history = it.history.copy(loading = true)) }
        try {
            val data = repository.history(page, state.value.historyStateFilter, state.value.historyOrderFilter)
            if (fetch == historyFetch && current(epoch)) {
                update { it.copy(history = Load(data, updatedAt = System.currentTimeMillis()), offline = false) }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (fetch != historyFetch || !current(epoch) || authFailure(error)) return
            update { it.copy(history = it.history.copy(loading = false, error = safeError(error)), offline = error is ConnectionFailure) }
        }
    }

    fun historyPage(page: Int) = viewModelScope.launch { refreshHistory(page) }
    /**
     * The parameter state hides the state flow in this body. Bumping historyFetch makes a response
     * still in flight under the old filters fail its check.
     */
    fun filterHistory(state: String, orderId: Long = 0) {
        historyFetch++
        update {
            it.copy(
                historyStateFilter = state,
                historyOrderFilter = orderId,
                history = Load(),
            )
        }
        viewModelScope.launch { refreshHistory(page = 1) }
    }

    /**
     * Follows the same fetch and generation checks as history, with no paging.
     */
    internal suspend fun refreshCash() {
        val fetch = ++cashFetch; val epoch = sessionGeneration
        if (!current(epoch)) return
        update { it.copy(cash = it.cash.copy(loading = true)) }
        try {
            val data = repository.finance()
            if (fetch == cashFetch && current(epoch)) update { it.copy(cash = Load(data, updatedAt = System.currentTimeMillis()), offline = false) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (fetch != cashFetch || !current(epoch) || authFailure(error)) return
            update { it.copy(cash = it.cash.copy(loading = false, error = safeError(error)), offline = error is ConnectionFailure) }
        }
    }

    /**
     * readId and readAll go to the repository along with the page read, so marking alerts and
     * reloading them is a single request. Alert errors leave the offline flag alone.
     */
    internal suspend fun refreshAlerts(
        spinner: Boolean = true,
        page: Int = state.value.alerts.data?.page?.page ?: 1,
        readId: Long = 0,
        readAll: Boolean = false,
    ) {
        val fetch = ++alertsFetch; val epoch = sessionGeneration
        if (!current(epoch)) return
        if (!state.value.signedIn) return
        if (spinner) update { it.copy(alerts = it.alerts.copy(loading = true)) }
        try {
            val data = repository.alerts(
                page, state.value.alertsUnreadOnly, readId, readAll,
            )
            if (fetch == alertsFetch && current(epoch)) update { it.copy(alerts = Load(data, updatedAt = System.currentTimeMillis())) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (fetch != alertsFetch || !current(epoch) || authFailure(error)) return
            update { it.copy(alerts = it.alerts.copy(loading = false, error = safeError(error))) }
        }
    }
    fun alertsPage(page: Int) = viewModelScope.launch { refreshAlerts(page = page) }
    /**
     * The counter is bumped before the filter changes, so a response still in flight under the old
     * filter is dropped.
     */
    fun filterAlerts(unread: Boolean) {
        alertsFetch++
        update { it.copy(alertsUnreadOnly = unread) }
        viewModelScope.launch { refreshAlerts(page = 1) }
    }
    fun markAlert(id: Long) = viewModelScope.launch { refreshAlerts(readId = id) }
    fun markAllAlerts() = viewModelScope.launch { refreshAlerts(readAll = true) }

    /**
     * Passes "ACTIVE" when the active-only filter is on, and an empty status otherwise.
     */
    internal suspend fun refreshSupport(page: Int = state.value.support.data?.page?.page ?: 1) {
        val fetch = ++supportFetch; val epoch = sessionGeneration
        if (!current(epoch)) return
        update { it.copy(support = it.support.copy(loading = true)) }
        try {
            val data = repository.support(page, if (state.value.supportActiveOnly) "ACTIVE" else "")
            if (fetch == supportFetch && current(epoch)) update { it.copy(support = Load(data, updatedAt = System.currentTimeMillis()), offline = false) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (fetch != supportFetch || !current(epoch) || authFailure(error)) return
            update { it.copy(support = it.support.copy(loading = false, error = safeError(error)), offline = error is ConnectionFailure) }
        }
    }
    fun supportPage(page: Int) = viewModelScope.launch { refreshSupport(page) }
    /**
     * Any status other than "ACTIVE" turns the active-only filter off.
     */
    fun filterSupport(status: String) {
        supportFetch++
        update { it.copy(supportActiveOnly = status == "ACTIVE") }
        viewModelScope.launch { refreshSupport(page = 1) }
    }
    /**
     * Cancelling the job first stops a page scan still in flight from publishing the ticket after
     * it is closed.
     */
    fun closeTicket() { ticketJob?.cancel(); saved["ticket_id"] = null; update { it.copy(ticket = Load()) } }

    /**
     * Calls support with only a page number, starting at page 1, until the id is found or there is
     * no next page; a ticket on page 3 costs three requests. Cancelling ticketJob leaves one scan
     * per ticket.
     */
    fun openTicket(id: Long) {
        saved["ticket_id"] = id
        ticketJob?.cancel()
        // The same ticket stays shown while it reloads, as an open job does.
        update { it.copy(ticket = if (it.ticket.data?.id == id) it.ticket.copy(loading = true) else Load(loading = true)) }
        val epoch = sessionGeneration
        ticketJob = viewModelScope.launch {
            try {
                var page = 1
                while (true) {
                    val data = repository.support(page)
                    if (!current(epoch)) return@launch
                    val match = data.page.rows.firstOrNull { it.id == id }
                    if (match != null) {
                        update { it.copy(ticket = Load(match, updatedAt = System.currentTimeMillis())) }
                        break
                    }
                    if (!data.page.hasNext) {
                        update { it.copy(ticket = Load(error = "This ticket is not available to your account.")) }
                        break
                    }
                    page++
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Errors are shown only if the session is still current and the error did not end
                // it.
                if (current(epoch) && !authFailure(error)) update { it.copy(ticket = Load(error = safeError(error))) }
            }
        }
    }

    /**
     * Refused while busy or while a mutation is pending. The message is based on the availability
     * the server returns, and jobs are refreshed whether the call succeeds or fails.
     */
    fun setAvailability(value: Boolean) {
        if (state.value.busy || state.value.pending != null) return
        update { it.copy(busy = true, operationError = null) }
        viewModelScope.launch {
            try {
                val result = repository.availability(value)
                update {
                    it.copy(
                        bootstrap = it.bootstrap?.copy(rider = it.bootstrap.rider?.copy(available = result)),
                        message = if (result) "Available for new assignments" else "Offline for new assignments",
                    )
                }
                refreshJobs()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (!authFailure(error)) update { it.copy(message = safeError(error)) }
                refreshJobs()
            } finally { update { it.copy(busy = false) } }
        }
    }

    fun clearOperationError() = update { it.copy(operationError = null) }
    fun submit(spec: MutationSpec) = executeMutation { repository.mutate(spec) }
    fun retryPending() = executeMutation { repository.retryPending() }
    /**
     * busy is set before the launch, so a second tap before runMutation starts is ignored.
     */
    private fun executeMutation(block: suspend () -> MutationReceipt) {
        if (state.value.busy) return
        if (!state.value.signedIn) return
        update { it.copy(busy = true, operationError = null) }
        viewModelScope.launch { runMutation(block) }
    }
    fun consumeMessage() = update { it.copy(message = null) }
    fun clearReceipt() = update { it.copy(receipt = null) }

    /**
     * Ignored while busy. The generation is bumped first so loads in flight are dropped, and the
     * screen shows a signed-out, busy state while the server call runs.
     */
    fun logout() {
        if (state.value.busy) return
        sessionGeneration++
        detailJob?.cancel(); ticketJob?.cancel(); restoreJob?.cancel(); foregroundAssignmentTracker.reset(); stopGps("Off · signed out"); poll?.cancel(); poll = null
        update { it.copy(starting = true, signedIn = false, busy = true) }
        viewModelScope.launch {
            val revoked = repository.logout()
            area = "jobs"; saved["area"] = "jobs"; saved["order_id"] = null
            // If revocation was not confirmed, the reset screen tells the rider that the server
            // session may still exist.
            update { AppState(starting = false, fixture = it.fixture, loginError = if (revoked) null else "Signed out on this phone. Server sign-out was not confirmed; do not repeat an unconfirmed cash or delivery action without checking its record.") }
        }
    }

    /**
     * The GPS config comes from the latest jobs response, then the bootstrap, then defaults. Only
     * an OUT_FOR_DELIVERY leg with a positive run id can start GPS, and only in the foreground.
     */
    fun startGps(job: Delivery) {
        val source = location ?: return update { it.copy(gps = GpsUi(status = "Location source unavailable")) }
        val config = state.value.jobs.data?.gps ?: state.value.bootstrap?.gps ?: GpsConfig()
        if (!foreground || !state.value.signedIn || !config.enabled || job.state != "OUT_FOR_DELIVERY" || job.runId <= 0) {
            return update { it.copy(gps = GpsUi(status = "GPS requires an eligible active delivery leg")) }
        }
        // Any earlier GPS job is cancelled before gpsRunId and the status are set for this leg.
        stopGps("Starting route GPS…")
        gpsRunId = job.runId
        update { it.copy(gps = GpsUi(orderId = job.id, status = "Verifying active delivery leg…")) }
        gpsJob = viewModelScope.launch {
            try {
                val session = repository.routeResume(job)
                // serverTime is scaled by 1000 to milliseconds. For example, server 1000 against
                // local 999_500 ms gives a skew of 500 ms.
                val skew = session.serverTime * 1_000L - System.currentTimeMillis()
                // Gives the collector a mutable Long that lasts for this one run.
                val lastClientSent = Ref.LongRef()
                update { it.copy(gps = GpsUi(active = true, orderId = job.id, status = "Waiting for an accurate fix")) }
                // Suspends until the job is cancelled or the flow ends or throws.
                source.fixes().collect(GpsFixCollector(this@AppViewModel, config, lastClientSent, skew, session, job))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Clearing the run id means a later detail refresh can no longer match this leg.
                gpsRunId = 0
                if (authFailure(error)) return@launch
                update { it.copy(gps = GpsUi(status = if (error is SecurityException) "Permission denied · route GPS is off" else safeError(error))) }
            }
        }
    }

    /**
     * Can be called any number of times. It always replaces the GPS UI with the reason and clears
     * its order id.
     */
    fun stopGps(reason: String = "Off · foreground only") {
        gpsJob?.cancel(); gpsJob = null; gpsRunId = 0; update { it.copy(gps = GpsUi(status = reason)) }
    }
    fun permissionDenied() = stopGps("Permission denied · delivery confirmation still works")

    /**
     * Only ApiFailure messages reach the screen; every other exception gets fixed text.
     */
    internal fun safeError(error: Exception) = when (error) {
        is ApiFailure -> error.message
        is SecurityException -> "Permission is unavailable. Check Android app settings."
        else -> "This action could not be confirmed. Refresh and try again safely."
    }

    /**
     * viewModelScope is cancelled on clear as well; these calls stop each tracked job right away.
     */
    override fun onCleared() {
        restoreJob?.cancel(); detailJob?.cancel(); ticketJob?.cancel(); poll?.cancel(); gpsJob?.cancel()
    }

    companion object {
        /**
         * Time between poll passes, counted from the end of each pass.
         */
        private const val POLL_MS = 15_000L
    }
}
