/*
 * Covers the session lifecycle through MainActivity: launching and restoring a saved session,
 * sign-in refusals, dashboard stats and manual refresh, availability, the foreground-only poller,
 * sign-out and session expiry. Most checks count the calls the shop has recorded by name. settled
 * therefore waits for the sign-in's reads and the poller's first pass before a test takes a
 * baseline, so a late call cannot shift a count. Background passes are reached by pumping the
 * compose clock in 500 ms steps rather than waiting in real time.
 */
package com.ralsalio.deliverypartner

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ShopServer

/** Jobs 1-4 and 15-17: start, sign-in, dashboard, availability, background refresh, sign-out, expiry. */
class SessionJobsTest : AppTestBase() {
    /**
     * Counts exact matches of an endpoint name, such as bdmr_read/jobs, in the shop's call log.
     */
    private fun count(call: String) = shop.calls().count { it == call }
    /** Waits until the sign-in's reads and the poller's first pass have reached the shop. */
    private fun settled(alertReads: Int = 0) = waitFor("the first poll pass") { count("bdmr_aux/notifications") >= alertReads + 2 }
    /**
     * Reads the unmerged tree so a stat's own description matches. It returns false rather than
     * throwing when no root exists.
     */
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()
    private fun press(description: String) { compose.onNodeWithContentDescription(description, useUnmergedTree = true).performClick(); pump() }
    private fun signOut() {
        press("Account menu")
        waitFor("the account menu") { has("menu_sign_out") }
        // Lets the menu finish opening before sign-out is tapped.
        pump(500)
        tag("menu_sign_out").performClick()
    }

    @Test fun job1_startRestoresSavedSession() {
        launchMain()
        assertTrue(has("login_username"))
        signIn()
        waitFor("the jobs list") { hasTagPrefix("job_") }
        scenario!!.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The relaunched activity shows the splash first while it reads the saved session.
        assertTrue("splash while restoring", has("splash"))
        waitFor("the restored dashboard") { has("jobs_screen") && has("job_5101") }
        // Still one login call, so the restore used the saved session rather than signing in
        // again.
        assertEquals(1, count("bdmr_login"))
        val id = shop.assignNewOrder() // the restored session polls in the background too
        // 31 steps of 500 ms advance the clock 15,500 ms, so a background pass can run.
        repeat(31) { pump(500) }
        waitFor("the new assignment from the poll") { has("job_$id") }
    }

    @Test fun job2_signInMessagesAndRefusals() {
        launchMain()
        tag("login_username").performTextInput(ShopServer.RIDER_LOGIN)
        // The button stays disabled while the password is empty, so the empty-field message is
        // reached through the view model directly.
        tag("sign_in").assertIsNotEnabled()
        model.login(ShopServer.RIDER_LOGIN, "")
        waitFor("the empty-field message") { hasText("Enter your rider username and password.") }
        tag("login_username").performTextClearance()
        signIn(password = "wrong-pass")
        waitFor("the shop's message") { hasText("Incorrect username or password.") }
        tag("login_username").performTextClearance()
        signIn(ShopServer.ADMIN_LOGIN, ShopServer.ADMIN_PASSWORD)
        // An administrator account is refused even with its correct password.
        waitFor("the administrator refusal") { hasText("not an administrator account") }
        tag("login_username").performTextClearance()
        signIn(ShopServer.INACTIVE_LOGIN, ShopServer.INACTIVE_PASSWORD)
        waitFor("the inactive refusal") { hasText("Your rider account is inactive. Contact dispatch to reactivate it.") }
        // None of the refused sign-ins left the app signed in.
        assertFalse(model.state.value.signedIn)
        tag("login_username").performTextClearance()
        signIn()
        waitFor("the jobs screen") { has("jobs_screen") && hasTagPrefix("job_") }
    }

