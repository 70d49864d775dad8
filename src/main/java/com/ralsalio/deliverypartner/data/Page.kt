/*
 * Holds one page of rows; hasNext multiplies page by perPage in Long before comparing with total.
 */
package com.ralsalio.deliverypartner.data

data class Page<T>(val rows: List<T> = emptyList(), val total: Int = 0, val page: Int = 1, val perPage: Int = 20) {
    val hasNext get() = page.toLong() * perPage < total
    val hasPrevious get() = page > 1
}
