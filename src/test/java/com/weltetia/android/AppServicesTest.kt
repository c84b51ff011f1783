/*
 * Drives MainActivity under Robolectric against a StandIn rule and checks four things: panel
 * lookup at start, the update download and install flow, quality telemetry with consent and crash
 * reporting, and the whitelist pulse's dedupe and retry counts. A RuleChain starts the StandIn,
 * picked per test method, before the compose rule launches the activity, so the app's first
 * requests find it running. Tests watch the app through test tags, the ViewModel's state,
 * SessionStore reads run off the main thread, the StandIn's request log and the shadow network's
 * bound-socket count. Steps that depend on time advance the main looper's clock with idleFor
 * rather than sleeping.
 */
package com.weltetia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.data.SessionStore
import com.weltetia.android.data.WhitelistPulse
import com.weltetia.android.quality.QualityTelemetry
import com.weltetia.android.ui.MainViewModel
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start (job 1), update (13), quality telemetry (14) and whitelist pulse (12) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    /**
     * Written once with 100,000 random bytes and reused on later runs; the update test compares
     * the downloaded file against these exact bytes.
     */
    private val apk = File("target/update-54.apk").absoluteFile.apply { if (!exists()) writeBytes(Random.nextBytes(100_000)) }
    /**
     * Assigned by the setup rule before each test body runs, so tests and helpers can read its
     * log.
     */
    lateinit var standIn: StandIn

    /** A stand-in with this test's options. */
    private val setup = TestRule { base, d ->
        standIn = when (d.methodName) {
            "updateDownloadsAndInstallsAfterPermission" -> StandIn("--apk", apk.path)
            "retryBootstrapFindsPanelOnceRemoteConfigAnswers" -> StandIn("--host", "127.0.0.2") // unreachable to the app
            else -> StandIn()
        }
        // The StandIn wraps the test statement, so it is up for the whole test, including activity
        // launch by the inner compose rule.
        standIn.apply(base, d)
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * setup is the outer rule so the StandIn exists before the activity starts and bootstraps;
     * reversing the order would let the app's first calls run with nothing answering.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(setup).around(compose)

    /**
     * Getters, not stored values: each use reads the current activity, which exists only once the
     * compose rule has launched it.
     */
    private val app get() = compose.activity.application
    private val cm get() = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    /**
     * ViewModelProvider returns the activity's existing MainViewModel, the same one the UI drives,
     * not a new instance.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]

    /**
     * waitUntil fails the test with a timeout if no node with the tag appears within 20 s.
     */
    private fun waitTag(tag: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(tag: String) {
        waitTag(tag)
        // Waits first because the tag may not be composed yet when the previous step returns.
        compose.onNodeWithTag(tag).performClick()
    }
    private fun waitLog(vararg parts: String) =
        compose.waitUntil(20_000) { standIn.log.any { line -> parts.all { it in line } } }
    /**
     * Returned as an array so callers can spread it into waitLog and add more parts after it.
     */
    private fun quality(event: String) = arrayOf("quality event: ", "\"event\":\"$event\"")
    private fun storedPanel() = SessionStore(app).let { offMain { it.baseUrl() } }

    /**
     * Runs DataStore work off the main thread while the main looper keeps running: the app's own
     * edits run their transforms on Main, so blocking Main here could deadlock DataStore's writer.
     */
    private fun <T> offMain(block: suspend () -> T): T {
        // The block runs on IO so its DataStore access never waits on the main thread.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // waitUntil keeps the main looper turning while polling, so any Main work the block
        // depends on can finish.
        compose.waitUntil(20_000) { result.isCompleted }
        // The job has already completed, so await returns at once with its value or rethrows its
        // exception.
        return runBlocking { result.await() }
    }

    private fun login() {
        waitTag("login")
        compose.onNodeWithTag("email").performTextInput("demo@example.com")
        compose.onNodeWithTag("password").performTextInput("demo12345")
        tap("login")
        // The Me tab only appears after a successful login, so it marks the end of sign-in.
        waitTag("tab_ME")
    }

    @Test
    fun startResolvesPanelFromRemoteConfig() {
        // Declining consent moves the app past the first-start question into its bootstrap.
        tap("consentNo")
        waitTag("login")
        assertEquals("https://panel.example", storedPanel())
    }

    @Test
    fun retryBootstrapFindsPanelOnceRemoteConfigAnswers() {
        tap("consentNo")
        waitTag("retryBootstrap")
        // This test's StandIn listens on a host the app cannot reach, so no panel has been stored
        // yet.
        assertEquals("", storedPanel())
        // A second, default StandIn runs only around the retry, so the remote config answers only
        // from this point on.
        StandIn().apply(object : Statement() {
            override fun evaluate() {
                tap("retryBootstrap")
                waitTag("login")
                assertEquals("https://panel.example", storedPanel())
            }
        }, Description.EMPTY).evaluate()
    }

    @Test
    fun updateDownloadsAndInstallsAfterPermission() {
        tap("consentNo")
        waitTag("installUpdate")
        // The offered build matches the 54 in the served file's name.
        assertEquals(54, vm.state.value.update?.build)
        compose.onAllNodesWithText("发现新版本 0.2.34").fetchSemanticsNodes().single()

        // With installs from unknown sources denied, tapping install has to route the user to
        // system settings first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        tap("installUpdate")
        tap("openInstallSettings")
        // The download has finished by now: its bytes equal the served file.
        assertTrue(File(vm.state.value.downloadedApk!!).readBytes().contentEquals(apk.readBytes()))
        // nextStartedActivity takes started intents in order, so this is the settings screen
        // opened by the tap.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.weltetia.android", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Delivers the settings result to the activity as if the user came back after granting
        // permission, which triggers the install.
        shadowOf(compose.activity).receiveResult(settings, Activity.RESULT_OK, null)
        compose.waitForIdle()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content", installer.data?.scheme)
        // The permission prompt is cleared once installing is allowed.
        assertFalse(vm.state.value.needInstallPermission)

        tap("dismissUpdate")
        // Dismissing removes the update offer; a 5 s wait is enough since no network call is
        // involved.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("installUpdate").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun qualityTelemetryAfterConsentWithCrashAtNextStartAndSwitch() {
        // Accepting consent makes the app send quality events, first telemetry_enabled and then
        // app_start.
        tap("consentYes")
        waitLog(*quality("telemetry_enabled"))
        waitLog(*quality("app_start"))

        // Saved so the finally block can restore the handler Robolectric had, whatever the test
        // does.
        val platform = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // A platform handler that does not end the JVM, under the one the app installs.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            // onCreate installs the app's own handler on top of the no-op one set just above.
            app.onCreate()
            // Calls the handler now in place, the app's, as if an IllegalStateException had gone
            // uncaught.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException())
            // A second onCreate plays the next start, which is where the crash is reported, with
            // its exception's class name as the reason.
            app.onCreate()
            waitLog(*quality("app_crash"), "\"reason\":\"IllegalStateException\"")
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform)
        }

        login()
        tap("tab_ME")
        tap("checkUpdate")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("已经是最新版本").fetchSemanticsNodes().isNotEmpty() }
        // Switching quality off on the Me tab, after the update check has confirmed the build is
        // current.
        tap("quality")
        compose.waitForIdle()
        assertFalse(vm.state.value.qualityEnabled)
        // With telemetry off, event returns false and sends nothing: the log has no such line.
        assertFalse(runBlocking { QualityTelemetry(app).event("after_switch_off") })
        assertTrue(standIn.log.none { "after_switch_off" in it })
    }

    @Test
    fun whitelistPulseOnLoginDedupedAndRetriedOnlyWhenRetryable() {
        tap("consentNo")
        login()
        waitLog("whitelist pulse from ", " for demo@example.com")
        // The shadow network counts sockets bound to it, so each pulse request adds one.
        val network = shadowOf(cm.activeNetwork)
        val pulse = vm.whitelistPulse
        val store = SessionStore(app)
        // Baseline taken after the login pulse.
        val sockets = network.boundSocketCount()

        // Within 60 s on the same network: accepted without a request; after 60 s sent again.
        assertEquals(WhitelistPulse.Result(true, false), offMain { pulse.send("refresh") })
        // No new socket: the repeated pulse within the window made no request.
        assertEquals(sockets, network.boundSocketCount())
        // Advances the main looper's clock by 60 s, so the next pulse falls outside the dedupe
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(WhitelistPulse.Result(true, false), offMain { pulse.send("refresh") })
        assertEquals(sockets + 1, network.boundSocketCount())
        // Two pulses reached the StandIn: the one at login and the one after 60 s.
        assertEquals(2, standIn.log.count { "whitelist pulse from " in it })

        // A rejected token (403) is final: one attempt. An unreachable panel is retried: three.
        offMain { store.saveLogin("bad", "demo@example.com") }
        awaitPulse()
        // One socket more: the 403 answer ends the pulse after its single attempt.
        assertEquals(sockets + 2, network.boundSocketCount())
        offMain { store.saveBaseUrl("https://panel.example:9") }
        awaitPulse()
        // Three more sockets, five over the baseline: the unreachable port is tried three times.
        assertEquals(sockets + 5, network.boundSocketCount())
        // Consent was declined, so no quality event was sent during any of these failures.
        assertTrue(standIn.log.none { "quality event" in it })
    }

    /** Sends a pulse as the app does and waits, letting the clock run, until its retries end. */
    private fun awaitPulse() {
        // The ViewModel scope's Job; launches from it show up as its children.
        val scope = vm.viewModelScope.coroutineContext.job
        val before = scope.children.toSet()
        vm.sendWhitelistPulseAsync("refresh")
        // The pulse, with whatever else the app launched meanwhile (e.g. a telemetry call).
        val launched: Set<Job> = scope.children.toSet() - before
        compose.waitUntil(20_000) {
            // Each poll moves the clock by 1 s, so retry delays on the main looper elapse without
            // real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            launched.all { it.isCompleted }
        }
    }
}
