/*
 * Exercises the history, cash, alerts and support areas end to end. Each test signs in, switches
 * area through the bottom navigation and acts through tags and texts. It then checks the result
 * both on screen and in the shop's recorded runs, ledger, alerts and tickets. Expected values are
 * taken from the shop's own data where possible, such as the history order, so the tests follow
 * the seeded rows. Navigation waits for the previous screen to leave the tree, because an outgoing
 * screen stays present while it fades.
 */
package com.ralsalio.deliverypartner

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasText as withText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** Jobs 9-12: history, cash, alerts and support, driven through MainActivity against the shop stand-in. */
class RecordsJobsTest : AppTestBase() {
    /** Opens an area from the bottom navigation and waits until the jobs screen has faded out. */
    private fun area(label: String) {
        // The match is limited to the label inside bottom_navigation, so screen text with the same
        // words is not clicked. useUnmergedTree reaches the label inside its merged item.
        compose.onNode(withText(label) and hasAnyAncestor(hasTestTag("bottom_navigation")), useUnmergedTree = true).performClick()
        // The wait is for jobs_screen to go away, because the outgoing screen stays in the tree
        // during its fade.
        waitFor("$label alone") { !has("jobs_screen") }
    }

    /** The app bar's Back; the ticket screen empties at once, so the clock then runs past its fade. */
    private fun back() {
        compose.onNodeWithContentDescription("Back", useUnmergedTree = true).performClick()
        pump(1_000)
    }

    /**
     * Three upward swipes, each followed by 300 ms of clock. Callers then wait for a text near the
     * end instead of trusting the swipes.
     */
    private fun swipeToEnd(list: String) = repeat(3) { tag(list).performTouchInput { swipeUp() }; pump(300) }

    /**
     * True when any node's description contains "unread alerts". atLeastOneRootRequired = false
     * returns an empty list instead of throwing when no compose root is present.
     */
    private fun badge() = compose.onAllNodesWithContentDescription("unread alerts", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    @Test fun job9HistoryFiltersAndPages() {
        signedIn()
        // Only ended runs count, newest endedAt first and the higher id first on a tie; runs[0] is
        // then expected as the top row of page 1.
        val runs = shop.runs().filter { it.endedAt > 0 }.sortedWith(compareByDescending<ShopServer.Run> { it.endedAt }.thenByDescending { it.id })
        // single requires exactly one FAILED run in the seeded data.
        val failed = runs.single { it.status == "FAILED" }
        area("History")
        waitFor("page 1 of the history") { has("history_row_${runs[0].id}") }
        click("Failed")
        waitFor("only failed runs") { has("history_row_${failed.id}") && !has("history_row_${runs[0].id}") }
        // The screen shows and clears an order filter; the view model sets it as its callers do.
        model.filterHistory("", failed.orderId)
        // attempts lists every run of that order whatever its status, and all of them must show.
        // So this filter call leaves no status filter in place.
        val attempts = runs.filter { it.orderId == failed.orderId }.map { "history_row_${it.id}" }
        waitFor("the order's runs") { hasText("Order #${failed.orderId}") && attempts.all(::has) && !has("history_row_${runs[0].id}") }
        click("Clear filter")
        waitFor("all runs again") { has("history_row_${runs[0].id}") }
        tag("history_screen").performScrollToNode(hasTestTag("load_more_history"))
        tag("load_more_history").performClick()
        // Page 2 must hold every run after the first five, and runs[0] must be gone, so loading
        // more replaces page 1 rather than appending to it.
        waitFor("page 2 of the history") { runs.drop(5).all { has("history_row_${it.id}") } && !has("history_row_${runs[0].id}") }
    }

    @Test fun job10CashDeclareHandover() {
        signedIn()
        // Cash held in minor units before the declaration, compared after it.
        val before = shop.cashMinor()
        area("Cash")
        // substring = false keeps ₹1,071 from matching inside a longer amount.
        waitFor("balance and ledger") { hasText("₹1,071", substring = false) && hasText("Cash collection") && hasText("Handover received") }
        click("Declare cash handover")
        waitFor("the declare sheet") { has("handover_amount") }
        click("Link specific collections · optional")
        // The first COLLECTION ledger row must be listed with ₹50.50 still available to link.
        waitFor("the collections") { hasText("#${shop.ledger().first { it.kind == "COLLECTION" }.orderId} · ₹50.50 available") }
        tag("handover_amount").performTextInput("500")
        compose.onNode(withText("Reason or reference") and hasSetTextAction()).performTextInput("Counter at the store")
        click("I physically handed this cash to dispatch.")
        tag("handover_submit").performClick()
        // The 500 typed in becomes 50,000 minor units on the ledger row, with the typed reason.
        waitFor("the shop's ledger row") { shop.ledger().any { it.kind == "HANDOVER_DECLARE" && it.amountMinor == 50_000L && it.reason == "Counter at the store" } }
        // The shop's cash held drops by exactly the declared amount.
        assertEquals(before - 50_000L, shop.cashMinor())
        // ₹1,071 less ₹500 gives the new balance of ₹571.
        waitFor("message and new balance") { hasText("Declaration recorded") && hasText("₹571", substring = false) && hasText("Counter at the store") }
    }

    @Test fun job11AlertsFilterOpenMarkAllAndPage() {
        signedIn()
        area("Alerts")
        // The badge shows because some alerts start unread.
        waitFor("the alerts and badge") { hasText("Cash handover received") && badge() }
        click("Unread")
        // The Unread filter must hide Cash handover received, so that alert starts already read.
        waitFor("only unread alerts") { !hasText("Cash handover received") && hasText("Dispatch replied to your request") }
        // single requires exactly one alert that targets the support area.
        val reply = shop.alerts().single { it.targetMode == "support" }
        click("Dispatch replied to your request")
        // Opening the alert marks it read on the shop, leaves the alerts screen and shows its
        // ticket's SUP- number.
        waitFor("the alert's ticket") { shop.alerts().single { it.id == reply.id }.readAt > 0 && !has("alerts_screen") && hasText("SUP-${reply.ticketId}") }
        back()
        // After reading the reply alert, the screen must report exactly one unread alert left.
        waitFor("the alerts again") { has("alerts_screen") && hasText("1 unread") }
        click("Mark all read")
        // Mark all read must reach every alert on the shop, show 0 unread and hide the badge.
        waitFor("all read") { shop.alerts().all { it.readAt > 0 } && hasText("0 unread") && !badge() }
        click("All")
        waitFor("all alerts") { hasText("Cash handover received") }
        // Next sits below the list, so the screen scrolls to it before the tap.
        tag("alerts_screen").performScrollToNode(withText("Next"))
        click("Next")
        // Page 2 replaces page 1, so the first page's alert is gone.
        waitFor("page 2 of the alerts") { hasText("Delivery completed") && !hasText("Cash handover received") }
    }

    @Test fun job12SupportListContactAndThread() {
        signedIn()
        area("Support")
        waitFor("the tickets") { hasText("Gate number missing") }
        // Cleared so the checks below read only the intents that the Call and WhatsApp buttons
        // start.
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).clearNextStartedActivities()
        click("Call")
        // Call must start a dial intent with a tel: URI rather than placing the call.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+919800000000"), shadowOf(app).nextStartedActivity.let { listOf(it.action, it.dataString) })
        click("WhatsApp")
        // WhatsApp is reached through an https link for the same number.
        assertEquals("https://wa.me/919800000000", shadowOf(app).nextStartedActivity.dataString)
        swipeToEnd("support_screen")
        // Map pin slightly off, a closed ticket near the end of page 1, shows under the default
        // filter.
        waitFor("a closed ticket on page 1") { hasText("Map pin slightly off") }
        click("Next")
        // Page 2 replaces page 1's rows.
        waitFor("page 2 of the tickets") { hasText("Customer not answering") && !hasText("Map pin slightly off") }
        // The filter chips sit above the list, so it scrolls back up to them before Open is
        // tapped.
        tag("support_screen").performScrollToNode(withText("All"))
        click("Open")
        waitFor("the active tickets") { hasText("Gate number missing") }
        swipeToEnd("support_screen")
        // Under Open, neither closed ticket shows, while Torn bag at pickup near the end of the
        // list does.
        waitFor("only active tickets") { hasText("Torn bag at pickup") && !hasText("Map pin slightly off") && !hasText("Customer not answering") }
        tag("support_screen").performScrollToNode(withText("Gate number missing"))
        click("Gate number missing")
        // Opening a ticket replaces the list with its thread and follow-up field.
        waitFor("the thread") { has("support_followup") && !has("support_screen") && hasText("Noted. Dispatch has updated the order.") }
    }