    @Test fun job3_dashboardShowsJobsStatsAndRefreshes() {
        signedIn()
        settled()
        val ist = ZoneId.of("Asia/Kolkata")
        // Today is judged in Asia/Kolkata time, and the expected count is built from the shop's
        // delivered runs on that date.
        val today = shop.runs().count { it.status == "DELIVERED" && Instant.ofEpochMilli(it.endedAt).atZone(ist).toLocalDate() == LocalDate.now(ist) }
        // Stats are matched by content description; the delivered stat has a line break inside its
        // description.
        waitFor("the stats") { described("Active: 3") && described("Delivered\ntoday: $today") && described("Cash held: ₹1,071") }
        assertTrue(has("job_5101") && has("job_5103"))
        assertTrue(hasText("Asha Rider") && hasText("Available", substring = false))
        assertFalse("one page of jobs has no paging control", hasText("Page 1 of"))
        val id = shop.assignNewOrder()
        val reads = count("bdmr_read/jobs")
        // Taken as the refresh begins, so the clock time it took can be checked.
        val pressed = SystemClock.uptimeMillis()
        // A tap while the background pass still holds the refresh lock is dropped (as meant), so tap until a read goes out.
        waitFor("the refresh read") { if (count("bdmr_read/jobs") == reads && !model.state.value.jobs.loading) press("Refresh"); count("bdmr_read/jobs") > reads }
        waitFor("the new assignment after refresh") { has("job_$id") && described("Active: 4") }
        // Under 14,000 ms of clock shows the manual refresh, not a background pass, brought the
        // order in.
        assertTrue("before the next background pass", SystemClock.uptimeMillis() - pressed < 14_000)
    }

    @Test fun job4_availabilityOff() {
        signedIn()
        assertTrue(hasText("Available", substring = false))
        press("Available for new assignments")
        // The toggle must set the rider's account to unavailable on the shop.
        waitFor("the rider offline on the shop") { shop.account(ShopServer.RIDER_LOGIN)?.available == false }
        waitFor("the offline card") { hasText("Offline", substring = false) && hasText("Current deliveries stay with you") }
    }

    @Test fun job15_backgroundRefreshOnlyInForeground() {
        signedIn()
        settled()
        pump()
        val before = count("bdmr_read/jobs")
        val id = shop.assignNewOrder()
        pump()
        // Without a poll pass the new order is not shown yet.
        assertFalse(has("job_$id"))
        repeat(31) { pump(500) }
        waitFor("the new assignment from the poll") { has("job_$id") }
        assertTrue(count("bdmr_read/jobs") > before)
        // CREATED stops the activity without destroying it, as when the app goes to the
        // background.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        pump()
        val stopped = count("bdmr_read/jobs")
        // 64 steps of 500 ms advance the clock 32,000 ms, more than twice the 15,500 ms that
        // brought a pass above.
        repeat(64) { pump(500) }
        // Any read the app started while stopped gets two seconds of real time to reach the shop.
        assertFalse(runCatching { waitFor("a read while stopped", 2_000) { count("bdmr_read/jobs") > stopped } }.isSuccess)
    }

    @Test fun job16_signOutClearsEvenUnconfirmed() {
        signedIn()
        signOut()
        waitFor("the sign-in screen") { has("login_username") }
        // A confirmed sign-out leaves no session for the rider on the shop.
        assertEquals(0, shop.sessionCount(ShopServer.RIDER_LOGIN))
        assertFalse(hasText("Server sign-out was not confirmed"))
        val alertReads = count("bdmr_aux/notifications")
        signIn()
        // alertReads carries the reads made before this sign-in, so settled waits for fresh ones.
        settled(alertReads)
        // With its sessions expired, the shop cannot confirm the next sign-out, yet the app must
        // still return to sign-in.
        shop.expireSessions(ShopServer.RIDER_LOGIN)
        signOut()
        waitFor("the unconfirmed warning") { has("login_username") && hasText("Server sign-out was not confirmed") }
        assertFalse(model.state.value.signedIn)
    }

    @Test fun job17_expiryReturnsToSignInKeepingUnconfirmedAction() {
        signedIn()
        settled()
        tag("job_5101").performClick()
        waitFor("the delivery") { has("delivery_primary") }
        tag("delivery_primary").performClick()
        waitFor("the confirm sheet") { has("confirm_action") }
        // Lets the confirm sheet settle before the session expires.
        pump(1000)
        shop.expireSessions(ShopServer.RIDER_LOGIN)
        // The accept goes out on the expired session.
        tag("confirm_action").performClick()
        waitFor("the session message") { has("login_username") && hasText("Your session has expired. Sign in again.") }
        assertFalse(model.state.value.signedIn)
        // The action stays pending for order 5101 even though the session ended.
        assertEquals(5101L, model.state.value.pending?.orderId)
        // The shop never applied the accept, so the order is still ASSIGNED.
        assertEquals("ASSIGNED", shop.order(5101)?.state)
        signIn()
        waitFor("the jobs list") { hasTagPrefix("job_") }
        // After signing in again, the pending action is still the accept.
        assertEquals("accept", model.state.value.pending?.operation)
    }
}
