/*
 * Drives MainActivity through the delivery screens using Compose semantics actions, then checks
 * what is shown, what the shop recorded and which Android intents were started. Each test signs in
 * and opens a job with openJob, which scrolls the dashboard until the card exists. openJob then
 * waits until the view model's selected job carries that id and is actionable, so later taps act
 * on a loaded order. The compose clock is advanced by hand through pump, so every scroll or sheet
 * opening is followed by a pump or a waitFor before any assertion. Started intents are read back
 * from the Robolectric application shadow, oldest first.
 */
package com.ralsalio.deliverypartner

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 5-8: delivery detail, delivery actions, retrying an unconfirmed action, route GPS. */
class DeliveryJobsTest : AppTestBase() {
    /**
     * A getter rather than a stored value, so each access looks up the application context of the
     * running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Scrolls [list] a step at a time (the compose clock is driven by hand) until [found]. */
    private fun scrollUntil(list: SemanticsNodeInteraction, dy: Float = 300f, found: () -> Boolean): Boolean {
        // At most fifteen steps; with the default dy of 300 that is 4,500 pixels of scrolling
        // before giving up. The check runs before each scroll, so a target that is already visible
        // costs no scroll.
        repeat(15) {
            if (found()) return true
            // The scroll goes through the semantics action instead of a touch gesture. The 100 ms
            // pump lets the list recompose before the next check.
            list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }; pump(100)
        }
        // One more check after the fifteenth scroll, so a target revealed by the last step still
        // counts.
        return found()
    }

    /** Taps the job's card on the dashboard and waits for its verified detail. */
    private fun openJob(id: Long) {
        scrollUntil(compose.onNodeWithTag("jobs_screen")) { has("job_$id") }
        // The OnClick semantics action reaches the card even when it is only partly on screen.
        tag("job_$id").performSemanticsAction(SemanticsActions.OnClick)
        // The screen tag alone does not prove the order loaded, so the wait also needs the
        // selected job to carry this id and be actionable.
        waitFor("order $id") { has("delivery_screen") && model.state.value.selectedJob.let { it.data?.id == id && it.actionable } }
    }

    /** Scrolls the delivery list to [text] and tells whether it is shown. */
    private fun shown(text: String, dy: Float = 300f) =
        scrollUntil(compose.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("delivery_screen"))), dy) { hasText(text) }

    /** Opens the action sheet of the dock's next step, as a rider does. */
    private fun openSheet(from: String = "delivery_primary") {
        // assertIsEnabled throws while the control is disabled, so waitFor keeps retrying until it
        // passes and the lambda returns true.
        waitFor("$from enabled") { tag(from).assertIsEnabled(); true }
        tag(from).performClick()
        // For a kept unconfirmed action the sheet shows the retry offer instead of confirm_action,
        // so either one counts as the sheet being open.
        waitFor("the action sheet") { has("confirm_action") || hasText("Retry original request safely") }
        pump(500)
    }

    private fun confirm() {
        // Same retry-until-enabled pattern as openSheet, applied to the sheet's confirm button.
        waitFor("confirm enabled") { tag("confirm_action").assertIsEnabled(); true }
        tag("confirm_action").performClick()
    }

    /** Taps the control showing [text] through its click action, wherever the list has scrolled it. */
    private fun tap(text: String) {
        // Takes the first clickable node whose text contains [text]; with substring matching, a
        // longer label that contains it can match too.
        compose.onAllNodes(hasClickAction() and withText(text, substring = true))[0].performSemanticsAction(SemanticsActions.OnClick); pump()
    }

    /**
     * Each call removes the oldest started intent. When none is queued the shadow returns null,
     * which fails at this non-null return type.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test fun job5_detailShowsTheOrderAndCallsAndMaps() {
        signedIn(); openJob(5103)
        // useUnmergedTree finds the icon's own content description rather than the merged parent
        // node.
        compose.onNodeWithContentDescription("Call customer", useUnmergedTree = true).performClick(); pump()
        nextIntent().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel", it.data?.scheme) }
        // shown only scrolls downward by default, so these texts must appear in this order down
        // the list, or already be visible.
        for (text in listOf("Kavya Reddy", "17, 12th Main, Indiranagar", "4–6 PM", "Ring the bell once", "Cash on delivery",
                "₹1,250", "Call on arrival. Leave with security if not home.", "Parcel contents · 3 items"))
            assertTrue(text, shown(text))
        tap("Parcel contents · 3 items")
        waitFor("the items") { hasText("Atta 10 kg") && hasText("Ghee 500 ml") }

        // The list is now scrolled down past the parcel items, so Destination is searched with a
        // negative dy, scrolling back up.
        assertTrue(shown("Destination", -300f)); tap("Destination")
        waitFor("the destination screen") { has("open_maps") }
        tag("open_maps").performClick(); pump()
        // Only the start of the geo URI, the order's coordinates, is checked; anything after them
        // is not.
        nextIntent().let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString, it.dataString!!.startsWith("geo:12.9719,77.6412")) }
    }

    @Test fun job6_collectDeliverAcceptAndReject() {
        signedIn(); openJob(5103)
        // Order 5103 is cash on delivery, so its first dock step records the ₹1,250 due.
        waitFor("the COD step") { hasText("Record COD · ₹1,250") }
        openSheet()
        assertTrue(hasText("1250.00")) // cod_amount comes prefilled with the amount due
        click("I received this cash from the customer."); confirm()
        // ₹1,250 is 125,000 in minor units. The sheet must also be gone, which shows the app
        // handled the reply.
        waitFor("the collection") { shop.order(5103)!!.collectedMinor == 125_000L && !has("confirm_action") }

        waitFor("the deliver step") { hasText("Confirm delivery") }
        openSheet()
        click("I handed this order to the customer and confirm delivery."); confirm()
        waitFor("the receipt") { hasText("Delivery recorded") && hasText("Rider confirmation accepted") }
        shop.order(5103)!!.let { assertEquals("DELIVERED", it.state); assertEquals("RIDER_CONFIRMED", it.proof) }

        click("Open Jobs")
        // Any job_ card shows the dashboard has reloaded before openJob scrolls it.
        waitFor("the jobs list") { hasTagPrefix("job_") }
        // Order 5101's sheet is confirmed without ticking a checkbox, and that confirmation
        // accepts it.
        openJob(5101); openSheet(); confirm()
        waitFor("the acceptance") { shop.order(5101)!!.state == "ACCEPTED" && hasText("Accept · recorded") && !has("confirm_action") }

        // The reject path starts only once the order has been refetched as ACCEPTED and nothing is
        // busy, so the problem report acts on the new state.
        waitFor("the refreshed order") { !model.state.value.busy && model.state.value.selectedJob.let { it.actionable && it.data?.state == "ACCEPTED" } }
        compose.onNodeWithContentDescription("Report a problem", useUnmergedTree = true).performClick(); pump(500)
        click("Reject"); pump(500)
        tag("exception_reason").performTextInput("Bike puncture, cannot pick up")
        confirm()
        // Rejecting returns the order to UNASSIGNED on the shop, and the run keeps the typed
        // reason.
        waitFor("the rejection") { shop.order(5101)!!.state == "UNASSIGNED" && !has("confirm_action") }
        assertEquals("Bike puncture, cannot pick up", shop.runs().first { it.orderId == 5101L }.reason)
    }

    @Test fun job7_unconfirmedActionIsKeptAcrossRelaunchAndRetriedOnce() {
        signedIn()
        // The next bdmr_command call answers 502. As the version check below shows, the shop still
        // applies the accept.
        shop.failNext("bdmr_command", 502)
        openJob(5101); openSheet(); confirm()
        waitFor("the retry offer") { hasText("Retry original request safely") && !model.state.value.busy }
        // Kept so its requestId can be compared after the relaunch.
        val pending = model.state.value.pending!!
        assertEquals(2L, shop.order(5101)!!.version) // the shop applied it; only its reply was lost

        // Closing and relaunching the activity checks that the pending action outlives the
        // activity.
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("the restored session") { hasTagPrefix("job_") }
        // The same requestId means the retry resends the original request rather than a new one.
        assertEquals(pending.requestId, model.state.value.pending?.requestId)

        openJob(5101) // the kept action's sheet opens again, offering only its retry
        waitFor("the retry offer") { hasText("Retry original request safely") }; pump(500)
        click("Retry original request safely")
        waitFor("the confirmation") { model.state.value.pending == null && hasText("Accept · recorded") && !has("confirm_action") }
        // Two accept calls reached the shop, yet the version is still 2, so the retried request
        // was not applied a second time.
        assertEquals(2, shop.calls().count { it == "bdmr_command/accept" })
        shop.order(5101)!!.let { assertEquals("ACCEPTED", it.state); assertEquals(2L, it.version) }
    }

    @Test fun job8_routeGpsSendsAFixAndStops() {
        signedIn(); openJob(5103)
        click("Destination")
        waitFor("the destination screen") { has("gps_status") }
        // Declining the app's own prompt with Not now must end in the denied status.
        click("Start route GPS"); click("Not now")
        waitFor("the denial") { hasText("Permission denied") }

        // Grants the permission and turns location and the GPS provider on in the shadow, so the
        // second start can register a listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setLocationEnabled(true)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        click("Start route GPS")
        // The fix is simulated only after a listener exists; a location sent before registration
        // would reach no one.
        waitFor("the location request") { manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 12.9716; longitude = 77.6400; accuracy = 12f
            // Both timestamps are set to now, so the fix carries current times.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Exactly one sample reaches the shop for the single fix.
        waitFor("the accepted fix") { shop.gpsSamples().size == 1 && hasText("Foreground GPS · fix accepted") }
        shop.gpsSamples().single().let { assertEquals(5103L, it.orderId); assertEquals(12.9716, it.latitude, 1e-6) }

        click("Stop route GPS")
        waitFor("GPS off") { hasText("Off ·") && hasText("Start route GPS") }
    }
}
