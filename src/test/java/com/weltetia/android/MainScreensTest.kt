/*
 * Covers the screens reached after login: Home with subscription and notices, the Nodes list and
 * its test lights, route mode, logout, back navigation and the message line, each driven through
 * tagged controls. A StandIn rule wraps the compose rule, so the panel is up before the activity
 * starts; each test begins with login(), except the back test, which first walks the login
 * screens. VPN connection is played by setting VpnState directly, and saved choices are read back
 * through a fresh SessionStore. Most waits go through until, which idles compose before each check
 * so that taps and coroutines on the main looper go on.
 */
package com.weltetia.android

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.SessionStore
import com.weltetia.android.ui.MainViewModel
import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 7, 8, 15, 16, 17: the main screens, driven through their controls against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own StandIn and its own
     * log.
     */
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandIn is the outer rule, so it is running before the activity launches and bootstraps.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    /**
     * A new SessionStore on each use, built on the application context so it reads the same data
     * as the app.
     */
    private val store get() = SessionStore(ApplicationProvider.getApplicationContext<Context>())

    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    /**
     * substring = true, so a line such as "到期时间：2030-…" matches on the part given.
     */
    private fun shown(text: String) = shown(hasText(text, substring = true))
    private fun tagShown(tag: String) = shown(hasTestTag(tag))
    /** Idles the main looper first, so taps and coroutines on it go on while waiting. */
    private fun until(ms: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(ms) { compose.waitForIdle(); condition() }
    private fun await(text: String) = until { shown(text) }
    private fun awaitGone(text: String) = until { !shown(text) }
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    private fun scrollTap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()
    /**
     * Counts "GET path " with the trailing space, so a path does not count requests to longer
     * paths that begin with it.
     */
    private fun requests(path: String) = standIn.log.count { "GET $path " in it }
    /** Plays the system's keyboard (Robolectric has none): window insets with the IME shown or hidden. */
    private fun keyboard(shown: Boolean) = compose.runOnUiThread {
        val ime = WindowInsetsCompat.Type.ime()
        // Shown sets a bottom IME inset of 800 and marks the IME visible; hidden sets it to 0 and
        // invisible.
        val insets = WindowInsetsCompat.Builder().setInsets(ime, Insets.of(0, 0, 0, if (shown) 800 else 0))
            .setVisible(ime, shown).build().toWindowInsets()
        // Dispatched on the decor view so every inset listener in the window sees it, as with a
        // real keyboard.
        compose.activity.window.decorView.dispatchApplyWindowInsets(insets)
    }.also { compose.waitForIdle() }
    private fun shot(name: String) = screenshot(compose.activity, name)
    /**
     * Goes through the dispatcher so the app's registered back callbacks handle it in order, as a
     * real back press does.
     */
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Answers the first-start consent question and logs in as demo; Home then shows node 1. */
    private fun login() {
        // Both the login button and the consent question are on screen before either is used.
        until { tagShown("login") && tagShown("consentNo") }
        shot("consent")
        tap("consentNo")
        compose.onNodeWithTag("email").performTextInput("demo@example.com")
        compose.onNodeWithTag("password").performTextInput("demo12345")
        tap("login")
        // Home shows this node as the current one once the dashboard has loaded.
        await("当前节点：Hong Kong 01")
    }

    @Test
    fun dashboardShowsSubscriptionNoticesAndExpiredLogin() {
        login()
        // The Unix time in seconds is multiplied by 1000 because Date takes milliseconds; it is
        // formatted with the JVM's default time zone.
        val expiry = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(1893456000L * 1000))
        await("已用流量：10.20 GB / 100.00 GB")
        await("到期时间：$expiry")
        await("Welcome to WelteTia")
        shot("home")
        scrollTap("nextNotice")
        await("Maintenance window")
        scrollTap("nextNotice")
        // After the last notice, the next button is removed.
        until(5_000) { !tagShown("nextNotice") }

        val loads = requests("/api/v1/user/getSubscribe")
        scrollTap("refresh")
        // Waits for a new getSubscribe request and for the progress indicator to be gone, which
        // marks the end of the refresh.
        until { requests("/api/v1/user/getSubscribe") > loads && !shown(keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }

        // The panel no longer knows the stored token: it answers 403.
        runBlocking { store.saveLogin("Bearer expired-token", "demo@example.com") }
        scrollTap("refresh")
        // The 403 for the unknown token is shown as a possibly expired login.
        await("登录状态可能已失效，请重新登录")
    }

    @Test
    fun nodesTabTestsRefreshesAndSelectsNodes() {
        login()
        tap("tab_NODES")
        val loads = requests("/api/v1/user/server/fetch")
        // The count before the tap lets the wait tell a new fetch apart from the one made at
        // login.
        tap("refreshNodes")
        // Reloaded (the button is enabled again when done): the lights are tested afresh.
        until { requests("/api/v1/user/server/fetch") > loads && shown(hasTestTag("refreshNodes") and isEnabled()) }
        // Up to 30 s per node, since each light waits for that node's test to finish.
        fun light(id: Int, label: String) = until(30_000) { shown(hasTestTag("node_$id") and hasText(label)) }
        light(1, "可用")
        light(2, "不可用")
        light(3, "不可用")
        shot("nodes")

        tap("node_2")
        // Tapping node 3 is refused with a message, so the selection stays at node 2.
        tap("node_3")
        await("该节点当前不可用")
        tap("tab_HOME")
        await("当前节点：Japan 02")
        // The choice is also saved in SessionStore, not only in the UI.
        assertEquals(2L, runBlocking { store.selectedNodeId() })
    }

    @Test
    fun routeModePersistsAndIsRefusedWhileConnected() {
        login()
        tap("route_GLOBAL")
        // Waits until the control shows as selected before reading the saved mode.
        until { shown(hasTestTag("route_GLOBAL") and isSelected()) }
        assertEquals(RouteMode.GLOBAL, runBlocking { store.routeMode() })

        // Sets the shared VPN state to connected without starting a VPN.
        VpnState.set(VpnSnapshot(ConnectionState.CONNECTED, "Hong Kong 01"))
        await("已连接")
        tap("route_SMART")
        await("请先断开连接，再切换模式")
        // While connected the switch is refused and the saved mode is left as it was.
        assertEquals(RouteMode.GLOBAL, runBlocking { store.routeMode() })
    }

    @Test
    fun logoutIsRefusedWhileConnectedThenReturnsToLogin() {
        login()
        tap("tab_ME")
        // Connected while on the Me tab, so logout has to be refused.
        VpnState.set(VpnSnapshot(ConnectionState.CONNECTED, "Hong Kong 01"))
        compose.waitForIdle()
        tap("logout")
        await("请先断开 VPN 再退出账号")
        // The refusal leaves the user on the Me tab.
        assertTrue(tagShown("logout"))

        // An empty snapshot ends the connected state, so logout is allowed again.
        VpnState.set(VpnSnapshot())
        compose.waitForIdle()
        tap("logout")
        until(10_000) { tagShown("login") }
        // Logout clears the stored auth data to an empty string.
        assertEquals("", runBlocking { store.authData() })
    }

    @Test
    fun backGoesToPasswordLoginHomeClosesSupportThenBackground() {
        until(20_000) { tagShown("openCodeLogin") }
        tap("openCodeLogin")
        // With the keyboard shown, the first back press must not leave code login.
        keyboard(true)
        back()
        compose.waitForIdle()
        assertTrue(tagShown("loginWithCode"))
        keyboard(false)
        // With the keyboard gone, back returns to password login.
        back()
        until(5_000) { tagShown("login") && !tagShown("loginWithCode") }
        login()

        tap("tab_NODES")
        // Back from any tab other than Home returns to Home.
        back()
        await("我的订阅")
        tap("tab_ME")
        await("账号：demo@example.com")
        shot("me")
        back()
        await("我的订阅")

        tap("tab_ME")
        tap("support")
        until(5_000) { tagShown("supportWeb") }
        shot("support")
        // A link followed inside the page: the first back goes back in the web history.
        val web = findWebView(compose.activity.window.decorView)!!
        // Two history entries let the page go back once.
        shadowOf(web).run { pushEntryToHistory("https://panel.example"); pushEntryToHistory("https://panel.example/#/ticket") }
        back()
        compose.waitForIdle()
        // The first back goes to the web view's history rather than closing the page.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(tagShown("supportWeb"))
        back()
        // The next back closes the support page and returns to the Me tab.
        until(5_000) { !tagShown("supportWeb") && tagShown("logout") }

        tap("tab_HOME")
        back()
        compose.waitForIdle()
        // Back on Home sends the task to the background instead of finishing the activity.
        assertTrue(shadowOf(compose.activity).isTaskMovedToBack)
        assertFalse(compose.activity.isFinishing)
    }

    @Test
    fun tabsSwitchContentAndMessageLineClears() {
        login()
        assertTrue(shown("我的订阅"))
        tap("tab_NODES")
        await("节点列表")
        assertFalse(shown("我的订阅"))
        tap("tab_ME")
        await("账号：demo@example.com")
        assertFalse(shown("节点列表"))
        tap("tab_HOME")
        await("我的订阅")

        VpnState.set(VpnSnapshot(ConnectionState.CONNECTED, "Hong Kong 01"))
        compose.waitForIdle()
        tap("route_GLOBAL")
        await("请先断开连接，再切换模式")
        // The refusal message goes away by itself, and the ViewModel's message is cleared along
        // with it.
        awaitGone("请先断开连接，再切换模式")
        assertNull(ViewModelProvider(compose.activity)[MainViewModel::class.java].state.value.message)
    }

    /**
     * Depth-first search of the view tree for the first WebView; returns null if there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
