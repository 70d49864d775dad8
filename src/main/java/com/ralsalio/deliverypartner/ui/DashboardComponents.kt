/*
 * Builds the delivery partner dashboard's cards: an availability toggle card, three metric tiles
 * and a delivery order card. MetricGroup formats the stats, measures the value and label text, and
 * decides two things: whether the tiles sit in three columns or in two plus one, and whether the
 * cash value needs two lines. It passes that one line count to every MetricCard, which sizes
 * itself from it and from the font scale, so tiles in the same row end up the same height.
 * MetricCard reports its value text's first baseline and overflow through the two custom semantics
 * keys. Colours, shapes and sizes come from shared theme values.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.times
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.Stats
import com.ralsalio.deliverypartner.data.stateLabel

/**
 * Semantics keys that carry the latest layout facts of a MetricCard value: whether the text
 * overflowed, and its first baseline in pixels. They can be read from the semantics tree, for
 * example by tests that find "metric_value_<key>".
 */
val MetricOverflow = SemanticsPropertyKey<Boolean>("MetricValueOverflow")
val MetricBaseline = SemanticsPropertyKey<Float>("MetricFirstBaseline")

/**
 * A stateless card whose look follows `available`. Turning the switch only calls onChange with the
 * requested value; the switch and colours change only when the caller passes the new `available`
 * back.
 */
@Composable fun AvailabilityCard(available: Boolean, verified: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // An offline card uses paper and gets a hairline border, while an available card uses
    // deepGreen with no border. With reduced motion the colour changes at once instead of over 220
    // ms.
    val background by animateColorAsState(
        when { !available -> paper; else -> deepGreen },
        if (localReducedMotion.current) snap() else tween(220),
        label = "Availability surface"
    )
    Surface(
        Modifier.fillMaxWidth().testTag("availability_card"),
        cardShape, background, border = if (!available) BorderStroke(Space.hairline, line) else null
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = UiSize.appBar).padding(Space.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Space.md)
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                    Box(
                        Modifier.size(UiSize.statusDot)
                            .background(if (available) Brand.available else muted, CircleShape)
                    )
                    // `verified` is checked first, so while unverified the text reads "Checking
                    // status" even when `available` is true. The dot and text colours still follow
                    // `available`.
                    Text(when {
                        !verified -> "Checking status"
                        available -> "Available"
                        else -> "Offline"
                    }, style = MaterialTheme.typography.titleLarge,
                        color = if (available) paper else ink)
                }
                Text(
                    when {
                        !verified -> "Please wait for the server"
                        available -> "Ready for new deliveries"
                        else -> "Current deliveries stay with you"
                    },
                    color = if (available) Brand.onForest else muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // When `enabled` is false the switch cannot be toggled, so onChange is not called.
            Switch(
                checked = available,
                onCheckedChange = onChange,
                modifier = Modifier.heightIn(min = UiSize.touch).semantics {
                    // These replace the switch's spoken name and state, giving "Available" or
                    // "Offline for new work" in place of a plain on/off.
                    contentDescription = "Available for new assignments"
                    stateDescription = if (available) "Available" else "Offline for new work"
                },
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = paper, checkedTrackColor = green, checkedBorderColor = green,
                    uncheckedThumbColor = muted, uncheckedTrackColor = Brand.quiet, uncheckedBorderColor = line
                )
            )
        }
    }
}

/**
 * The card has a fixed height rather than wrapping its content, so tiles placed side by side line
 * up whatever their text.
 */
@Composable fun MetricCard(label: String, value: String, key: String, modifier: Modifier = Modifier, valueLines: Int = 1) {
    // Both states start at 0f and false and are filled in by onTextLayout. The semantics below
    // show them from the next composition after layout.
    var firstBaseline by remember { mutableFloatStateOf(0f) }
    var overflow by remember { mutableStateOf(false) }
    // A font scale below 1 is raised to 1, so the card is never shorter than metricHeight.
    val scale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // At font scale 1 with one value line, the height is exactly metricHeight. At scale 1.3 with
    // two value lines, it is metricHeight + (metricValueLine + metricLabelLines) × 0.3 + 1 ×
    // metricValueLine × 1.3.
    val height = UiSize.metricHeight +
        (UiSize.metricValueLine + UiSize.metricLabelLines) * (scale - 1f) +
        (valueLines - 1) * UiSize.metricValueLine * scale
    // Descendants are merged under one description, "label: value", so the tile reads as a single
    // item. A label such as "Delivered\ntoday" keeps its line break in that description.
    Surface(
        modifier.fillMaxWidth().height(height).testTag("metric_$key")
            .semantics(mergeDescendants = true) { contentDescription = "$label: $value" },
        controlShape, paper, border = BorderStroke(Space.hairline, line)
    ) {
        Column(Modifier.fillMaxSize().padding(UiSize.metricPadding),
            verticalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Zero-width spaces after commas allow long values to wrap when more lines are available
            val display = if (valueLines > 1) value.replace(",", ",\u200b") else value
            // minLines equals maxLines, so the value always takes valueLines lines even when the
            // text is short. With one line, soft wrap is off, and text too wide for the card is
            // reported through hasVisualOverflow.
            Text(
                display,
                Modifier.testTag("metric_value_$key").semantics {
                    set(MetricBaseline, firstBaseline)
                    set(MetricOverflow, overflow)
                },
                style = numericMetricStyle,
                maxLines = valueLines,
                minLines = valueLines,
                softWrap = valueLines > 1,
                onTextLayout = { firstBaseline = it.firstBaseline; overflow = it.hasVisualOverflow }
            )
            // The label always reserves two lines and clips anything past them. This fits the
            // two-line "Delivered\ntoday" label and keeps one-line labels the same height.
            Text(
                label, Modifier.testTag("metric_label_$key"), style = MaterialTheme.typography.bodySmall,
                color = muted, maxLines = 2, minLines = 2, overflow = TextOverflow.Clip
            )
        }
    }
}

