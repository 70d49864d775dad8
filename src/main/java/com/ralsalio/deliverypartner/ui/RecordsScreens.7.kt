package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.SupportPage

@Composable
private fun WalletScreen(load: Load, vm: AppViewModel) {
    ListScreen(vm, "Wallet", subtitle = "Ledger", active = load, keywords = true, extraItems = 4,
        onActive = vm::wallet, onQuery = {}, onRefresh = vm::wallet) { wallet ->
        if (wallet.data == null) items(3) { Skeleton(lines = if (it == 0) 1 else 2) } else {
            val data = wallet.data
            items(listOf(data.account.currentBalance, data.account.pendingBalance, data.account.lifetimeEarnings)) {
                Panel(padding = Space.md, raised = true, x = null) {
                    Text("Balance", style = Type.Label, color = MutedText)
                    Text(amount(it), style = Type.Value)
                }
            }
            // Keying by id keeps each row's state with its entry when pages change; Compose
            // rejects duplicate keys in one list.
            items(data.entries.items, key = { it.id }) { item ->
                BaseLine(item.createdAt, item.description, "Reference: ${item.reference}", item.amount, "Balance: ${item.balanceAfter}", null, null, TxnColor(item.category))
            }
            // Paging is disabled while a load is running, so a second page request cannot start
            // before the current one finishes.
            item { PageControls(data.entries, vm::walletPage, !wallet.loading) }
        }
    }
}

@Composable
private fun DiagnosticsScreen(load: Load, vm: AppViewModel) {
    ListScreen(vm, "Diagnostics", subtitle = "Connection and refresh", active = load, onActive = vm::diagnostics, onQuery = {}, onRefresh = vm::diagnostics) { diagnostics ->
        if (diagnostics.data == null) items(4) { Skeleton(lines = if (it == 0) 1 else 2) } else {
            val data = diagnostics.data
            // Each pair is value to label: the first item is the shown value, the second its
            // caption.
            items(listOf(data.readiness to data.message, data.freshness.label to "Data freshness", data.outbox.recoveryLabel to "Saved updates")) {
                Panel(padding = Space.md, raised = true, x = null) {
                    Text(it.second, style = Type.Label, color = MutedText)
                    // Underscores become spaces so enum-style values read as words; for example
                    // "A_B" shows as "A B".
                    Text(it.first.replace('_', ' '), style = Type.Value)
                }
            }
        }
    }
}

@Composable
private fun SupportScreen(load: Load, vm: AppViewModel, active: Boolean) {
    ListScreen(vm, "Help", subtitle = "Support", active = load, filters = true, extraItems = 4,
        onActive = vm::support, onQuery = {}, onRefresh = vm::support) {
        item {
            Box(Modifier.padding(top = Space.md)) {
                SectionTitle("Your requests") {
                    (load.data as SupportPage?)?.let { Tag("${it.openCount} open") }
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // An empty filter means all requests; "ACTIVE" is the value for the Open option.
                FilterOption(!active, "All") { vm.filterSupport("") }
                FilterOption(active, "Open") { vm.filterSupport("ACTIVE") }
            }
        }
        // Without data the error can be retried; with data the last error is shown next to the cached list.
        item {
            if (load.data == null) ErrorPanel(load.error, vm::support)
            else InfoStrip("Last verified support \u00b7 ${load.error}", true)
        }
        // Casting once here lets the list and the page controls share one snapshot of the loaded
        // page; until it arrives, three placeholder rows hold the space.
        val support = load.data as SupportPage?
        if (support == null) items(3) { Skeleton(lines = if (it == 0) 1 else 2) } else {
            items(support.page.items, key = { it.id }) {
                BaseLine(it.category, it.subject, null, ticketAge(it.createdAt), it.lastUpdate, null, it.status, StatusColor(it.status))
            }
            item { PageControls(support.page, { vm.supportPage(it) }, !load.loading) }
        }
    }
}
