package com.ralsalio.deliverypartner.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.CashAccount

@Composable
fun CashScreen(state: AppState, vm: AppViewModel) {
    val load = state.cash
    val cash = load.data
    // Whether the cash handover sheet is shown.
    var declare by remember { mutableStateOf(false) }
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
            // Before the first load, the balance is null and the currency falls back to INR.
            item { CashSummaryCard(cash?.balanceMinor, cash?.currency ?: "INR") }
            item { SectionHeader("Ledger") }
            // The skeleton shows only on the first load. A refresh over an existing ledger keeps
            // the old rows on screen instead.
            if (load.loading && cash == null) {
                item {
                    Column(Modifier.fillMaxWidth().testTag("cashLedgerSkeleton"), verticalArrangement = Arrangement.spacedBy(Space.md)) {
                        repeat(3) { RecordRowSkeleton() }
                    }
                }
            }
            // If the load failed with no data, show a retry panel. If a ledger is already shown,
            // show a strip so the stale rows stay visible.
            if (load.error != null) item {
                if (cash == null) {
                    ErrorPanel(load.error, vm::refreshCash)
                } else {
                    InfoStrip("Last verified ledger · ${load.error}", isError = true)
                }
            }
            item {
                AnimatedVisibility(cash != null, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                    // This check is still needed because AnimatedVisibility keeps drawing its
                    // content through the exit animation after cash becomes null.
                    if (cash != null) InfoStrip("Showing the last verified ledger.")
                }
            }
            if (cash != null && cash.rows.isEmpty()) {
                item { EmptyState(Icons.Filled.AccountBalanceWallet, "No ledger entries yet", "Credits, holds, releases and reversals will appear here.") }
            }
            if (cash != null) {
                // Each recordId must be unique, because LazyColumn rejects duplicate keys.
                items(cash.rows, key = { it.recordId }) { row ->
                    LedgerRowItem(row, cash, state, cash.rows.indexOf(row))
                }
            }
        }
        ActionDock {
            // The button stays disabled until a ledger exists and while any refresh is running.
            PrimaryCta("Hand over cash", cash != null && !load.loading, { declare = true })
        }
    }
    // The sheet needs a non-null ledger, so it is drawn only while one is loaded.
    if (declare && cash != null) {
        HandoverSheet(state, cash, vm) { declare = false }
    }
}
