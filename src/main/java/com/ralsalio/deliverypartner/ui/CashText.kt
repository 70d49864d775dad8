/*
 * Converts cash amounts held as whole minor units (hundredths) to and from text. format and total
 * send INR through groupDecimal for Indian digit grouping, while other currencies go to Money
 * unchanged; parse and field move between typed input and minor units.
 */
package com.ralsalio.deliverypartner.ui

import com.ralsalio.deliverypartner.data.Money

/** Exact cash presentation in Indian digit grouping; INR remains the only Rupee-prefixed value. */
object CashText {
    fun format(minor: Long?, currency: String = "INR"): String =
        when {
            minor == null -> "—"
            currency != "INR" -> Money.display(minor, currency)
            else -> "₹${Money.decimal(minor).groupDecimal()}"
        }

    fun parse(raw: String): Long {
        val text = raw.trim()
        // Accepts only digits with an optional point and up to two decimals, and any rejection
        // returns -1. For example "12.5" gives 12*100 + 50 = 1250, and ".5" gives 50.
        if (!text.matches(Regex("""\d*(\.\d{0,2})?"""))) return -1L
        if (text.isEmpty() || text == ".") return -1L
        val fields = text.split('.')
        return fields[0].ifEmpty { "0" }.toLong() * 100L + when (fields.size) {
            1 -> 0L
            2 -> fields[1].padEnd(2, '0').toLong()
            else -> return -1L
        }
    }

    /**
     * Zero or negative gives an empty string, so a job with nothing due opens with a blank
     * amount field. For example, 1205 becomes "12.05".
     */
    fun field(minor: Long): String = if (minor <= 0L) "" else "${minor / 100L}.${(minor % 100L).toString().padStart(2, '0')}"

    fun total(decimal: String, currency: String): String =
        Money.total(decimal, currency).let { value ->
            if (currency == "INR" && value.startsWith("₹")) "₹${value.removePrefix("₹").groupDecimal()}" else value
        }

    /**
     * Keeps the last three digits, then groups the rest in pairs. For "1234567.50" the head "1234"
     * has even length, so the first group takes two digits, giving "12,34,567.50"; a ".00" or
     * absent fraction is dropped.
     */
    private fun String.groupDecimal(): String {
        val sign = if (startsWith('-')) "-" else ""
        val value = removePrefix("-")
        val whole = value.substringBefore('.')
        val fraction = value.substringAfter('.', "00")
        val grouped =
            if (whole.length <= 3) {
                whole
            } else {
                val head = whole.dropLast(3)
                val firstWidth = if (head.length % 2 == 0) 2 else 1
                (listOf(head.take(firstWidth)) + head.drop(firstWidth).chunked(2) + whole.takeLast(3))
                    .joinToString(",")
            }
        return sign + grouped + (if (fraction != "00") ".$fraction" else "")
    }
}
