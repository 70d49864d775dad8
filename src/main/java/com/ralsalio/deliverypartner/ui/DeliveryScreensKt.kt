package com.ralsalio.deliverypartner.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.ExternalLinks

// Card body of the delivery screen: customer, address with its expand toggle,
// slot details and the destination / call actions.
@Composable
private fun ColumnScope.deliveryCardContent(
    job: Delivery,
    addressExpanded: MutableState<Boolean>,
    navigate: () -> Unit,
    context: Context
) {
    Text(job.customer, style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
        BIcon(Glyph.Pin, Modifier.size(UiSize.iconSmall), tint = green)
        // ifBlank also replaces whitespace-only addresses, not just empty ones.
        val addressText = job.address.ifBlank { "Destination missing. Contact dispatch." }
        Text(
            text = addressText,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (addressExpanded.value) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis
        )
    }
    // The length check uses the raw address, not the fallback text, so a blank address never shows
    // the toggle. Addresses of 110 characters or fewer get no toggle, even if they fill more than
    // three lines.
    if (job.address.length > 110) {
        TextButton(
            onClick = { addressExpanded.value = !addressExpanded.value },
            modifier = Modifier.heightIn(min = UiSize.touch)
        ) { Text(if (addressExpanded.value) "Less address" else "Full address") }
    }
    // A null slot or blank slot text renders nothing.
    job.slot?.short?.takeIf { it.isNotBlank() }?.let { slotText -> Text(slotText, color = muted, style = MaterialTheme.typography.bodySmall) }
    job.slot?.note?.takeIf { it.isNotBlank() }?.let { slotNote -> KeyValue("Slot note", slotNote) }
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.Top) {
        SecondaryButton("Destination", navigate, Glyph.Pin, modifier = Modifier.weight(1f))
        // The number is checked once here only to enable the button; the click checks job.phone
        // again and dials only when that check returns a number, so a null result never opens the
        // dialer.
        val safeNumber = ExternalLinks.safeTel(job.phone)
        OutlinedIconButton(
            onClick = { ExternalLinks.safeTel(job.phone)?.let { context.openExternal(ExternalLinks.dial(it)) } },
            enabled = safeNumber != null,
            modifier = Modifier.size(UiSize.touch).semantics {
                // The phone icon has a null description, so this is the button's only spoken
                // label.
                contentDescription = "Call customer"
            },
            shape = controlShape,
            border = BorderStroke(Space.hairline, line)
        ) { BIcon(Glyph.Phone, null) }
    }
}
