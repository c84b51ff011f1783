/*
 * Suspends, checking every 100 ms, until mihomo no longer reports setup in flight.
 */
package com.weltetia.android.ui

import kotlinx.coroutines.delay

/** 等待 mihomo 初始化完成。 */
internal suspend fun MainViewModel.waitForSetup() {
    while (mihomo.isSetupInFlight) delay(100)
}
