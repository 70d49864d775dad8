package com.ralsalio.deliverypartner.ui

import androidx.compose.ui.unit.dp

/** The "space" token is the spacing scale. */
object Space {
    /**
     * From xs to xxl, each step adds 4 dp.
     */
    val none = 0.dp
    val hairline = 1.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp

    /** Major section separation.  */
    val section = 32.dp
}
