/*
 * Renders a delivery rider's records as Compose screens: delivery history, the cash ledger with a
 * handover declaration sheet, alerts, the support request list, two new-ticket forms and a ticket
 * thread. Each list screen reads one Load slice of AppState and follows the same pattern. A
 * placeholder shows only on the first load. An error with no data gets a full panel with retry,
 * and an error over kept data becomes a strip above the old rows. Writes go through
 * AppViewModel.submit with a MutationSpec whose input is a JSON string. While state.pending is
 * set, the submit buttons turn into retryPending buttons. The sheet and forms remember
 * state.successSerial when first composed, and a later larger value closes them or clears the
 * typed reply. Every timestamp passes through localTime with the bootstrap timezone.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.remember
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.CashAccount
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.ralsalio.deliverypartner.data.LedgerRow
import com.ralsalio.deliverypartner.data.Money
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.RiderAlert
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.lazy.LazyListScope
import com.ralsalio.deliverypartner.data.AlertPage
import androidx.compose.ui.platform.LocalContext
import com.ralsalio.deliverypartner.data.Contact
import com.ralsalio.deliverypartner.data.SupportPage
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.ralsalio.deliverypartner.data.Category
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import com.ralsalio.deliverypartner.data.SupportMessage
import com.ralsalio.deliverypartner.data.Ticket
import com.ralsalio.deliverypartner.data.stateLabel

// Formats a UTC timestamp in the given timezone; falls back to the raw value marked as UTC.
private fun localTime(value:String,timezone:String?) = if(value.isBlank()) "Not recorded" else try { LocalDateTime.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.of(timezone ?: "Asia/Kolkata")).format(DateTimeFormatter.ofPattern("dd MMM · h:mm a")) } catch (e: Exception) { "$value UTC" }

/**
 * Builds the history list top to bottom: the title, the status filter chips, then either load
 * feedback or the page of job rows, and finally the load-more button.
 */
@Composable
fun HistoryScreen(state: AppState, vm: AppViewModel) {
    // selected is the current status filter string, with the empty string meaning all; the error
    // retry reuses it so a retry reloads the same filter.
    val load = state.history; val selected = state.historyStateFilter
    LazyColumn(Modifier.fillMaxSize().testTag("history_screen"), contentPadding = PaddingValues(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md)) {
        item {
            // The order subtitle and the clear button appear only while historyOrderFilter is
            // above zero. The button calls filterHistory with an empty string, the same value the
            // All chip sends.
            SectionTitle(
                "Your delivery record",if(state.historyOrderFilter>0)"Order #${state.historyOrderFilter}"else null,
                if(state.historyOrderFilter>0)({TextButton(onClick={vm.filterHistory("")},Modifier.heightIn(min=UiSize.touch)){clearFilterLabel()}})else null
            )
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                // Each pair is a server status value and its chip label. The chip whose value
                // equals historyStateFilter is drawn selected; for example, a filter of "FAILED"
                // highlights only Failed, and "" highlights All.
                listOf("" to "All","DELIVERED" to "Delivered","FAILED" to "Failed","RETURNED_STORE" to "Returned").forEach { (value,label)-> FilterOption(selected == value,label,{ vm.filterHistory(value)}) }
            }
        }
        // The placeholder is shown only on a first load; a reload over existing data keeps the old
        // rows on screen instead.
        if (load.loading && load.data == null) item { loadingPlaceholder() }
        // With no data the error gets a full panel whose retry refilters with the current
        // selection; with data it becomes a warning strip above the stale rows.
        load.error?.let { item { if (load.data == null) ErrorPanel(it) { vm.filterHistory(selected) } else InfoStrip("Last verified history · $it", warning = true) } }
        // Returning from the LazyColumn builder here adds nothing further, so there is no empty
        // message and no load-more button until a page exists.
        val data = load.data ?: return@LazyColumn
        if (data.rows.isEmpty()) item { emptyHistoryMessage() }
        // Keying by job.id and keying rememberSaveable on it keep each row's expanded flag with
        // its job when the page's rows shift or the list is recreated.
        items(data.rows, key = { it.id }) { job ->
            var expanded by rememberSaveable(job.id) { mutableStateOf(false) }; Surface(shape = cardShape, color = paper, modifier = Modifier.testTag("history_row_${job.id}")) { Column(Modifier.clickable { expanded = !expanded }.heightIn(min = UiSize.touch).padding(horizontal = Space.md, vertical = Space.sm), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            // The weighted title takes the spare width, which pins the status badge to the end of
            // the row.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text("Order #${job.orderId}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f)); StatusBadge(job.status) }
            Text(job.customer, style = MaterialTheme.typography.bodySmall, color = muted)
            // Without a bootstrap timezone, times are shown in Asia/Kolkata.
            Text("Ended ${localTime(job.endedAt, state.bootstrap?.timezone)}", style = MaterialTheme.typography.labelSmall, color = muted)
            // The expanded part shows the raw status string, while the badge shows its stateLabel
            // text; the reason line appears only when it is not blank.
            if (expanded) { HorizontalDivider(); Text("Status: ${job.status}"); if (job.reason.isNotBlank()) Text("Reason: ${job.reason}", color = muted) }
        } }
        }
        // The button is shown only while there is a next page; each tap loads that page in place
        // of the list.
        item { if (data.hasNext) Button(onClick={vm.historyPage(data.page+1)},Modifier.fillMaxWidth().heightIn(min=UiSize.touch).testTag("load_more_history"),enabled=!load.loading){Text("Load more")} }
    }
}

/**
 * Shared label text for the clear-filter button in the history title.
 */
@Composable
private fun clearFilterLabel() = Text("Clear filter")

// The first-load placeholder of the history, alerts and support lists.
@Composable
private fun loadingPlaceholder() = LoadingPanel("Loading…")

/**
 * Empty-page card for the history list, shown when a loaded page has no rows.
 */
