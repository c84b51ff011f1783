package com.weltetia.android.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.github.syvavik.libmihomo.Clash
import io.github.syvavik.libmihomo.TunInterface
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class WelteTiaVpnService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var core: MihomoCore
    private var tun: ParcelFileDescriptor? = null
    private var trafficJob: Job? = null
    private var reconnectJob: Job? = null
    // 串行化连接与断开操作。
    private val connectionMutex = Mutex()
    // 操作纪元；与期望值不符的请求会被忽略。
    private val operationEpoch = AtomicLong(0L)

    private var currentNodeName = ""
    private var savedProfile = ""
    private var savedNode = ""
    private var savedGlobal = false
    private var manualDisconnect = false
    private var waitingForUnderlay = false

    companion object

    private suspend fun waitForSetupIdle() {
        // 等待内核的 native 配置调用结束；期间若手动断开则取消等待。
        while (core.isSetupInFlight) {
            // Checked on every 100 ms poll, so a manual disconnect ends the wait within about one
            // interval.
            if (manualDisconnect) throw CancellationException("manual disconnect")
            delay(100)
        }
    }

    private suspend fun timedStage(stage: String, timeoutMs: Long, block: suspend () -> Unit) {
        val start = SystemClock.elapsedRealtime()
        diag("stage_start $stage")
        try {
            // On expiry withTimeout throws TimeoutCancellationException, which is logged and
            // rethrown like any other failure.
            withTimeout(timeoutMs) { block() }
            diag("stage_ok $stage ms=${SystemClock.elapsedRealtime() - start}")
        } catch (ex: Throwable) {
            diag("stage_error $stage ms=${SystemClock.elapsedRealtime() - start} detail=${sanitizeError(ex)}")
            throw ex
        }
    }

    private fun establishTunnel() {
        val device = Builder()
            .setSession("WelteTia")
            .setMtu(1400)
            .addAddress("172.19.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .establish() ?: error("系统未能建立 VPN 接口")
        tun = device
        // 移交 raw fd 后，Kotlin ParcelFileDescriptor 不能再关闭它。
        val fd = device.detachFd()
        Clash.startTUN(fd, tunHandler as TunInterface, "weltetia-android", "system", "172.19.0.1/30",
            "1.1.1.1,8.8.8.8", 1400)
    }

    private fun startTrafficPolling() {
        trafficJob?.cancel()
        trafficJob = scope.launch {
            while (isActive) {
                val (upload, download) = core.traffic()
                VpnState.update { it.copy(uploadBytes = upload, downloadBytes = download) }
                updateNotification("已连接", currentNodeName, upload, download, canDisconnect = true)
                delay(1_000)
            }
        }
    }

    private suspend fun cleanupTunnel() {
        // Join the polling job before stopping the core so no further traffic() call or
        // notification update runs against a stopping core.
        trafficJob?.cancelAndJoin()
        trafficJob = null
        // Stopping the core while native setup is running is skipped; the tunnel descriptor is
        // still closed below.
        if (core.isSetupInFlight) {
            diag("cleanup_skip_core_stop native_setup_in_flight")
        } else {
            // The connection reset is capped at 3 seconds so a hung reset cannot delay stop() and
            // the tunnel close.
            withTimeoutOrNull(3_000) { core.resetRuntimeConnections() }
            core.stop()
        }
        runCatching { tun?.close() }
        tun = null
    }

    private suspend fun disconnect(startId: Int?, expectedEpoch: Long) {
        connectionMutex.withLock {
            // 纪元已变化时忽略这次过期的断开请求。
            if (expectedEpoch != operationEpoch.get()) return@withLock
            waitingForUnderlay = false
            diag("manual_disconnect node=${safeText(currentNodeName)}")
            val underlay = currentUnderlay()
            val mode = if (savedGlobal) "GLOBAL" else "SMART"
            recordQuality("vpn_disconnect", underlay = underlay, mode = mode)
            VpnState.update { it.copy(state = ConnectionState.DISCONNECTING) }
            updateNotification("正在断开…", currentNodeName, canDisconnect = false)
            // Cancel any pending reconnect before cleanup so it cannot rebuild the tunnel during
            // teardown.
            reconnectJob?.cancel()
            reconnectJob = null
            cleanupTunnel()
            currentNodeName = ""
            savedProfile = ""
            savedNode = ""
            VpnState.set(VpnSnapshot())
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelf(startId) stops only if startId is the most recent start request; with no id
            // the service stops unconditionally.
            if (startId != null) stopSelf(startId) else stopSelf()
        }
    }

}
