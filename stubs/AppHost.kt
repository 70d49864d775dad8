// Stands in for a phone: Robolectric hosts the app on this machine. Not a test (the name does not end in
// Test, so plain `mvn test` skips it); run it on purpose:
//   mvn test -Dtest=AppHost#app -Dsurefire.failIfNoSpecifiedTests=false
//       MainActivity against the stand-in shop: start screen, then sign in as the active rider.
//   mvn test -Dtest=AppHost#fixture -Dscenario=dashboard -Dsurefire.failIfNoSpecifiedTests=false
//       FixtureActivity with the given scenario.
// Each step prints the texts on screen (also saved as target/<name>.txt) and saves target/<name>.png.
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralsalio.deliverypartner.FixtureActivity
import com.ralsalio.deliverypartner.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port-xhdpi")
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<*>? = null
    private val out = File(System.getProperty("basedir") ?: ".", "target").apply { mkdirs() }

    /** The real app against the stand-in shop: the first screen, then signing in as the active rider. */
    @Test fun app() {
        compose.mainClock.autoAdvance = false
        AndroidKeyStoreStub.install()
        ShopServer.start()
        ActivityScenario.launch(MainActivity::class.java).use { launched ->
            scenario = launched
            started(60_000)
            show("app-start")
            if (!has("jobs_screen")) {
                check(has("login_username")) { "Neither the sign-in screen nor the jobs screen appeared" }
                compose.onNodeWithTag("login_username", useUnmergedTree = true).performTextInput(ShopServer.RIDER_LOGIN)
                compose.onNodeWithTag("login_password", useUnmergedTree = true).performTextInput(ShopServer.RIDER_PASSWORD)
                pump()
                show("app-login")
                compose.onNodeWithTag("sign_in").performClick()
            }
            val reached = waitFor("the jobs screen", 60_000) { has("jobs_screen") }
            // The list loads after the screen appears; wait (bounded) for a job card, then let it settle.
            if (reached) waitFor("a job card", 20_000) { hasTagPrefix("job_") }
            settle()
            show(if (reached) "app-jobs" else "app-failed")
            check(reached) { "The jobs screen did not appear after signing in" }
        }
    }

    /** FixtureActivity with the scenario from -Dscenario (default "dashboard"). */
    @Test fun fixture() {
        val name = System.getProperty("scenario")?.trim()?.takeUnless { it.isEmpty() || it.startsWith("\${") } ?: "dashboard"
        compose.mainClock.autoAdvance = false
        AndroidKeyStoreStub.install()
        val intent = Intent(ApplicationProvider.getApplicationContext(), FixtureActivity::class.java).putExtra("scenario", name)
        ActivityScenario.launch<FixtureActivity>(intent).use { launched ->
            scenario = launched
            started(20_000)
            settle()
            show("fixture-$name")
        }
    }

    // ---------------------------------------------------------------- waiting

    /**
     * Infinite animations (the splash spinner) never let Compose go idle, so the test clock is driven
     * by hand: each step advances Robolectric's paused main looper and the Compose clock a little, and
     * gives OkHttp's threads real time to answer.
     */
    private fun pump(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, timeoutMs: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (runCatching(condition).getOrDefault(false)) return true
            Thread.sleep(20)
        }
        println("AppHost: gave up waiting for $what after $timeoutMs ms")
        return false
    }

    /** Waits (bounded) until the splash has gone and some screen is shown. */
    private fun started(timeoutMs: Long) {
        waitFor("the first screen", timeoutMs) { !has("splash") && texts().isNotEmpty() }
    }

    /** Lets pending work finish: about a second of real time, stepping both clocks. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) { pump(); Thread.sleep(20) }
    }

    private fun nodes(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)

    private fun has(tag: String) = compose.onAllNodesWithTag(tag, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    private fun hasTagPrefix(prefix: String) = nodes(SemanticsMatcher("test tag starts with $prefix") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }).isNotEmpty()

    // ---------------------------------------------------------------- output

    /** The texts on screen in tree order: Text, and text fields as [tag or "field"] value. */
    private fun texts(): List<String> {
        val found = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) found += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let {
                found += "[${node.config.getOrNull(SemanticsProperties.TestTag) ?: "field"}] ${it.text}"
            }
            node.children.forEach(::walk)
        }
        nodes(isRoot()).forEach(::walk)
        return found
    }

    /** Prints the texts on screen and saves them and a screenshot as target/<name>.txt and .png. */
    private fun show(name: String) {
        pump()
        val lines = texts()
        println("==== $name: texts on screen ====")
        lines.forEach { println("  $it") }
        File(out, "$name.txt").writeText(lines.joinToString("\n", postfix = "\n"))
        val file = File(out, "$name.png")
        scenario?.onActivity { activity -> save(drawWindows(activity), file) }
        println("==== $name: screenshot ${file.path} ====")
    }

    /**
     * Draws every window of the app (the activity, and dialogs or popups above it) into one bitmap with
     * Robolectric's native graphics. (Compose's captureToImage waits for a frame that the hand-driven
     * clock does not deliver.)
     */
    private fun drawWindows(activity: android.app.Activity): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val views = try {
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST") (field.get(global) as List<android.view.View>).toList()
        } catch (_: Exception) { listOf(decor) }
        for (view in views.ifEmpty { listOf(decor) }) {
            if (view.width <= 0 || view.height <= 0 || !view.isShown) continue
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); view.draw(canvas); canvas.restore()
        }
        return bitmap
    }

    private fun save(bitmap: Bitmap, file: File) = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
