package com.ralsalio.deliverypartner.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralsalio.deliverypartner.Load
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.stateLabel

// Readers and writers for the delivery screen's state holders.
private fun actionValue(action: MutableState<String>): String = action.value

private fun setActionValue(action: MutableState<String>, value: String) {
    action.value = value
}

private fun problemValue(problem: MutableState<Boolean>): Boolean = problem.value

private fun setProblemValue(problem: MutableState<Boolean>, value: Boolean) {
    problem.value = value
}

private fun addressExpandedValue(addressExpanded: MutableState<Boolean>): Boolean = addressExpanded.value

private fun setAddressExpandedValue(addressExpanded: MutableState<Boolean>, value: Boolean) {
    addressExpanded.value = value
}

// Builds the list items of the delivery view; optional sections appear only when they have content.
internal fun LazyListScope.deliveryScreenItems(
    load: Load,
    job: Delivery,
    addressExpanded: MutableState<Boolean>,
    navigate: () -> Unit,
    context: Context
) {
    // Loading adds an item rather than replacing the list, so the current job stays visible
    // meanwhile.
    if (load.loading) {
        item { DeliveryLoadingItem() }
    }
    // An error does not stop the job rendering; the strip sits above the details already held,
    // which stay on screen.
    if (load.error != null) {
        item {
            InfoStrip("Last verified \u00b7 ${load.error}", true)
        }
    }
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The title's weight takes the leftover width, so the tag keeps its own size at the
            // row's end.
            Text(
                "Order #${job.id}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge
            )
            // The second argument is true only for the exact state "ASSIGNED".
            Tag(stateLabel(job.state), job.state == "ASSIGNED")
        }
    }
    item {
        DeliveryStepCard(job.state)
    }
    item {
        BharatiCard {
            AddressCardContent(job, addressExpanded, navigate, context)
        }
    }
    item { DeliveryOverviewItem(job) }
    // Whitespace-only instructions count as absent.
    if (job.instructions.isNotBlank()) {
        item { DeliveryInstructionsItem(job) }
    }
    item { DeliveryContentsItem(job) }
    if (!job.packingReady) {
        item { PackingPendingItem() }
    }
    if (job.exception.isNotBlank()) {
        item { DeliveryExceptionItem(job) }
    }
    // Any synchronization value other than exactly "CURRENT", including blank or different casing,
    // adds the sync item.
    if (job.synchronization != "CURRENT") {
        item { DeliverySyncItem(job) }
    }
}
