package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppState
import com.ralsalio.deliverypartner.AppViewModel

/**
 * Form for raising a support ticket, with category and linked-delivery pickers, subject and
 * description fields, and send/retry actions. Calls [done] once a later request succeeds.
 */
@Composable
fun NewTicketScreen(state: AppState, vm: AppViewModel, initialOrder: Long, done: () -> Unit) {
    val category = remember { mutableStateOf("") }
    // A value of 0 or less means no delivery is linked.
    val order = remember { androidx.compose.runtime.mutableLongStateOf(initialOrder) }
    val subject = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    var menuA by remember { mutableStateOf(false) }
    var menuB by remember { mutableStateOf(false) }
    val data = state.support.data
    // Falls back from support data to bootstrap data, then to an empty list. An empty list leaves
    // the menu without items, so Send stays disabled.
    val categories = data?.categories ?: state.bootstrap?.categories ?: emptyList()
    val hints = data?.riderOrders ?: emptyList()
    // Success counter at first composition; only a later success closes the screen.
    val baseline = remember { state.successSerial }
    // Keyed on the counter, so this reruns on every change. A success counted before the screen
    // opened equals the baseline and does not close it.
    LaunchedEffect(state.successSerial) {
        if (state.successSerial > baseline) done()
    }
    Column(modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.lg)) {
        Text("Tell dispatch what you need", style = MaterialTheme.typography.titleLarge)
        Box {
            // Shows the placeholder while no category is chosen or the chosen code is not in the
            // list.
            SecondaryButton(categories.firstOrNull { it.code == category.value }?.label ?: "Choose a category", { menuA = true }, modifier = Modifier.fillMaxWidth())
            DropdownMenu(expanded = menuA, onDismissRequest = { menuA = false }) {
                categories.forEach { dispatchCategory -> DropdownMenuItem(text = { Text(dispatchCategory.label) }, onClick = { category.value = dispatchCategory.code; menuA = false }) }
            }
        }
        Box {
            SecondaryButton(if (order.value > 0) "Linked delivery #${order.value}" else "Link a delivery · optional", { menuB = true }, modifier = Modifier.fillMaxWidth())
            DropdownMenu(expanded = menuB, onDismissRequest = { menuB = false }) {
                hints.forEach { orderNumber ->
                    DropdownMenuItem(
                        text = { Text("#$orderNumber") },
                        onClick = { order.value = orderNumber; menuB = false }
                    )
                }
            }
        }
        // Fields lock while busy or while a pending request awaits retry.
        val driverInputsEnabled = !state.busy && state.pending == null
        BharatiField(subject.value, { subject.value = it }, Modifier.fillMaxWidth().testTag("support_subject"), { Text("Short subject") }, driverInputsEnabled, singleLine = true, trailing = { Icon(Icons.AutoMirrored.Rounded.HelpOutline, contentDescription = null) })
        BharatiField(description.value, { description.value = it }, Modifier.fillMaxWidth().testTag("support_description"), { Text("What happened?") }, driverInputsEnabled, lines = 3, trailing = {
            IconButton(onClick = { description.value = "${description.value.trimEnd()}\nI need manager assistance." }) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null)
            }
        })
        state.operationError?.let { InfoStrip(it, danger = true) }
        // While a request is pending, Send is replaced by retry, so a second ticket cannot be
        // started. retryPending takes no field values.
        if (state.pending != null) {
            PrimaryButton("Retry original request safely", vm::retryPending, busy = state.busy)
        } else {
            // Enabled only with a category chosen, a trimmed subject of at least 5 characters and
            // a trimmed description of at least 10, while online. For example, the subject "  help
            // " trims to 4 characters and keeps the button disabled. An order of 0 or less is sent
            // as null.
            PrimaryButton("Send request", { vm.createTicket(category.value, order.value.takeIf { it > 0 }, subject.value, description.value) }, category.value.isNotBlank() && subject.value.trim().length >= 5 && description.value.trim().length >= 10 && !state.offline, busy = state.busy, icon = Glyph.Chat, modifier = Modifier.testTag("send_support"))
        }
    }
}
