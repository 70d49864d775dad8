package com.ralsalio.deliverypartner.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.ExternalLinks
import com.ralsalio.deliverypartner.data.actionLabel
import com.ralsalio.deliverypartner.data.stateLabel

/**
 * The call control is an icon without text, so this description is what screen readers announce.
 */
private fun markCallCustomer(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Call customer"
}

private fun dialCustomer(context: Context, job: Delivery) = openExternal(context, ExternalLinks.safeTel(job.phone))

@Composable
private fun LazyItemScope.PaymentSummaryItem(
    job: Delivery
) {
    PaymentSummaryCard(job)
}

@Composable
private fun LazyItemScope.CustomerNoteItem(
    job: Delivery
) {
    BharatiCard {
        CustomerNoteContent(job)
    }
}

@Composable
private fun ColumnScope.CustomerNoteContent(
    job: Delivery
) {
    SectionTitle("Customer note")
    Text(job.instructions, style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun LazyItemScope.ParcelDisclosureItem(
    job: Delivery
) {
    ParcelDisclosure(job)
}

@Composable
private fun LazyItemScope.ExceptionStateItem(
    job: Delivery
) {
    InfoStrip(
        message = job.exception.stateLabel(),
        danger = true
    )
}

@Composable
private fun LazyItemScope.SynchronizationStateItem(
    job: Delivery
) {
    // Synchronization failures append a recovery hint, because the partner cannot resolve them
    // from this screen.
    InfoStrip(
        message = "${job.synchronization.stateLabel()}. Refresh or contact dispatch.",
        danger = true
    )
}

@Composable
private fun ColumnScope.ActionDock(
    op: String?,
    job: Delivery,
    vm: AppViewModel,
    enabled: Boolean,
    state: AppState,
    actionState: MutableState<String?>,
    problemState: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (op != null) {
            val presentationReady = job.canPresent(op)
            val label = when {
                // packingReady is nullable, so only an explicit true shows "Waiting for
                // readiness"; false or null both show "Waiting for packing".
                !presentationReady -> if (job.packingReady == true) {
                    "Waiting for readiness"
                } else {
                    "Waiting for packing"
                }
                // For cash collection the label carries the expected amount, so the partner sees
                // the sum before recording it.
                op == "collect" -> "Record COD · ${CashText.format(job.expectedMinor, job.currency)}"
                else -> op.actionLabel()
            }
            // The button stays disabled until canPresent(op) holds, even when the caller passes
            // enabled = true.
            PrimaryButton(
                text = label,
                onClick = { runPrimaryAction(vm, op, actionState) },
                enabled = enabled && presentationReady,
                loading = state.busy,
                modifier = Modifier
                    .weight(1f)
                    .testTag("delivery_primary")
            )
        } else {
            // With no pending operation, the button reloads the current job, and it is disabled
            // once the job is DELIVERED.
            PrimaryButton(
                text = if (job.state == "DELIVERED") "Completed" else "Check delivery status",
                onClick = vm::loadCurrent,
                enabled = job.state != "DELIVERED",
                icon = Glyph.Refresh,
                modifier = Modifier.weight(1f)
            )
        }
        // The problem toggle is disabled while a request is in flight, matching the primary
        // button's loading state.
        OutlinedIconButton(
            onClick = { toggleProblem(problemState) },
            enabled = !state.busy,
            shape = controlShape,
            border = BorderStroke(Space.hairline, line),
            modifier = Modifier
                .size(UiSize.button)
                .semantics { markActionSemantics(this) }
        ) { Icon(Glyph.Problem, null) }
    }
}
