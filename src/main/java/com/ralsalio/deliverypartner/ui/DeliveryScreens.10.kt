package com.ralsalio.deliverypartner.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.ralsalio.deliverypartner.AppViewModel
import com.ralsalio.deliverypartner.data.Delivery
import com.ralsalio.deliverypartner.data.ExternalLinks
import com.ralsalio.deliverypartner.data.stateLabel

@Composable
private fun ColumnScope.ActionDock(job: Delivery, context: Context, onSupport: () -> Unit) {
    // The label reflects whether the job has coordinates, and the button is disabled whenever no
    // maps link can be built.
    PrimaryButton(
        if (job.coordinates != null) "Open Maps · verified pin" else "Open Maps · saved address",
        { openExternal(context, ExternalLinks.maps(job)) },
        ExternalLinks.maps(job) != null,
        icon = Glyph.Arrow,
        modifier = Modifier.testTag("open_maps")
    )
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // Call is enabled only when safeTel returns a number; the click re-derives it from
        // job.phone.
        TextButton(
            { openExternal(context, ExternalLinks.safeTel(job.phone)) },
            modifier = Modifier.weight(1f).heightIn(min = UiSize.touch),
            enabled = ExternalLinks.safeTel(job.phone) != null
        ) { Text("Call") }
        TextButton(
            onSupport,
            modifier = Modifier.weight(1f).heightIn(min = UiSize.touch)
        ) { Text("Report issue") }
    }
}

// Dismiss handler for the destination sheet.
private fun closeSheet(sheet: MutableState<Boolean>) {
    sheet.value = false
}

@Composable
private fun ColumnScope.DestinationSheetContent(
    job: Delivery,
    onClose: () -> Unit,
    sheet: MutableState<Boolean>
) {
    Tag(stateLabel(job.state))
    KeyValue("Customer", job.customer)
    KeyValue("Destination", job.address)
    // The slot row appears only when a short slot label exists and is not blank.
    job.slot?.short?.takeIf(String::isNotBlank)?.let { KeyValue("Slot", it) }
    if (job.instructions.isNotBlank()) KeyValue("Customer note", job.instructions)
    KeyValue(
        "Payment",
        job.paymentLabel + " · " + if (job.isCod) {
            CashText.format(job.expectedMinor, job.currency)
        } else {
            CashText.total(job.total, job.currency)
        }
    )
    PrimaryButton(
        "Return to delivery",
        {
            // The sheet flag is cleared before onClose runs.
            sheet.value = false
            onClose()
        },
        icon = Glyph.Jobs
    )
}

// Hides the rationale and asks for both fine and coarse location.
private fun requestLocationPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    rationale: MutableState<Boolean>
) {
    // The rationale is hidden before the system request starts, whatever the result.
    rationale.value = false
    launcher.launch(
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
}

/**
 * Declining the rationale hides it and reports the denial to the view model.
 */
private fun denyLocationPermission(vm: AppViewModel, rationale: MutableState<Boolean>) {
    rationale.value = false
    vm.permissionDenied()
}
