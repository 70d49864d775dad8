/*
 * Holds a cash balance in minor units, which may be null, with its currency, ledger rows and
 * collections.
 */
package com.ralsalio.deliverypartner.data

data class CashAccount(val balanceMinor: Long?, val currency: String, val rows: List<LedgerRow>, val collections: List<Collection>)
