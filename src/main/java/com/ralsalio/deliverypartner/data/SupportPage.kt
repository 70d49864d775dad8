/*
 * Groups one page of tickets with contact, categories, rider order ids and a count.
 */
package com.ralsalio.deliverypartner.data

data class SupportPage(
    val page: Page<Ticket>,
    val contact: Contact,
    val categories: List<Category>,
    val riderOrders: List<Long>,
    val openCount: Int
)
