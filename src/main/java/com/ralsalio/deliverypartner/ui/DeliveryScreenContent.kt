/*
 * Draws a delivery job's card and the action sheet for one delivery operation, using state the
 * caller owns. The card shows the customer, the address with an expand toggle, the slot, and
 * buttons for directions and calling. The sheet picks which fields to draw from the operation
 * string and the exception flag, binding each field to a draft MutableState. It then shows either
 * a retry button for a pending request or a primary button that routes to one of three private
 * helpers, each calling submitCommand. While state.busy is set or state.pending is non-null, the
 * input fields are disabled.
 */
package com.ralsalio.deliverypartner.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.EXCEPTION_CODES
import com.ralsalio.deliverypartner.data.ExternalLinks
import com.ralsalio.deliverypartner.data.actionLabel
import com.ralsalio.deliverypartner.data.stateLabel

// Card body of the delivery screen: customer, address with its expand toggle,
// slot details and the destination / call actions.
@Composable
internal fun ColumnScope.deliveryCardContent(
    job: Delivery,
    addressExpanded: MutableState<Boolean>,
    navigate: () -> Unit,
    context: Context
) {
    Text(job.customer, style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
        BIcon(Glyph.Pin, Modifier.size(UiSize.iconSmall), tint = green)
        // A blank address is replaced by a prompt to contact dispatch, but the toggle below still
        // checks the length of the raw job.address.
        val addressText = job.address.ifBlank { "Destination missing. Contact dispatch." }
        // When collapsed, the address shows at most three lines and ends in an ellipsis; when
        // expanded, maxLines is Int.MAX_VALUE, so the whole text shows.
        Text(
            text = addressText,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (addressExpanded.value) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis
        )
    }
    // The toggle only appears for raw addresses longer than 110 characters, so a 120-character
    // address gets it and a 100-character one does not. Clicking it flips the state the caller
    // owns.
    if (job.address.length > 110) {
        TextButton(
            onClick = { addressExpanded.value = !addressExpanded.value },
            modifier = Modifier.heightIn(min = UiSize.touch)
        ) { Text(if (addressExpanded.value) "Less address" else "Full address") }
    }
    // The slot's short text only shows when the slot is non-null and that text is not blank; the
    // slot note on the next line follows the same rule.
    job.slot?.short?.takeIf { it.isNotBlank() }?.let { slotText -> Text(slotText, color = muted, style = MaterialTheme.typography.bodySmall) }
    job.slot?.note?.takeIf { it.isNotBlank() }?.let { slotNote -> KeyValue("Slot note", slotNote) }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
        SecondaryButton("Destination", navigate, Glyph.Pin, modifier = Modifier.weight(1f))
        // safeNumber only decides whether the button is enabled. The click calls safeTel again and
        // opens the dial link only if the result is non-null.
        val safeNumber = ExternalLinks.safeTel(job.phone)
        OutlinedIconButton(
            onClick = { ExternalLinks.safeTel(job.phone)?.let { context.openExternal(ExternalLinks.dial(it)) } },
            enabled = safeNumber != null,
            modifier = Modifier.size(UiSize.touch).semantics {
                // The phone icon below has a null description, so this semantics label is what
                // accessibility services announce.
                contentDescription = "Call customer"
            },
            shape = controlShape,
            border = BorderStroke(Space.hairline, line)
        ) { BIcon(Glyph.Phone, null) }
    }
}

