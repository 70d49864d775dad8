package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.Money
import com.ralsalio.deliverypartner.data.PayEst
import com.ralsalio.deliverypartner.data.actionLabel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeliveryActionSheet(op: String, job: Delivery, state: AppState, vm: AppViewModel, dismiss: () -> Unit) {
    // Pre-filled with the expected amount as a decimal string, or empty when it is unknown. The
    // deliver view shows it read-only only when it is non-empty.
    var amount by remember { mutableStateOf(job.expectedMinor?.let(Money::decimal) ?: "") }
    var reason by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var acknowledged by remember { mutableStateOf(false) }
    // "CUSTOMER_RESCHEDULE" only appears in the reschedule list, so other operations start from
    // "CUSTOMER_UNAVAILABLE".
    var reasonCode by remember { mutableStateOf(if (op == "reschedule_request") "CUSTOMER_RESCHEDULE" else "CUSTOMER_UNAVAILABLE") }
    var collectionMenu by remember { mutableStateOf(false) }
    // Captured once when the sheet opens, so a success recorded before opening never closes it;
    // only a later increment does.
    val successBaseline = remember { state.successSerial }
    // Close the sheet once an action has succeeded after it was opened.
    LaunchedEffect(state.successSerial) { if (state.successSerial > successBaseline) dismiss() }
    // Only these operations show the reason picker and the required reason note.
    val requiresReason = op in setOf("reject", "fail", "reschedule_request", "return_request")
    val amountMinor = Money.parseMinor(amount)
    // Also true when the text does not parse (null against a known amount), so an unparsable entry
    // counts as a mismatch and raises the photo requirement.
    val amountMismatch = amountMinor != job.expectedMinor
    // For "collect", submission needs a parsed amount, a known expected amount and the checkbox; a
    // mismatched amount additionally needs a reason of at least 8 trimmed characters.
    val canSubmit = when (op) {
        "collect" -> amountMinor != null && job.expectedMinor != null && acknowledged && (!amountMismatch || reason.trim().length >= 8)
        "deliver" -> acknowledged
        else -> !requiresReason || reason.trim().length >= 8
    }
    BharatiSheet(actionLabel(op), "Order #${job.id} · ${job.customer}", state.busy, dismiss) {
        Card(shape = RoundedCornerShape(10.dp), colors = CardDefaults.cardColors(containerColor = BharatiTheme.colors.g4), modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(10.dp)) { BharatiText("CUSTOMER LOCATION", size = 11, weight = FontWeight.SemiBold, color = BharatiTheme.colors.g2); BharatiSpacer(4); BharatiText(job.address, weight = FontWeight.SemiBold); val locationLabel = job.addressType ?: "Customer"; BharatiText(listOfNotNull(locationLabel, job.addressLandmark).joinToString(" · "), color = BharatiTheme.colors.g2, maxLines = 2) }
        }
        BharatiButton("Navigate to customer", onClick = { vm.navigateTo(job) }, fullWidth = true, variant = ButtonVariant.Outline, height = 44.dp)
        BharatiSpacer(14)
        when {
            state.location == null -> Warn("Location permission required. Enable location access to confirm the delivery location.")
            state.locationStale -> Warn("Current location required. Refresh location to verify the delivery location.")
        }
        BharatiSpacer(14)
        when (op) {
            "collect" -> {
                val cashLabel = when (job.est) { PayEst.UPI -> "UPI due"; PayEst.CARD -> "Card due"; PayEst.COD -> "Cash due"; PayEst.PAID -> "Paid"; null -> job.payment; else -> "Collection" }
                // The field is dimmed when no expected amount is known.
                BharatiInput(cashLabel, amount, { amount = it }, placeholder = job.expectedMinor?.let { "Expected ₹ ${Money.decimal(it)}" } ?: "Enter amount collected", keyboardType = KeyboardType.Decimal, modifier = Modifier.fillMaxWidth().alpha(if (job.expectedMinor == null) 0.62f else 1f))
                if (job.expectedMinor == null) Warn("Order amount is unavailable. Contact support before confirming collection.")
                BharatiInput("Note (Optional)", note, { note = it }, placeholder = "Add note")
            }
            "deliver" -> {
                // Prefers the scan type, then the app payment method, then the order's payment
                // field.
                val method = job.appScanType ?: job.appPaymentMethod ?: job.payment
                BharatiInput("Payment method", methodLabel(method), onChange = {}, placeholder = "", enabled = false, modifier = Modifier.fillMaxWidth())
                if (!amount.isEmpty()) BharatiInput("Amount", "₹$amount", onChange = {}, placeholder = "", enabled = false, modifier = Modifier.fillMaxWidth())
            }
            else -> if (requiresReason) {
                val reasonCategories = buildList {
                    add("CUSTOMER_UNAVAILABLE" to "Customer unavailable")
                    add("WRONG_ADDRESS" to "Address issue")
                    add("CUSTOMER_DECLINED" to "Customer refused order")
                    add("DAMAGED_ITEM" to "Item damaged")
                    add("PAYMENT_UNRESOLVED" to "Payment unresolved")
                    if (op == "reschedule_request") add("CUSTOMER_RESCHEDULE" to "Reschedule requested")
                }
                Box(Modifier.fillMaxWidth()) {
                    // Falls back to the raw code if it has no label in the current list.
                    BharatiInput("Reason category", reasonCategories.firstOrNull { it.first == reasonCode }?.second ?: reasonCode, {}, readOnly = true, modifier = Modifier.fillMaxWidth(), trailingIcon = { IconButton(onClick = { collectionMenu = true }) { Icon(Icons.Filled.ArrowDropDown, contentDescription = "Select reason category") } })
                    // Forces a font scale of 1 while keeping the screen density, so menu items do
                    // not grow with the system font size.
                    CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, fontScale = 1f)) { DropdownMenu(expanded = collectionMenu, onDismissRequest = { collectionMenu = false }) { reasonCategories.forEach { entry -> DropdownMenuItem(text = { BharatiText(entry.second, weight = FontWeight.Normal) }, onClick = { reasonCode = entry.first; collectionMenu = false }) } } }
                }
                BharatiInput("Reason note *", reason, { reason = it }, placeholder = "Minimum 8 characters", minLines = 2, maxLines = 3, isError = reason.isNotEmpty() && reason.trim().length < 8, supportingText = if (reason.isEmpty()) "This reason will be shared with support." else if (reason.trim().length < 8) "Reason note must be at least 8 characters." else null)
            } else {
                BharatiInput("Note (Optional)", note, { note = it }, placeholder = "Add delivery note", minLines = 2, maxLines = 3)
            }
        }
        // Collection and delivery must be explicitly confirmed before submitting.
        if (op == "collect" || op == "deliver") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = acknowledged, onCheckedChange = { acknowledged = it })
                BharatiText("I confirm the details above are correct.")
            }
        }
        // Set by the photo zone's validation callback and checked when enabling the submit button,
        // so an invalid or missing handoff photo blocks submission.
        var handoffRequired by remember { mutableStateOf(false) }
        if (op == "collect" && amountMismatch) {
            Warn("The collected amount differs from the order amount. One photo of the handed-over cash is required for audit review.")
            BharatiSpacer(10)
            PhotoUploadZone(required = true, valueNamed = state.handoffPhotoName, hasPdfProof = state.handoffProofReceived, supportingText = "Image only (PNG, JPEG, HEIC) · max 10 MB", onPick = {}, onChange = vm::updateHandoffPhoto, onError = vm::reportHandoffPhotoError, onValidationChange = { invalid -> handoffRequired = invalid })
        }
        NoticeNote("DPDP: Order details are used only for delivery, support, and operational oversight.")
        BharatiSpacer(18)
        // Submission is also blocked while busy and while the location is missing or stale,
        // matching the warnings shown above.
        BharatiButton(when (op) { "reject" -> "Reject order"; "fail" -> "Mark as failed"; "deliver" -> "Mark Delivered"; "collect" -> "Confirm collection" ; "return_request" -> "Request return" ; else -> "Request reschedule" }, onClick = {
            when (op) {
                "collect" -> {
                    // Leaves the click handler without submitting when the entered amount does not
                    // parse.
                    val confirmedAmount = amountMinor ?: return@BharatiButton
                    // The reason is sent only when the amount differs and the note has at least 8
                    // characters. Otherwise it is null. The currency exponent comes from the
                    // order, not from the input.
                    vm.outcome("collect", reason = reason.trim().takeIf { it.length >= 8 && amountMismatch }, confirmedAmountMinor = confirmedAmount, confirmedCurrencyExponent = job.expectedCurrencyExponent, note = note.trim().ifEmpty { null })
                }
                "deliver" -> vm.outcome("deliver")
                "reschedule_request" -> vm.outcome(op, reason = reason.trim(), reasonCode = reasonCode)
                "reject", "fail", "return_request" -> vm.outcome(op, reason = reason.trim(), reasonCode = reasonCode)
                else -> vm.outcome(op, reason = reason.trim())
            }
        }, disabled = !canSubmit || handoffRequired || state.busy || state.location == null || state.locationStale, fullWidth = true, variant = if (op in setOf("reject", "fail")) ButtonVariant.Danger else ButtonVariant.Primary, height = 50.dp)
    }
}
