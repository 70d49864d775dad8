/*
 * Renders the card and chip pieces used to list a rider's records: a cash-held summary, alert
 * rows, support request rows and filter chips. Each composable is stateless, taking ready-made
 * strings, flags and click callbacks, so the caller owns selection, read state and navigation. The
 * clickable rows and the chips set a minimum height of UiSize.touch so they stay tappable even
 * when their text is short.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow

import com.ralsalio.deliverypartner.data.RiderAlert
import com.ralsalio.deliverypartner.data.stateLabel

@Composable
fun CashSummaryCard(minor: Long?, currency: String) {
    // The amount goes to CashText.format as the raw minor-unit Long, and null passes through
    // unchanged, so formatting and any empty case are left to that formatter.
    BharatiCard(color = deepGreen) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
            Text("Cash held", Modifier.weight(1f), color = Brand.onForest, style = MaterialTheme.typography.bodyMedium)
            BIcon(Glyph.Cash, tint = Brand.onForest)
        }
        // softWrap lets a long formatted amount break across lines instead of being cut off at the
        // card edge.
        Text(CashText.format(minor, currency), style = MaterialTheme.typography.headlineLarge, color = paper, softWrap = true)
        Text("Rider cash ledger · not earnings", style = MaterialTheme.typography.bodySmall, color = Brand.onForest)
    }
}

@Composable
fun NotificationCard(alert: RiderAlert, time: String, onOpen: () -> Unit) {
    // An alert's read flag drives several cues at once: a hairline border, the pale green icon
    // background and the trailing dot appear only while it is unread. The semantics
    // stateDescription carries the same Read or Unread state to screen readers, which cannot see
    // the colours.
    Surface(
        Modifier
            .fillMaxWidth()
            .heightIn(min = UiSize.touch)
            .clickable(onClickLabel = "Open alert ${alert.title}", onClick = onOpen)
            .semantics { stateDescription = if (alert.read) "Read" else "Unread" },
        shape = cardShape,
        color = paper,
        border = if (alert.read) null else BorderStroke(Space.hairline, line),
    ) {
        Row(Modifier.padding(Space.lg), horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.Top) {
            Surface(shape = controlShape, color = if (alert.read) Brand.quiet else paleGreen) {
                Box(Modifier.size(UiSize.mark), contentAlignment = Alignment.Center) {
                    // The target string picks the icon by exact, case-sensitive match, so any
                    // other value, such as "Cash" or an empty string, falls back to the Alerts
                    // glyph.
                    BIcon(
                        when (alert.target) {
                            "support" -> Glyph.Support
                            "cash" -> Glyph.Cash
                            "history" -> Glyph.History
                            else -> Glyph.Alerts
                        },
                        Modifier.size(UiSize.iconSmall),
                        green,
                    )
                }
            }
            // weight(1f) gives the text column all space left after the icon and the optional dot,
            // so long titles ellipsize at two lines instead of pushing the dot off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                Text(alert.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(alert.summary, style = MaterialTheme.typography.bodyMedium, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(time, style = MaterialTheme.typography.bodySmall, color = muted)
            }
            // The top padding nudges the dot down toward the title's first line, since the row
            // aligns its children to the top.
            if (!alert.read) Box(Modifier.padding(top = Space.sm).size(UiSize.statusDot).background(green, CircleShape))
        }
    }
}

@Composable
fun SupportCard(subject: String, id: Long, status: String, metadata: String, time: String, onOpen: () -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .heightIn(min = UiSize.touch)
            .clickable(onClickLabel = "Open support request $id", onClick = onOpen),
        shape = cardShape,
        color = paper,
    ) {
        Column(Modifier.padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                // The id is shown with a "SUP-" prefix, so request 42 reads "SUP-42", while the
                // click label uses the bare id.
                Text("SUP-$id", Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelSmall)
                // The Tag's flag is true only when status equals "OPEN" exactly. The text comes
                // from stateLabel, so the raw status string is not shown directly.
                Tag(stateLabel(status), status == "OPEN")
            }
            Text(subject, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(metadata, style = MaterialTheme.typography.bodySmall, color = muted)
            Text(time, style = MaterialTheme.typography.bodySmall, color = muted)
        }
    }
}

@Composable
fun FilterOption(selected: Boolean, label: String, onClick: () -> Unit) {
    // The same line colour is used for the border whether or not the chip is selected, so
    // selection shows only through the container and label colours.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        modifier = Modifier.heightIn(min = UiSize.touch),
        shape = controlShape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = paleGreen,
            selectedLabelColor = green,
            containerColor = paper,
            labelColor = muted,
        ),
        border = FilterChipDefaults.filterChipBorder(enabled = true, selected = selected, borderColor = line, selectedBorderColor = line),
    )
}
