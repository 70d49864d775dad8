/*
 * Unit-tests the alert rules under Robolectric. ForegroundAssignmentTracker decides which
 * deliveries should raise a new-assignment alert, and NewOrderNotifications creates the channels,
 * reports their status and posts the alert. row builds a Delivery through Delivery.fromJson in a
 * form the tracker accepts, and copy variants each change one field. The notification tests grant
 * or deny POST_NOTIFICATIONS and inspect posted notifications through the shadows of the
 * application and NotificationManager.
 */
package com.ralsalio.deliverypartner.alerts

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.ralsalio.deliverypartner.data.Delivery
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertRulesTest {
    /**
     * The baseline row: ASSIGNED, allowing accept and reject, with VERIFIED_CURRENT provenance.
     * Tests vary one field at a time from it.
     */
    private fun row(id: Long, run: Long = 1): Delivery = Delivery.fromJson(JSONObject().put("order_id", id).put("run_id", run)
        .put("state", "ASSIGNED").put("allowed_actions", JSONArray(listOf("accept", "reject"))).put("provenance", "VERIFIED_CURRENT"))

    // ---- ForegroundAssignmentTracker ----

    private val tracker = ForegroundAssignmentTracker()

    @Test fun firstSnapshotPrimesThenEachNewPairAlertsOnce() {
        // The first snapshot for rider 7 returns nothing; it only records what already exists.
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(1)), true))
        // Keys are order and run pairs, so order 1 on run 2 is new even though order 1 on run 1
        // was seen.
        assertEquals(listOf(row(2), row(1, run = 2)), tracker.observe(7, listOf(row(1), row(2), row(1, run = 2)), true))
        // Repeating the same snapshot alerts nothing, since every pair is already known.
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(1), row(2), row(1, run = 2)), true))
    }

    @Test fun ineligibleRowsAndNonAuthoritativeSnapshotsAlertNothing() {
        tracker.observe(7, emptyList(), true)
        // Each row changes one field: state not ASSIGNED, only a pickup action, CACHED provenance,
        // or run 0.
        val ineligible = listOf(row(3).copy(state = "ACCEPTED"), row(4).copy(actions = listOf("pickup")),
            row(5).copy(provenance = "CACHED"), row(6, run = 0))
        assertEquals(emptyList<Delivery>(), tracker.observe(7, ineligible, true))
        // A snapshot flagged false, or one for rider 0, neither alerts nor records row 8, so the
        // later good snapshot still alerts it.
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(8)), false))
        assertEquals(emptyList<Delivery>(), tracker.observe(0, listOf(row(8)), true))
        assertEquals(listOf(row(8)), tracker.observe(7, listOf(row(8)), true))
    }

    @Test fun aRiderChangeStartsUnprimed() {
        tracker.observe(7, emptyList(), true)
        // Switching to rider 8 primes again without alerting, and going back to rider 7 primes
        // anew, so row 1 stays silent there too.
        assertEquals(emptyList<Delivery>(), tracker.observe(8, listOf(row(1)), true))
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(1)), true))
        assertEquals(listOf(row(2)), tracker.observe(7, listOf(row(1), row(2)), true))
    }

    @Test fun pairsBeyondTheThousandNewestAreForgottenOldestFirst() {
        tracker.observe(7, emptyList(), true)
        // After priming with an empty list, all 1,000 new pairs alert at once.
        assertEquals(1000, tracker.observe(7, (1L..1000L).map { row(it) }, true).size)
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(1)), true))
        // Order 1001 is new, and remembering it pushes out the oldest pair, order 1.
        assertEquals(listOf(row(1001)), tracker.observe(7, listOf(row(1001)), true))
        // Order 1 alerts again because it was forgotten; remembering it pushes out order 2.
        assertEquals(listOf(row(1)), tracker.observe(7, listOf(row(1)), true))
        // Order 3 is still among the remembered thousand, so it stays silent.
        assertEquals(emptyList<Delivery>(), tracker.observe(7, listOf(row(3)), true))
    }

    // ---- NewOrderNotifications ----

    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    private fun permit(granted: Boolean) =
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test fun createChannelsGivesTheAssignmentChannelTheOwnerSoundAndKeepsUpdatesQuiet() {
        NewOrderNotifications.createChannels(app)
        val assignment = manager.getNotificationChannel(NEW_ASSIGNMENT_CHANNEL_ID)
        // The assignment channel uses the app's own sound at high importance, while the general
        // updates channel has no sound.
        assertEquals(NewOrderNotifications.ownerSoundUri(app), assignment.sound)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, assignment.importance)
        assertNull(manager.getNotificationChannel(GENERAL_UPDATES_CHANNEL_ID).sound)
    }

    @Test fun statusReflectsPermissionAndChannels() {
        permit(false)
        // Before the channels exist and without the permission, only the second flag is true.
        assertEquals(AlertChannelStatus(false, true, false, false, false), NewOrderNotifications.status(app))
        permit(true)
        NewOrderNotifications.createChannels(app)
        // With the permission granted and both channels created, all five flags are true.
        assertEquals(AlertChannelStatus(true, true, true, true, true), NewOrderNotifications.status(app))
    }

    @Test fun canPostNeedsPermissionALiveChannelAndAppNotifications() {
        NewOrderNotifications.createChannels(app)
        permit(false)
        assertFalse(NewOrderNotifications.canPost(app))
        permit(true)
        assertTrue(NewOrderNotifications.canPost(app))
        shadowOf(manager).setNotificationsEnabled(false)
        assertFalse(NewOrderNotifications.canPost(app))
        shadowOf(manager).setNotificationsEnabled(true)
        // Recreating the channel with IMPORTANCE_NONE turns it off, and canPost must see that as
        // well.
        manager.createNotificationChannel(NotificationChannel(NEW_ASSIGNMENT_CHANNEL_ID, "off", NotificationManager.IMPORTANCE_NONE))
        assertFalse(NewOrderNotifications.canPost(app))
    }

    @Test fun postTrustedAssignmentPostsOncePerKeyAndRedactsThePublicVersion() {
        val job = row(42, run = 3).copy(paymentMethod = "cod", expectedMinor = 125000, address = "House 4, Lane 2, Ward 9, Pune, 411001")
        val event = NewAssignmentAlertEvent(7, job)
        permit(false)
        NewOrderNotifications.createChannels(app)
        // With the permission denied, posting returns false and adds nothing.
        assertFalse(NewOrderNotifications.postTrustedAssignment(app, event))
        assertEquals(0, shadowOf(manager).size())
        permit(true)
        assertTrue(NewOrderNotifications.postTrustedAssignment(app, event))
        // A second post of the same event still returns true but leaves a single notification.
        assertTrue(NewOrderNotifications.postTrustedAssignment(app, event))
        assertEquals(1, shadowOf(manager).size())
        val posted = shadowOf(manager).allNotifications.single()
        val text = posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // The private text keeps the order number, the amount 125000 shown as ₹1,250, and only the
        // later part of the address.
        for (part in listOf("#42", "₹1,250", "Ward 9, Pune")) assertTrue(text, part in text)
        for (secret in listOf("House 4", "411001")) assertFalse(text, secret in text)
        // The public version for the lock screen shows only the order number.
        assertEquals("Order #42", posted.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A new run for the same order makes a new key, so a second notification is added.
        NewOrderNotifications.postTrustedAssignment(app, NewAssignmentAlertEvent(7, job.copy(runId = 4)))
        assertEquals(2, shadowOf(manager).size())
    }
}
