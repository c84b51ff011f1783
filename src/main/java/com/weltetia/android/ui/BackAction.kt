/*
 * Possible outcomes of a back press, chosen by BackNavigationPolicy from current UI state.
 */
package com.weltetia.android.ui

enum class BackAction {
    HIDE_KEYBOARD,
    RETURN_HOME,
    RETURN_PASSWORD_LOGIN,
    WEB_HISTORY_BACK,
    CLOSE_OVERLAY,
    BACKGROUND,
}
