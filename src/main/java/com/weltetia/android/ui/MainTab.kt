/*
 * Tabs of the Main screen; back from any tab except HOME returns to HOME.
 */
package com.weltetia.android.ui

enum class MainTab {
    HOME,
    NODES,
    ME,
}
