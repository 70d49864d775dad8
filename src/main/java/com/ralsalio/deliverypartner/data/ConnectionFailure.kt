/*
 * An ApiFailure with the fixed code NETWORK_UNCONFIRMED that tells the user to refresh before
 * retrying.
 */
package com.ralsalio.deliverypartner.data

class ConnectionFailure : ApiFailure("NETWORK_UNCONFIRMED", "Connection interrupted. Refresh, then retry the same request safely.")
