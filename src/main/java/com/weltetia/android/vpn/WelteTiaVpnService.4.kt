package com.weltetia.android.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.weltetia.android.quality.QualityTelemetry
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WelteTiaVpnService : VpnService() {
    /**
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val operationEpoch = AtomicLong(0)
    private lateinit var core: MihomoCore
    private lateinit var telemetry: QualityTelemetry
    private var tun: ParcelFileDescriptor? = null
    private var trafficJob: Job? = null
    private var reconnectJob: Job? = null
    private var savedProfile = ""
    private var savedNode = ""
    private var savedGlobal = false
    private var manualDisconnect = false
    private var waitingForUnderlay = false
    private var currentNodeName = ""
    private lateinit var connectivity: ConnectivityManager
    private var networkCallbackRegistered = false
    private var lastUnderlay = "NONE"
    private var lastUnderlayIdentity = "NONE"
    private var networkRecheckJob: Job? = null

    private fun registerUnderlayMonitor() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, networkCallback)
            // Set only on success; a failed registration is logged and the flag stays false.
            networkCallbackRegistered = true
        }.onFailure { throwable -> diag("network_monitor_register_fail detail=${sanitizeError(throwable)}") }
    }

    private fun scheduleNetworkRecheck(trigger: String) {
        networkRecheckJob?.cancel()
        // Debounce transient network callbacks before comparing the underlay identity.
        networkRecheckJob = scope.launch {
            delay(900)
            val now = currentUnderlay()
            val nowIdentity = currentUnderlayIdentity()
            // Captured before overwriting so the log and telemetry report the previous network.
            val before = lastUnderlay
            // Only the identity decides a change; the label in lastUnderlay is updated just when
            // the identity differs.
            if (nowIdentity == lastUnderlayIdentity) return@launch
            lastUnderlay = now
            lastUnderlayIdentity = nowIdentity
            diag("underlay_change trigger=$trigger from=$before to=$now state=${VpnState.flow.value.state}")
            recordQuality("network_change", networkType = now, routeMode = if (savedGlobal) "GLOBAL" else "SMART",
                extra = mapOf("from_network" to before, "to_network" to now))
            // Telemetry is recorded even when no reconnect is possible.
            if (savedProfile.isBlank() || savedNode.isBlank() || manualDisconnect) return@launch
            if (now == "NONE") {
                if (VpnState.flow.value.state == ConnectionState.CONNECTED) {
                    // Marks the outage so that when a network returns, the check below reconnects
                    // even though the state is now CONNECTING.
                    waitingForUnderlay = true
                    trafficJob?.cancel()
                    VpnState.update { it.copy(state = ConnectionState.CONNECTING,
                        statusMessage = "网络中断，等待恢复…") }
                    updateNotification("网络中断，等待恢复…", savedNode, indeterminate = true)
                }
                return@launch
            }
            val state = VpnState.flow.value.state
            if (state == ConnectionState.CONNECTED || state == ConnectionState.ERROR || waitingForUnderlay) {
                scheduleReconnect("network:$before->$now")
            }
        }
    }

    private fun fail(message: String, startId: Int? = null) =
        failSafely(message, startId)

    private fun failSafely(message: String, startId: Int? = null) {
        // A terminal failure ends any wait for the network to return.
        waitingForUnderlay = false
        val terminal = safeText(message)
        diag("connect_terminal_failure detail=$terminal nativeSetup=${core.isSetupInFlight()}")
        // The core is only stopped when no native setup is still running.
        if (!core.isSetupInFlight()) core.stop() else diag("failure_skip_core_stop native_setup_in_flight")
        // Close errors are ignored; the handle is dropped either way.
        runCatching { tun?.close() }
        tun = null
        trafficJob?.cancel()
        trafficJob = null
        VpnState.set(
            VpnSnapshot(
                state = ConnectionState.ERROR,
                activeNode = currentNodeName,
                errorMessage = message,
            )
        )
        updateNotification("连接失败", currentNodeName, indeterminate = false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf(startId) stops only if no newer start request has arrived since.
        if (startId != null) stopSelf(startId) else stopSelf()
    }

    private fun scheduleReconnect(reason: String) {
        // Only the latest reconnect survives; repeated triggers within 900 ms collapse into one
        // attempt.
        reconnectJob?.cancel()
        // The epoch is read before the delay, so the reconnect carries the value current when it
        // was scheduled.
        val epoch = operationEpoch.get()
        reconnectJob = scope.launch {
            delay(900)
            if (manualDisconnect || savedProfile.isBlank() || savedNode.isBlank()) return@launch
            // Conditions are rechecked after the delay because they may have changed meanwhile.
            if (!hasUsableUnderlay()) { diag("reconnect_skip reason=$reason no_underlay"); return@launch }
            diag("reconnect_begin reason=$reason node=${safeText(savedNode)}")
            updateNotification("网络变化，正在恢复…", savedNode, indeterminate = true)
            connectWithRetry(savedProfile, savedNode, savedGlobal, reason, operationEpoch = epoch)
        }
    }

    private fun recordQuality(
        name: String,
        durationMs: Long? = null,
        networkType: String? = null,
        routeMode: String? = null,
        reason: String? = null,
        extra: Map<String, String> = emptyMap(),
    ) {
        qualityScope.launch {
            telemetry.event(name, durationMs = durationMs, networkType = networkType, routeMode = routeMode, reason = reason, extra = extra)
        }
    }

    /**
     * Any exception, including a null capabilities lookup in the scoring, makes the whole lookup
     * return null.
     */
    private fun physicalNetwork(): Network? = runCatching {
        // A network with internet access that is not a VPN.
        fun physical(network: Network?): Boolean {
            val caps = network?.let(connectivity::getNetworkCapabilities) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        val active = connectivity.activeNetwork
        if (physical(active)) active
        else connectivity.allNetworks.filter { physical(it) }
            .maxByOrNull { network ->
                val c = connectivity.getNetworkCapabilities(network)!!
                (if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0) +
                    when {
                        c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 30
                        c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 20
                        c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 10
                        else -> 0
                    }
            }
    }.getOrNull()

    companion object {
        // Shared by all service instances and not tied to the service's own scope.
        private val qualityScope = kotlinx.coroutines.MainScope()
    }
}
