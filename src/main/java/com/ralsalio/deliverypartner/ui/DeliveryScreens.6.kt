package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.EXCEPTION_CODES
import com.ralsalio.deliverypartner.data.MutationSpec
import com.ralsalio.deliverypartner.data.stateLabel
import org.json.JSONObject

@Composable
fun DeliveryActionSheet(
    job: Delivery,
    entries: List<LocalEntry>,
    vm: AppViewModel,
    onBusyChange: (Boolean) -> Unit,
    dismiss: () -> Unit,
    sheetState: SheetState
) {
    val activeStatus = statusLabelFor("active")
    val completedStatus = statusLabelFor("delivered")
    val pendingStatus = statusLabelFor("pending")
    // A queued local entry for this job blocks every further action until it syncs, so only one
    // command per job is waiting at a time.
    val hasPendingSameJob = entries.any { it.target == job.id && it.state == "pending" }
    val terminalNow = job.status == "delivered" || job.status == "rejected" || job.status == "cancelled"
    val deliveredNow = job.status == "delivered"
    val cashDue = job.expectedMinor > 0L
    val cannotMutate = deliveredNow || hasPendingSameJob
    // Keying on job.id resets all form state when the sheet is shown for a different job.
    var amount by remember(job.id) { mutableStateOf(if (cashDue) CashText.field(job.paidMinor) else "") }
    var reason by remember(job.id) { mutableStateOf("") }
    var note by remember(job.id) { mutableStateOf("") }
    var code by remember(job.id) { mutableStateOf("CUSTOMER_CONTACT_FAILED") }
    var categoryMenu by remember(job.id) { mutableStateOf(false) }
    val payableMinor = CashText.parse(amount)
    // A discrepancy needs a parseable amount. Unparseable input is flagged by the amount field
    // instead of asking for a reason.
    val discrepancy = cashDue && payableMinor >= 0L && payableMinor != job.expectedMinor
    // When the amounts differ, a reason of at least 10 trimmed characters is needed before the
    // amount can be recorded.
    val collectReasonOk = deliveredNow || !discrepancy || reason.trim().length >= 10
    var acknowledged by remember(job.id) { mutableStateOf(false) }
    val ackOk = deliveredNow || acknowledged
    // && binds tighter than ||, so this reads cannotMutate || (payableMinor >= 0 &&
    // collectReasonOk).
    val collectOk = cannotMutate || payableMinor >= 0L && collectReasonOk
    // Same precedence: cannotMutate || (ackOk && collectOk). The editing controls are only shown
    // when cannotMutate is false, so there the button depends on the acknowledgement and the
    // amount.
    val canDeliver = cannotMutate || ackOk && collectOk
    // Builds the command payload for the given operation and queues it.
    val execute: (String) -> Unit = { op ->
        val input = JSONObject().put("version", job.version)
        when (op) {
            "return_request" -> input.put("reason", reason.trim()).put("reason_code", code)
            "reschedule_request" -> input.put("reason", reason.trim()).put("reason_code", code)
            "reject" -> input.put("reason", reason.trim())
            "fail" -> input.put("reason", reason.trim()).put("reason_code", code)
            "collect" -> {
                input.put("amount", amount.trim())
                // A reason is only sent when the amount differs from the expected one.
                if (discrepancy) input.put("reason", reason.trim())
            }
            "deliver" -> input.put("confirm_delivery", true)
                .put("confirmation_ack", "CONFIRMED")
                .put("confirmation_note", note.trim())
        }
        vm.submit(MutationSpec("bdmr_command", op, job.id, input.toString()))
    }
    RemoteSheet(vm, dismiss, sheetState) {
        // Only the last six characters of the id are shown.
        Text("Job #${job.id.toString().takeLast(6)}", style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
        if (deliveredNow) {
            StatusLine(success = { it == completedStatus }, message = stateLabel(job.status), title = "This delivery is completed. No further changes are available.")
        } else if (hasPendingSameJob) {
            StatusLine(success = { it == pendingStatus }, message = stateLabel("pending"), title = "Waiting for sync before any update to this delivery.")
        } else {
            StatusLine(success = { it == activeStatus }, message = stateLabel(job.status), title = "This delivery can be updated when it is needed.")
            Text("Your updates are saved on this device until they sync.", style = MaterialTheme.typography.bodyMedium)
        }

if (!terminalNow && !hasPendingSameJob) {
            if (cashDue) {
                BharatiCard {
                    Text("Expected COD", color = warningInk, style = MaterialTheme.typography.labelMedium)
                    Text(
                        CashText.format(job.expectedMinor, job.currency),
                        color = warningInk,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
                DaxTextField(
                    amount,
                    { amount = it.take(13) },
                    "Amount received",
                    enabled = !busy,
                    error = Errs.amount.takeIf { amount.isNotBlank() && CashText.parse(amount) < 0 },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    supportingText = "${job.currency} received from the customer."
                )
                if (discrepancy) {
                    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                        // This field and "Exception details" share the same reason state, so text
                        // typed in one shows up in the other. Their caps differ: 500 here and 1000
                        // there.
                        DaxTextField(
                            reason,
                            { reason = it.take(500) },
                            "Difference reason",
                            enabled = !busy,
                            error = Errs.reason.takeIf { discrepancy && reason.trim().isNotEmpty() && !collectReasonOk },
                            modifier = Modifier,
                            supportingText = "Required when cash received differs from expected."
                        )
                    }
                }
                val canParseAmount = payableMinor >= 0L
                TextButton(
                    onClick = { execute("collect") },
                    enabled = !busy && canParseAmount && collectReasonOk,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier.height(UiSize.field).semantics {
                        contentDescription = "Record ${CashText.format(payableMinor, job.currency)}"
                    }
                ) {
                    Text("Record ${if (canParseAmount) CashText.format(payableMinor, job.currency) else "received amount"}")
                }
            }
            ConsentCheck(acknowledged, { acknowledged = it }, "I confirm this delivery is complete and the customer did not raise a problem.", !busy)
            DaxTextField(note, { note = it.take(250) }, "Handover note (optional)", enabled = !busy, supportingText = "Leave empty if there is nothing to add.")
            DaxPrimaryButton("Confirm delivery", canDeliver) { execute("deliver") }
            DaxDualSecondary("Return to hub", "Return job", enabled = !busy) { execute("return_request") }
            DaxDualSecondary("Reject delivery", "Reject with reason", enabled = !busy) { execute("reject") }
            // This shows up when the delivery is acknowledged but is still blocked by the amount
            // or the missing difference reason.
            if (ackOk && !collectOk) Text(Errs.amount, color = errorRed, style = MaterialTheme.typography.bodyMedium)
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Text("Exception category", style = MaterialTheme.typography.labelLarge)
                Box {
                    OutlinedButton(onClick = { categoryMenu = true }, enabled = !busy) { Text(stateLabel(code)) }
                    DropdownMenu(categoryMenu, onDismissRequest = { categoryMenu = false }) {
                        for (c in EXCEPTION_CODES) {
                            DropdownMenuItem(
                                text = { Text(stateLabel(c)) },
                                onClick = {
                                    code = c
                                    categoryMenu = false
                                }
                            )
                        }
                    }
                }
            }
            DaxTextField(
                reason,
                { reason = it.take(1000) },
                "Exception details",
                enabled = !busy,
                singleLine = false,
                maxLines = 4,
                supportingText = "Describe what prevented completion."
            )
            DaxPrimaryButton("Mark failed", !busy) { execute("fail") }
        } else {
            Text(if (hasPendingSameJob) "Wait for this item to sync before another update is available." else "No updates are open for this delivery.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun ConsentCheck(checked: Boolean, onChange: (Boolean) -> Unit, text: String, enabled: Boolean = true) {
    // The whole row handles the toggle and has the checkbox role. The Checkbox has a null callback
    // so a tap is not handled twice.
    Row(
        Modifier.fillMaxWidth().heightIn(min = UiSize.field).toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.CenterVertically
    ) { Checkbox(checked, null, enabled = enabled); Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium) }
}

object CashText {
    fun parse(raw: String): Long {
        val text = raw.trim()
        // Anything other than digits with at most two decimals returns -1, so a negative result
        // always means "not a valid amount", never a negative sum.
        if (!text.matches(Regex("""\d*(\.\d{0,2})?"""))) return -1L
        if (text.isEmpty() || text == ".") return -1L
        val fields = text.split('.')
        // The whole part is scaled to minor units and the decimals are added. ".5" gives 0 * 100 +
        // 50 = 50, and "12.05" gives 1205.
        return fields[0].ifEmpty { "0" }.toLong() * 100L + when (fields.size) {
            1 -> 0L
            // A single decimal digit counts as tenths, so "12.5" becomes 1250 and not 1205.
            2 -> fields[1].padEnd(2, '0').toLong()
            else -> return -1L
        }
    }

    /**
     * Zero or negative gives an empty string, so a job with nothing paid yet opens with a blank
     * amount field. For example, 1205 becomes "12.05".
     */
    fun field(minor: Long): String = if (minor <= 0L) "" else "${minor / 100L}.${(minor % 100L).toString().padStart(2, '0')}"
    /**
     * The sign is written before the currency and the digits use the absolute value, so -1205 with
     * "inr" becomes "-INR 12.05".
     */
    fun format(minor: Long, currency: String): String = "${if (minor < 0) "-" else ""}${currency.uppercase()} ${field(kotlin.math.abs(minor))}"
}
