/*
 * GPS tracking UI state, whose defaults describe tracking switched off.
 */
package com.ralsalio.deliverypartner

data class GpsUi(
    val active: Boolean = false,
    val orderId: Long = 0,
    val status: String = "Off · foreground only",
    val accuracy: Float? = null
)
