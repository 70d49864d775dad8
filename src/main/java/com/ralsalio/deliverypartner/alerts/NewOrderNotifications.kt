/*
 * Creates the two notification channels, reports whether assignment alerts can sound, and builds
 * and posts the new-assignment notification. createChannels must run first, as MainActivity does
 * in onCreate, because status and canPost read those channels back and treat a missing channel as
 * disabled. postTrustedAssignment checks canPost, then posts under a tag built from the event's
 * idempotency key. Tapping the notification reopens MainActivity with the order and run ids as
 * extras.
 */
package com.ralsalio.deliverypartner.alerts

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralsalio.deliverypartner.MainActivity
import com.ralsalio.deliverypartner.R
import com.ralsalio.deliverypartner.ui.CashText

/** Stable local alert primitive for the owner-bundled new-assignment arrival sound. */
object NewOrderNotifications {
    private val notificationAudio = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * status compares the channel's stored sound with this same URI, so both must be built the
     * same way.
     */
    fun ownerSoundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.new_order_alert}")

    /**
     * Sound, vibration and importance of an existing channel stay as first created or as the user
     * changed them, so edits here reach only channels created fresh.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val assignment = NotificationChannel(
            NEW_ASSIGNMENT_CHANNEL_ID,
            "New Delivery Assignments",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Time-sensitive assignments for this authenticated rider."
            setSound(ownerSoundUri(context), notificationAudio)
            enableVibration(true)
            // The durations are in milliseconds and alternate off and on: no delay, vibrate 280,
            // pause 180, vibrate 280.
            vibrationPattern = longArrayOf(0, 280, 180, 280)
            setShowBadge(true)
        }
        val general = NotificationChannel(
            GENERAL_UPDATES_CHANNEL_ID,
            "Delivery Updates",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Quieter delivery, support and account updates."
            // A null sound makes this channel silent.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(true)
        }
        manager.createNotificationChannel(assignment)
        manager.createNotificationChannel(general)
    }

    /** Reports the current notification permission and channel state. */
    fun status(context: Context): AlertChannelStatus {
        // With no manager, every field except permissionGranted comes out false.
        val manager = context.getSystemService(NotificationManager::class.java)
        val appEnabled = manager?.areNotificationsEnabled() == true
        // Before API 33 there is no runtime notification permission, so it counts as granted.
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        val assignment = manager?.getNotificationChannel(NEW_ASSIGNMENT_CHANNEL_ID)
        val general = manager?.getNotificationChannel(GENERAL_UPDATES_CHANNEL_ID)
        // The sound check is false when the channel is missing or the user picked a different
        // sound.
        return AlertChannelStatus(
            permissionGranted = permissionGranted,
            appNotificationsEnabled = appEnabled,
            assignmentChannelEnabled = assignment != null &&
                assignment.importance != NotificationManager.IMPORTANCE_NONE,
            assignmentChannelSoundConfigured = assignment?.sound == ownerSoundUri(context),
            generalChannelEnabled = general != null &&
                general.importance != NotificationManager.IMPORTANCE_NONE
        )
    }

    /**
     * All four conditions must hold; the general channel plays no part.
     */
    fun canPlayAssignmentSound(context: Context): Boolean = status(context).let {
        it.permissionGranted && it.appNotificationsEnabled &&
            it.assignmentChannelEnabled && it.assignmentChannelSoundConfigured
    }

    fun notificationSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, NEW_ASSIGNMENT_CHANNEL_ID)

    fun buildAssignmentNotification(context: Context, event: NewAssignmentAlertEvent): Notification {
        val job = event.delivery
        val text = buildString {
            append("Order #").append(job.id)
            if (job.isCod && job.expectedMinor != null) {
                append(" · COD ").append(CashText.format(job.expectedMinor, job.currency))
            }
            val locality = safeLocality(job.address)
            if (locality.isNotBlank()) append(" · ").append(locality)
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            // Intent equality ignores extras, so putting the key in the action keeps each
            // assignment's PendingIntent separate. Otherwise FLAG_UPDATE_CURRENT would overwrite
            // one assignment's ids with another's.
            action = "com.ralsalio.deliverypartner.OPEN_ASSIGNMENT:${event.idempotencyKey}"
            putExtra(EXTRA_ASSIGNMENT_ORDER_ID, job.id)
            putExtra(EXTRA_ASSIGNMENT_RUN_ID, job.runId)
            // If MainActivity is already on top, the tap goes to onNewIntent instead of starting a
            // new instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Masked to a non-negative, stable per-assignment request code.
        val requestCode = event.idempotencyKey.hashCode() and 0x7fffffff
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Lock screens that hide private content show this version, which gives only the order
        // number, with no cash amount or locality.
        val redactedPublic = Notification.Builder(context, NEW_ASSIGNMENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("New delivery assigned")
            .setContentText("Order #${job.id}")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
        return Notification.Builder(context, NEW_ASSIGNMENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("New delivery assigned")
            .setContentText(text)
            .setCategory(Notification.CATEGORY_EVENT)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(redactedPublic)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setGroup("bharati.new-delivery-assignments")
            .build()
    }

    /**
     * Returns false without posting when canPost fails. Tag plus id 0 is unique per rider, order
     * and run, so repeats replace the earlier notification.
     */
    fun postTrustedAssignment(context: Context, event: NewAssignmentAlertEvent): Boolean {
        if (!canPost(context)) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        manager.notify("bhdp_assignment_${event.idempotencyKey}", 0, buildAssignmentNotification(context, event))
        return true
    }

    /**
     * Unlike canPlayAssignmentSound, this does not check the channel sound, so a notification can
     * still post after the user changes the sound.
     */
    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        val assignment = manager.getNotificationChannel(NEW_ASSIGNMENT_CHANNEL_ID) ?: return false
        if (assignment.importance == NotificationManager.IMPORTANCE_NONE) return false
        return manager.areNotificationsEnabled()
    }

    /**
     * Derives the locality from the address string only, never from phone, name or id.
     */
    private fun safeLocality(full: String): String {
        val parts = full.split(',').map { it.trim() }.filter { it.isNotBlank() }
        // An address with no comma, or only one non-blank segment, gives no locality, and the text
        // then omits it.
        if (parts.size < 2) return ""
        // Keeps up to four trailing segments and drops the last, then caps the result at 80 chars.
        // For example, "12 Main St, North Ward, Springfield, 560001" becomes "12 Main St, North
        // Ward, Springfield".
        return parts.takeLast(4).dropLast(1).joinToString(", ").take(80)
    }
}
