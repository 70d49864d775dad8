/*
 * Listens for content changes and, on each one, writes resolver.reducedMotionRead() into a shared
 * Compose state, so composables reading that state recompose.
 */
package com.ralsalio.deliverypartner.ui

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler

import androidx.compose.runtime.MutableState

internal class ReducedMotionObserver(
    private val resolver: ContentResolver,
    private val reducedState: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        reducedState.value = resolver.reducedMotionRead()
    }
}
