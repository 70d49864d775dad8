/*
 * An ApiFailure with a fixed code and message for an unconfirmed earlier action.
 */
package com.ralsalio.deliverypartner.data

class PendingExists : ApiFailure(code = "PENDING_ACTION", userMessage = "An earlier action is unconfirmed. Retry it safely before starting another.")
