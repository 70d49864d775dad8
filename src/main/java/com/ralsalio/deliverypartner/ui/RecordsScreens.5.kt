package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.AlertPage
import com.ralsalio.deliverypartner.data.RiderAlert

// List content of the alerts screen:
// the header, filter row, status strip, empty state, pager and the alert rows.
private fun LazyListScope.alertsListContent(
    load: Load<AlertPage>,
    vm: AppViewModel,
    state: AppState,
    unread: Boolean,
    open: (RiderAlert) -> Unit,
) {
    item { AlertsHeader(load, vm, state) }
    item { AlertsFilterRow(unread, vm) }
    // The placeholder appears only before the first page arrives; a reload over existing data
    // keeps the old rows on screen.
    if (load.loading && load.data == null) item { LoadingPlaceholder() }
    load.error?.let { item { AlertsErrorStrip(load, vm) } }
    load.data?.let { alerts ->
        if (alerts.page.rows.isEmpty()) {
            item {
                AlertsEmptyState(unread)
            }
        }
        // Keys must be unique, since duplicate alert ids make the lazy list throw; stable keys
        // keep row state across reloads.
        items(alerts.page.rows, key = { it.id }) { alert -> alertRow(alert, state, open) }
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
        // remember(vm) keeps one lambda instance across recompositions.
        val markAll = remember(vm) { { vm.markAllRead() } }
        // Disabled when nothing is unread, when the count is still unknown, or when offline.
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
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        val showAll = remember(vm) { { vm.filterAlerts(false) } }
        FilterOption(!unread, "All", onClick = showAll)
        val showUnread = remember(vm) { { vm.filterAlerts(true) } }
        FilterOption(unread, "Unread", onClick = showUnread)
    }
}

@Composable
private fun LazyItemScope.AlertsErrorStrip(load: Load<AlertPage>, vm: AppViewModel) {
    // With no rows to show, the error gets a full panel with retry; if earlier rows exist they
    // stay visible and only a strip marks them as last verified.
    if (load.data == null) {
        val retry = remember(vm) { vm::reload }
        ErrorPanel(load.error, retry)
    } else {
        InfoStrip("Last verified alerts · ${load.error}", true)
    }
}

@Composable
private fun LazyItemScope.AlertsEmptyState(unread: Boolean) {
    EmptyStateCard(
        if (unread) "You're all caught up" else "No alerts yet",
        "Dispatch updates appear here.",
        Glyph.Alerts,
    )
}

@Composable
private fun LazyItemScope.AlertsPager(alerts: AlertPage, vm: AppViewModel, load: Load<AlertPage>) {
    // Page changes are blocked while any load is in progress.
    PageControls(
        page = alerts.page,
        onPage = remember(vm) { { p: Int -> vm.alertsPage(p) } },
        enabled = !load.loading,
    )
}
