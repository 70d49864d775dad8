/*
 * short joins the non-blank label and date with " · ".
 */
package com.ralsalio.deliverypartner.data

data class Slot(val label: String, val date: String, val note: String) {
    val short: String get() = listOf(label, date).filter { it.isNotBlank() }.joinToString(" · ")
}
