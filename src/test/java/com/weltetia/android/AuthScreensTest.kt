/*
 * Runs the sign-in screens through their controls against a StandIn: panel setup, password login
 * with remembered credentials, e-mail code login and password reset, each with its input checks. A
 * RuleChain starts the StandIn before the activity, with no panel URL for tests whose names start
 * with "setup" so the app opens on Setup. Each test declines the consent question, waits until the
 * first screen's button is enabled, then types, taps and waits for tags or texts. The StandIn's
 * request log and the codes it has issued tie the UI to the requests the app made.
 */
package com.weltetia.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 2–5 through the UI: panel setup, password login with "remember me", e-mail code login and
 * password reset. (robolectric.properties gives a phone-sized screen, so the message
 * line doesn't cover the buttons as it does on Robolectric's 320×470 dp default.)
 */
@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Set by the rule before each test, so code() and log refer to this test's instance.
     */
    private lateinit var standIn: StandIn

    // Setup tests need a remote config that names no panel; the others use the default stand-in.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        standIn = if (d.methodName.startsWith("setup")) StandIn("--panel-url", "") else StandIn()
        standIn.apply(base, d)
    }).around(compose)

    /**
     * True when at least one node matches right now; it does not wait.
     */
    private fun seen(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls up to 20 s, then fails the test with a timeout.
     */
    private fun await(m: SemanticsMatcher) = compose.waitUntil(20_000) { seen(m) }
    private fun awaitTag(tag: String) = await(hasTestTag(tag))
    private fun awaitText(text: String) = await(hasText(text))
    private fun tap(tag: String) = compose.onNodeWithTag(tag).performClick()
    /**
     * Replacement, not appending, so a field can be retyped, as the rejection tests do between
     * attempts.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextReplacement(text)

    /**
     * Declines the quality-consent question, then waits for the first screen's button to be enabled:
     * Setup shows at once, but its button stays disabled until the bootstrap has finished.
     */
    private fun start(tag: String) {
        awaitTag("consentNo")
        tap("consentNo")
        // Requiring isEnabled avoids tapping Setup's button before bootstrap ends, when the tap
        // would do nothing.
        await(hasTestTag(tag) and isEnabled())
    }

    @Test
    fun setupSavesPanelAndOpensLogin() {
        start("saveServer")
        type("serverUrl", "https://panel.example")
        tap("saveServer")
        awaitTag("login")
    }

    @Test
    fun setupRejectsIncompleteAndUnreachableAddresses() {
        start("saveServer")
        // Without a scheme the address is refused before any request is made.
        type("serverUrl", "panel.example")
        tap("saveServer")
        awaitText("请输入完整面板地址")
        // Complete but unreachable: this time the refusal comes from trying to connect.
        type("serverUrl", "https://nowhere.example")
        tap("saveServer")
        awaitText("无法连接 XBoard")
        // Both failures leave the user on Setup.
        assertTrue(seen(hasTestTag("saveServer")))
    }

    @Test
    fun passwordLoginLoadsDashboardAndRemembersCredentials() {
        start("login")
        type("email", "demo@example.com")
        type("password", "demo12345")
        // The Password semantics key is set only while the field masks its text.
        val hidden = SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        compose.onNodeWithTag("password").assert(hidden)
        tap("togglePassword")
        // After the toggle the key is gone, so the password is shown in plain text.
        compose.onNodeWithTag("password").assert(!hidden)
        tap("remember")
        tap("login")
        awaitText("Welcome to WelteTia")
        awaitText("已用流量：10.20 GB / 100.00 GB")
        // Login also sends a whitelist pulse and loads the subscription, nodes and notices; the
        // wait ends once every one has been requested.
        compose.waitUntil(20_000) {
            listOf("whitelist pulse from", "getSubscribe", "server/fetch", "notice/fetch")
                .all { s -> standIn.log.any { it.contains(s) } }
        }
        tap("tab_ME")
        awaitTag("logout")
        tap("logout")
        awaitTag("login")
        // A new activity gets a new ViewModel, which reads the remembered credentials back.
        compose.activityRule.scenario.close()
        // use closes the new scenario on exit, failure included.
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitTag("login")
            // The e-mail field is prefilled from what "remember me" saved.
            await(hasTestTag("email") and hasText("demo@example.com"))
            tap("togglePassword")
            // The password is hidden when restored, so it is toggled before its text can be
            // matched.
            await(hasTestTag("password") and hasText("demo12345"))
        }
    }

    @Test
    fun passwordLoginRejectsEmptyFieldsAndWrongPassword() {
        start("login")
        // Both fields are still empty, so login is refused locally.
        tap("login")
        awaitText("请输入邮箱和密码")
        type("email", "demo@example.com")
        type("password", "wrong-password")
        tap("login")
        // The wrong password is refused and the login screen stays.
        awaitText("邮箱或密码错误")
        assertTrue(seen(hasTestTag("login")))
    }

    @Test
    fun codeLoginSignsIn() {
        start("login")
        tap("openCodeLogin")
        type("email", "demo@example.com")
        tap("sendCode")
        awaitText("如果邮箱已注册，验证码已发送，请在 5 分钟内使用")
        // Reads the code the StandIn issued for this e-mail, the one the app's send request
        // produced.
        type("code", standIn.code("demo@example.com"))
        tap("loginWithCode")
        awaitTag("tab_HOME")
        awaitText("Welcome to WelteTia")
    }

    @Test
    fun codeLoginRejectsBadInputRepeatSendAndWrongCode() {
        start("login")
        tap("openCodeLogin")
        // "demo@" has no domain, so sending is refused as an invalid address.
        type("email", "demo@")
        tap("sendCode")
        awaitText("请输入正确的邮箱地址")
        type("email", "demo@example.com")
        // Five digits: login needs exactly six, so this is refused before any request.
        type("code", "12345")
        tap("loginWithCode")
        awaitText("请输入邮箱及 6 位验证码")
        tap("sendCode")
        awaitText("如果邮箱已注册，验证码已发送，请在 5 分钟内使用")
        val code = standIn.code("demo@example.com")
        // An immediate second send is refused as too frequent.
        tap("sendCode")
        awaitText("操作太频繁，请稍后再试")
        // Any code other than the issued one will do: if the issued code is 000000, 111111 is
        // used, otherwise 000000.
        type("code", if (code == "000000") "111111" else "000000")
        tap("loginWithCode")
        awaitText("验证码错误或已过期，请重新获取")
        // Leaving code login returns to the password login screen.
        tap("backToLogin")
        awaitTag("login")
    }

    @Test
    fun passwordResetThenLoginWithNewPassword() {
        start("login")
        tap("openReset")
        type("email", "demo@example.com")
        tap("sendCode")
        awaitText("验证码已发送，请查收邮箱（5 分钟内有效）")
        // The code issued by the StandIn for the reset request.
        type("code", standIn.code("demo@example.com"))
        type("newPassword", "fresh-pass-1")
        type("confirmPassword", "fresh-pass-1")
        tap("resetPassword")
        awaitText("密码修改成功，请使用新密码登录")
        // A successful reset returns to login.
        awaitTag("login")
        // The e-mail field still holds the address, so only the new password is typed.
        type("password", "fresh-pass-1")
        tap("login")
        awaitTag("tab_HOME")
    }

    @Test
    fun passwordResetChecksInputLengthAndMatch() {
        start("login")
        tap("openReset")
        // With every field empty, the e-mail and code check comes first.
        tap("resetPassword")
        awaitText("请输入正确邮箱和 6 位验证码")
        type("email", "demo@example.com")
        type("code", "123456")
        // Eight characters are the minimum: "short" fails on length before the two entries are
        // compared.
        type("newPassword", "short")
        type("confirmPassword", "short")
        tap("resetPassword")
        awaitText("新密码至少需要 8 位")
        // Only the new password changes, so the confirmation no longer matches it.
        type("newPassword", "long-enough-1")
        tap("resetPassword")
        awaitText("两次新密码输入不一致")
    }
}
