package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/** The "radius" token is the canonical corner-radius scale. */
object Radius {
    /**
     * The scale rises in order from Small at 8 dp to Sheet at 28 dp.
     */
    val Small = 8.dp

    val Control = 12.dp

    val Card = 20.dp

    val Hero = 24.dp

    val Sheet = 28.dp
}
