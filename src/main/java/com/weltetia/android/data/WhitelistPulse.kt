/*
 * Sends one authenticated POST to the configured server over a physical, non-VPN network,
 * resolving the host to IPv4 addresses only, and reports whether the server accepted it and
 * whether a retry makes sense. selectPhysicalNetwork picks the network, and send builds a client
 * bound to that network, classifies the outcome and then queues a telemetry event. The companion
 * holds a mutex shared by every instance, so sends never overlap. It also keeps the key and time
 * of the last success, so an identical send within a minute is answered locally without a request.
 */
package com.weltetia.android.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.weltetia.android.BuildConfig
import com.weltetia.android.quality.QualityTelemetry
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class WhitelistPulse(private val context: Context) {
    /**
     * retryable is true only for a missing network, a timeout, another thrown error or a 5xx
     * response. A missing session, 401/403, other non-2xx codes and a body that does not confirm
     * acceptance are final.
     */
    data class Result(val accepted: Boolean, val retryable: Boolean)

    private val store = SessionStore(context.applicationContext)
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val telemetry = QualityTelemetry(context.applicationContext)
    private val parser = Json { ignoreUnknownKeys = true }
    /**
     * Telemetry events run here without being awaited, and the SupervisorJob keeps one failing
     * event from cancelling the others.
     */
    private val qualityScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A network counts only if it has internet capability, carries NOT_VPN and lacks a VPN
     * transport; null or missing capabilities yield false.
     */
    private fun usablePhysicalNetwork(network: Network?): Boolean {
        if (network == null) return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Tries the preferred network, then the active one, then scores every usable network. For
     * example, a validated cellular network scores 110 and beats an unvalidated Wi-Fi network at
     * 20. Ties keep the first in list order, and the result is null if nothing qualifies.
     */
    fun selectPhysicalNetwork(preferred: Network? = null): Network? {
        if (usablePhysicalNetwork(preferred)) return preferred
        cm.activeNetwork?.takeIf(::usablePhysicalNetwork)?.let { return it }
        return cm.allNetworks
            .filter(::usablePhysicalNetwork)
            .maxByOrNull { network ->
                val capabilities = cm.getNetworkCapabilities(network)
                (if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 100 else 0) +
                        (if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 20 else 0) +
                        (if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) 10 else 0)
            }
    }

    suspend fun send(reason: String, preferred: Network? = null): Result = withContext(Dispatchers.IO) {
        val started = SystemClock.elapsedRealtime()
        // Both are set inside the lock and read after it to decide on and label telemetry.
        var metricReason = "UNKNOWN"
        var attempted = false
        val result = gate.withLock {
            val token = store.authData()
            val baseUrl = store.baseUrl().trimEnd('/')
            if (token.isBlank() || !baseUrl.startsWith("https://")) {
                metricReason = "NO_SESSION"
                return@withLock Result(false, false)
            }
            val network = selectPhysicalNetwork(preferred) ?: run {
                metricReason = "NO_PHYSICAL_NETWORK"
                return@withLock Result(false, true)
            }
            val ipv4Fingerprint = cm.getLinkProperties(network)
                ?.linkAddresses
                ?.mapNotNull { it.address as? Inet4Address }
                ?.map { it.hostAddress.orEmpty() }
                ?.sorted()
                ?.joinToString(";")
                .orEmpty()
            // A change of token, base URL, network handle or IPv4 set produces a new key and
            // bypasses the dedupe window.
            val key = "${token.hashCode()}|$baseUrl|${network.networkHandle}|$ipv4Fingerprint"
            val now = SystemClock.elapsedRealtime()
            // After a success at 10,000 ms, a call at 69,999 ms with the same key is deduplicated,
            // while one at 70,000 ms sends again.
            if (key == lastSuccessKey && now - lastSuccessAt in 0 until DEDUPE_MS) {
                metricReason = "DEDUPE"
                return@withLock Result(true, false)
            }

            // A fresh client is built for each call, with no proxy, redirects or automatic
            // retries, and the call timeout caps each attempt at 3 seconds.
            val client = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .socketFactory(network.socketFactory)
                // Resolve through the selected physical network and keep only IPv4 addresses.
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> {
                        val addresses = network.getAllByName(hostname).filterIsInstance<Inet4Address>()
                        if (addresses.isEmpty()) {
                            // The HTTP call surfaces this as a thrown error, so it becomes a
                            // retryable NETWORK_ERROR.
                            throw UnknownHostException("Physical IPv4 unavailable")
                        }
                        return addresses
                    }
                })
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .callTimeout(3, TimeUnit.SECONDS)
                .build()
            // Avoids sending "Bearer Bearer …" when the stored token already carries the scheme.
            val authorization = if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
            val request = Request.Builder()
                .url("$baseUrl/api/v1/user/whitelistPulse")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Authorization", authorization)
                .header("Accept", "application/json")
                .header("X-WelteTia-Client", "android")
                .header("User-Agent", "WelteTia-Android/${BuildConfig.VERSION_NAME}")
                .build()
            // Set only once a request is about to go out, so the session, network and dedupe exits
            // never emit telemetry.
            attempted = true
            try {
                client.newCall(request).awaitCancellableResponse().use { response ->
                    if (response.code == 401 || response.code == 403) {
                        metricReason = "AUTH_REJECTED"
                        return@withLock Result(false, false)
                    }
                    if (!response.isSuccessful) {
                        metricReason = "HTTP_${response.code}"
                        // 5xx responses are retryable, while other non-success codes are final.
                        return@withLock Result(false, response.code >= 500)
                    }
                    // Malformed JSON or a non-object body throws here and is caught below as a
                    // retryable NETWORK_ERROR.
                    val parsed = parser.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
                    if (parsed["status"]?.jsonPrimitive?.contentOrNull == "success" &&
                        parsed["data"]?.jsonObject?.get("accepted")?.jsonPrimitive?.booleanOrNull == true
                    ) {
                        // Only a confirmed acceptance updates the dedupe state, and it does so
                        // while the gate is still held.
                        lastSuccessKey = key
                        lastSuccessAt = SystemClock.elapsedRealtime()
                        metricReason = "ACCEPTED"
                        Result(true, false)
                    } else {
                        metricReason = "NOT_ELIGIBLE_OR_NO_IPV4"
                        Result(false, false)
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the catch-all below does not turn coroutine cancellation into an
                // ordinary result.
                throw cancelled
            } catch (timeout: SocketTimeoutException) {
                metricReason = "TIMEOUT"
                Result(false, true)
            } catch (error: Throwable) {
                metricReason = "NETWORK_ERROR"
                Result(false, true)
            }
        }
        // Queued without waiting, so send returns as soon as the outcome is known.
        if (attempted && telemetry.isEnabled()) {
            val eventName = if (result.accepted) "whitelist_pulse_success" else "whitelist_pulse_failure"
            val durationMs = SystemClock.elapsedRealtime() - started
            // Any reason outside this fixed set is reported as "other".
            val stage = reason.takeIf { it in setOf("login", "login_code", "startup", "refresh", "preconnect", "network_change", "reconnect") } ?: "other"
            qualityScope.launch {
                telemetry.event(
                    eventName,
                    durationMs = durationMs,
                    reason = if (result.accepted) null else metricReason,
                    extra = mapOf("stage" to stage),
                )
            }
        }
        result
    }

    companion object {
        /**
         * Shared across all instances and read or written only while holding gate.
         */
        private val gate = Mutex()
        private var lastSuccessAt = 0L
        private var lastSuccessKey: String? = null
        private const val DEDUPE_MS = 60_000L
    }
}
