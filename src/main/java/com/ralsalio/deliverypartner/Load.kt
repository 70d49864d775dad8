/*
 * Loaded value wrapper, actionable only with data, no error, updated within the last minute.
 */
package com.ralsalio.deliverypartner

data class Load<T>(val data: T? = null, val loading: Boolean = false, val error: String? = null, val updatedAt: Long = 0) {
    val actionable get() = data != null && !loading && error == null && System.currentTimeMillis()-updatedAt in 0..60_000
}
