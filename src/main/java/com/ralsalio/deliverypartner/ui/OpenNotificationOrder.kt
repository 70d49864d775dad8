package com.ralsalio.deliverypartner.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel

/**
 * If an order is waiting on [AppState.notificationOrderToOpen] and the partner is signed in,
 * consume it and navigate to that order's job screen, reusing the destination if it is
 * already on top of the back stack.
 */
internal fun openNotificationOrder(vm: AppViewModel, nav: NavHostController, state: State<AppState>) {
    val target = state.value.notificationOrderToOpen
    // While signed out, the order is left pending rather than dropped.
    if (state.value.signedIn && target != null) {
        // Cleared before navigating so that a later call does not open the same order again.
        vm.consumeNotificationOrder()
        nav.navigate("job/$target") { launchSingleTop = true }
    }
}
