package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TicketScreen(state: AppState, vm: AppViewModel) {
    val composing = WindowInsets.isImeVisible
    val load = state.ticket
    val t = load.data
    // Keyed on the ticket id, so the typed draft resets when a different request loads but
    // survives reloads of the same one.
    var message by remember(t?.id) { mutableStateOf("") }
    var closeConfirm by remember { mutableStateOf(false) }
    // Success count when the screen opened; a later success clears the typed reply.
    val baseline = remember { state.successSerial }
    // Any increase in the success count clears the draft, not only a sent reply.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > baseline) message = ""
    }
    if (t == null) {
        Column(Modifier.padding(Space.lg)) {
            if (load.loading) LoadingPanel("Loading your request…")
            else ErrorPanel(load.error ?: "Request unavailable", vm::refresh)
        }
        return
    }
    // imePadding keeps the action dock above the keyboard.
    Column(Modifier.fillMaxSize().imePadding()) {
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(Space.lg),
            verticalArrangement = Arrangement.spacedBy(Space.md),
        ) {
            item { TicketCard(t) }
            // While the keyboard is up, the timeline and close button are hidden to leave room for
            // the reply field.
            if (!composing) {
                item { TicketTimeline(t, state) }
            }
            item { MessageField(message, { message = it }, enabled = !load.loading) }
        }
        ActionDock {
            // Sending needs non-blank text and a connection; whitespace-only text keeps the button
            // disabled.
            PrimaryButton("Send", enabled = message.isNotBlank() && state.isOnline) {
                vm.replyToTicket(t.id, message)
            }
            if (!composing) {
                SecondaryButton("Close request") { closeConfirm = true }
            }
        }
    }
    if (closeConfirm) {
        BharatiDialog(
            "Close this request?",
            "You can reopen your own request if you still need help.",
            "Close request",
            "Keep open",
            {
                vm.closeTicket(t.id)
                closeConfirm = false
            },
            { closeConfirm = false },
        )
    }
}
