/*
 * Installs a crash hook at process start and, when telemetry is enabled, reports any crash
 * recorded by a previous run, then logs the start event on a background coroutine.
 */
package com.weltetia.android

import android.app.Application
import com.weltetia.android.quality.QualityTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WelteTiaApplication : Application() {
    private val qualityScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        val quality = QualityTelemetry(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Chains onto the existing handler so the default crash behaviour still runs after the
        // crash class name is recorded.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            quality.markCrash(throwable::class.java.simpleName)
            previous?.uncaughtException(thread, throwable)
        }
        if (quality.isEnabled()) {
            qualityScope.launch {
                quality.consumePendingCrash()?.let { code ->
                    quality.event("app_crash", reason = code)
                }
                quality.event("app_start")
            }
        }
    }
}