@Composable
private fun emptyHistoryMessage() = EmptyStateCard("No deliveries to show", "Finished, failed and returned runs appear here.", Glyph.History)

/**
 * The tag is drawn active only for DELIVERED; every other status, such as FAILED, gets the
 * inactive style.
 */
@Composable
private fun StatusBadge(status: String) = Tag(stateLabel(status), status == "DELIVERED")

/**
 * Lays out a weighted, scrolling ledger above a pinned action dock. The handover sheet is drawn on
 * top when the declare flag is set.
 */
@Composable
fun CashScreen(state: AppState, vm: AppViewModel) {
    val load = state.cash
    val cash = load.data
    // Whether the cash handover sheet is shown.
    val declare = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .testTag("cash_screen")
    ) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md)
        ) {
            // While loading, the summary card gets a null balance, and the currency falls back to
            // "INR" until the account arrives.
            item { CashSummaryCard(cash?.balanceMinor, cash?.currency ?: "INR") }
            item { ledgerActivityItem(cash) }
            // Three skeleton rows stand in for the ledger only on a first load with no account
            // yet.
            if (load.loading && cash == null) {
                item {
                    Column(Modifier.fillMaxWidth().testTag("cashLedgerSkeleton"), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                        repeat(3) { RecordRowSkeleton() }
                    }
                }
            }
            // Without an account the error panel retries through vm.refresh; with one, the error
            // is shown as a strip above the ledger that is kept.
            if (load.error != null) item {
                if (cash == null) {
                    ErrorPanel(load.error, vm::refresh)
                } else {
                    InfoStrip("Last verified ledger · ${load.error}", isError = true)
                }
            }
            item {
                // The strip fades and expands in once an account first arrives. The content lambda
                // can still run while the exit animation plays, and the inner check then draws
                // nothing.
                AnimatedVisibility(cash != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                    if (cash != null) InfoStrip("Showing the last verified ledger.")
                }
            }
            // The empty card is shown only for a loaded account with no rows, never while loading.
            if (cash != null && cash.rows.isEmpty()) {
                item { EmptyStateCard("No ledger entries yet", "Credits, holds, releases and reversals will appear here.", Glyph.Cash) }
            }
            if (cash != null) {
                // Each row id must be unique, because LazyColumn rejects duplicate keys.
                items(cash.rows, key = { ledgerRowKey(it) }) { row ->
                    LedgerRowItem(row, cash, state, cash.rows.indexOf(row))
                }
            }
        }
        // The dock sits outside the LazyColumn, so the declare button stays visible however far
        // the ledger scrolls.
        ActionDock {
            declareCashAction(vm, load, state, cash, declare)
        }
    }
    // The sheet needs both the flag and a loaded account. If cash turns null the sheet is not
    // drawn but the flag stays true, so the sheet returns when data does.
    if (declare.value && cash != null) {
        HandoverSheet(state, cash, vm) { onDeclareDismiss(declare) }
    }
}

/**
 * Skeleton row: a touch-height box filled with the line colour in the card shape.
 */
@Composable
private fun RecordRowSkeleton() = Box(Modifier.fillMaxWidth().height(UiSize.touch).background(line, cardShape))

// One ledger entry: its kind and amount, the order, the declared amount and reason, and when.
@Composable
private fun LedgerRowItem(row: LedgerRow, cash: CashAccount, state: AppState, index: Int) = BharatiCard {
    // The weighted kind title pushes the amount to the end of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
        Text(LedgerText.title(row.kind), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        // A blank row currency falls back to the account currency; for example, a row with "" on
        // an "INR" account is formatted as INR.
        Text(CashText.format(row.amountMinor, row.currency.ifBlank { cash.currency }), style = MaterialTheme.typography.titleSmall)
    }
    // An orderId of zero or less means the entry has no order, and the line is left out.
    if (row.orderId > 0) Text("Order #${row.orderId}", style = MaterialTheme.typography.bodySmall, color = muted)
    // The declared amount appears only when declaredMinor is not null, and it uses the same
    // currency fallback as the amount.
    row.declaredMinor?.let { KeyValue("Declared", CashText.format(it, row.currency.ifBlank { cash.currency })) }
    if (row.reason.isNotBlank()) Text(row.reason, style = MaterialTheme.typography.bodySmall)
    Text(localTime(row.createdAt, state.bootstrap?.timezone), style = MaterialTheme.typography.bodySmall, color = muted)
}

/**
 * Single writer of the declare flag, used by both the declare button and the sheet's dismiss.
 */
private fun setCashDeclared(declared: MutableState<Boolean>, value: Boolean) { declared.value = value }

@Composable
private fun LazyItemScope.ledgerActivityItem(cash: CashAccount?) {
    // The top padding separates the section heading from the summary card above it.
    Box(Modifier.padding(top = Space.md)) {
        SectionTitle("Ledger activity", trailing = { cashCountTag(cash) })
    }
}

@Composable
private fun cashCountTag(cash: CashAccount?) {
    // No count tag is drawn until the account loads; after that the tag shows how many ledger rows
    // are loaded.
    if (cash == null) return
    Tag(cash.rows.size.toString())
}

/**
 * Supplies the LazyColumn key for a ledger row.
 */
private fun ledgerRowKey(row: LedgerRow) = row.id

@Composable
private fun ColumnScope.declareCashAction(
    vm: AppViewModel,
    load: Load<CashAccount>,
    state: AppState,
    cash: CashAccount?,
    declared: MutableState<Boolean>,
) {
    // A handover needs a positive balance and at least one collection to hand over.
    val actionable = load.actionable && !state.offline && !state.busy && state.pending == null &&
        (cash?.balanceMinor ?: 0L) > 0L && !cash?.collections.isNullOrEmpty()
    // Example: an actionable load that is online and idle with a balance of 50000 minor units and
    // one collection enables the button; a zero balance or an empty collections list disables it.
    PrimaryButton(
        "Declare cash handover",
        onClick = remember(vm) {
            {
                // Clears any earlier operation error before opening, because the sheet shows
                // state.operationError and would otherwise greet the rider with a stale failure.
                vm.clearOperationError()
                setCashDeclared(declared, true)
            }
        },
        enabled = actionable,
        icon = Glyph.Cash,
    )
}

