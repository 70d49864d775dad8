/*
 * Immutable record of one support ticket with its status, response and message thread; every field
 * is required.
 */
package com.ralsalio.deliverypartner.data

data class Ticket(
    val id: Long,
    val orderId: Long,
    val category: String,
    val subject: String,
    val description: String,
    val status: String,
    val response: String,
    val messages: List<SupportMessage>,
    val updatedAt: String
)
