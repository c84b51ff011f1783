package com.weltetia.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app as a user would (WelteTiaApplication, then MainActivity), prints every text on the
 * first screen, writes target/screenshots/start.png, and checks that a fresh install opens on Setup.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSetupScreen() {
        // Bootstrap resolves addresses on IO before it picks a screen: wait for it to settle.
        runCatching {
            compose.waitUntil(timeoutMillis = 30_000) {
                shadowOf(Looper.getMainLooper()).idle()
                compose.onAllNodesWithTag("saveServer").fetchSemanticsNodes().isNotEmpty()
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

        // Every window: the activity, then any dialog over it, dimmed behind and centred as on a device.
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val windows = WindowManagerGlobal.getInstance()
        for (name in windows.viewRootNames) {
            val root = windows.getRootView(name) ?: continue
            canvas.save()
            if (root !== view) {
                canvas.drawColor(0x66000000)
                canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        val png = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")

        assertFalse(compose.activity.isFinishing)
        assertTrue(
            "Setup screen (panel address and save button) expected, saw: $texts",
            compose.onAllNodesWithTag("serverUrl").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithTag("saveServer").fetchSemanticsNodes().isNotEmpty(),
        )
    }
}
