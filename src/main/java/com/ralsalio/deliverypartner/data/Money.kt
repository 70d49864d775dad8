/*
 * Converts between decimal amount strings and whole minor units (value times 100), and formats
 * amounts with a rupee sign for INR or the currency code otherwise.
 */
package com.ralsalio.deliverypartner.data

import java.math.BigDecimal
import java.math.RoundingMode

object Money {
    private val pattern = Regex("^\\d{1,10}(?:\\.\\d{1,2})?$")
    /**
     * Accepts up to ten integer digits and at most two decimals, so "12.5" becomes 1250; anything
     * else yields null.
     */
    fun parseMinor(value: String): Long? = if (pattern.matches(value.trim())) try { BigDecimal(value.trim()).movePointRight(2).longValueExact() } catch (_: ArithmeticException) { null } else null
    fun decimal(minor: Long): String = BigDecimal.valueOf(minor, 2).setScale(2, RoundingMode.UNNECESSARY).toPlainString()
    fun display(minor: Long?, currency: String = "INR"): String = minor?.let { "${if (currency == "INR") "₹" else "$currency "}${decimal(it)}" } ?: "—"
    fun total(value: String, currency: String): String = try { "${if (currency == "INR") "₹" else "$currency "}${BigDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString()}" } catch (_: NumberFormatException) { "—" }
}
