package com.ralsalio.deliverypartner.alerts

/** Notification permission and channel state, as NewOrderNotifications.status reads it. */
data class AlertChannelStatus(
    val permissionGranted: Boolean,
    val appNotificationsEnabled: Boolean,
    val assignmentChannelEnabled: Boolean,
    val assignmentChannelSoundConfigured: Boolean,
    val generalChannelEnabled: Boolean,
)
