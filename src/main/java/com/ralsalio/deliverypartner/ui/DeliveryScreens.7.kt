package com.ralsalio.deliverypartner.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.GpsConfig

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryScreens(
    state: AppState,
    vm: AppViewModel,
    resolve: () -> Unit,
    support: () -> Unit
) {
    val navigator = rememberNavController()
    val backStack = navigator.currentBackStackEntryAsState()
    val path = backStack.value?.destination?.route

    // Before the graph sets a destination the route is null, so the fallback title shows.
    val title = when (path) {
        Route.HOME -> "Today's deliveries"
        Route.JOBS -> "Open jobs"
        Route.ATTENTION -> "Needs attention"
        Route.DESTINATION -> "Delivery"
        Route.PROFILE -> "Profile"
        else -> "Bharati delivery"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = {
                    if (path == Route.HOME) {
                        IconButton(
                            modifier = Modifier.testTag("support_button"),
                            onClick = support
                        ) {
                            Icon(
                                imageVector = Icons.Default.Call,
                                contentDescription = "Call support"
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            Bottom(path, navigator)
        }
    ) {
        // Scaffold padding keeps screen content clear of the top and bottom bars.
        NavHost(
            navController = navigator,
            startDestination = Route.HOME,
            modifier = Modifier.padding(it)
        ) {
            composable(Route.HOME) {
                // The first two callbacks record the selection before navigating, so the
                // destination route sees it. The last one records ATTENTION as origin without
                // navigating.
                DashboardScreen(
                    state,
                    vm.selected?.let { Route.DESTINATION },
                    vm::refresh,
                    {
                        vm.openDelivery(it)
                        navigator.navigate(Route.DESTINATION)
                    },
                    {
                        vm.openDelivery(it)
                        navigator.navigate(Route.DESTINATION)
                    },
                    { vm.openDelivery(it, Route.ATTENTION) }
                )
            }
            composable(Route.JOBS) {
                JobsScreen(state, vm::refresh, {
                    vm.openDelivery(it, Route.JOBS)
                    navigator.navigate(Route.DESTINATION)
                }, {
                    vm.openDelivery(it, Route.JOBS)
                    navigator.navigate(Route.DESTINATION)
                })
            }
            composable(Route.ATTENTION) {
                HoldsScreen(state, resolve, {
                    vm.openDelivery(it, Route.ATTENTION)
                    navigator.navigate(Route.DESTINATION)
                }, {
                    vm.openDelivery(it, Route.ATTENTION)
                    navigator.navigate(Route.DESTINATION)
                })
            }
            // Back pushes a new entry rather than popping. It goes to ATTENTION only when that was
            // the recorded origin and an id is still selected; every other origin, including HOME,
            // lands on JOBS.
            composable(Route.DESTINATION) {
                DestinationScreen(
                    state,
                    vm,
                    back = {
                        val from = state.selected == Route.ATTENTION && state.selectedId != null
                        navigator.navigate(if (from) Route.ATTENTION else Route.JOBS)
                    },
                    support = support
                )
            }
            composable(Route.PROFILE) {
                ProfileScreen(state, vm.dark, vm::setDark, vm::refresh, vm::signOut)
            }
        }
    }
}

@Composable
fun DestinationScreen(
    state: AppState,
    vm: AppViewModel,
    back: () -> Unit,
    support: () -> Unit
) {
    // With no job data, only a loading or error panel is shown, with refresh as retry. Returning
    // here skips the remember calls below, so the sheet and dialog flags are forgotten and start
    // false once the job loads.
    val job = state.selectedJob.data ?: run {
        Column(Modifier.padding(Space.lg), Arrangement.Top, Alignment.Start) {
            if (state.selectedJob.loading) LoadingPanel() else ErrorPanel(
                state.selectedJob.error ?: "Destination unavailable",
                vm::refresh
            )
        }
        return
    }
    val context = LocalContext.current
    var detailOpen by remember {
        mutableStateOf(false)
    }
    var explainGps by remember {
        mutableStateOf(false)
    }
    // The permission callback reads the job shown at the time the result arrives.
    val latestJob by rememberUpdatedState(job)
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val id = latestJob.id
        // Either grant counts as success, so approximate-only location is recorded as permitted.
        // This local `state` shadows the AppState parameter inside the callback.
        val state = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        vm.recordLocationPermissionResult(id, state)
    }
    // The GPS config from the jobs payload wins over bootstrap. GpsConfig() defaults apply only
    // when neither is loaded.
    val gps = state.jobs.data?.gps ?: state.bootstrap?.gps ?: GpsConfig()
    // All four must hold: GPS enabled, online, the selected job actionable, and the job
    // OUT_FOR_DELIVERY. Any other job state keeps location off.
    val gpsEligible = gps.enabled && !state.offline &&
        state.selectedJob.actionable &&
        job.state == "OUT_FOR_DELIVERY"
    Column(
        Modifier
            .fillMaxSize()
            .testTag("destination_screen"), Arrangement.Top, Alignment.Start
    ) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md)
        ) {
            details(
                job, state.offline, state.selectedJob.loading,
                state.selectedJob.error, state.deliveredRequestId,
                vm::markDelivered, { detailOpen = true }, vm::refresh,
                vm::acceptOffline, vm::retryDelivery, state.selectedJob.actionable,
                gpsEligible
            )
        }
        ActionDock {
            Button(
                modifier = Modifier.weight(1f),
                onClick = { context.openExternalMap(job) },
                colors = ButtonDefaults.buttonColors(containerColor = LiveGreen),
                contentPadding = PaddingValues(vertical = Space.lg)
            ) { Text("Open directions") }
            OutlinedButton(
                onClick = support,
                modifier = Modifier.testTag("support_button")
            ) {
                Icon(Icons.Default.Call, null)
            }
        }
    }
    if (detailOpen) BharatiSheet(
        "Delivery #${job.id}",
        onDismiss = { detailOpen = false }
    ) {
        BharatiIcon(StatusPurple.copy(0.12f), StatusPurple, "H")
        Text(
            job.status, style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
        )
        BharatiRule()
        KeyValue("Customer", job.customer)
        KeyValue("Phone", job.phone)
        KeyValue("Address", job.dropoff)
        KeyValue("Store", job.pickup, LiveBlue)
        KeyValue("Amount", job.amount, LiveGreen)
        KeyValue("Payment", job.payment)
        KeyValue("Order", job.orderNo)
        KeyValue("Local status", job.bharatiStatus, StatusPurple)
        KeyValue("Order status", job.orderStatus)
        if (!job.items.isNullOrBlank()) KeyValue("Items", job.items)
        if (job.dispatchedAt.isNotBlank()) KeyValue("Picked up", job.dispatchedAt)
        // The box section appears when instructions exist or pickupAt is set. Name, phone and
        // letter then show even if blank.
        if (!job.shippingInstructions.isNullOrBlank() ||
            job.pickupAt.isNotBlank()
        ) {
            BharatiRule()
            LabelSmall("ORDERMUM BOX")
            KeyValue("Name", job.agentName)
            KeyValue("Phone", job.agentPhone)
            KeyValue("Letter", job.letterNo)
            KeyValue("Pickup", job.pickupAt)
            if (!job.shippingInstructions.isNullOrBlank())
                KeyValue("Instructions", job.shippingInstructions, ChileRed)
        }
        if (job.dropoffLocation != null) {
            BharatiRule()
            KeyValue("GPS", "Customer stop location attached")
            // Locale.US forces a dot separator whatever the device locale. Six decimals round
            // 12.9715987 to "12.971599", about 0.1 m of precision.
            KeyValue(
                "Latitude",
                "%.6f".format(java.util.Locale.US, job.dropoffLocation.lat)
            )
            KeyValue(
                "Longitude",
                "%.6f".format(java.util.Locale.US, job.dropoffLocation.lng)
            )
        }
    }
    // The body text promises GPS only while the app is open on an active leg. Keep it in step with
    // the gpsEligible rule above.
    if (explainGps) BharatiDialog(
        title = "Use location for this delivery?",
        body = "Sends fresh GPS only while this app is open on your " +
            "active delivery leg. Stops when you leave for Maps," +
            "lock the phone or sign out. Delivery confirmation does " +
            "not depend on GPS.",
        confirm = "Allow while using app",
        dismiss = "Not now",
        onConfirm = {
            explainGps = false
            permissions.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        },
        onDismiss = {
            explainGps = false
            vm.recordLocationPermissionResult(job.id, false)
        }
    )
}
