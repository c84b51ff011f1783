/*
 * Sets up edge-to-edge drawing and the themed Compose content, passing the app a callback that
 * leaves to the home screen.
 */
package com.weltetia.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window insets through to Compose (WindowInsets.isImeVisible in the back handling).
        enableEdgeToEdge()
        setContent {
            WelteTiaTheme {
                // Remembered per activity so recomposition keeps one lambda; moveTaskToBack(true)
                // sends the task to the background rather than finishing the activity.
                val onBackToHome = remember(this) {
                    { moveTaskToBack(true); Unit }
                }
                WelteTiaApp(onBackToHome = onBackToHome)
            }
        }
    }
}
