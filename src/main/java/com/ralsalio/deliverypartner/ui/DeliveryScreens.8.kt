package com.ralsalio.deliverypartner.ui

import android.Manifest
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import java.util.Locale

fun LazyListScope.destinationItems(
    state: AppState, job: Delivery, sheet: MutableState<Boolean>, gpsEligible: Boolean, vm: AppViewModel,
    context: Context, rationale: MutableState<Boolean>
) {
    item { Spacer(Modifier.height(Space.xs)) }
    item {
        BharatiCard(containerColor = paleGreen) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = controlShape, color = paper) { Box(Modifier.padding(10.dp)) { TrademarkSeal(28.dp) } }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                    // Coordinates take precedence, so a job with a pin but a blank address still
                    // reads as verified.
                    Text(if (job.coordinates != null) "Verified destination pin" else if (job.address.isBlank()) "Destination missing" else "Saved delivery address", style = MaterialTheme.typography.titleMedium, color = deepGreen)
                    Text("The actual route opens in Maps.", style = MaterialTheme.typography.bodySmall, color = muted)
                }
            }
            // A blank address is replaced by the dispatch instruction rather than left empty.
            Text(job.address.ifBlank { "Contact dispatch before navigating." }, style = MaterialTheme.typography.bodyLarge, color = deepGreen)
            // Locale.US keeps the decimal separator a dot whatever the device locale, so a pin
            // prints as e.g. "12.97160, 77.59460" at five decimals.
            job.coordinates?.let { Text(String.format(Locale.US, "%.5f, %.5f", it.latitude, it.longitude), style = MaterialTheme.typography.bodySmall, color = muted) }
        }
    }
    item {
        // Tapping the summary card opens the details sheet.
        DeliverySummaryCard(
            job = job,
            modifier = Modifier.clickable { sheet.value = true },
            trailing = { Text("Details", style = MaterialTheme.typography.labelMedium, color = muted) }
        )
    }
    item {
        ActionZone {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                // The GPS button appears only for eligible jobs, so Maps then fills the row alone.
                if (gpsEligible) BharatiPrimaryButton(state.selectedJob.busy, vm::prepareGps, { Text("Prepare secure GPS") }, Modifier.weight(1f))
                // Opening Maps always sets the rationale flag too, even when GPS is not eligible.
                BharatiSecondaryButton(onClick = { MapLauncher.open(context, job); rationale.value = true }, modifier = Modifier.weight(1f)) { Text("Open in Maps") }
            }
            if (gpsEligible) {
                Text("Track updates every 30 seconds, requires 50 m or 90 seconds.", style = MaterialTheme.typography.bodySmall, color = muted)
                Text(
                    "Permission asks are managed from the mission screen so the map and navigation can use the same device location consent.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted
                )
            }
        }
    }
    // The error notice is added as a list item only while the selected job has an error.
    if (state.selectedJob.error != null) {
        item { ErrorNotice(state) }
    }
}

// Starts GPS when either fine or coarse location was granted.
private fun destinationPermissionResult(vm: AppViewModel, currentJob: State<Delivery>, result: Map<String, Boolean>) = if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true || result[Manifest.permission.ACCESS_COARSE_LOCATION] == true) vm.startGps(currentJob.value) else vm.permissionDenied()