// Body of the delivery action sheet: the cash, delivery or exception fields for the
// chosen operation, followed by the primary action and the dismiss button.
@Composable
internal fun ColumnScope.deliveryActionSheetContent(
    operation: String,
    state: AppState,
    amount: Long?,
    requiresDiscrepancyReason: Boolean,
    job: Delivery,
    exception: Boolean,
    vm: AppViewModel,
    valid: Boolean,
    onDismiss: () -> Unit,
    amountDraft: MutableState<String>,
    reasonDraft: MutableState<String>,
    cashConfirmed: MutableState<Boolean>,
    noteDraft: MutableState<String>,
    codeDraft: MutableState<String>,
    codeMenuOpen: MutableState<Boolean>,
) {
    // collect and deliver are checked before exception, so those two operations never show the
    // exception fields. Any other operation with exception false falls through to a single
    // informational strip.
    when {
        operation == "collect" -> {
            BharatiCard(background = warningBg) {
                collectCardContent(job, this)
            }
            // The error only shows when the draft is non-blank and the caller's parsed amount is
            // null. An empty field is not marked as an error.
            BharatiField(
                value = amountDraft.value,
                onValueChange = { amountDraft.value = it },
                modifier = Modifier.fillMaxWidth().testTag("cod_amount"),
                label = { Text("Cash received in rupees") },
                enabled = !state.busy && state.pending == null,
                error = amountDraft.value.isNotBlank() && amount == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
            // The reason field only shows when the caller says the cash differs from the amount
            // due. Its text goes to confirmCash whether or not it is shown.
            if (requiresDiscrepancyReason) {
                BharatiField(
                    value = reasonDraft.value,
                    onValueChange = { reasonDraft.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Discrepancy reason") },
                    enabled = !state.busy && state.pending == null,
                    lines = 2,
                    supportingText = { Text("Required when the cash differs from the amount due.") },
                )
            }
            // cashConfirmed backs both this checkbox and the delivery checkbox, so its value
            // carries over if the same state is reused across operations.
            ConsentCheck(
                checked = cashConfirmed.value,
                onChange = { cashConfirmed.value = it },
                text = "I received this cash from the customer.",
                enabled = !state.busy && state.pending == null,
            )
            InfoStrip("Recording cash does not complete delivery.")
        }
        operation == "deliver" -> {
            KeyValue("Delivery address", job.address)
            Tag(job.paymentLabel, job.isCod)
            // This checkbox reuses cashConfirmed as the delivery confirmation. The sheet does not
            // read it to enable the button; that gate comes from the caller's valid flag.
            ConsentCheck(
                checked = cashConfirmed.value,
                onChange = { cashConfirmed.value = it },
                text = "I handed this order to the customer and confirm delivery.",
                enabled = !state.busy && state.pending == null,
            )
            BharatiField(
                noteDraft.value, { noteDraft.value = it }, Modifier.fillMaxWidth(),
                { Text("Note (optional)") }, enabled = !state.busy && state.pending == null, lines = 2,
            )
            InfoStrip("Your rider confirmation is permanent. No customer OTP.")
        }
        exception -> {
            // reject gets no code picker, but whatever codeDraft holds is still passed to
            // confirmFromSheet.
            if (operation != "reject") {
                Box(Modifier, Alignment.TopStart) {
                    SecondaryButton(
                        stateLabel(codeDraft.value),
                        { codeMenuOpen.value = true }, modifier = Modifier.fillMaxWidth(),
                    )
                    DropdownMenu(
                        expanded = codeMenuOpen.value,
                        onDismissRequest = { codeMenuOpen.value = false },
                    ) {
                        // The receiver is codeMenuOpen, so picking an item sets codeDraft and
                        // closes this menu.
                        codeMenuOpen.categoryMenuContent(codeDraft)
                    }
                }
            }
            // error is fixed to false; the only cue that details are needed is the supporting
            // text.
            BharatiField(
                reasonDraft.value, { reasonDraft.value = it }, Modifier.fillMaxWidth().testTag("exception_reason"),
                { Text("Details") }, enabled = !state.busy && state.pending == null, error = false, lines = 3,
                supportingText = { Text("Required") },
            )
            InfoStrip(
                if (operation == "reject") "Dispatch will assign another rider."
                else "This records an exception and stops the delivery leg.", true,
            )
        }
        else -> InfoStrip(
            when (operation) {
                "accept" -> "Accept this assignment to prepare for pickup."
                "pickup" -> "Confirm the packed parcel is now with you."
                else -> "Start when you leave for the customer."
            },
        )
    }
    // Any operation error shows under every branch, before the buttons.
    state.operationError?.let { InfoStrip(it, danger = true) }
    // While a request is pending, the retry button replaces the submit button and calls
    // vm.retryPending without reading any drafts. Unlike the submit button, it has no offline or
    // canPresent check.
    if (state.pending != null) {
        PrimaryButton(
            "Retry original request safely", vm::retryPending, loading = state.busy,
        )
    } else {
        // Submitting needs the caller's valid flag, a connection, and job.canPresent(operation).
        // deliver and collect get fixed labels, and every other operation takes its label from
        // actionLabel.
        PrimaryButton(
            label = when (operation) {
                "deliver" -> "Confirm & complete delivery"
                "collect" -> "Record cash received"
                else -> actionLabel(operation)
            },
            onClick = {
                when (operation) {
                    "collect" -> vm.confirmCash(job, amountDraft.value, requiresDiscrepancyReason, reasonDraft.value)
                    "deliver" -> vm.confirmDelivery(job, noteDraft.value)
                    else -> vm.confirmFromSheet(job, operation, codeDraft.value, reasonDraft.value)
                }
            },
            enabled = valid && !state.offline && job.canPresent(operation),
            loading = state.busy,
            modifier = Modifier.testTag("confirm_action"),
        )
    }
    // Cancel is only disabled while busy, so it can still be used while a request is pending.
    TextButton(onDismiss, Modifier.fillMaxWidth().heightIn(min = UiSize.touch), enabled = !state.busy) {
        Text("Cancel")
    }
}

// The cash the order expects, shown above the amount field.
@Composable
private fun collectCardContent(job: Delivery, card: ColumnScope) {
    Text("Expected COD", color = warningInk, style = MaterialTheme.typography.labelMedium)
    // expectedMinor is formatted together with the job's currency by CashText.format.
    Text(CashText.format(job.expectedMinor, job.currency), color = warningInk, style = MaterialTheme.typography.headlineMedium)
}

// One menu entry per exception code; picking one stores it and closes the menu.
@Composable
private fun MutableState<Boolean>.categoryMenuContent(code: MutableState<String>) {
    // Adds one item per code in EXCEPTION_CODES, in list order, each labelled through stateLabel.
    for (c in EXCEPTION_CODES) {
        DropdownMenuItem(text = { Text(stateLabel(c)) }, onClick = { code.value = c; value = false })
    }
}

// The sheet's submit actions; each sends the operation's command through submitCommand.
private fun AppViewModel.confirmCash(job: Delivery, amount: String, requiresReason: Boolean, reason: String) =
    submitCommand(this, job, "collect", amount, requiresReason, reason, "", "")

/**
 * All three helpers pass their values in the same order: amount, reason flag, reason, code, note.
 * Fields an operation does not use get an empty string or false, so delivery sends only its note.
 */
private fun AppViewModel.confirmDelivery(job: Delivery, note: String) =
    submitCommand(this, job, "deliver", "", false, "", "", note)

/**
 * Accept, pickup, start, reject and exception operations all come through here with the reason and
 * chosen code; the amount and note are left empty.
 */
private fun AppViewModel.confirmFromSheet(job: Delivery, operation: String, code: String, reason: String) =
    submitCommand(this, job, operation, "", false, reason, code, "")
