/*
 * Enumerates the two route modes, SMART and GLOBAL.
 */
package com.weltetia.android.data

enum class RouteMode {
    SMART,
    GLOBAL,
}
