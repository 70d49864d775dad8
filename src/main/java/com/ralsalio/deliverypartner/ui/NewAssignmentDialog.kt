/*
 * Shows a modal alert for a NewAssignmentAlertEvent, using its delivery for the order id,
 * customer, a short locality line, a payment tag and an optional slot line. The confirm button
 * calls onViewAssignment. The Later button and a dismiss request both call onLater. The dialog
 * keeps no state, so the caller decides when to stop showing it.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ralsalio.deliverypartner.alerts.NewAssignmentAlertEvent

/**
 * Alert shown for a newly assigned delivery, offering to view it now or later.
 * Dismissing the dialog counts as "Later".
 */
@Composable
fun NewAssignmentDialog(
    event: NewAssignmentAlertEvent,
    onViewAssignment: () -> Unit,
    onLater: () -> Unit,
) {
    val job = event.delivery

    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            Button(
                onClick = onViewAssignment,
                modifier = Modifier
                    .heightIn(min = UiSize.button)
                    .testTag("view_new_assignment"),
            ) { Text("View Assignment") }
        },
        dismissButton = {
            TextButton(onClick = onLater, modifier = Modifier.testTag("later_new_assignment")) {
                Text("Later")
            }
        },
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Space.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null contentDescription, so it is decorative and the title text
                // carries the meaning.
                Surface(shape = controlShape, color = paleGreen) {
                    Icon(
                        Icons.Filled.Inventory2,
                        contentDescription = null,
                        tint = deepGreen,
                        modifier = Modifier.padding(Space.md),
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                    Text(
                        "New delivery assigned",
                        modifier = Modifier.testTag("new_assignment_title"),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        "Order #${job.id}",
                        color = deepGreen,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = Space.xs),
                verticalArrangement = Arrangement.spacedBy(Space.md),
            ) {
                Text(job.customer, style = MaterialTheme.typography.bodyLarge)
                // When the address yields no locality (fewer than two comma-separated parts), no
                // line is drawn.
                locality(job.address).takeIf { it.isNotBlank() }?.let {
                    Text(it, color = muted, style = MaterialTheme.typography.bodyMedium)
                }
                // Cash-on-delivery assignments show the amount to collect, when known.
                if (job.isCod) {
                    // The amount comes from expectedMinor formatted with the job's currency. When
                    // expectedMinor is null, the tag reads just "PAYMENT · COD". Only this branch
                    // marks the tag as highlighted.
                    val expected = job.expectedMinor?.let { CashText.format(it, job.currency) }
                    Tag(
                        text = if (expected != null) "PAYMENT · COD $expected" else "PAYMENT · COD",
                        highlighted = true,
                    )
                } else {
                    // Non-COD jobs show paymentLabel in a plain, non-highlighted tag.
                    Tag(text = "PAYMENT · ${job.paymentLabel}")
                }
                // The slot line is skipped when slot is null, short is null, or the text is blank.
                job.slot?.short?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        "Delivery slot · $it",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * Splits on commas, trims each part and drops blank parts. It keeps at most the last four parts,
 * drops the final one, joins the rest with " · " and cuts the result to 80 characters. For
 * example, "12 Main St, Flat 3, Riverside, Springfield, 560001" gives "Flat 3 · Riverside ·
 * Springfield", and "Riverside, 560001" gives "Riverside".
 */
private fun locality(fullAddress: String): String {
    val parts = fullAddress.split(',').map { it.trim() }.filter { it.isNotBlank() }
    // A single part would be dropped entirely by dropLast, so this returns an empty string early
    // instead.
    if (parts.size < 2) return ""
    return parts.takeLast(4).dropLast(1).joinToString(" · ").take(80)
}
