package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/**
 * The vocabulary of sizes.
 */
object UiSize {

    // ── Touch ─────────────────────────────────────────────────────────────
    val touch = 48.dp                // minimum tappable dimension

    // ── Components ────────────────────────────────────────────────────────
    val button = 52.dp
    /**
     * Both field (56) and button (52) exceed touch (48), so either one meets the minimum tappable
     * size on its own.
     */
    val field = 56.dp
    val icon = 22.dp
    val iconSmall = 18.dp
    val iconTiny = 14.dp
    val appBar = 64.dp
    val navigation = 68.dp
    /**
     * At 40 by 28, the nav icon box is below touch in both dimensions and is not a tappable size
     * by itself.
     */
    val navIconBoxWidth = 40.dp
    val navIconBoxHeight = 28.dp

    // Metric cards; the label slot is sized for two lines.
    val metricPadding = 12.dp
    val metricGap = 8.dp
    val metricValueLine = 26.dp
    val metricLabelLines = 36.dp
    val metricHeight = 96.dp

    // ── Other leaves ──────────────────────────────────────────────────────
    val mark = 40.dp
    val statusDot = 8.dp
    val contentMax = 680.dp  // page content column max width
    val formMax = 460.dp     // form max width
    val logoWidth = 138.dp
    val logoHeight = 46.dp
    val spinner = 18.dp
    val progressStroke = 2.dp
    val successMark = 64.dp
    val sheetHandleWidth = 32.dp
    val sheetHandleHeight = 4.dp
}