private fun onDeclareDismiss(declared: MutableState<Boolean>) = setCashDeclared(declared, false)

/**
 * The form state is created with remember inside the sheet. The sheet leaves composition when it
 * is dismissed, so each opening starts with blank fields and no selection.
 */
@Composable
private fun HandoverSheet(
    state: AppState,
    cash: CashAccount,
    vm: AppViewModel,
    onDismiss: () -> Unit,
) {
    val amount = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val acknowledged = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val choosing = remember { mutableStateOf(false) }
    // Dismiss once a new success is recorded after the sheet was opened.
    val doneSerial = remember { state.successSerial }
    // Keyed on the counter, so the effect reruns on each new success. Example: opened at 4, a
    // success raises it to 5, and the sheet dismisses itself.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > doneSerial) onDismiss()
    }
    // The amount text is parsed again on every recomposition; a null result is treated as zero by
    // the submit button, which keeps it disabled.
    val amountMinor = Money.parseMinor(amount.amount)
    // Passes the sheet's column scope to the content as its last argument.
    BharatiSheet(
        title = "Declare handover",
        busy = state.busy,
        onDismiss = onDismiss,
        content = {
            handoverSheetContent(
                cash, state, vm, amountMinor, onDismiss,
                amount, choosing, selected, reason, acknowledged, this,
            )
        },
    )
}

// Accessors for the handover sheet's form state.
private var MutableState<String>.amount: String
    get() = handoverAmount()
    set(value) {
        // These extensions apply to any MutableState of that type, not only the sheet's, so
        // .amount and .reason read the same value on any string state.
        setHandoverAmount(value)
    }

/**
 * Plain getter behind the amount property; the sheet content calls it directly.
 */
private fun MutableState<String>.handoverAmount(): String = value

/**
 * Writer for the amount text, called from the amount field's change handler.
 */
private fun MutableState<String>.setHandoverAmount(value: String) {
    this.value = value
}

private val MutableState<String>.reason: String
    get() = handoverReason()

/**
 * Getter for the reason text, used when building the request body.
 */
private fun MutableState<String>.handoverReason(): String = value

/**
 * Writer for the reason text, called from the reason field after the 500-character cap.
 */
private fun MutableState<String>.setHandoverReason(value: String) {
    this.value = value
}

private var MutableState<Boolean>.acknowledged: Boolean
    get() = handoverAcknowledged()
    set(value) {
        setHandoverAcknowledged(value)
    }

/**
 * Reads the consent checkbox; the submit button requires it to be true.
 */
private fun MutableState<Boolean>.handoverAcknowledged(): Boolean = value

/**
 * Writes the consent checkbox from the ConsentCheck callback.
 */
private fun MutableState<Boolean>.setHandoverAcknowledged(value: Boolean) {
    this.value = value
}

private val MutableState<Set<Long>>.selected: Set<Long>
    get() = handoverSelected()

/**
 * Reads the set of chosen collection ids; the set form keeps each id at most once.
 */
private fun MutableState<Set<Long>>.handoverSelected(): Set<Long> = value

private var MutableState<Boolean>.choosing: Boolean
    get() = isChoosing()
    set(value) {
        setChoosing(value)
    }

/**
 * Getter behind the choosing property.
 */
private fun MutableState<Boolean>.isChoosing(): Boolean = value

// The JVM name keeps this apart from the setter of the choosing property above.
@JvmName("setChoosingState")
private fun MutableState<Boolean>.setChoosing(value: Boolean) {
    this.value = value
}

/**
 * Replaces the whole set, which writes the state object and triggers recomposition; changing the
 * set in place would not.
 */
private fun setSelectedValue(selected: MutableState<Set<Long>>, set: Set<Long>) { selected.value = set }

/**
 * Reads whether the collection picker is open.
 */
private fun choosingValue(choosing: MutableState<Boolean>): Boolean = choosing.value

/**
 * Opens or closes the collection picker.
 */
private fun setChoosingValue(choosing: MutableState<Boolean>, value: Boolean) { choosing.value = value }

