package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.SupportMessage
import com.ralsalio.deliverypartner.data.Ticket
import com.ralsalio.deliverypartner.data.stateLabel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TicketScreen(load: Load<Ticket>, state: AppState, open: (Screen) -> Unit, back: () -> Unit, replyTicket: (Ticket, String) -> Unit, closeTicket: (Ticket) -> Unit, retry: () -> Unit) {
    AppBackHandler {
        back()
    }
    val ticket = load.data
    // True only while a reply or close for this ticket's id is in flight, and false when no ticket
    // is loaded. It disables back, refresh, the reply field and both actions, so a second request
    // cannot start for the same ticket.
    val composing = ticket?.let { state.isOperationActive(OperationKeys.ticketReply(it.id)) || state.isOperationActive(OperationKeys.ticketClose(it.id)) } == true
    // Keyed on the ticket id, so a different ticket starts with an empty draft. A refresh of the
    // same ticket keeps what was typed.
    var message by remember(ticket?.id) { mutableStateOf("") }
    var closeConfirm by remember(ticket?.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Support ticket") },
                navigationIcon = {
                    IconButton(onClick = back, enabled = !composing) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") }
                },
                actions = {
                    IconButton(onClick = retry, enabled = !composing) { Icon(Icons.Rounded.Refresh, "Refresh") }
                },
            )
        },
    ) { padding ->
        when {
            // The loader shows only when there is no ticket yet. A reload of an already shown
            // ticket keeps its content on screen.
            load.loading && ticket == null -> Loader("Loading ticket")
            // With no ticket, the load error is shown, falling back to a generic text when the
            // error is null.
            ticket == null -> ErrorState(load.error ?: "Ticket unavailable", retry)
            else -> ticket.let { t ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    // weight(1f) lets the list take the leftover height, which keeps the action
                    // row pinned below it.
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                        item {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                                Text("SUP-${t.id}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                                // The tag is highlighted only for the exact status "OPEN".
                                Tag(stateLabel(t.status), active = t.status == "OPEN")
                            }
                        }
                        item { Text(t.subject, style = MaterialTheme.typography.titleLarge) }
                        // An orderId of zero or below means there is no linked order, so the order
                        // suffix is left out.
                        item { Text(stateLabel(t.category) + if (t.orderId > 0) " · Order #${t.orderId}" else "", style = MaterialTheme.typography.bodySmall, color = muted) }
                        // A failed refresh of a loaded ticket keeps the old content and shows its
                        // error here.
                        if (load.error != null) item { InfoStrip(load.error, error = true) }
                        // An empty thread still shows the ticket description, as the rider's first
                        // message stamped with updatedAt.
                        if (t.messages.isEmpty()) item { MessageCard(SupportMessage("You", "rider", t.description, t.updatedAt), state.bootstrap?.timezone) }
                        items(t.messages) { MessageCard(it, state.bootstrap?.timezone) }
                        // The ticket's response is shown on its own only when no admin message is in the thread.
                        if (t.response.isNotBlank() && t.messages.none { it.role == "admin" }) {
                            item { MessageCard(SupportMessage("Dispatch", "admin", t.response, t.updatedAt), state.bootstrap?.timezone) }
                        }
                        // Closed tickets get no reply field and no action row.
                        if (t.status != "CLOSED") {
                            item {
                                OutlinedTextField(
                                    value = message,
                                    onValueChange = { message = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !composing,
                                    label = { Text("Reply") },
                                )
                            }
                        }
                        val error = state.operationError
                        if (error != null) item { InfoStrip(error, error = true) }
                    }
                    if (t.status != "CLOSED") {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(onClick = { closeConfirm = true }, enabled = !composing, modifier = Modifier.weight(1f)) { Text("Close ticket") }
                            // The draft is cleared as soon as it is handed to replyTicket, without
                            // waiting for the operation to finish.
                            Button(onClick = { replyTicket(t, message); message = "" }, enabled = !composing && message.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Send") }
                        }
                    }
                }
                if (closeConfirm) {
                    AlertDialog(
                        onDismissRequest = { closeConfirm = false },
                        confirmButton = {
                            TextButton(onClick = { closeConfirm = false; closeTicket(t) }) { Text("Close") }
                        },
                        dismissButton = {
                            TextButton(onClick = { closeConfirm = false }) { Text("Cancel") }
                        },
                        title = { Text("Close ticket?") },
                    )
                }
            }
        }
    }
}
