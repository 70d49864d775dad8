/*
 * Drives the app end to end through AppTestBase: new-assignment alerts, the alert settings sheet,
 * every FixtureActivity scenario and the remove-animations setting. Tests find the UI by tag, text
 * or content description. They check Android side effects through Robolectric shadows: posted
 * notifications and their channel sound, started activities, permission requests and MediaPlayer
 * state. The availability-card helpers read the painted colour frame by frame, which the
 * hand-driven clocks make observable.
 */
package com.ralsalio.deliverypartner

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText as showsText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.ralsalio.deliverypartner.alerts.NEW_ASSIGNMENT_CHANNEL_ID
import com.ralsalio.deliverypartner.ui.deepGreen
import com.ralsalio.deliverypartner.ui.paper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs 13, 14, 18 and 19: new-assignment alerts, their settings, the fixture scenarios and reduced motion. */
class AlertsAndFixturesJobsTest : AppTestBase() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test fun newAssignmentShowsDialogAndSoundedNotificationWhoseTapOpensTheOrder() {
        // Granted before launch, so the app is allowed to post the notification this test expects.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn()
        val id = shop.assignNewOrder()
        // The order is assigned on the shop side; the Refresh tap makes the app fetch it without
        // depending on any timer.
        compose.onNodeWithContentDescription("Refresh").performClick()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        waitFor("the dialog and the notification") {
            has("new_assignment_title") && hasText("Order #$id") && shadowOf(manager).allNotifications.isNotEmpty()
        }
        // single() fails if the assignment was posted more than once.
        val posted = shadowOf(manager).allNotifications.single()
        val sound = manager.getNotificationChannel(posted.channelId).sound
        assertEquals(NEW_ASSIGNMENT_CHANNEL_ID, posted.channelId)
        // The channel sound is a resource URI whose last path segment is a resource id; resolving
        // the id to its entry name shows which bundled sound the channel uses.
        assertEquals("new_order_alert", app.resources.getResourceEntryName(sound.lastPathSegment!!.toInt()))
        tag("later_new_assignment").performClick()
        waitFor("the dialog to close") { !has("new_assignment_title") }
        val launch = activity.intent
        // Hands the notification's saved intent to the running activity as a new intent, the way a
        // tap would, and expects the order to open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, shadowOf(posted.contentIntent).savedIntent)
        waitFor("order $id opened from the notification") { has("delivery_screen") && hasText("Order #$id") }
        // ActivityScenario knows its activity by the launch intent, which onNewIntent replaced.
        activity.intent = launch
    }

    @Test fun alertSettingsShowStatePlayTheSoundAskPermissionAndOpenChannelSettings() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player reports a 1000 ms duration and no preparation delay, so playback can start;
        // the create listener collects each player the app makes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // Ringtone stays silent at volume 0, which is where Robolectric starts the ring stream.
        app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        signedIn()
        compose.onNodeWithContentDescription("Account menu").performClick()
        waitFor("the account menu") { has("menu_alert_settings") }
        tag("menu_alert_settings").performClick()
        waitFor("the alert settings sheet") {
            hasText("New Order Alerts") && hasText("Permission needed") && hasText("Enabled · owner MP3 configured")
        }
        tap("Test Ringtone")
        // The Test Ringtone tap must have created a player and started it.
        assertTrue(players.any { it.state == ShadowMediaPlayer.State.STARTED })
        tap("Android notification settings")
        // nextStartedActivity returns the intent that the app passed to startActivity.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(NEW_ASSIGNMENT_CHANNEL_ID, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        tap("Enable notifications")
        // The permission launcher shows up as the activity's last requested permission.
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test fun fixtureScenariosRenderAndDashboardActionsRunOnTheFixtureRepository() {
        // linkedMapOf keeps insertion order, so dashboard runs last and its activity stays open
        // for the action walk below.
        val scenarios = linkedMapOf<String, () -> Boolean>(
            "login" to { has("login_username") && has("login_password") },
            "splash" to { has("splash") },
            "loading" to { hasText("Loading the assigned jobs") },
            "error" to { hasText("Connection interrupted.") && hasText("Try again") },
            "empty" to { hasText("No deliveries assigned right now.") },
            "session_expired" to { has("login_username") && hasText("Your session expired. Sign in again.") },
            "offline" to { hasText("Current deliveries stay with you") },
            "packing" to { primary("Waiting for packing") },
            "accepted" to { primary("Confirm pickup") },
            "assigned" to { primary("Accept") },
            "picked" to { primary("Start delivery") },
            "prepaid" to { hasText("UPI verified") },
            "confirmation" to { primary("Confirm delivery") },
            "success" to { primary("Confirm delivery") },
            "permission" to { hasText("Start route GPS") },
            "largecash" to { hasDesc("Cash held: ₹92,23,37,20,36,85,47,758.07") },
            "metric3194" to { hasDesc("Cash held: ₹3,194") },
            "longname" to { hasText("QA Configured Rider With A Long Display Name") },
            "rawname" to { hasText("Sunrise Partner") },
            "dashboard" to { has("job_900001") && has("job_900002") },
        )
        // These scenarios show their state only on the delivery screen, so the first card is
        // opened first; permission also needs the Destination screen.
        val detail = setOf("packing", "accepted", "assigned", "picked", "confirmation", "success", "permission")
        for ((name, check) in scenarios) {
            launchFixture(name)
            if (name in detail) { waitFor("the $name job card") { has("job_900001") }; tag("job_900001").performClick() }
            if (name == "permission") { waitFor("the job") { has("delivery_screen") }; click("Destination") }
            waitFor("the $name scenario") { check() }
            // Every other scenario's activity is closed before the next launch; setting scenario
            // to null stops close() from closing it again.
            if (name != "dashboard") { scenario?.close(); scenario = null }
        }
        // The dashboard's first delivery through every step, each closing its sheet with its receipt message.
        tag("job_900001").performClick()
        // Each triple holds the primary label, an optional consent text to tick, and the message
        // expected after confirming. For example, Record COD ticks the cash consent line and
        // expects "COD collection recorded by server".
        for ((step, consent, message) in listOf(
            Triple("Accept", null, "Accept · recorded"),
            Triple("Confirm pickup", null, "Confirm pickup · recorded"),
            Triple("Start delivery", null, "Start delivery · recorded"),
            Triple("Record COD", "I received this cash from the customer.", "COD collection recorded by server"),
            Triple("Confirm delivery", "I handed this order to the customer and confirm delivery.", "Delivery recorded"),
        )) {
            waitFor("the $step action") { primary(step) }
            tag("delivery_primary").performClick()
            waitFor("the $step sheet") { has("confirm_action") }
            consent?.let { tap(it) }
            // The confirm button may sit below the visible part of the sheet, hence the scroll
            // before the click.
            tag("confirm_action").performScrollTo().performClick()
            // The sheet must close and the message must appear before the next step's label is
            // awaited.
            waitFor("the $step receipt") { !has("confirm_action") && hasText(message) }
        }
        assertTrue(hasText("Order #900001"))
    }

    @Test fun availabilityCardAnimationFollowsRemoveAnimationsSetting() {
        // Set before launch, so the app's first read of the setting already sees animations off.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        launchFixture("dashboard")
        waitFor("the available card") { cardColour() == deepGreen && has("job_900001") }
        // With animations off, the card jumps straight to paper, so exactly one new colour is
        // seen.
        assertEquals(listOf(paper), toggleColours())
        // Turning animations back on while the app runs: the next change fades through in-between colours.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        val animated = toggleColours()
        // More than two new colours means in-between frames were drawn before the card settled on
        // deepGreen.
        assertTrue("colours seen: $animated", animated.size > 2 && animated.last() == deepGreen)
    }

    /** Toggles availability and returns every new card colour seen, frame by frame, until it settles. */
    private fun toggleColours(): List<Color> {
        val from = cardColour()
        compose.onNodeWithContentDescription("Available for new assignments").performClick()
        val seen = mutableListOf<Color>()
        waitFor("the card colour to settle") {
            val now = cardColour()
            if (now != from && now !in seen) seen += now
            // Stops at the first frame that has left the starting colour and is one of the two end
            // colours. For example, starting from deepGreen, it stops on paper.
            now != from && (now == paper || now == deepGreen)
        }
        return seen
    }

    /** The colour the availability card's Surface paints, read from its background modifier. */
    private fun cardColour(): Color {
        // Finds the Surface's background modifier by its class name and reads its private color
        // field by reflection; that Long is the packed value that Color wraps.
        val background = tag("availability_card").fetchSemanticsNode().layoutInfo.getModifierInfo()
            .map { it.modifier }.first { it.javaClass.simpleName == "BackgroundElement" }
        return Color(background.javaClass.getDeclaredField("color").apply { isAccessible = true }.getLong(background).toULong())
    }

    /**
     * Matches only the primary action button whose label contains the given text; with no root yet
     * it returns false instead of throwing.
     */
    private fun primary(label: String) = compose.onAllNodes(hasTestTag("delivery_primary") and showsText(label, substring = true))
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    private fun hasDesc(text: String) = compose.onAllNodesWithContentDescription(text)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    private fun tap(text: String) {
        // Taps the first match in the unmerged tree, scrolling it into view first, then pumps so
        // the app can react.
        compose.onAllNodesWithText(text, useUnmergedTree = true)[0].performScrollTo().performClick()
        pump()
    }
}
