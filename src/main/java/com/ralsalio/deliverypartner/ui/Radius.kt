package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/** The "radius" token is the canonical corner-radius scale. */
object Radius {
    /**
     * The scale rises in order from small at 8 dp to sheet at 28 dp.
     */
    val small = 8.dp

    val control = 12.dp

    val card = 20.dp

    val hero = 24.dp

    val sheet = 28.dp
}
