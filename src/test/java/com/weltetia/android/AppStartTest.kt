package com.weltetia.android

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as a user would (WelteTiaApplication, then MainActivity), prints every text on the
 * first screen, writes target/screenshots/start.png, and checks that it opens on the screen the
 * bootstrap picks: Setup, or Login when a remote config names a panel that answers.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnItsFirstScreen() {
        // Bootstrap resolves addresses on IO before it picks a screen (Setup's button is disabled until
        // then): wait for it to settle.
        runCatching {
            compose.waitUntil(timeoutMillis = 30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodes(hasTestTag("login") or (hasTestTag("saveServer") and isEnabled())).fetchSemanticsNodes().isNotEmpty()
            }
        }
        compose.waitForIdle()

        val texts = compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .filter { it.isNotBlank() }
        println("Screen texts:")
        texts.forEach { println("  $it") }

        screenshot(compose.activity, "start")

        assertFalse(compose.activity.isFinishing)
        assertTrue(
            "Setup or Login screen expected, saw: $texts",
            listOf("saveServer", "login").any { compose.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() },
        )
    }
}
