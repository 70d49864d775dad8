package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/**
 * The vocabulary of sizes.
 */
object UiSize {

    // ── Touch ─────────────────────────────────────────────────────────────
    val Touch = 48.dp                // minimum tappable dimension

    // ── Components ────────────────────────────────────────────────────────
    val Button = 52.dp
    /**
     * Both Field (56) and Button (52) exceed Touch (48), so either one meets the minimum tappable
     * size on its own.
     */
    val Field = 56.dp
    val Icon = 22.dp
    val IconSmall = 18.dp
    val IconTiny = 14.dp
    val AppBar = 64.dp
    val Navigation = 68.dp
    /**
     * At 40 by 28, the nav icon box is below Touch in both dimensions and is not a tappable size
     * by itself.
     */
    val NavIconBoxWidth = 40.dp
    val NavIconBoxHeight = 28.dp

    // Metric cards; the label slot is sized for two lines.
    val MetricPadding = 12.dp
    val MetricGap = 8.dp
    val MetricValueLine = 26.dp
    val MetricLabelLines = 36.dp
    val MetricHeight = 96.dp

    // ── Other leaves ──────────────────────────────────────────────────────
    val Mark = 40.dp
    val StatusDot = 8.dp
    val ContentMax = 680.dp  // page content column max width
    val FormMax = 460.dp     // form max width
    val LogoWidth = 138.dp
    val LogoHeight = 46.dp
    val Spinner = 18.dp
    val ProgressStroke = 2.dp
    val SuccessMark = 64.dp
    val SheetHandleWidth = 32.dp
    val SheetHandleHeight = 4.dp
}
