/*
 * Records opt-in quality telemetry. A consent flag and an install id kept in private
 * SharedPreferences gate and tag each event. `event` builds a JSON payload with app, device and
 * network details and POSTs it on the IO dispatcher with short timeouts. `markCrash` stores a
 * crash reason synchronously, and a later `consumePendingCrash` reads it once and clears it.
 * Reasons are masked and trimmed by `cleanReason` before they are stored or sent.
 */
package com.weltetia.android.quality

import android.app.UiModeManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.weltetia.android.BuildConfig
import com.weltetia.android.data.awaitCancellableResponse
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class QualityTelemetry(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Each connect, read or write phase may take 4 seconds, but `callTimeout` caps the whole call
     * at 6 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun consentAnswered(): Boolean = prefs.getBoolean(KEY_CONSENT_ANSWERED, false)

    fun setEnabled(enabled: Boolean) {
        // Any choice, including declining, also marks consent as answered, so `consentAnswered`
        // turns true after the first call.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).putBoolean(KEY_CONSENT_ANSWERED, true).apply()
    }

    fun answerConsent(enabled: Boolean) = setEnabled(enabled)

    /**
     * A missing or blank stored id is replaced by a fresh random UUID, which later calls then
     * return.
     */
    fun installId(): String {
        val stored = prefs.getString(KEY_INSTALL_ID, null)
        if (!stored.isNullOrBlank()) return stored
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL_ID, created).apply()
        return created
    }

    fun markCrash(reason: String) {
        // Nothing is recorded while telemetry is disabled.
        if (!isEnabled()) return
        // commit() writes synchronously, unlike apply().
        prefs.edit()
            .putBoolean(KEY_PENDING_CRASH, true)
            .putString(KEY_PENDING_CRASH_REASON, cleanReason(reason))
            .commit()
    }

    fun consumePendingCrash(): String? {
        // Returns null if telemetry is off or no crash is pending. It can also return null when
        // the flag is set but no reason is stored.
        if (!isEnabled() || !prefs.getBoolean(KEY_PENDING_CRASH, false)) return null
        val reason = prefs.getString(KEY_PENDING_CRASH_REASON, null)
        // Both keys are removed, so the same crash is returned only once.
        prefs.edit().remove(KEY_PENDING_CRASH).remove(KEY_PENDING_CRASH_REASON).apply()
        return reason
    }

    suspend fun event(
        name: String,
        durationMs: Long? = null,
        networkType: String? = null,
        routeMode: String? = null,
        reason: String? = null,
        extra: Map<String, String> = emptyMap(),
    ): Boolean = withContext(Dispatchers.IO) {
        // When disabled, no request is made and the result is false.
        if (!isEnabled()) return@withContext false
        val payload = buildJsonObject {
            put("platform", JsonPrimitive("android"))
            put("app_version", JsonPrimitive(BuildConfig.VERSION_NAME))
            put("app_build", JsonPrimitive(BuildConfig.VERSION_CODE))
            put("install_id", JsonPrimitive(installId()))
            put("event", JsonPrimitive(name))
            // The duration is clamped to 0..600000 ms. For example, -5 becomes 0 and 900000
            // becomes 600000.
            durationMs?.let { put("duration_ms", JsonPrimitive(it.coerceIn(0, 600_000))) }
            // A null or blank caller value falls back to live detection.
            put("network_type", JsonPrimitive(networkType?.takeIf { it.isNotBlank() } ?: currentNetworkType()))
            routeMode?.takeIf { it.isNotBlank() }?.let { put("route_mode", JsonPrimitive(it.take(24))) }
            put("os_version", JsonPrimitive("Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"))
            put("device_class", JsonPrimitive(deviceClass()))
            // Uses the first supported ABI. If there is none, it sends an empty string, cut to 32
            // characters.
            put("architecture", JsonPrimitive(Build.SUPPORTED_ABIS.firstOrNull().orEmpty().take(32)))
            reason?.takeIf { it.isNotBlank() }?.let { put("reason", JsonPrimitive(cleanReason(it))) }
            if (extra.isNotEmpty()) {
                // Only the values are cut to 64 characters; keys are sent unchanged.
                put("extra", JsonObject(extra.mapValues { JsonPrimitive(it.value.take(64)) }))
            }
        }
        val request = Request.Builder()
            .url("https://quality.example/api/quality.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("User-Agent", "WelteTia/${BuildConfig.VERSION_NAME} Android")
            .build()
        // The result is true only for a successful HTTP status. Any thrown failure yields false,
        // and `use` closes the response.
        runCatching { client.newCall(request).awaitCancellableResponse().use { it.isSuccessful } }.getOrDefault(false)
    }

    /**
     * Only networks with internet access that are not VPNs count. The priority is WIFI, then
     * ETHERNET, CELLULAR and OTHER, so Wi-Fi plus cellular reports WIFI. With no qualifying
     * network it returns NONE, and with no manager or on an exception it returns UNKNOWN.
     */
    fun currentNetworkType(): String {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return "UNKNOWN"
        return runCatching {
            var wifi = false
            var cellular = false
            var ethernet = false
            var other = false
            manager.allNetworks.forEach { network ->
                val capabilities = manager.getNetworkCapabilities(network) ?: return@forEach
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) return@forEach
                // A network with several transports counts only once, under the first matching
                // branch.
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> wifi = true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ethernet = true
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> cellular = true
                    else -> other = true
                }
            }
            when {
                wifi -> "WIFI"
                ethernet -> "ETHERNET"
                cellular -> "CELLULAR"
                other -> "OTHER"
                else -> "NONE"
            }
        }.getOrDefault("UNKNOWN")
    }

    private fun deviceClass(): String {
        val uiMode = context.getSystemService(UiModeManager::class.java)
        // The TV check comes first, so a large-screen TV never reports as a tablet.
        if (uiMode?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) return "tv"
        // For example, a smallest width of 600dp reports tablet and 411dp reports phone.
        return if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
    }

    private fun cleanReason(value: String): String =
        value
            .replace(Regex("(?i)(token|password|uuid|authorization)\\s*[:=]\\s*[^,\\s}]+"), "$1=***")
            .replace("\n", " ")
            .replace("\r", " ")
            .take(160)

    /**
     * These strings are the stored preference names, and renaming one leaves its earlier value
     * unread.
     */
    companion object {
        private const val PREFS = "weltetia_quality"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_CONSENT_ANSWERED = "consent_answered"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_PENDING_CRASH = "pending_crash"
        private const val KEY_PENDING_CRASH_REASON = "pending_crash_reason"
    }
}
