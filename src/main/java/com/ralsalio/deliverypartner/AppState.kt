/*
 * Gathers the app's sign-in and startup flags, each screen's loaded data, the current operation's
 * busy, error, pending and receipt values, GPS display data, incoming assignment alerts and list
 * filter settings into one immutable value. Since every property is a val, a changed state is a
 * new instance, which Kotlin's generated copy() can build from an existing one.
 */
package com.ralsalio.deliverypartner

import com.ralsalio.deliverypartner.alerts.NewAssignmentAlertEvent
import com.ralsalio.deliverypartner.data.AlertPage
import com.ralsalio.deliverypartner.data.Bootstrap
import com.ralsalio.deliverypartner.data.CashAccount
import com.ralsalio.deliverypartner.data.Dashboard
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.HistoryRun
import com.ralsalio.deliverypartner.data.MutationReceipt
import com.ralsalio.deliverypartner.data.Page
import com.ralsalio.deliverypartner.data.PendingMutation
import com.ralsalio.deliverypartner.data.SupportPage
import com.ralsalio.deliverypartner.data.Ticket

/**
 * A bare AppState() has starting true, signedIn false, bootstrap, pending and receipt null,
 * successSerial 0, no incoming assignments, and alertsUnreadOnly and supportActiveOnly false.
 */
data class AppState(
    val starting: Boolean = true,
    val signedIn: Boolean = false,
    val bootstrap: Bootstrap? = null,
    val loginBusy: Boolean = false,
    val loginError: String? = null,
    val offline: Boolean = false,
    val jobs: Load<Dashboard> = Load(),
    val selectedJob: Load<Delivery> = Load(),
    val history: Load<Page<HistoryRun>> = Load(),
    val cash: Load<CashAccount> = Load(),
    val alerts: Load<AlertPage> = Load(),
    val support: Load<SupportPage> = Load(),
    val ticket: Load<Ticket> = Load(),
    val busy: Boolean = false,
    val operationError: String? = null,
    val pending: PendingMutation? = null,
    val message: String? = null,
    val receipt: MutationReceipt? = null,
    val successSerial: Int = 0,
    val gps: GpsUi = GpsUi(),
    val fixture: String? = null,
    val incomingAssignments: List<NewAssignmentAlertEvent> = emptyList(),
    val notificationOrderToOpen: Long? = null,
    val historyStateFilter: String = "",
    val historyOrderFilter: Long = 0L,
    val alertsUnreadOnly: Boolean = false,
    val supportActiveOnly: Boolean = false,
)