/**
 * A null `stats` shows "—" for the counts, and the cash text is whatever CashText.format returns
 * for a null amount.
 */
@Composable fun MetricGroup(stats: Stats?) {
    val active = stats?.active?.toString() ?: "—"
    val today = stats?.deliveredToday?.toString() ?: "—"
    val cash = CashText.format(stats?.cashMinor)
    val values = listOf(active, today, cash)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val valueStyle = numericMetricStyle
    val labelStyle = MaterialTheme.typography.bodySmall
    BoxWithConstraints(Modifier.fillMaxWidth().testTag("metric_group")) {
        // The widest of the three values, measured on one line, is compared with each label word
        // on its own, since the labels may wrap between words. MetricLayout.threeColumns then
        // takes that width in pixels, together with the full width, the padding and the gap.
        val threeColumns = MetricLayout.threeColumns(
            with(density) { maxWidth.toPx() },
            (values.map { measurer.measure(it, valueStyle, softWrap = false).size.width } +
                listOf("Delivered", "today", "Active", "Cash held").map { measurer.measure(it, labelStyle, softWrap = false).size.width })
                .max().toFloat(),
            with(density) { UiSize.metricPadding.toPx() },
            with(density) { UiSize.metricGap.toPx() }
        )
        // Two lines are used only when the cash value, measured unwrapped, is wider than the full
        // width minus both side paddings. For example, with a 300 px width and 16 px padding the
        // limit is 268 px, so a 280 px cash string gives 2. The same count goes to every tile.
        val lines = if (
            measurer.measure(values[2], valueStyle, softWrap = false).size.width > with(density) { maxWidth.toPx() - UiSize.metricPadding.toPx() * 2f }
        ) 2 else 1
        // In the three-column layout each tile gets an equal weight. Otherwise Active and
        // Delivered share the top row and Cash held sits alone below.
        if (threeColumns) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(UiSize.metricGap), verticalAlignment = Alignment.Top) {
            MetricCard("Active", values[0], "active", Modifier.weight(1f), lines)
            MetricCard("Delivered\ntoday", values[1], "delivered", Modifier.weight(1f), lines)
            MetricCard("Cash held", values[2], "cash", Modifier.weight(1f), lines)
        } else Column(verticalArrangement = Arrangement.spacedBy(UiSize.metricGap)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(UiSize.metricGap), verticalAlignment = Alignment.Top) {
                MetricCard("Active", values[0], "active", Modifier.weight(1f), lines)
                MetricCard("Delivered\ntoday", values[1], "delivered", Modifier.weight(1f), lines)
            }
            // With no weight here, the default modifier's fillMaxWidth stretches the cash tile
            // across the whole row.
            MetricCard("Cash held", values[2], "cash", valueLines = lines)
        }
    }
}

/**
 * The whole surface is clickable and calls onClick. A featured card also gets a half-alpha strong
 * border and a primary button that calls the same onClick, while other cards show a "View details"
 * hint instead.
 */
@Composable fun DeliveryOrderCard(row: Delivery, featured: Boolean, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth()
            .clickable(onClickLabel = "View delivery ${row.id}", onClick = onClick)
            .testTag("job_${row.id}"),
        cardShape,
        paper,
        border = BorderStroke(Space.hairline, if (featured) Brand.strongBorder.copy(alpha = 0.5f) else line)
    ) {
        Column(Modifier.padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.md)) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.sm)
            ) {
                Text(
                    "#${row.id}",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall
                )
                // The tag is shown as active only when the state string is exactly "ASSIGNED".
                Tag(stateLabel(row.state), active = row.state == "ASSIGNED")
            }
            Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                Text(row.customer, style = MaterialTheme.typography.titleMedium)
                // A blank address is replaced by a prompt to contact dispatch, and long addresses
                // are cut to two lines with an ellipsis.
                Text(
                    row.address.ifBlank { "Destination missing · contact dispatch" },
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The slot line appears only when there is a slot, its short text exists and that
                // text is not blank.
                row.slot?.short?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Space.sm)
            ) {
                // A cash-on-delivery order shows "COD" in warningInk, and its amount is the
                // expected cash from CashText.format. Any other order shows its payment label in
                // green, with the order total from CashText.total.
                Text(
                    if (row.isCod) "COD" else row.paymentLabel,
                    Modifier.weight(1f),
                    if (row.isCod) warningInk else green,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    if (row.isCod) CashText.format(row.expectedMinor, row.currency)
                    else CashText.total(row.total, row.currency),
                    style = MaterialTheme.typography.titleMedium
                )
            }
            if (featured) PrimaryButton("View delivery", onClick, glyph = Glyph.Arrow)
            else Row(
                Modifier.fillMaxWidth().heightIn(min = UiSize.touch),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // This text and the chevron have no click handler of their own; a tap falls
                // through to the card's clickable surface.
                Text("View details", color = green, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.width(Space.sm))
                BIcon(Glyph.Chevron, Modifier.size(UiSize.iconSmall), green)
            }
        }
    }
}
