/*
 * Shows a sheet that reports the state of new-order alerts from an AlertChannelStatus snapshot,
 * with buttons that only invoke the callbacks passed in. Each status flag picks between two or
 * three fixed strings. The sheet holds no state of its own, so it changes only when the caller
 * supplies a new status.
 */
package com.ralsalio.deliverypartner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralsalio.deliverypartner.alerts.AlertChannelStatus

/** Honest status sheet: do not claim a background capability that is absent. */
@Composable
fun NewOrderAlertSettingsSheet(
    status: AlertChannelStatus,
    onTestRingtone: () -> Unit,
    onEnableNotifications: () -> Unit,
    onOpenAndroidSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    BharatiSheet("New Order Alerts", onDismiss = onDismiss) {
        Text(
            "Foreground alerts use the verified assignment currently returned by Sunrise Goods. " +
                "The exact owner-supplied sound plays once while this app is open.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // This row is fixed text and is not read from status, so it stays the same whatever the
        // device reports.
        KeyValue(
            "Background / lock-screen delivery",
            "Firebase project and trusted server push are not configured. This build does not claim background push.",
        )
        KeyValue(
            "Android notification permission",
            if (status.permissionGranted) "Granted" else "Permission needed",
        )
        KeyValue(
            "App notifications",
            if (status.appNotificationsEnabled) "Enabled" else "Disabled in Android settings",
        )
        KeyValue(
            "New Delivery Assignments channel",
            when {
                !status.assignmentChannelEnabled -> "Disabled or not available"
                status.assignmentChannelSoundConfigured ->
                    "Enabled · owner MP3 configured · user settings still apply"
                else -> "Enabled · channel sound was changed or muted in Android settings"
            },
        )
        KeyValue(
            "General Delivery Updates channel",
            if (status.generalChannelEnabled) "Enabled · quieter channel" else "Disabled or not available",
        )
        PrimaryButton("Test Ringtone", onTestRingtone, modifier = Modifier.fillMaxWidth())
        // The permission request button appears only while permission is missing; the settings
        // button below is always shown.
        if (!status.permissionGranted) {
            SecondaryButton("Enable notifications", onEnableNotifications, modifier = Modifier.fillMaxWidth())
        }
        SecondaryButton("Android notification settings", onOpenAndroidSettings, modifier = Modifier.fillMaxWidth())
        // Done reuses onDismiss, so it behaves exactly as dismissing the sheet.
        TextButton(onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Done") }
    }
}
