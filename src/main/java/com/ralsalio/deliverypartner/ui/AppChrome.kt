/*
 * Shared screen chrome built with Jetpack Compose: a top app bar, a bottom tab bar, a bottom
 * action area, a modal bottom sheet and a confirmation dialog. The bar and tab composables hold no
 * state of their own. The caller passes the current route, the unread count and the busy or
 * refreshing flags, and gets user actions back through lambdas. The tab bar builds its tabs from
 * PrimaryAreas and reports a tab's route string through onSelect. Each piece pads itself for the
 * system bars and the horizontal safe-drawing insets, while the sheet reads its busy flag through
 * updated state so that dismissal checks use the current value.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

/**
 * List order sets the left-to-right tab order. The route strings are compared with `selected` and
 * passed to onSelect, and the "alerts" route is matched literally to show the unread badge.
 */
val PrimaryAreas = listOf(
    PrimaryArea("jobs", "Jobs", Glyph.Jobs), PrimaryArea("history", "History", Glyph.History),
    PrimaryArea("cash", "Cash", Glyph.Cash), PrimaryArea("alerts", "Alerts", Glyph.Alerts),
    PrimaryArea("support", "Support", Glyph.Support),
)

@Composable
fun DebugEvidenceBanner(text: String) {
    // Text has no line limit, so long evidence text wraps onto more lines and the strip grows
    // taller.
    Text(text, Modifier.fillMaxWidth().background(warningBg).padding(horizontal = Space.md, vertical = Space.xs), warningInk, style = MaterialTheme.typography.labelSmall)
}

/**
 * In detail mode a back button leads the bar, the subtitle becomes the fixed "Courier Companion"
 * label instead of the rider name, and the title column drops its start padding because the back
 * button already gives the gap. The refresh slot shows a spinner while refreshing; otherwise it
 * shows a refresh button that is disabled while busy.
 */
@Composable
fun BharatiAppBar(title: String, name: String, detail: Boolean, busy: Boolean, refreshing: Boolean, back: () -> Unit, help: () -> Unit, refresh: () -> Unit, menu: () -> Unit) {
    Surface(color = background) {
        // heightIn sets only a minimum, so the bar can grow at large font sizes. The horizontal
        // safe-drawing insets keep actions clear of cutouts in landscape.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)).heightIn(min = UiSize.appBar).padding(horizontal = Space.sm),
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (detail) ChromeAction("Back", Glyph.Back, back)
            // weight(1f) gives the title column whatever width the fixed-size actions leave, so
            // long text is cut off with an ellipsis instead of pushing the buttons off screen.
            Column(Modifier.weight(1f).padding(start = if (detail) Space.none else Space.sm), verticalArrangement = Arrangement.spacedBy(Space.none)) {
                Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The test tag stays on this subtitle in detail mode as well, when it shows the
                // fixed label rather than the name.
                Text(
                    text = if (detail) "Courier Companion" else name,
                    Modifier.testTag("rider_display_name"),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            ChromeAction("Dispatch support", Glyph.Support, help, tonal = true)
            if (refreshing) {
                // The spinner box matches the touch size of the refresh button, so swapping
                // between them does not shift the other actions. The description is there because
                // the indicator has no spoken label of its own.
                Box(Modifier.size(UiSize.touch).semantics(mergeDescendants = false) { contentDescription = "Refreshing" }, contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(UiSize.spinner), strokeWidth = UiSize.progressStroke)
                }
            } else ChromeAction("Refresh", Glyph.Refresh, refresh, enabled = !busy)
            ChromeAction("Account menu", Glyph.More, menu)
        }
    }
}

/**
 * The icon is given a null description, so `label` is the button's only accessible name. Tonal
 * actions get a pale green backing and a green icon.
 */
@Composable
private fun ChromeAction(label: String, glyph: Glyph, onClick: () -> Unit, enabled: Boolean = true, tonal: Boolean = false) {
    IconButton(onClick, Modifier.size(UiSize.touch).semantics(mergeDescendants = false) { contentDescription = label }, enabled = enabled) {
        Box(Modifier.size(UiSize.mark).background(if (tonal) paleGreen else Color.Transparent, controlShape), contentAlignment = Alignment.Center) {
            BIcon(glyph, null, if (tonal) green else ink)
        }
    }
}

