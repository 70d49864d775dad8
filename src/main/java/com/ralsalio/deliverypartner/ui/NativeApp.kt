/*
 * Hosts the whole UI on top of AppViewModel's state flow. NativeApp collects that state, follows
 * Android's animator-duration setting and the activity's start and stop events, and chooses
 * between Splash, LoginScreen and SignedIn. SignedIn owns a NavHost with the area routes and their
 * detail routes. It mirrors the view model's chosen area in local state and sends every area
 * switch through one lambda that clears the back stack. Effects keyed on state fields open a
 * confirmed-delivery receipt, follow notification taps, post each new assignment once and expire
 * the message line, and the account menu opens the new-order alert settings sheet.
 */
package com.ralsalio.deliverypartner.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.alerts.NewOrderNotifications
import kotlinx.coroutines.delay
import org.json.JSONObject

/** The app's root: splash while restoring, sign-in when signed out, else the five areas and their detail screens. */
@Composable
fun NativeApp(vm: AppViewModel) {
    val state = vm.state.collectAsState()
    val context = LocalContext.current
    // Follows Android's remove-animations setting while the app is shown.
    val reduced = remember { mutableStateOf(context.contentResolver.reducedMotionRead()) }
    // Keyed on context, so the observer is registered once per context, and onDispose unregisters
    // it when the composition goes away. The Handler on the main looper delivers the observer's
    // callbacks on the main thread, which is where the Compose state is written.
    DisposableEffect(context) {
        val observer = ReducedMotionObserver(context.contentResolver, reduced, Handler(Looper.getMainLooper()))
        // notifyForDescendants is false, so only this exact setting URI triggers the observer.
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    // Polling and route GPS run only between ON_START and ON_STOP.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.setForeground(true)
            // Pause and resume events change nothing; only start and stop switch the foreground
            // flag.
            if (event == Lifecycle.Event.ON_STOP) vm.setForeground(false)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    BharatiTheme {
        // Screens read localReducedMotion instead of the content resolver, so one setting change
        // recomposes them all.
        CompositionLocalProvider(localReducedMotion provides reduced.value) {
            Surface(Modifier.fillMaxSize(), color = background) {
                when {
                    // The order of checks matters: starting wins over signedIn, so the splash
                    // shows during restore even when a session is already known.
                    state.value.starting -> Splash()
                    !state.value.signedIn -> LoginScreen(state.value, vm::login, vm::restore)
                    else -> SignedIn(vm, state)
                }
            }
        }
    }
}

@Composable
private fun Splash() {
    Column(Modifier.fillMaxSize().testTag("splash"), Arrangement.spacedBy(Space.xl, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        BrandLogo()
        CircularProgressIndicator(Modifier.size(UiSize.spinner), color = green, strokeWidth = UiSize.progressStroke)
    }
}

/**
 * Builds the signed-in shell: the app bar and account menu, an optional banner, the NavHost, the
 * message line and the bottom navigation. Navigation, the view model's open job and ticket, and
 * the mirrored area are kept in step by the shared choose and back lambdas.
 */
@Composable
private fun SignedIn(vm: AppViewModel, state: State<AppState>) {
    val s = state.value
    val context = LocalContext.current
    val nav = rememberNavController()
    val entry = nav.currentBackStackEntryAsState().value
    val route = entry?.destination?.route
    // vm.area is not state, so the selection is mirrored here.
    val area = remember { mutableStateOf(vm.area) }
    // Read once, so the NavHost's start destination stays at the area shown first; later switches
    // go through choose, which clears the stack instead of changing the start.
    val start = remember { vm.area }
    var menu by remember { mutableStateOf(false) }
    var alertSettings by remember { mutableStateOf(false) }
    // Any route outside PrimaryAreas is a detail screen, which hides the bottom bar, pads for the
    // navigation bar and enables BackHandler. The routes compared are patterns such as "job/{id}",
    // not filled-in paths.
    val detail = route != null && PrimaryAreas.none { it.route == route }
    // Every area switch closes any open job and ticket and records the area in both the view model
    // and the mirror. It then pops the whole graph, start entry included, so the new area is the
    // only entry on the stack, and launchSingleTop prevents a second copy.
    val choose: (String) -> Unit = remember(nav) {
        { next ->
            vm.closeJob(); vm.closeTicket()
            vm.chooseArea(next); area.value = next
            nav.navigate(next) { popUpTo(nav.graph.id) { inclusive = true }; launchSingleTop = true }
        }
    }
    // Releases what the current detail screen holds in the view model before leaving it, so the
    // app bar and system back behave the same way.
    val back: () -> Unit = remember(nav) {
        {
            val current = nav.currentDestination?.route.orEmpty()
            if (current.startsWith("job/")) vm.closeJob()
            if (current.startsWith("ticket/")) vm.closeTicket()
            if (current == "receipt") vm.clearReceipt()
            // With no previous entry, for example on the receipt, which opens on a cleared stack,
            // back re-enters the current area instead of popping to an empty stack.
            if (nav.previousBackStackEntry != null) nav.popBackStack() else choose(area.value)
        }
    }
    // A rider-confirmed delivery opens its receipt; other receipts are reported through the message line.
    LaunchedEffect(s.receipt) {
        // Only a confirmed delivery navigates here: the job is closed first, and the receipt
        // replaces the whole stack.
        if (s.receipt?.deliveryConfirmed == true) {
            vm.closeJob()
            nav.navigate("receipt") { popUpTo(nav.graph.id) { inclusive = true } }
        }
    }
    // Reruns when a notification names an order to open or the sign-in state changes;
    // openNotificationOrder gets the live state to act on.
    LaunchedEffect(s.notificationOrderToOpen, s.signedIn) { openNotificationOrder(vm, nav, state) }
    // Each new assignment is posted once, with the channel's bundled sound.
    val posted = remember { mutableSetOf<String>() }
    LaunchedEffect(s.incomingAssignments) {
        // The set lives while SignedIn stays composed, and Set.add returns false for a key already
        // seen. For example, incoming keys [a, b] post both, and a later list [b, c] posts only c.
        s.incomingAssignments.filter { posted.add(it.idempotencyKey) }.forEach { NewOrderNotifications.postTrustedAssignment(context, it) }
    }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth()) {
            BharatiAppBar(
                title = when {
                    // Before the NavHost has an entry, the title falls back to the mirrored area's
                    // title, or to an empty string if no area matches.
                    route == null -> PrimaryAreas.firstOrNull { it.route == area.value }?.title.orEmpty()
                    // The route is a pattern, so the order number comes from the entry's
                    // arguments; entry is non-null whenever route is.
                    route.startsWith("job/") -> "Order #${entry.arguments?.getLong("id")}"
                    route == "destination" -> "Destination"
                    route == "receipt" -> "Delivery receipt"
                    route.startsWith("newticket") -> "New support request"
                    route.startsWith("ticket/") -> "Support request"
                    else -> PrimaryAreas.firstOrNull { it.route == route }?.title.orEmpty()
                },
                name = RiderIdentity.primary(s.jobs.data?.rider, s.bootstrap?.rider),
                detail = detail,
                busy = s.busy,
                refreshing = when {
                    // Each route maps to the loading flag of the data it shows. The destination
                    // screen shares the selected job's flag, and unlisted routes never show as
                    // refreshing.
                    route == null -> false
                    route.startsWith("job/") || route == "destination" -> s.selectedJob.loading
                    route.startsWith("ticket/") -> s.ticket.loading
                    else -> when (route) { "jobs" -> s.jobs.loading; "history" -> s.history.loading; "cash" -> s.cash.loading; "alerts" -> s.alerts.loading; "support" -> s.support.loading; else -> false }
                },
                back = back,
                help = { choose("support") },
                refresh = vm::refresh,
                menu = { menu = true },
            )
            // Anchors the dropdown at the app bar's bottom-right corner.
            Box(Modifier.align(Alignment.BottomEnd)) {
                DropdownMenu(menu, { menu = false }, Modifier.testTag("account_menu")) {
                    DropdownMenuItem({ Text("New-order alerts") }, { menu = false; alertSettings = true }, Modifier.testTag("menu_alert_settings"))
                    // Signing out is disabled while the view model reports busy.
                    DropdownMenuItem({ Text("Sign out") }, { menu = false; vm.logout() }, Modifier.testTag("menu_sign_out"), enabled = !s.busy)
                }
            }
        }
        s.fixture?.let { DebugEvidenceBanner(it) }
        // weight(1f) gives the screens the height left after the bar, banner, message and bottom
        // bar. Detail screens pad for the navigation bar themselves, since the bottom bar is
        // hidden there.
        Box(Modifier.weight(1f).then(if (detail) Modifier.navigationBarsPadding() else Modifier)) {
            // Screen changes fade, unless Android's animations are off.
            val still = localReducedMotion.current
            NavHost(nav, start, enterTransition = { if (still) EnterTransition.None else fadeIn() }, exitTransition = { if (still) ExitTransition.None else fadeOut() }) {
                composable("jobs") { JobsScreen(state.value, vm) { nav.navigate("job/$it") } }
                composable("history") { HistoryScreen(state.value, vm) }
                composable("cash") { CashScreen(state.value, vm) }
                composable("alerts") {
                    AlertsScreen(state.value, vm) { alert ->
                        vm.markAlert(alert.id)
                        // The alert is marked read first and then routed by target. Support opens
                        // its ticket when ticketId is positive, cash and history switch area, and
                        // any other target opens its order when orderId is positive or falls back
                        // to jobs. For example, an unknown target with orderId 0 lands on jobs.
                        when (alert.target) {
                            "support" -> if (alert.ticketId > 0) nav.navigate("ticket/${alert.ticketId}") else choose("support")
                            "cash", "history" -> choose(alert.target)
                            else -> if (alert.orderId > 0) nav.navigate("job/${alert.orderId}") else choose("jobs")
                        }
                    }
                }
                // Order 0 is what callers pass when no job applies.
                composable("support") { SupportScreen(state.value, vm, { nav.navigate("newticket?order=0") }, { nav.navigate("ticket/$it") }) }
                composable("job/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    val id = entry.arguments?.getLong("id") ?: 0L
                    // Keyed on id, so the job is opened once per id and not on every
                    // recomposition.
                    LaunchedEffect(id) { vm.openJob(id) }
                    DeliveryScreen(state.value, vm, navigate = { nav.navigate("destination") }, support = { nav.navigate("newticket?order=$id") })
                }
                composable("destination") {
                    // state.value is read at tap time, so the request uses the job selected at
                    // that moment, or 0 when none is loaded.
                    DestinationScreen(state.value, vm, back = back, support = { nav.navigate("newticket?order=${state.value.selectedJob.data?.id ?: 0}") })
                }
                composable("receipt") {
                    // Both exits clear the receipt before switching area, so the receipt effect
                    // above does not fire again on the old value.
                    ReceiptScreen(state.value.receipt, jobs = { vm.clearReceipt(); choose("jobs") }, history = { vm.clearReceipt(); choose("history") })
                }
                // order is optional with a default of 0. When done, back leaves the form first,
                // and then a ticket id found in the receipt's JSON opens that ticket; an id of 0
                // or less, or a missing id, opens nothing.
                composable("newticket?order={order}", listOf(navArgument("order") { type = NavType.LongType; defaultValue = 0L })) { entry ->
                    NewTicketScreen(state.value, vm, entry.arguments?.getLong("order") ?: 0L, done = {
                        back()
                        // The confirmed request opens as its ticket, as runMutation loads it.
                        state.value.receipt?.data?.let { JSONObject(it).optJSONObject("ticket")?.optLong("id") }?.takeIf { it > 0 }?.let { nav.navigate("ticket/$it") }
                    })
                }
                composable("ticket/{id}", listOf(navArgument("id") { type = NavType.LongType })) { entry ->
                    val id = entry.arguments?.getLong("id") ?: 0L
                    // Keyed on id, so each ticket is opened once per id.
                    LaunchedEffect(id) { vm.openTicket(id) }
                    TicketScreen(state.value, vm)
                }
            }
        }
        // The message line shows for a few seconds, then is consumed.
        s.message?.let { message ->
            LaunchedEffect(message) { delay(4000); vm.consumeMessage() }
            Box(Modifier.padding(horizontal = Space.lg, vertical = Space.sm).testTag("app_message")) { InfoStrip(message) }
        }
        // The unread badge counts 0 until alerts have loaded.
        if (!detail) BharatiBottomNavigation(area.value, s.alerts.data?.unread ?: 0, choose)
    }
    // Registered after NavHost, so system back on a detail screen closes it the same way as the app bar.
    BackHandler(enabled = detail, onBack = back)
    // Only the first pending assignment is shown. Both buttons pass its idempotency key to
    // dismissNewAssignment, and View also opens that delivery.
    s.incomingAssignments.firstOrNull()?.let { event ->
        val key = event.idempotencyKey
        NewAssignmentDialog(event, onViewAssignment = { vm.dismissNewAssignment(key); nav.navigate("job/${event.delivery.id}") }, onLater = { vm.dismissNewAssignment(key) })
    }
    // The sheet re-reads the channel state whenever the app resumes, e.g. back from Android settings.
    var status by remember { mutableStateOf(NewOrderNotifications.status(context)) }
    // The permission result is not inspected; the status is read again either way, so both a grant
    // and a denial update the sheet.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { status = NewOrderNotifications.status(context) }
    if (alertSettings) {
        // Runs only while the sheet is composed: once on entry while resumed, and again on each
        // later resume.
        LifecycleResumeEffect(Unit) { status = NewOrderNotifications.status(context); onPauseOrDispose { } }
        NewOrderAlertSettingsSheet(
            status = status,
            onTestRingtone = { RingtoneManager.getRingtone(context, NewOrderNotifications.ownerSoundUri(context))?.play() },
            onEnableNotifications = { permission.launch(Manifest.permission.POST_NOTIFICATIONS) },
            onOpenAndroidSettings = { try { context.startActivity(NewOrderNotifications.notificationSettingsIntent(context)) } catch (e: ActivityNotFoundException) { } },
            onDismiss = { alertSettings = false },
        )
    }
}
