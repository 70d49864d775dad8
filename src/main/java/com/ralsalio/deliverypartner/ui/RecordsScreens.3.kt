package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.CashAccount
import com.ralsalio.deliverypartner.data.LedgerRow
import com.ralsalio.deliverypartner.data.Money

@Composable
private fun LazyItemScope.ledgerActivityItem(cash: CashAccount?) {
    Box(Modifier.padding(top = Space.md)) {
        SectionTitle("Ledger activity", trailing = { cashCountTag(cash) })
    }
}

@Composable
private fun cashCountTag(cash: CashAccount?) {
    // With no account, no tag is shown at all rather than a zero count.
    if (cash == null) return
    Tag(cash.rows.size.toString())
}

private fun ledgerRowKey(row: LedgerRow) = row.id

@Composable
private fun ColumnScope.declareCashAction(
    vm: AppViewModel,
    load: Load,
    state: com.ralsalio.deliverypartner.AppState,
    cash: CashAccount?,
    declared: MutableState<Boolean>,
) {
    // A handover needs a positive balance and at least one collection to hand over.
    val actionable = load.actionable && !state.offline && !state.busy && state.pending == null &&
        (cash?.balanceMinor ?: 0L) > 0L && !cash?.collections.isNullOrEmpty()
    // A null account counts as a zero balance and a null collections list as empty, so the button
    // stays disabled until both are present and non-empty.
    PrimaryButton(
        "Declare cash handover",
        onClick = remember(vm) {
            {
                // The operation error is cleared before the flag is set, so the sheet opens with
                // no earlier error in state.
                vm.clearOperationError()
                setCashDeclared(declared, true)
            }
        },
        enabled = actionable,
        icon = Glyph.Cash,
    )
}

private fun onDeclareDismiss(declared: MutableState<Boolean>) = setCashDeclared(declared, false)

@Composable
private fun HandoverSheet(
    state: com.ralsalio.deliverypartner.AppState,
    cash: CashAccount?,
    vm: AppViewModel,
    onDismiss: () -> Unit,
) {
    // These remembers have no keys, so the typed amount, reason, acknowledgement and selected
    // collections persist across recompositions and start empty each time the sheet enters
    // composition.
    val amount = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val acknowledged = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val choosing = remember { mutableStateOf(false) }
    // Dismiss once a new success is recorded after the sheet was opened.
    val doneSerial = remember { state.successSerial }
    // This effect also runs on first composition, when the serial still equals the snapshot, so it
    // only dismisses after a later success.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > doneSerial) onDismiss()
    }
    // The amount is parsed from the raw field text on every recomposition.
    val amountMinor = Money.parseMinor(amount.amount)
    BharatiSheet(
        title = "Declare handover",
        busy = state.busy,
        onDismiss = onDismiss,
        body = {
            handoverSheetBody(
                cash, state, vm, amountMinor, onDismiss,
                amount, choosing, selected, reason, acknowledged,
            )
        },
    )
}

// Accessors for the handover sheet's form state.
private var MutableState<String>.amount: String
    get() = handoverAmount()
    set(value) {
        setHandoverAmount(value)
    }

private fun MutableState<String>.handoverAmount(): String = value

private fun MutableState<String>.setHandoverAmount(value: String) {
    this.value = value
}

private val MutableState<String>.reason: String
    get() = handoverReason()

private fun MutableState<String>.handoverReason(): String = value

private fun MutableState<String>.setHandoverReason(value: String) {
    this.value = value
}

private var MutableState<Boolean>.acknowledged: Boolean
    get() = handoverAcknowledged()
    set(value) {
        setHandoverAcknowledged(value)
    }

private fun MutableState<Boolean>.handoverAcknowledged(): Boolean = value

private fun MutableState<Boolean>.setHandoverAcknowledged(value: Boolean) {
    this.value = value
}

private val MutableState<Set<Long>>.selected: Set<Long>
    get() = handoverSelected()

private fun MutableState<Set<Long>>.handoverSelected(): Set<Long> = value

private var MutableState<Boolean>.choosing: Boolean
    get() = isChoosing()
    set(value) {
        setChoosing(value)
    }

private fun MutableState<Boolean>.isChoosing(): Boolean = value

private fun MutableState<Boolean>.setChoosing(value: Boolean) {
    this.value = value
}
