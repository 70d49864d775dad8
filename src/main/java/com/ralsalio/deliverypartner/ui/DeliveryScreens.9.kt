package com.ralsalio.deliverypartner.ui

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel

@Composable
fun DestinationScreen(state: AppState, vm: AppViewModel) {
    val job = state.selectedJob.value
    val context = LocalContext.current
    // These flags survive recomposition but reset when the screen leaves composition.
    var sheet by remember { mutableStateOf(false) }
    var rationale by remember { mutableStateOf(false) }
    AppScaffold(
        active = Tab.Delivery,
        state = state,
        vm = vm,
        document = if (job != null) "Delivery destination for #${job.id}" else "Delivery destination",
        onTab = vm::selectTab,
        onBack = vm::showToday,
    ) {
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .testTag("app_scroll"),
            contentPadding = PaddingValues(bottom = Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            // Derived values are read here and captured by the item lambdas.
            job?.let { selectedJob ->
                val gpsEligible = selectedJob.id == state.gps.orderId ||
                    (selectedJob.status.delivered != true && selectedJob.status.returned != true)
                // Stable keys let LazyColumn keep each card's state across recompositions.
                item(key = "job") {
                    BharatiCard {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(Space.sm),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "#${selectedJob.id}",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Tag(if (selectedJob.isCod) "COD" else "Prepaid", selectedJob.isCod)
                        }
                        Text(selectedJob.customer, style = MaterialTheme.typography.bodyLarge)
                        // The slot line is skipped when the slot or its short text is null or
                        // blank.
                        selectedJob.slot?.short?.takeIf { it.isNotBlank() }?.let { slotText ->
                            Text(slotText, color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(
                            onClick = { sheet = true },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = UiSize.touch),
                        ) {
                            Text("Order details")
                        }
                    }
                }
                item(key = "gps") {
                    BharatiCard {
                        SectionTitle("Route GPS")
                        Text(
                            state.gps.status,
                            modifier = Modifier.testTag("gps_status"),
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // gpsEligible already counts the job GPS is tracking, so this hint shows
                        // only for a delivered or returned job that GPS is not running on.
                        if (!gpsEligible && state.gps.orderId != selectedJob.id) {
                            Text(
                                "Only available on an eligible active leg.",
                                color = muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // The button is enabled when the job is eligible or when any GPS
                            // session is active, even one for a different order.
                            SecondaryButton(
                                if (state.gps.active && state.gps.orderId == selectedJob.id) "Stop route GPS" else "Start route GPS",
                                {
                                    // Stop is offered only when GPS runs for this same job. If it
                                    // runs for another order, pressing the button starts it for
                                    // this job instead.
                                    if (state.gps.active && state.gps.orderId == selectedJob.id) {
                                        vm.stopGps()
                                    } else if (
                                        context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                                        context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // Neither fine nor coarse location is granted: explain first.
                                        rationale = true
                                    } else {
                                        // This is reached when fine or coarse location is granted,
                                        // so coarse alone is enough to start.
                                        vm.startGps(selectedJob)
                                    }
                                },
                                Glyph.Location,
                                gpsEligible || state.gps.active,
                                Modifier.fillMaxWidth(),
                            )
                        }
                    }
                }
                // The error strip sits inside job?.let, so it only appears while a job is
                // selected.
                item(key = "info") { InfoStrip(state.selectedJob.error, true) }
            }
        }
        Divider()
        ActionArea {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                SecondaryButton("Navigate", vm::openNavigation, Glyph.Navigation, !state.pendingItem, Modifier.weight(1f))
                SecondaryButton("Call", vm::callCustomer, Glyph.Phone, null != null, Modifier.weight(1f))
            }
            SecondaryButton(
                "Navigate to nearest terminal",
                vm::navigateToNearestTerminal,
                Glyph.Home,
                null != null,
                Modifier.fillMaxWidth(),
            )
            // Code entry is only offered when the session requires a Delivery code.
            val canDeliver = !state.pendingItem && state.session?.requiresDeliveryCode == true && job == null
            // remember keeps one lambda instance across recompositions. It sets the same sheet
            // flag as the "Order details" button.
            val onCodeEntry = remember { { sheet = true } }
            PrimaryButton("Enter Delivery code", onCodeEntry, canDeliver, Modifier.fillMaxWidth())
            val canProof = !state.pendingItem && job == null
            // remember has no keys, so this reference stays bound to the vm from the first
            // composition. A different vm passed later is not picked up.
            val onStart = remember { vm::startProofCamera }
            PrimaryButton("Mandatory photo proof", onStart, canProof, Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                DangerButton("Return", vm::openReturn, null != null, Modifier.weight(1f))
                SecondaryButton("Pickup", vm::openPickup, Glyph.Check, null != null, Modifier.weight(1f))
            }
            // This needs an exact match on "proofRequired". A null session or any other value
            // shows the optional-review text.
            Text(
                if (state.session?.pickupPhotoPolicy == "proofRequired") "Proof-required pickup may ask for a photo." else "Manual pickup review stays optional when policy does not require proof.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // Back returns to today's list, the same as the scaffold's onBack. It is active only
            // while this screen is composed.
            BackHandler { vm.showToday() }
        }
    }
}
