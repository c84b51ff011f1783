/*
 * Closed set of top-level screens; back handling treats only Main specially, checking its current
 * tab.
 */
package com.weltetia.android.ui

sealed interface AppScreen {
    data object Setup : AppScreen

    data object Login : AppScreen

    data object Main : AppScreen
}
