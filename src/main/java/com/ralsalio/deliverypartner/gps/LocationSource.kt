package com.ralsalio.deliverypartner.gps

import kotlinx.coroutines.flow.Flow

/** A stream of device location fixes while it is collected. */
interface LocationSource {
    fun fixes(): Flow<LocationFix>
}

/** One fix: accuracy in metres, the fix's wall-clock time and its age, both in milliseconds. */
data class LocationFix(val latitude: Double, val longitude: Double, val accuracy: Float, val timeMillis: Long, val ageMillis: Long)