// Content of the cash handover declaration sheet.
@Composable
fun handoverSheetContent(
    cash: CashAccount,
    state: AppState,
    vm: AppViewModel,
    minor: Long?,
    dismiss: () -> Unit,
    amount: MutableState<String>,
    choosing: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
    reason: MutableState<String>,
    acknowledged: MutableState<Boolean>,
    sheet: ColumnScope,
) {
    // Shows the server's balance for reference; the amount field is not checked against it here.
    KeyValue("Server cash balance", CashText.format(cash.balanceMinor, cash.currency))
    // Input is cut to 13 characters, so a 20-character paste keeps its first 13. Editing is locked
    // while busy or while a pending request waits for retry.
    BharatiField(amount.handoverAmount(), { amount.setHandoverAmount(it.take(13)) }, Modifier.fillMaxWidth().testTag("handover_amount"), label = { Text("Amount to hand over") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !state.busy && state.pending == null)
    // One button toggles the collection picker, and its label follows the current state.
    TextButton({ setChoosingValue(choosing, !choosingValue(choosing)) }, Modifier.fillMaxWidth().heightIn(min = UiSize.touch)) { Text(if (choosingValue(choosing)) "Hide collection selection" else "Link specific collections · optional") }
    if (choosingValue(choosing)) {
        Text("Without a selection,the server allocates eligible collections.", color = muted, style = MaterialTheme.typography.bodySmall)
        // Each collection becomes a checkbox. Checking adds its id and unchecking removes it; for
        // example, {7} becomes {7, 9} after checking 9, then {9} after unchecking 7.
        cash.collections.forEach { row ->
            ConsentCheck(row.id in selected.handoverSelected(),{ checked -> val current = selected.handoverSelected(); setSelectedValue(selected,if(checked) current + row.id else current - row.id) },"#${row.orderId} · ${CashText.format(row.availableMinor,cash.currency)} available",!state.busy && state.pending == null)
        }
    }
    // The reason is cut to 500 characters and shown over two lines.
    BharatiField(reason.handoverReason(), { reason.setHandoverReason(it.take(500)) }, Modifier.fillMaxWidth(), label = { Text("Reason or reference") }, lines = 2, enabled = !state.busy && state.pending == null)
    // The rider must tick this box before submit is enabled.
    ConsentCheck(acknowledged.handoverAcknowledged(), { acknowledged.setHandoverAcknowledged(it) }, "I physically handed this cash to dispatch.", !state.busy && state.pending == null)
    InfoStrip("Cash held changes only after admin acknowledgement.", true)
    state.operationError?.let { InfoStrip(text = it, error = true) }
    // While a pending request exists, the only action replays it through retryPending instead of
    // building a new declaration.
    if (state.pending != null) {
        PrimaryButton("Retry original request safely", vm::retryPending, busy = state.busy)
    } else {
        PrimaryButton("Submit declaration", {
            // Sends the trimmed amount as text, not minor units, and the ids as an ascending
            // array, empty when none are chosen. For example, " 250.50 " with {9, 7} gives amount
            // "250.50" and collection_ids [7, 9].
            vm.submit(MutationSpec("bdmr_handover", "declare", input = JSONObject().put("amount",amount.handoverAmount().trim()).put("reason",reason.handoverReason().trim()).put("collection_ids", JSONArray(selected.handoverSelected().sorted())).toString()))
        }, enabled = (minor ?: 0) > 0 && acknowledged.handoverAcknowledged() && !state.offline,busy = state.busy, modifier = Modifier.testTag("handover_submit"))
    }
    // Close is blocked only while busy, so the sheet cannot be dismissed mid-request.
    TextButton(dismiss,Modifier.fillMaxWidth().heightIn(min=UiSize.touch),enabled=!state.busy){Text("Close")}
}

/**
 * Passes the alerts slice and unread filter to the list builder; opening an alert is left to the
 * caller.
 */
@Composable
fun AlertsScreen(state: AppState, vm: AppViewModel, open: (RiderAlert) -> Unit) {
    val alerts = state.alerts
    val unreadOnly = state.alertsUnreadOnly
    LazyColumn(Modifier.fillMaxSize().testTag("alerts_screen"),contentPadding=PaddingValues(Space.lg),verticalArrangement=Arrangement.spacedBy(Space.md)){
        alertsListContent(alerts, vm, state, unreadOnly, open)
    }
}

// List content of the alerts screen:
// the header, filter row, status strip, empty state, pager and the alert rows.
private fun LazyListScope.alertsListContent(
    load: Load<AlertPage>,
    vm: AppViewModel,
    state: AppState,
    unread: Boolean,
    open: (RiderAlert) -> Unit,
) {
    // The header and filter row are always present, even before the first page loads.
    item { AlertsHeader(load, vm, state) }
    item { AlertsFilterRow(unread, vm) }
    // First-load placeholder; a reload over a kept page shows no placeholder.
    if (load.loading && load.data == null) item { loadingPlaceholder() }
    load.error?.let { item { AlertsErrorStrip(load, vm) } }
    // Rows, the empty card and the pager are added only once a page exists.
    load.data?.let { alerts ->
        if (alerts.page.rows.isEmpty()) {
            item {
                AlertsEmptyState(unread)
            }
        }
        // Each card is keyed by alert id, shows its localised time and hands the alert to open on
        // tap.
        items(alerts.page.rows, key = { it.id }) { alert -> NotificationCard(alert, localTime(alert.createdAt, state.bootstrap?.timezone)) { open(alert) } }
        item { AlertsPager(alerts, vm, load) }
    }
}

/** Section title with unread count and an action button. */
@Composable
private fun LazyItemScope.AlertsHeader(load: Load<AlertPage>, vm: AppViewModel, state: AppState) {
    val alerts = load.data
    SectionTitle(
        "Updates for you",
        alerts?.let { "${it.unread} unread" },
    ) {
        // Remembering against vm gives the button a stable lambda across recompositions.
        val markAll: () -> Unit = remember(vm) { { vm.markAllAlerts() } }
        // Disabled offline or with no unread alerts; a page that has not loaded counts as zero
        // unread.
        TextButton(
            onClick = markAll,
            modifier = Modifier.heightIn(min = UiSize.touch),
            enabled = (alerts?.unread ?: 0) > 0 && !state.offline,
        ) { Text("Mark all read") }
    }
}

/** All / Unread filter chips. */
@Composable
private fun LazyItemScope.AlertsFilterRow(unread: Boolean, vm: AppViewModel) {
    // Exactly one chip is selected, because the two chips use opposite values of the same flag.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        val showAll = remember(vm) { { vm.filterAlerts(false) } }
        FilterOption(!unread, "All", onClick = showAll)
        val showUnread = remember(vm) { { vm.filterAlerts(true) } }
        FilterOption(unread, "Unread", onClick = showUnread)
    }
}

@Composable
private fun LazyItemScope.AlertsErrorStrip(load: Load<AlertPage>, vm: AppViewModel) {
    // With no page the error gets a full panel retrying vm.refresh; with a page, a strip appears
    // above the kept alerts.
    if (load.data == null) {
        val retry = remember(vm) { vm::refresh }
        ErrorPanel(load.error, retry)
    } else {
        InfoStrip("Last verified alerts · ${load.error}", true)
    }
}

@Composable
private fun LazyItemScope.AlertsEmptyState(unread: Boolean) {
    // The "all caught up" wording is used only under the unread filter; under All the card says
    // there are no alerts.
    EmptyStateCard(
        if (unread) "You're all caught up" else "No alerts yet",
        "Dispatch updates appear here.",
        Glyph.Alerts,
    )
}

