package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.CashAccount
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.RiderAlert

import org.json.JSONArray
import org.json.JSONObject

private fun setSelectedValue(selected: MutableState<Set<Long>>, set: Set<Long>) { selected.value = set }

private fun choosingValue(choosing: MutableState<Boolean>): Boolean = choosing.value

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
    KeyValue("Server cash balance", CashText.format(cash.balanceMinor, cash.currency))
    // Input is cut to 13 characters on every change, including pastes.
    BharatiField(amountValue(amount), { setAmountValue(amount, it.take(13)) }, Modifier.fillMaxWidth().testTag("handover_amount"), label = { Text("Amount to hand over") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), enabled = !state.busy && state.pending == null)
    // Hiding the list leaves the selection in place, so hidden selections are still submitted.
    TextButton({ setChoosingValue(choosing, !choosingValue(choosing)) }, Modifier.fillMaxWidth().heightIn(min = UiSize.touch)) { Text(if (choosingValue(choosing)) "Hide collection selection" else "Link specific collections · optional") }
    if (choosingValue(choosing)) {
        Text("Without a selection,the server allocates eligible collections.", color = muted, style = MaterialTheme.typography.bodySmall)
        cash.collections.forEach { row ->
            ConsentCheck(row.id in selectedValue(selected),{ checked -> val current = selectedValue(selected); setSelectedValue(selected,if(checked) current + row.id else current - row.id) },"#${row.orderId} · ${CashText.format(row.availableMinor,cash.currency)} available",!state.busy && state.pending == null)
        }
    }
    // The reason is capped at 500 characters.
    BharatiField(reasonValue(reason), { setReasonValue(reason, it.take(500)) }, Modifier.fillMaxWidth(), label = { Text("Reason or reference") }, lines = 2, enabled = !state.busy && state.pending == null)
    ConsentCheck(acknowledgedValue(acknowledged), { setAcknowledgedValue(acknowledged, it) }, "I physically handed this cash to dispatch.", !state.busy && state.pending == null)
    InfoStrip("Cash held changes only after admin acknowledgement.", true)
    state.operationError?.let { InfoStrip(text = it, error = true) }
    // While a request is pending, the inputs are disabled and only a retry of that request is
    // offered, so its payload cannot differ from what the fields show.
    if (state.pending != null) {
        PrimaryButton("Retry original request safely", vm::retryPending, busy = state.busy)
    } else {
        // A null minor counts as zero, so the button stays disabled until the amount is positive,
        // acknowledged and online.
        PrimaryButton("Submit declaration", {
            // Ids are sorted so the same selection always serialises to the same payload. An empty
            // set sends an empty array, and the hint above says the server then allocates. Amount
            // and reason go out as trimmed text, not minor units.
            vm.submit(MutationSpec("bdmr_handover", "declare", payload = JSONObject().put("amount",amountValue(amount).trim()).put("reason",reasonValue(reason).trim()).put("collection_ids", JSONArray(selectedValue(selected).sorted())).toString()))
        }, enabled = (minor ?: 0) > 0 && acknowledgedValue(acknowledged) && !state.offline,busy = state.busy)
    }
    // Close stays enabled while a request is pending and is only blocked while busy.
    TextButton(dismiss,Modifier.fillMaxWidth().heightIn(min=UiSize.touch),enabled=!state.busy){Text("Close")}
}

@Composable
fun AlertsScreen(state: AppState, vm: AppViewModel, open: (RiderAlert) -> Unit) {
    val alerts = state.alerts
    val unreadOnly = state.alertsUnreadOnly
    LazyColumn(Modifier.fillMaxSize().testTag("alerts_screen"),contentPadding=PaddingValues(Space.lg),verticalArrangement=Arrangement.spacedBy(Space.md)){
        alertsContent(alerts, vm, state, unreadOnly, open, this)
    }
}
