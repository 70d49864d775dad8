/*
 * A shared harness for Robolectric UI tests. Each test launches one activity through
 * ActivityScenario: either MainActivity after starting ShopServer, or FixtureActivity with a named
 * scenario, with AndroidKeyStoreStub installed first in both cases. Compose's auto-advancing clock
 * is switched off, so pump steps the main looper and the Compose clock together, and waitFor
 * repeats pump until a condition holds. Query helpers search the unmerged semantics tree and
 * return false instead of failing when nothing matches or no root exists.
 */
package com.ralsalio.deliverypartner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStub
import stubs.ShopServer

/**
 * Runs the app as its users do: MainActivity against the shop stand-in, or FixtureActivity. The
 * clocks are driven by hand because the splash spinner never lets Compose go idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-xhdpi")
abstract class AppTestBase {
    /**
     * The rule owns no activity, so tests get their UI from the scenario they launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    protected var scenario: ActivityScenario<out ComponentActivity>? = null
    protected lateinit var shop: ShopServer

    /**
     * Closes whichever activity the test left open.
     */
    @After fun close() { scenario?.close() }

    /** Starts the shop stand-in with its seed data and opens MainActivity. */
    protected fun launchMain(intent: Intent? = null) {
        // Switched off so that animations and the splash spinner advance only when pump moves the
        // clock.
        compose.mainClock.autoAdvance = false
        AndroidKeyStoreStub.install()
        shop = ShopServer.start()
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
        // Either the sign-in form or the jobs list counts as the app having started.
        waitFor("the first screen") { !has("splash") && (has("login_username") || has("jobs_screen")) }
    }

    protected fun launchFixture(name: String) {
        compose.mainClock.autoAdvance = false
        AndroidKeyStoreStub.install()
        val intent = Intent(ApplicationProvider.getApplicationContext(), FixtureActivity::class.java).putExtra("scenario", name)
        scenario = ActivityScenario.launch<FixtureActivity>(intent)
        // There is no condition here, because scenarios such as splash or loading never settle;
        // the caller waits for what it expects.
        pump(500)
    }

    protected fun signIn(login: String = ShopServer.RIDER_LOGIN, password: String = ShopServer.RIDER_PASSWORD) {
        tag("login_username").performTextInput(login)
        tag("login_password").performTextInput(password)
        tag("sign_in").performClick()
    }

    /** Signs in as the active rider and waits until the rider's jobs are listed. */
    protected fun signedIn() {
        launchMain()
        signIn()
        waitFor("the jobs list") { hasTagPrefix("job_") }
    }

    protected val model: AppViewModel
        get() {
            var found: AppViewModel? = null
            // onActivity runs the block before returning, so found is set; the getter requires a
            // launched scenario.
            scenario!!.onActivity { found = ViewModelProvider(it)[AppViewModel::class.java] }
            return found!!
        }

    protected val activity: Activity
        get() {
            var found: Activity? = null
            scenario!!.onActivity { found = it }
            return found!!
        }

    protected fun pump(ms: Long = 50) {
        // Runs main-looper tasks due within ms, advances Compose frames by the same ms, then runs
        // anything those frames posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps both clocks until [condition] holds; fails after [timeoutMs] of real time. */
    protected fun waitFor(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The timeout is wall-clock time, not simulated time; each pass moves both clocks by 50
        // ms.
        while (System.currentTimeMillis() < end) {
            pump()
            // A condition that throws, for example a lookup on a node that has gone away, counts
            // as not yet true.
            if (runCatching(condition).getOrDefault(false)) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    protected fun tag(tag: String): SemanticsNodeInteraction = compose.onNodeWithTag(tag, useUnmergedTree = true)

    protected fun has(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /**
     * substring defaults to true here, but to false in click.
     */
    protected fun hasText(text: String, substring: Boolean = true) = compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    protected fun hasTagPrefix(prefix: String) = compose.onAllNodes(
        androidx.compose.ui.test.SemanticsMatcher("tag starts with $prefix") {
            // Nodes without a test tag give null and never match.
            it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.TestTag) { null }?.startsWith(prefix) == true
        }, useUnmergedTree = true
    ).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /** Clicks the first node showing [text], then lets the app react. */
    protected fun click(text: String, substring: Boolean = false) {
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0].performClick()
        pump()
    }
}