@Composable
private fun LazyItemScope.AlertsPager(alerts: AlertPage, vm: AppViewModel, load: Load<AlertPage>) {
    // Page controls are disabled while a page is loading, so taps cannot start overlapping page
    // requests.
    PageControls(
        page = alerts.page,
        onPage = remember(vm) { { p: Int -> vm.alertsPage(p) } },
        enabled = !load.loading,
    )
}

/**
 * Builds the support list: a contact card with call, WhatsApp and new-request actions, then the
 * request list with its filter, load feedback and pager.
 */
@Composable
fun SupportScreen(
    state: AppState,
    vm: AppViewModel,
    create: () -> Unit,
    ticket: (Long) -> Unit
) {
    val load = state.support
    // The support page's contact wins, then the bootstrap contact, then an empty one.
    val contact = load.data?.contact ?: state.bootstrap?.contact ?: Contact()
    val context = LocalContext.current
    val activeOnly = state.supportActiveOnly
    LazyColumn(
        Modifier.fillMaxSize().testTag("support_screen"),
        contentPadding = PaddingValues(Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.md)
    ) {
        item {
            BharatiCard {
                SectionTitle("Dispatch support", "Help with a delivery or cash record")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Space.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each contact button opens its link through openExternal and is disabled when
                    // that field is blank.
                    SecondaryButton(
                        "Call",
                        { openExternal(context, contact.tel) },
                        icon = Glyph.Phone,
                        enabled = contact.tel.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    )
                    SecondaryButton(
                        "WhatsApp",
                        { openExternal(context, contact.whatsapp) },
                        icon = Glyph.Chat,
                        enabled = contact.whatsapp.isNotBlank(),
                        modifier = Modifier.weight(1f),
                    )
                }
                // The plain phone number appears as text only when it is present.
                if (contact.phone.isNotBlank()) {
                    Text(contact.phone, style = MaterialTheme.typography.bodySmall, color = muted)
                }
                // Starting a new request is blocked while busy or while a pending request awaits
                // retry.
                PrimaryButton("New support request", create, enabled = !state.busy && state.pending == null, icon = Glyph.Chat)
            }
        }
        item {
            loadingItem(load)
        }
        activeBanner(load, vm, activeOnly)

        // Placeholder only for the first load; reloads show the refreshing strip instead.
        if (load.loading && load.data == null) {
            item {
                loadingPlaceholder()
            }
        }
        if (load.error != null) {
            errorBanner(load, vm)
        }
        val support = load.data
        if (support != null) {
            if (support.page.rows.isEmpty()) {
                item {
                    emptyRowsNotice()
                }
            }
            items(
                support.page.rows,
                key = { it.id ?: it.hashCode() },
                itemContent = { row ->
                    SupportCard(row.subject, row.id, row.status, stateLabel(row.category) + if (row.orderId > 0) " · Order #${row.orderId}" else "", localTime(row.updatedAt, state.bootstrap?.timezone)) {
                        if (row.id != null) {
                            ticket(row.id)
                        }
                    }
                },
            )
            // Pager placed after the rows, driven by the same page object.
            ticketsFooter(support, vm, load)
        }
    }
}

// While a reload runs over loaded requests, a strip says so above the kept rows.
@Composable
private fun loadingItem(load: Load<SupportPage>) {
    if (load.loading && load.data != null) InfoStrip("Refreshing your requests…")
}

@Composable
private fun emptyRowsNotice() = EmptyStateCard("No support requests", "Requests you send to dispatch appear here.", Glyph.Support)

// Header and All/Open filter of the support list.
private fun LazyListScope.activeBanner(load: Load<SupportPage>, vm: AppViewModel, active: Boolean) {
    item {
        Box(Modifier.padding(top = Space.md)) {
            SectionTitle("Your requests") {
                // The open-count tag appears only once a page has loaded.
                load.data?.let { Tag("${it.openCount} open") }
            }
        }
    }
    item {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // The chips send "" or "ACTIVE", but which chip is selected follows
            // state.supportActiveOnly, not the value sent.
            FilterOption(!active, "All") { vm.filterSupport("") }
            FilterOption(active, "Open") { vm.filterSupport("ACTIVE") }
        }
    }
}

private fun LazyListScope.errorBanner(load: Load<SupportPage>, vm: AppViewModel) {
    // Without data the error can be retried; with data the last error is shown next to the cached list.
    item {
        if (load.data == null) ErrorPanel(load.error, vm::refresh)
        else InfoStrip("Last verified support \u00b7 ${load.error}", true)
    }
}

private fun LazyListScope.ticketsFooter(support: SupportPage, vm: AppViewModel, load: Load<SupportPage>) {
    // Page controls are disabled while loading; a tap requests that page through supportPage.
    item { PageControls(support.page, { vm.supportPage(it) }, !load.loading) }
}

/**
 * Form for raising a support ticket, with category and linked-delivery pickers, subject and
 * description fields, and send/retry actions. Calls [done] once a later request succeeds.
 */
