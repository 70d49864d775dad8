/*
 * Holds three optional counters, each null unless given.
 */
package com.ralsalio.deliverypartner.data

data class Stats(val active: Long? = null, val deliveredToday: Long? = null, val cashMinor: Long? = null)
