package com.ralsalio.deliverypartner.ui

import com.ralsalio.deliverypartner.data.Money

/** Exact cash presentation in Indian digit grouping; INR remains the only Rupee-prefixed value. */
object CashText {
    /**
     * A null amount shows a dash. A currency other than INR skips the Rupee prefix and the digit
     * grouping.
     */
    fun format(minor: Long?, currency: String = "INR"): String =
        when {
            minor == null -> "—"
            currency != "INR" -> Money.display(minor, currency)
            else -> "₹${Money.decimal(minor).groupDecimal()}"
        }

    fun total(decimal: String, currency: String): String =
        Money.total(decimal, currency).let { value ->
            if (currency == "INR" && value.startsWith("₹")) "₹${value.removePrefix("₹").groupDecimal()}" else value
        }

    private fun String.groupDecimal(): String {
        val sign = if (startsWith('-')) "-" else ""
        val value = removePrefix("-")
        val whole = value.substringBefore('.')
        // With no decimal point the fraction counts as 00 and is dropped, so 1000 prints as 1,000.
        val fraction = value.substringAfter('.', "00")
        val grouped =
            if (whole.length <= 3) {
                whole
            } else {
                val head = whole.dropLast(3)
                // An odd-length head leads with one digit and an even one with two, so pairs
                // follow: 1234567.50 becomes 12,34,567.50.
                val firstWidth = if (head.length % 2 == 0) 2 else 1
                (listOf(head.take(firstWidth)) + head.drop(firstWidth).chunked(2) + whole.takeLast(3))
                    .joinToString(",")
            }
        return sign + grouped + (if (fraction != "00") ".$fraction" else "")
    }
}
