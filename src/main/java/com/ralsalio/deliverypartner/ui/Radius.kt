package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/** The "radius" token is the canonical corner-radius scale. */
object Radius {
    /**
     * The scale rises in order from Small at 8 dp to Sheet at 28 dp.
     */
    val Small = 8.dp

    val control = 12.dp

    val card = 20.dp

    val Hero = 24.dp

    val sheet = 28.dp
}
