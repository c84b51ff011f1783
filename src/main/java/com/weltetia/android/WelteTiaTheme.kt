package com.weltetia.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * A plain light scheme: only the primary colours differ from Material's defaults.
 */
private val WelteTiaColors = lightColorScheme(
    primary = Color(0xFF1F5FBF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E2FF),
    onPrimaryContainer = Color(0xFF001A41),
)

@Composable
fun WelteTiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WelteTiaColors, content = content)
}
