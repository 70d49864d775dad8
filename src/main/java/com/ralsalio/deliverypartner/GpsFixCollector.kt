/*
 * Filters location fixes for one delivery and sends the ones that pass to the repository as GPS
 * samples, mirroring each outcome in the model's gps UI state. Throwing CancellationException ends
 * collection once the app leaves the foreground or the user signs out. lastSent is a mutable
 * holder passed in by the caller, so the 20-second throttle is shared with whoever holds the same
 * reference.
 */
package com.ralsalio.deliverypartner

import com.ralsalio.deliverypartner.data.ApiFailure
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.GpsConfig
import com.ralsalio.deliverypartner.data.GpsSample
import com.ralsalio.deliverypartner.data.RouteSession
import com.ralsalio.deliverypartner.gps.LocationFix
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector

internal class GpsFixCollector(
    private val model: AppViewModel,
    private val config: GpsConfig,
    private val lastSent: Ref.LongRef,
    private val offset: Long,
    private val route: RouteSession,
    private val job: Delivery
) : FlowCollector<LocationFix> {
    override suspend fun emit(value: LocationFix) {
        if (!model.foreground || !model._state.value.signedIn) throw CancellationException()
        val now=System.currentTimeMillis()
        // Reject fixes that are out of range, stale or not accurate enough
        if (!value.latitude.isFinite() || !value.longitude.isFinite() || abs(value.latitude)>90 || abs(value.longitude)>180 || value.accuracy<0f || value.ageMillis>15000 || value.accuracy>config.accuracy || !value.accuracy.isFinite()) {
            model.update { it.copy(gps=it.gps.copy(status="Waiting for a fresh, accurate fix",accuracy=value.accuracy)) }
            return
        }
        // Send at most one sample every 20 seconds
        if (now-lastSent.element<20000L) return
        // The offset is added in milliseconds before truncating to whole seconds, e.g.
        // (9500+600)/1000 = 10.
        val adjusted=(value.timeMillis+offset)/1000L
        // Skip fixes taken before the route started
        if (route.startedAt.toLongOrNull()?.let{adjusted<it} == true) return
        val sample=GpsSample(value.latitude,value.longitude,value.accuracy,adjusted,now)
        val accepted=model.repository.sendGps(job,sample)
        // A rejected sample throws before lastSent is updated, so the throttle does not hold back
        // the next attempt.
        if (!accepted) throw ApiFailure("GPS_REJECTED","GPS sample was not accepted. Refresh the delivery.")
        lastSent.element=now; model.update { it.copy(gps=GpsUi(true,job.id,"Foreground GPS · fix accepted",value.accuracy)) }
    }
}