@Composable
fun NewTicketScreen(state: AppState, vm: AppViewModel, initialOrder: Long, done: () -> Unit) {
    // Plain remember, so the typed fields are kept across recomposition but not across activity
    // recreation.
    val category = remember { mutableStateOf("") }
    // Starts from initialOrder; a value of zero or less is treated as no linked delivery in the
    // label and on send.
    val order = remember { mutableLongStateOf(initialOrder) }
    val subject = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    var categoriesOpen by remember { mutableStateOf(false) }
    var ordersOpen by remember { mutableStateOf(false) }
    val data = state.support.data
    // Categories come from the support page first, then the bootstrap, then an empty list. With an
    // empty list nothing can be chosen, so Send stays disabled.
    val categories = data?.categories ?: state.bootstrap?.categories ?: emptyList()
    // Linkable orders come only from the loaded support page; without one the order menu is empty.
    val hints = data?.riderOrders ?: emptyList()
    // Success counter at first composition; only a later success closes the screen.
    val baseline = remember { state.successSerial }
    // Keyed on the counter: a success after this screen opened calls done once the counter passes
    // the baseline.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > baseline) done()
    }
    // imePadding plus vertical scroll keep the lower fields reachable above the keyboard.
    Column(modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.lg)) {
        Text("Tell dispatch what you need", style = MaterialTheme.typography.titleLarge)
        Box {
            // The button shows the chosen category's label; a code that is not in the list falls
            // back to the prompt text.
            SecondaryButton(categories.firstOrNull { it.code == category.value }?.label ?: "Choose a category", { categoriesOpen = true }, modifier = Modifier.fillMaxWidth())
            DropdownMenu(expanded = categoriesOpen, onDismissRequest = { categoriesOpen = false }) {
                categories.forEach { dispatchCategory -> DropdownMenuItem(text = { Text(dispatchCategory.label) }, onClick = { category.value = dispatchCategory.code; categoriesOpen = false }) }
            }
        }
        Box {
            // Shows the linked order number once one is chosen, or the optional prompt while the
            // value is zero.
            SecondaryButton(if (order.value > 0) "Linked delivery #${order.value}" else "Link a delivery · optional", { ordersOpen = true }, modifier = Modifier.fillMaxWidth())
            DropdownMenu(expanded = ordersOpen, onDismissRequest = { ordersOpen = false }) {
                hints.forEach { orderNumber ->
                    DropdownMenuItem(
                        text = { Text("#$orderNumber") },
                        onClick = { order.value = orderNumber; ordersOpen = false }
                    )
                }
            }
        }
        // The subject and description fields lock while busy or while a pending request awaits
        // retry.
        val driverInputsEnabled = !state.busy && state.pending == null
        // The help icon is decorative and has no content description.
        BharatiField(subject.value, { subject.value = it }, Modifier.fillMaxWidth().testTag("support_subject"), { Text("Short subject") }, driverInputsEnabled, singleLine = true, trailing = { Icon(Icons.AutoMirrored.Rounded.HelpOutline, contentDescription = null) })
        BharatiField(description.value, { description.value = it }, Modifier.fillMaxWidth().testTag("support_description"), { Text("What happened?") }, driverInputsEnabled, lines = 3, trailing = {
            IconButton(onClick = { description.value = "${description.value.trimEnd()}\nI need manager assistance." }) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null)
            }
        })
        state.operationError?.let { InfoStrip(it, danger = true) }
        if (state.pending != null) {
            // With a pending request, the screen offers only a replay through retryPending.
            PrimaryButton("Retry original request safely", vm::retryPending, busy = state.busy)
        } else {
            // Send requires a category, a trimmed subject of at least 5 characters, a trimmed
            // description of at least 10, and a connection. An order of zero is turned into null.
            PrimaryButton("Send request", { vm.createTicket(category.value, order.value.takeIf { it > 0 }, subject.value, description.value) }, category.value.isNotBlank() && subject.value.trim().length >= 5 && description.value.trim().length >= 10 && !state.offline, busy = state.busy, icon = Glyph.Chat, modifier = Modifier.testTag("send_support"))
        }
    }
}

// ----- New ticket screen -----
@Composable
fun NewTicketScreen(
    vm: AppViewModel,
    categories: List<Category>,
    orders: List<Long>,
) {
    // rememberSaveable keeps the form's values across configuration changes; the menu flags use
    // plain remember and close on recreation.
    var category by rememberSaveable { mutableStateOf("") }
    var order by rememberSaveable { mutableLongStateOf(0L) }
    var subject by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var categoriesOpen by remember { mutableStateOf(false) }
    var ordersOpen by remember { mutableStateOf(false) }
    // The category is not required here. Example: a description of "  short  " trims to 5
    // characters and disables submit; 2000 is the most the field can hold.
    val enabled = subject.isNotBlank() && description.trim().length in 10..2000
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(
            rememberScrollState(),
        ).padding(horizontal = Space.lg).padding(bottom = Space.lg),
        verticalArrangement = Arrangement.spacedBy(Space.sm),
    ) {
        Text(
            "New ticket",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Describe the issue \u2014 Support will respond in this thread.",
            color = Color(0xFF6E6E78),
            style = MaterialTheme.typography.bodySmall,
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            // Shows the chosen category's label, or the raw code when it matches none; the field
            // is read-only and edited through the menu.
            OutlinedTextField(
                value = categories.firstOrNull { it.code == category }?.label ?: category,
                onValueChange = {},
                label = { Text("Category") },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                singleLine = true,
            )
            // Transparent overlay so a tap anywhere on the read-only field opens the menu.
            Box(modifier = Modifier.matchParentSize().clickable { categoriesOpen = true })
            DropdownMenu(
                expanded = categoriesOpen,
                onDismissRequest = { categoriesOpen = false },
            ) {
                for (c in categories) {
                    DropdownMenuItem(
                        text = { Text(c.label) },
                        onClick = {
                            category = c.code
                            categoriesOpen = false
                        },
                    )
                }
            }
        }
        Box(modifier = Modifier.fillMaxWidth()) {
            // The read-only order field shows "Not related to an order" while order is 0.
            OutlinedTextField(
                value = if (order == 0L) "Not related to an order" else "Order #$order",
                onValueChange = {},
                label = { Text("Related order (optional)") },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                singleLine = true,
            )
            // Transparent overlay so a tap anywhere on the read-only field opens the menu.
            Box(modifier = Modifier.matchParentSize().clickable { ordersOpen = true })
            DropdownMenu(
                expanded = ordersOpen,
                onDismissRequest = { ordersOpen = false },
            ) {
                // This first entry resets the order to 0, undoing any earlier choice.
                DropdownMenuItem(
                    text = { Text("Not related to an order") },
                    onClick = {
                        order = 0L
                        ordersOpen = false
                    },
                )
                for (o in orders) {
                    DropdownMenuItem(
                        text = { Text("Order #$o") },
                        onClick = {
                            order = o
                            ordersOpen = false
                        },
                    )
                }
            }
        }
        // The subject is cut to 140 characters as it is typed.
        OutlinedTextField(
            value = subject,
            onValueChange = { subject = it.take(140) },
            label = { Text("Subject *") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The counter counts the untrimmed text, while the submit check uses the trimmed length.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(2000) },
            label = { Text("Description *") },
            modifier = Modifier.fillMaxWidth(),
            supportingText = {
                Text("10\u20132000 characters \u00b7 ${description.length}/2000")
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The order is passed on unchanged, so 0 goes out as order_id 0.
            Button(onClick = {
                vm.createTicket(category, order, subject, description)
            }, enabled = enabled) { Text("Submit ticket") }
        }
    }
}

