/*
 * Holds a latitude and longitude pair, with a check that it is a usable position.
 */
package com.ralsalio.deliverypartner.data

import kotlin.math.abs

data class Coordinates(val latitude: Double, val longitude: Double) {
    /**
     * Rejects NaN, infinities, values out of range and exactly (0.0, 0.0).
     */
    val valid: Boolean get() = abs(latitude) <= Double.MAX_VALUE && abs(longitude) <= Double.MAX_VALUE && latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)
}