@Composable
fun BharatiBottomNavigation(selected: String, unread: Int, onSelect: (String) -> Unit) {
    // At large font scales the tabs are split over two rows.
    val largeFont = LocalDensity.current.fontScale > 1.5f
    // For the five areas, chunked(3) gives a row of three and a row of two. The tabs in each row
    // share its width through weight(1f), so the two tabs in the second row come out wider.
    val rows = if (largeFont) PrimaryAreas.chunked(3) else listOf(PrimaryAreas)
    Surface(color = paper, modifier = Modifier.testTag("bottom_navigation")) {
        Column(Modifier.navigationBarsPadding().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))) {
            HorizontalDivider(thickness = Space.hairline, color = line)
            rows.forEach { areas ->
                Row(Modifier.fillMaxWidth().heightIn(min = UiSize.navigation)) {
                    areas.forEach { area ->
                        val isSelected = selected == area.route
                        Column(
                            Modifier.weight(1f)
                                .heightIn(min = UiSize.navigation)
                                .selectable(isSelected, role = Role.Tab) { onSelect(area.route) }
                                .padding(horizontal = Space.xs, vertical = Space.sm),
                            verticalArrangement = Arrangement.spacedBy(Space.xs),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(Modifier.width(UiSize.navIconBoxWidth).height(UiSize.navIconBoxHeight).background(if (isSelected) paleGreen else Color.Transparent, controlShape), contentAlignment = Alignment.Center) {
                                BIcon(area.icon, null, if (isSelected) green else muted)
                                // Zero or negative counts hide the badge entirely.
                                if (area.route == "alerts" && unread > 0) {
                                    // The offset pushes the badge past the icon box's top-end
                                    // corner. The description carries the full count even when the
                                    // visible text is capped.
                                    Surface(Modifier.align(Alignment.TopEnd).offset(x = Space.xs, y = -Space.xs).semantics(mergeDescendants = false) { contentDescription = "$unread unread alerts" }, shape = CircleShape, color = danger) {
                                        // For example, 150 unread shows "99+", while the
                                        // description still reads "150 unread alerts".
                                        Text(if (unread > 99) "99+" else unread.toString(), Modifier.padding(horizontal = Space.xs), color = paper, style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                            // No soft wrap and one line keep every tab label to a single line, so
                            // a long title is clipped rather than making its tab taller.
                            Text(area.title, style = MaterialTheme.typography.labelSmall, color = if (isSelected) green else muted, maxLines = 1, minLines = 1, softWrap = false)
                            // The underline is always laid out and only made transparent when the
                            // tab is not selected, so selected and unselected tabs keep the same
                            // height.
                            Box(Modifier.width(Space.lg).height(UiSize.progressStroke).background(if (isSelected) green else Color.Transparent, CircleShape))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ActionDock(content: @Composable ColumnScope.() -> Unit) {
    Surface(color = paper) {
        Column {
            HorizontalDivider(thickness = Space.hairline, color = line)
            // Unlike the bars, no inset padding is added here.
            Column(Modifier.fillMaxWidth().padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm), content = content)
        }
    }
}

/**
 * Neither a swipe down, a scrim tap nor back closes the sheet while busy. The sheet always opens
 * fully expanded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BharatiSheet(title: String, subtitle: String? = null, busy: Boolean = false, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // While busy, the sheet can neither be swiped away nor dismissed.
    val blocked = rememberUpdatedState(busy)
    ModalBottomSheet(
        onDismissRequest = { if (!blocked.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = { it != SheetValue.Hidden || !blocked.value }),
        shape = RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet), containerColor = paper,
        dragHandle = { BottomSheetDefaults.DragHandle() },
        contentWindowInsets = { WindowInsets.safeDrawing },
    ) {
        Column(
            Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = Space.xl).padding(bottom = Space.xxl).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(Space.lg),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // A null or blank subtitle adds no line at all.
                subtitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = muted) }
            }
            content()
        }
    }
}

/**
 * Tapping outside the dialog calls the same onDismiss as the dismiss button. The parameter
 * `danger` shadows the top-level danger colour, so the confirm text refers to that colour by its
 * full package name.
 */
@Composable
fun BharatiDialog(title: String, message: String, confirm: String, dismiss: String, onConfirm: () -> Unit, onDismiss: () -> Unit, danger: Boolean = false) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = { Text(message, style = MaterialTheme.typography.bodyMedium) },
        confirmButton = { TextButton(onConfirm, Modifier.heightIn(min = UiSize.touch)) { Text(confirm, color = if (danger) com.ralsalio.deliverypartner.ui.danger else green) } },
        dismissButton = { TextButton(onDismiss, Modifier.heightIn(min = UiSize.touch)) { Text(dismiss, color = muted) } },
        shape = RoundedCornerShape(Radius.sheet), containerColor = paper,
    )
}