// Sends the support_create request that both ticket forms submit. A null order goes out as
// order_id 0, the value for "not related to an order".
private fun AppViewModel.createTicket(category: String, order: Long?, subject: String, description: String) {
    // The category is sent as given, while subject and description are trimmed; for example, a
    // null order from the first form becomes order_id 0.
    val json =
        JSONObject()
            .put("category", category)
            .put(
                "order_id",
                order ?: 0L,
            )
            .put("subject", subject.trim())
            .put("description", description.trim())
            .toString()
    // The create request goes through the shared submit path, so it shares its busy, pending and
    // success handling.
    submit(
        MutationSpec(
            "bdmr_aux",
            "support_create",
            input = json,
        ),
    )
}

/**
 * Shows one support ticket as a thread with a reply field and a bottom action dock. The layout
 * narrows while the keyboard is up.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TicketScreen(state: AppState, vm: AppViewModel) {
    // While the keyboard is visible, the thread is hidden and the reply field shrinks so the field
    // and actions stay in view.
    val composing = WindowInsets.isImeVisible
    val load = state.ticket
    val t = load.data
    // Keyed on the ticket id, so moving to another ticket starts with an empty reply.
    val message = remember(t?.id) { mutableStateOf("") }
    val closeConfirm = remember { mutableStateOf(false) }
    // Success count when the screen opened; a later success clears the typed reply.
    val baseline = remember { state.successSerial }
    // Every later success clears the reply, including a reopen or close, not only a sent
    // follow-up.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > baseline) message.value = ""
    }
    // Without a ticket the screen shows only load feedback and returns early, so no dock or dialog
    // is drawn.
    if (t == null) {
        Column(Modifier.padding(Space.lg)) {
            if (load.loading) LoadingPanel("Loading your request…")
            else ErrorPanel(load.error ?: "Request unavailable", vm::refresh)
        }
        return
    }
    // imePadding lifts both the list and the dock above the keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            ticketCard(t, load)
            if (!composing) {
                ticketTimeline(t, state)
            }
            // A closed ticket gets no reply field; its dock offers a reopen instead.
            if (t.status != "CLOSED") item { FollowupField(composing, state, message) }
            state.operationError?.let { item { InfoStrip(it, error = true) } }
        }
        // The dock sits outside the list, so the actions stay visible while the thread scrolls.
        ActionDock {
            TicketActions(state, vm, t, message, composing, closeConfirm)
        }
    }
    if (closeConfirm.value) {
        BharatiDialog(
            "Close this request?",
            "You can reopen your own request if you still need help.",
            "Close request",
            "Keep open",
            {
                // Confirming both hides the dialog and sends the close request.
                confirmClose(vm, t, closeConfirm)
            },
            { dismissClose(closeConfirm) },
        )
    }
}

/**
 * Variant of the ticket screen driven by callbacks: back, refresh, reply and close are supplied by
 * the caller, not sent through the view model here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TicketScreen(load: Load<Ticket>, state: AppState, back: () -> Unit, replyTicket: (Ticket, String) -> Unit, closeTicket: (Ticket) -> Unit, retry: () -> Unit) {
    // Routes the system back gesture to the same back callback as the top-bar arrow.
    BackHandler {
        back()
    }
    val ticket = load.data
    // True while any request is in flight, and false when no ticket
    // is loaded. It disables back, refresh, the reply field and both actions, so a second request
    // cannot start for the same ticket.
    val composing = ticket != null && state.busy
    // Both the reply text and the dialog flag are keyed on the ticket id, so they reset when
    // another ticket loads.
    var message by remember(ticket?.id) { mutableStateOf("") }
    var closeConfirm by remember(ticket?.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Support ticket") },
                navigationIcon = {
                    IconButton(onClick = back, enabled = !composing) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = retry, enabled = !composing) { Icon(Icons.Rounded.Refresh, "Refresh") }
                },
            )
        },
    ) { padding ->
        when {
            // Order matters: a loading state with no ticket shows the spinner before the
            // null-ticket case would show an error.
            load.loading && ticket == null -> LoadingPanel("Loading ticket")
            ticket == null -> ErrorPanel(load.error ?: "Ticket unavailable", retry)
            else -> ticket.let { t ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                        ticketCard(t, load)
                        ticketTimeline(t, state)
                        // The reply field appears only for tickets that are not closed.
                        if (t.status != "CLOSED") {
                            item {
                                OutlinedTextField(
                                    value = message,
                                    onValueChange = { message = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !composing,
                                    label = { Text("Reply") },
                                )
                            }
                        }
                        val error = state.operationError
                        if (error != null) item { InfoStrip(error, error = true) }
                    }
                    if (t.status != "CLOSED") {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(onClick = { closeConfirm = true }, enabled = !composing, modifier = Modifier.weight(1f)) { Text("Close ticket") }
                            // The field is cleared right after the text is handed to replyTicket,
                            // without waiting for a result.
                            Button(onClick = { replyTicket(t, message); message = "" }, enabled = !composing && message.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Send") }
                        }
                    }
                }
                // Confirming hides the dialog first, then passes the ticket to closeTicket.
                if (closeConfirm) {
                    AlertDialog(
                        onDismissRequest = { closeConfirm = false },
                        confirmButton = {
                            TextButton(onClick = { closeConfirm = false; closeTicket(t) }) { Text("Close") }
                        },
                        dismissButton = {
                            TextButton(onClick = { closeConfirm = false }) { Text("Cancel") }
                        },
                        title = { Text("Close ticket?") },
                    )
                }
            }
        }
    }
}

// Header items of a ticket: id and status, subject, category and order, and any load error.
private fun LazyListScope.ticketCard(t: Ticket, load: Load<Ticket>) {
    item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
            // The ticket number is shown with a "SUP-" prefix.
            Text("SUP-${t.id}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // The tag is drawn active only for OPEN.
            Tag(stateLabel(t.status), active = t.status == "OPEN")
        }
    }
    item { Text(t.subject, style = MaterialTheme.typography.titleLarge) }
    // Same subtitle rule as the list cards: the category label, plus the order only when orderId
    // is above zero.
    item { Text(stateLabel(t.category) + if (t.orderId > 0) " · Order #${t.orderId}" else "", style = MaterialTheme.typography.bodySmall, color = muted) }
    // A load error appears as a strip while the loaded ticket stays visible.
    if (load.error != null) item { InfoStrip(load.error, error = true) }
}

// The ticket's thread, with the description and the response filling in for missing messages.
private fun LazyListScope.ticketTimeline(t: Ticket, state: AppState) {
    // When the thread is empty, the ticket description is shown as the rider's own message, timed
    // with updatedAt.
    if (t.messages.isEmpty()) item { MessageCard(SupportMessage("You", "rider", t.description, t.updatedAt), state.bootstrap?.timezone) }
    items(t.messages) { MessageCard(it, state.bootstrap?.timezone) }
    // The ticket's response is shown on its own only when no admin message is in the thread.
    if (t.response.isNotBlank() && t.messages.none { it.role == "admin" }) {
        // A synthetic Dispatch message, also timed with updatedAt.
        item { MessageCard(SupportMessage("Dispatch", "admin", t.response, t.updatedAt), state.bootstrap?.timezone) }
    }
}

// Ticket follow-up field; input is capped at 2000 characters.
@Composable
private fun LazyItemScope.FollowupField(composing:Boolean, state:AppState, message:MutableState<String>) = BharatiField(
    message.value, remember(message){{v:String->message.value=v.take(2000)}}, Modifier.fillMaxWidth().testTag("support_followup"),
    {Text("Reply to dispatch")},
    enabled=!state.busy&&state.pending==null, minLines=if(composing)1 else 3, maxLines=if(composing)2 else Int.MAX_VALUE,
    supporting=if(!composing||message.value.trim().length<5){{Text("At least 5 characters.")}} else null
)

/**
 * Compact info strip for hints under the reply field.
 */
