/*
 * Decides what a back press should do from current UI state, without performing it; every function
 * checks keyboard visibility first, so hiding an open keyboard always wins over any navigation.
 */
package com.weltetia.android.ui

object BackNavigationPolicy {
    fun appRoot(
        screen: AppScreen,
        tab: MainTab,
        keyboardVisible: Boolean,
    ): BackAction {
        if (keyboardVisible) return BackAction.HIDE_KEYBOARD
        // Example: Main on NODES yields RETURN_HOME, while Main on HOME, Setup or Login yields
        // BACKGROUND.
        return if (screen == AppScreen.Main && tab != MainTab.HOME) {
            BackAction.RETURN_HOME
        } else {
            BackAction.BACKGROUND
        }
    }

    fun loginSubpage(keyboardVisible: Boolean): BackAction =
        if (keyboardVisible) BackAction.HIDE_KEYBOARD else BackAction.RETURN_PASSWORD_LOGIN

    fun support(
        keyboardVisible: Boolean,
        canGoBack: Boolean,
    ): BackAction =
        when {
            keyboardVisible -> BackAction.HIDE_KEYBOARD
            canGoBack -> BackAction.WEB_HISTORY_BACK
            else -> BackAction.CLOSE_OVERLAY
        }
}