    @Test fun job12SupportCreateReplyClose() {
        signedIn()
        area("Support")
        waitFor("the tickets") { hasText("Gate number missing") }
        click("New support request")
        waitFor("the new-ticket screen") { has("support_subject") }
        click("Choose a category")
        waitFor("categories") { hasText("Other Dispatch Support") }
        click("Other Dispatch Support")
        click("Link a delivery · optional")
        waitFor("orders") { hasText("#5101") }
        click("#5101")
        tag("support_subject").performTextInput("Bike puncture")
        tag("support_description").performTextInput("Rear tyre punctured near the store.")
        tag("send_support").performClick()
        waitFor("the shop's ticket") { shop.tickets().any { it.subject == "Bike puncture" } }
        val ticket = shop.tickets().single { it.subject == "Bike puncture" }
        // The chosen label Other Dispatch Support is stored as category OTHER, and the new ticket
        // is OPEN and linked to order 5101.
        assertEquals(listOf("OTHER", "OPEN", 5101L), listOf(ticket.category, ticket.status, ticket.orderId))
        // The app opens the new ticket by itself. busy must be false, so no request is still
        // running when the follow-up is typed.
        waitFor("the new ticket opened") { has("support_followup") && !has("support_screen") && hasText("SUP-${ticket.id}") && !model.state.value.busy }
        // A second of clock lets the thread screen settle before typing.
        pump(1_000)
        tag("support_followup").performTextInput("Fixed, back on the road.")
        click("Send follow-up")
        waitFor("the reply on the shop") { shop.tickets().single { it.id == ticket.id }.messages.any { it.body == "Fixed, back on the road." } }
        waitFor("the reply shown") { hasText("Fixed, back on the road.", substring = false) }
        // Waits until the close control is both present and enabled after the reply.
        waitFor("close offered") { compose.onAllNodes(withText("Close request with note") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("Close request with note")
        // The dialog's Close request confirms; the closed ticket then offers Reopen.
        click("Close request")
        waitFor("closed on the shop") { shop.tickets().single { it.id == ticket.id }.status == "CLOSED" && hasText("Reopen request") }
    }
}