@Composable
private fun LazyItemScope.FollowupHint(text:String) = InfoStrip(text, compact=true)

@Composable
private fun ColumnScope.TicketActions(state:AppState, vm:AppViewModel, ticket:Ticket, message:MutableState<String>, composing:Boolean, closeConfirm:MutableState<Boolean>) {
    // The dock shows one primary action: retry a pending request, reopen a closed ticket, or send
    // a follow-up.
    if(state.pending!=null) PrimaryButton("Retry original request safely",{vm.retryPending()},busy=state.busy)
    else if(ticket.status=="CLOSED")
        PrimaryButton("Reopen request",{
            // Reopening sends status OPEN with an empty message on the support_reply action.
            vm.submit(MutationSpec("bdmr_aux","support_reply",input=JSONObject().put("ticket_id",ticket.id).put("status","OPEN").put("message","").toString()))
        },enabled=!state.offline,busy=state.busy)
    else{
        PrimaryButton("Send follow-up",{
            // A follow-up sends only the ticket id and the trimmed message, with no status, and
            // needs at least 5 trimmed characters.
            vm.submit(MutationSpec("bdmr_aux","support_reply",input=JSONObject().put("ticket_id",ticket.id).put("message",message.value.trim()).toString()))
        },enabled=message.value.trim().length>=5&&!state.offline,busy=state.busy,leading=Glyph.Chat)
        // Hidden while the keyboard is up; it only opens the confirmation dialog.
        if(!composing) TextButton({closeConfirm.value=true},Modifier.fillMaxWidth().heightIn(min=UiSize.touch),enabled=!state.busy){
            Text("Close request with note")
        }
    }
}

// Confirm action of the close dialog: hides the dialog and closes the ticket.
private fun confirmClose(vm:AppViewModel, ticket:Ticket, closeConfirm:MutableState<Boolean>) {
    closeConfirm.value=false
    // The close request uses support_reply with status CLOSED and an empty message.
    vm.submit(MutationSpec("bdmr_aux","support_reply",input=JSONObject().put("ticket_id",ticket.id).put("status","CLOSED").put("message","").toString()))
}

/**
 * Hides the close dialog without sending anything.
 */
private fun dismissClose(closeConfirm:MutableState<Boolean>) {
    closeConfirm.value=false
}

@Composable
private fun MessageCard(message:SupportMessage,timezone:String?) = BharatiCard(color=if(message.role=="admin")paleGreen else paper){
    // Admin senders are prefixed with "Dispatch"; other senders fall back to "You" when blank.
    Text(if(message.role=="admin")"Dispatch · ${message.sender}" else message.sender.ifBlank{"You"},style=MaterialTheme.typography.labelLarge,color=if(message.role=="admin")green else ink)
    Text(message.body,style=MaterialTheme.typography.bodyMedium)
    Text(localTime(message.createdAt,timezone),color=muted,style=MaterialTheme.typography.bodySmall)
}
