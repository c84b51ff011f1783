/*
 * Runs an Android VpnService that loads a profile into MihomoCore, selects a node, builds a TUN
 * interface whose descriptor goes to Clash.startTUN, and reports CONNECTED only after a
 * post-tunnel connectivity probe passes. onStartCommand turns connect and disconnect intents into
 * coroutines on one IO scope. A Mutex lets only one of connectWithRetry or disconnect run at a
 * time, and an epoch counter bumped by every connect, disconnect or revoke makes older work stand
 * down. A network callback debounces changes to the physical network and compares its identity,
 * then schedules reconnects with the saved profile and node. Progress goes out through VpnState,
 * the foreground notification, a size-capped diagnostic log and quality telemetry.
 */
package com.weltetia.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.weltetia.android.MainActivity
import com.weltetia.android.R
import com.weltetia.android.data.WhitelistPulse
import com.weltetia.android.quality.QualityTelemetry
import io.github.syvavik.libmihomo.Clash
import io.github.syvavik.libmihomo.TunInterface
import java.io.File
import java.net.Inet4Address
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class WelteTiaVpnService : VpnService() {

    /**
     * Created in onCreate. Its stop is skipped everywhere while isSetupInFlight is true, so a
     * native setup call is never torn down from under itself.
     */
    private lateinit var core: MihomoCore
    private lateinit var connectivity: ConnectivityManager
    /**
     * SupervisorJob keeps one failing child (a recheck, pulse or diag write) from cancelling the
     * others. The scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    private var trafficJob: Job? = null
    private var networkPulseJob: Job? = null
    private var networkRecheckJob: Job? = null
    /**
     * The last profile, node and mode from a connect intent. scheduleNetworkRecheck and
     * scheduleReconnect reuse them, and a blank profile or node disables automatic reconnects.
     * disconnect blanks them for that reason.
     */
    private var savedProfile = ""
    private var savedNode = ""
    private var savedGlobal = false
    /**
     * Set by a disconnect intent or onRevoke and cleared by a connect intent. The connect loop,
     * the probe wait, waitForSetupIdle and the reconnect paths check it and stop early.
     */
    private var manualDisconnect = false
    /**
     * Set when the physical network drops while CONNECTED. It lets the next network return trigger
     * a reconnect even though the state was switched to CONNECTING.
     */
    private var waitingForUnderlay = false
    /**
     * lastUnderlay holds the transport label used only for logs and telemetry.
     * lastUnderlayIdentity is the value actually compared to detect a network change.
     */
    private var lastUnderlay = "NONE"
    private var lastUnderlayIdentity = "NONE"
    private var currentNodeName = ""
    private var networkCallbackRegistered = false
    private var connectJob: Job? = null
    /**
     * Copied from the shared serviceGeneration in onCreate. onDestroy compares the two so that an
     * older instance leaves the core alone once a newer instance exists.
     */
    private var serviceInstanceGeneration = 0L
    // 串行化连接与断开操作。
    private val connectionMutex = Mutex()
    // 操作纪元；与期望值不符的请求会被忽略。
    private val operationEpoch = AtomicLong(0)
    /**
     * Counts VpnService.protect calls that returned false during the current attempt. It is reset
     * just before the tunnel is built and read by the readiness check.
     */
    private val protectFailures = AtomicInteger(0)
    /**
     * Lets only one coroutine append to or trim the diagnostic file at a time.
     */
    private val diagLock = Any()

    companion object {
        private const val TAG = "WelteTiaVPN"
        private const val CHANNEL_ID = "weltetia_vpn"
        private const val NOTIFICATION_ID = 70
        private const val DIAG_FILE = "weltetia-network.log"
        private const val MAX_DIAG_BYTES = 256 * 1024L
        const val ACTION_CONNECT = "com.weltetia.android.CONNECT"
        const val ACTION_DISCONNECT = "com.weltetia.android.DISCONNECT"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_NODE = "node"
        const val EXTRA_GLOBAL = "global"

        // Per-stage limits in milliseconds: 25 s for core setup or waiting on a previous setup,
        // and 5 s for node selection. NETWORK_SETTLE_MS is the debounce used before comparing
        // networks and before reconnecting.
        private const val SETUP_TIMEOUT_MS = 25_000L
        private const val SELECT_TIMEOUT_MS = 5_000L
        private const val NETWORK_SETTLE_MS = 900L

        // Separate from the instance scope, so telemetry launched just before onDestroy is not
        // cancelled by scope.cancel().
        private val qualityScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // Shared by all service instances. Each onCreate increments it, so the latest instance
        // holds the highest value.
        private val serviceGeneration = AtomicLong(0)

        // A stricter test than physical() inside physicalNetwork: it also requires
        // NET_CAPABILITY_NOT_VPN. It returns false on a null network or when capabilities are
        // unavailable.
        private fun isPhysicalNetwork(service: WelteTiaVpnService, network: Network?): Boolean {
            if (network == null) return false
            val capabilities = service.connectivity.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private lateinit var telemetry: QualityTelemetry
    private lateinit var whitelistPulse: WhitelistPulse
    private lateinit var connectivityProbe: VpnConnectivityProbe

    /**
     * Callback object given to Clash.startTUN. The core calls protect for each outbound socket so
     * it bypasses the tunnel. A false result is counted rather than thrown, and it later makes the
     * attempt unverified.
     */
    private val tunHandler = object : TunInterface {
        override fun protect(fd: Int) {
            if (!this@WelteTiaVpnService.protect(fd)) protectFailures.incrementAndGet()
        }

        override fun resolverProcess(protocol: Int, source: String, target: String, uid: Int): String {
            return ""
        }
    }

    /**
     * Every event schedules a debounced recheck. Every event except onLost also queues a whitelist
     * pulse for that network, since a lost network cannot carry one.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleNetworkRecheck("available")
            queuePhysicalPulse(network)
        }

        override fun onLost(network: Network) {
            scheduleNetworkRecheck("lost")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) {
            scheduleNetworkRecheck("capabilities")
            queuePhysicalPulse(network)
        }

        override fun onLinkPropertiesChanged(
            network: Network,
            properties: LinkProperties,
        ) {
            scheduleNetworkRecheck("link_properties")
            queuePhysicalPulse(network)
        }
    }

    /**
     * Each new event cancels the pending chain, so only the latest network gets pulses. The chain
     * waits 2 s, sends, and retries after 2 s and then after 8 s, for at most three sends. It
     * stops as soon as a result is accepted or not retryable.
     */
    private fun queuePhysicalPulse(network: Network) {
        networkPulseJob?.cancel()
        networkPulseJob = scope.launch {
            delay(2_000)
            val first = whitelistPulse.send("network_change", network)
            if (first.accepted || !first.retryable) return@launch
            delay(2_000)
            val second = whitelistPulse.send("network_change", network)
            if (second.accepted || !second.retryable) return@launch
            delay(8_000)
            whitelistPulse.send("network_change", network)
        }
    }

    /**
     * The order matters. connectivity must be set before currentUnderlay and
     * currentUnderlayIdentity run. whitelistPulse must be set before the callback is registered,
     * because registration can report existing networks right away. The baseline identity is also
     * recorded first, so the first recheck has something to compare against.
     */
    override fun onCreate() {
        super.onCreate()
        serviceInstanceGeneration = serviceGeneration.incrementAndGet()
        core = MihomoCore(applicationContext)
        connectivity = getSystemService(ConnectivityManager::class.java)
        telemetry = QualityTelemetry(applicationContext)
        whitelistPulse = WhitelistPulse(applicationContext)
        connectivityProbe = VpnConnectivityProbe(applicationContext)
        createChannel()
        lastUnderlay = currentUnderlay()
        lastUnderlayIdentity = currentUnderlayIdentity()
        registerUnderlayMonitor()
        diag("service_create underlay=$lastUnderlay")
    }

    /**
     * The epoch is incremented before anything else. An in-flight connect then sees a mismatch at
     * its next check and throws a cancellation instead of overwriting state.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                val disconnectEpoch = operationEpoch.incrementAndGet()
                manualDisconnect = true
                reconnectJob?.cancel()
                connectJob?.cancel()
                connectJob = null
                // The disconnect runs under the same mutex as connects, so it waits for a connect
                // holding the lock to unwind after the job cancellation above.
                scope.launch { disconnect(startId, disconnectEpoch) }
            }

            ACTION_CONNECT -> {
                val connectEpoch = operationEpoch.incrementAndGet()
                val profile = intent.getStringExtra(EXTRA_PROFILE).orEmpty()
                val node = intent.getStringExtra(EXTRA_NODE).orEmpty()
                val global = intent.getBooleanExtra(EXTRA_GLOBAL, false)
                savedProfile = profile
                savedNode = node
                savedGlobal = global
                currentNodeName = node
                manualDisconnect = false
                // The foreground notification is posted before the connect coroutine starts, so
                // the service is foreground for the whole attempt.
                startForeground(
                    NOTIFICATION_ID,
                    notification("正在连接…", node, canDisconnect = true),
                )
                reconnectJob?.cancel()
                connectJob?.cancel()
                connectJob =
                    scope.launch { connectWithRetry(profile, node, global, "manual", startId, connectEpoch) }
            }
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    // ---------------- Connect ----------------

    private suspend fun connectWithRetry(
        profile: String,
        node: String,
        global: Boolean,
        reason: String,
        startId: Int?,
        expectedEpoch: Long
    ) {
        // withLock is inline, so each bare return below exits connectWithRetry and still releases
        // the lock. The epoch check drops a reconnect scheduled before a newer connect or
        // disconnect.
        connectionMutex.withLock {
            if (manualDisconnect || expectedEpoch != operationEpoch.get()) return
            val connectStartedAt = SystemClock.elapsedRealtime()
            // Manual connects and network-triggered reconnects use separate telemetry event names.
            // The reason is "manual" only when the call comes from onStartCommand.
            val connectAttemptEvent = if (reason == "manual") "vpn_connect_attempt" else "reconnect_attempt"
            val connectSuccessEvent = if (reason == "manual") "vpn_connect_success" else "reconnect_success"
            val connectFailureEvent = if (reason == "manual") "vpn_connect_failure" else "reconnect_failure"
            val modeLabel = if (global) "GLOBAL" else "SMART"
            recordQuality(stage = connectAttemptEvent, underlay = currentUnderlay(), mode = modeLabel)
            if (profile.isBlank()) {
                recordQuality(
                    stage = connectFailureEvent,
                    durationMs = SystemClock.elapsedRealtime() - connectStartedAt,
                    underlay = currentUnderlay(),
                    mode = modeLabel,
                    reason = "profile_missing"
                )
                fail("配置文件缺失", startId)
                return
            }
            // Give the underlying network a short while to come up before giving up.
            var underlayWaits = 0
            // Polls every 250 ms and fails after 10 waits, which is roughly 2.5 s without any
            // physical network.
            while (!hasUsableUnderlay()) {
                if (underlayWaits >= 10) {
                    diag("connect_skip reason=$reason no_underlay")
                    recordQuality(
                        stage = connectFailureEvent,
                        durationMs = SystemClock.elapsedRealtime() - connectStartedAt,
                        underlay = "NONE",
                        mode = modeLabel,
                        reason = "no_underlay"
                    )
                    fail(
                        "当前没有可用网络，请检查 Wi-Fi 或移动数据",
                        startId
                    )
                    return
                }
                underlayWaits += 1
                delay(250)
            }
            VpnState.set(VpnSnapshot(ConnectionState.CONNECTING, node))
            var stage = "准备连接"
            try {
                // A setup from an earlier attempt may still be running natively. The wait is
                // capped at SETUP_TIMEOUT_MS, and a timeout lands in the
                // TimeoutCancellationException handler with this stage label.
                if (core.isSetupInFlight) {
                    stage = "等待上次初始化结束"
                    timedStage(
                        stage,
                        timeoutMs = SETUP_TIMEOUT_MS,
                    ) { waitForSetupIdle() }
                }
                if (core.hasPendingNodeTests()) {
                    stage = "等待后台节点检测结束"
                    // Waits up to 9 s, polling every 80 ms. On timeout probesFinished is null, it
                    // is logged as false, and the connect goes ahead anyway. A manual disconnect
                    // during the wait throws a cancellation, which propagates.
                    val probesFinished: Boolean? = withTimeoutOrNull(9_000) {
                        while (true) {
                            if (!core.hasPendingNodeTests()) return@withTimeoutOrNull true
                            if (manualDisconnect) break
                            delay(80)
                        }
                        throw CancellationException("manual disconnect")
                    }
                    diag("connect_wait_for_native_probes finished=${probesFinished ?: false}")
                }
                // The second round retries the same node after an unverified first attempt.
                for (round in 0 until 2) {
                    coroutineContext.ensureActive()
                    if (manualDisconnect || expectedEpoch != operationEpoch.get()) {
                        throw CancellationException("superseded connection")
                    }
                    // Each round starts by stopping the core and closing any previous TUN, so
                    // setup always begins from a stopped core.
                    cleanupTunnel()
                    diag("connect_attempt round=$round underlay=${currentUnderlay()}")
                    VpnState.set(
                        VpnSnapshot(
                            ConnectionState.CONNECTING,
                            node,
                            detail = if (round == 0) "正在建立连接…" else "正在恢复当前节点…"
                        )
                    )
                    stage = "加载配置"
                    timedStage(stage, timeoutMs = SETUP_TIMEOUT_MS) { core.setup(profile) }
                    stage = "切换节点"
                    timedStage(stage, timeoutMs = SELECT_TIMEOUT_MS) {
                        core.selectNode(node, global)
                    }
                    stage = "建立系统 VPN"
                    // The counter is reset right before the tunnel exists, so it only counts
                    // protect failures caused by this round's sockets.
                    protectFailures.set(0)
                    establishTunnel()
                    stage = "验证实际联网"
                    VpnState.set(
                        VpnSnapshot(
                            ConnectionState.CONNECTING,
                            node,
                            detail = "正在确认网络可用…"
                        )
                    )
                    updateNotification("正在确认网络…", node, canDisconnect = true)
                    // Clears connections opened before the tunnel came up, so the probe below goes
                    // through the new routes.
                    timedStage("清理旧连接", timeoutMs = 5_000) { core.resetRuntimeConnections() }
                    val check = connectivityProbe.verify()
                    coroutineContext.ensureActive()
                    if (
                        manualDisconnect ||
                        expectedEpoch != operationEpoch.get()
                    ) {
                        throw CancellationException("superseded connection")
                    }
                    // Combines three values: whether the probe found a network, the HTTP response
                    // code and the protect failure count. Its boolean decides between success and
                    // retry.
                    val verified = ConnectionReadiness.verified(
                        check.networkFound,
                        check.responseCode,
                        protectFailures.get()
                    )
                    recordQuality(
                        stage = if (verified) "proxy_probe_success" else "proxy_probe_failure",
                        underlay = currentUnderlay(),
                        mode = modeLabel,
                        reason = if (verified) {
                            null
                        } else if (protectFailures.get() > 0) {
                            "socket_protect_failure"
                        } else {
                            check.reason
                        },
                        extra = mapOf("stage" to "post_tun", "attempt" to (round + 1).toString())
                    )
                    if (verified) {
                        // A fresh baseline for the network monitor. Later rechecks compare against
                        // the network the tunnel was actually built on.
                        waitingForUnderlay = false
                        lastUnderlay = currentUnderlay()
                        lastUnderlayIdentity = currentUnderlayIdentity()
                        currentNodeName = node
                        VpnState.set(
                            VpnSnapshot(
                                ConnectionState.CONNECTED,
                                node,
                                reconnectIssued = reason != "manual",
                                routeMode = modeLabel
                            )
                        )
                        updateNotification("已连接", node, canDisconnect = true)
                        startTrafficPolling()
                        diag("connect_verified round=$round underlay=${currentUnderlay()}")
                        recordQuality(
                            stage = connectSuccessEvent,
                            durationMs = SystemClock.elapsedRealtime() - connectStartedAt,
                            underlay = currentUnderlay(),
                            mode = modeLabel
                        )
                        return
                    }
                    diag("post_tun_unverified round=$round category=${check.reason}")
                    if (round == 0) {
                        VpnState.set(
                            VpnSnapshot(
                                ConnectionState.CONNECTING,
                                node,
                                detail = "网络暂未连通，正在重试当前节点…"
                            )
                        )
                    } else {
                        // Throws IllegalStateException. The Throwable handler reports it under the
                        // stage label set before verification, with this text appended as the
                        // detail.
                        error("当前节点暂时无法联网，请更换节点或稍后重试")
                    }
                    updateNotification("正在恢复当前节点…", node, canDisconnect = true)
                    delay(700)
                }
            } catch (e: TimeoutCancellationException) {
                if (expectedEpoch == operationEpoch.get()) {
                    val nativeSetup = core.isSetupInFlight
                    // Maps the timed-out stage to a telemetry reason. For example, a timeout in
                    // core.setup while the native call is still running gives
                    // "setup_timeout_native_running". A node-selection timeout gives
                    // "<stage>:timeout".
                    val detail = if (stage == "加载配置" && nativeSetup) {
                        "setup_timeout_native_running"
                    } else if (stage == "等待上次初始化结束") {
                        "previous_setup_still_running"
                    } else {
                        "$stage:timeout"
                    }
                    diag("connect_timeout stage=$stage nativeSetup=$nativeSetup")
                    recordQuality(
                        stage = connectFailureEvent,
                        durationMs = SystemClock.elapsedRealtime() - connectStartedAt,
                        underlay = currentUnderlay(),
                        mode = modeLabel,
                        reason = detail
                    )
                    failSafely(
                        if (stage == "加载配置") "加载配置超时，请重新打开连接" else "$stage 超时",
                        startId
                    )
                }
            } catch (e: CancellationException) {
                // Cancellations from a disconnect, a newer connect or the epoch checks propagate
                // without any error state being set.
                throw e
            } catch (e: Throwable) {
                if (expectedEpoch == operationEpoch.get()) {
                    // The UI message carries the sanitized exception text. Telemetry gets only the
                    // stage and the exception class name.
                    val detail = sanitizeError(e)
                    diag("connect_fail stage=$stage detail=$detail")
                    recordQuality(
                        stage = connectFailureEvent,
                        durationMs = SystemClock.elapsedRealtime() - connectStartedAt,
                        underlay = currentUnderlay(),
                        mode = modeLabel,
                        reason = "$stage:${e.javaClass.simpleName}"
                    )
                    failSafely(
                        if (detail.isBlank()) "$stage 失败" else "$stage 失败：$detail",
                        startId
                    )
                }
            }
        }
    }

    /**
     * Called inside timedStage, so the wait is also capped by SETUP_TIMEOUT_MS. It polls every 100
     * ms.
     */
    private suspend fun waitForSetupIdle() {
        // 等待内核的 native 配置调用结束；期间若手动断开则取消等待。
        while (core.isSetupInFlight) {
            if (manualDisconnect) throw CancellationException("manual disconnect")
            delay(100)
        }
    }

    /**
     * Logs the start, the success or the failure of a stage with elapsed milliseconds. Every
     * throwable is rethrown, including timeouts and cancellations, so callers see them unchanged.
     */
    private suspend fun timedStage(stage: String, timeoutMs: Long, block: suspend () -> Unit) {
        val start = SystemClock.elapsedRealtime()
        diag("stage_start $stage")
        try {
            withTimeout(timeoutMs) { block() }
            diag("stage_ok $stage ms=${SystemClock.elapsedRealtime() - start}")
        } catch (ex: Throwable) {
            diag("stage_error $stage ms=${SystemClock.elapsedRealtime() - start} detail=${sanitizeError(ex)}")
            throw ex
        }
    }

    private fun establishTunnel() {
        // A /30 address with a default route sends all IPv4 traffic into the interface.
        // establish() returns null when the app is not prepared as the VPN, and that case becomes
        // an IllegalStateException.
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
        // The address, the prefix and the MTU of 1400 match what the Builder just configured.
        Clash.startTUN(fd, tunHandler, "weltetia-android", "system", "172.19.0.1/30",
            "1.1.1.1,8.8.8.8", 1400)
    }

    /**
     * Any earlier poller is cancelled first, so only one updates the state and the notification
     * each second.
     */
    private fun startTrafficPolling() {
        trafficJob?.cancel()
        trafficJob = scope.launch {
            while (isActive) {
                delay(1_000)
                val (upload, download) = core.traffic()
                VpnState.update { it.copy(uploadPerSecond = upload, downloadPerSecond = download, reconnectIssued = false) }
                updateNotification("已连接", currentNodeName, upload, download, canDisconnect = true)
            }
        }
    }

    private suspend fun cleanupTunnel() {
        // cancelAndJoin waits for the poller to finish, so core.traffic is not called after
        // core.stop below.
        trafficJob?.cancelAndJoin()
        trafficJob = null
        if (core.isSetupInFlight) {
            diag("cleanup_skip_core_stop native_setup_in_flight")
        } else {
            // The reset is capped at 3 s. A timeout gives null, which is ignored, and stop still
            // runs.
            withTimeoutOrNull(3_000) { core.resetRuntimeConnections() }
            core.stop()
        }
        // tun was detached in establishTunnel, so closing it here releases the Java wrapper only.
        // runCatching swallows any close error.
        runCatching { tun?.close() }
        tun = null
    }

    /**
     * Runs under the same mutex as connects. An epoch mismatch means a later connect or disconnect
     * has already been issued, so this request does nothing.
     */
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
            reconnectJob?.cancel()
            reconnectJob = null
            cleanupTunnel()
            currentNodeName = ""
            // Blanking the saved profile and node stops pending rechecks and reconnects from
            // bringing the tunnel back.
            savedProfile = ""
            savedNode = ""
            VpnState.set(VpnSnapshot())
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelf(startId) stops the service only if no newer start request has arrived. With
            // a null id, as from onRevoke, it stops unconditionally.
            if (startId != null) stopSelf(startId) else stopSelf()
        }
    }

    private fun registerUnderlayMonitor() {
        // NOT_VPN keeps this service's own tunnel from firing the callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, networkCallback)
            // Set only after a successful registration, so onDestroy unregisters only a callback
            // that was registered.
            networkCallbackRegistered = true
        }.onFailure { throwable -> diag("network_monitor_register_fail detail=${sanitizeError(throwable)}") }
    }

    private fun scheduleNetworkRecheck(trigger: String) {
        networkRecheckJob?.cancel()
        // Debounce transient network callbacks before comparing the underlay identity.
        networkRecheckJob = scope.launch {
            delay(NETWORK_SETTLE_MS)
            val now = currentUnderlay()
            val nowIdentity = currentUnderlayIdentity()
            val before = lastUnderlay
            if (nowIdentity == lastUnderlayIdentity) return@launch
            // The baseline is updated even when no profile is saved, so a later connect does not
            // react to an old change.
            lastUnderlay = now
            lastUnderlayIdentity = nowIdentity
            diag("underlay_change trigger=$trigger from=$before to=$now state=${VpnState.flow.value.state}")
            recordQuality("network_change", underlay = now, mode = if (savedGlobal) "GLOBAL" else "SMART",
                extra = mapOf("from_network" to before, "to_network" to now))
            if (savedProfile.isBlank() || savedNode.isBlank() || manualDisconnect) return@launch
            // When the network is lost, the traffic poller stops and the UI shows a wait, but the
            // tunnel stays up. waitingForUnderlay makes the next change to a real network
            // reconnect.
            if (now == "NONE") {
                if (VpnState.flow.value.state == ConnectionState.CONNECTED) {
                    waitingForUnderlay = true
                    trafficJob?.cancel()
                    VpnState.update { it.copy(state = ConnectionState.CONNECTING,
                        detail = "网络中断，等待恢复…") }
                    updateNotification("网络中断，等待恢复…", savedNode, canDisconnect = true)
                }
                return@launch
            }
            val state = VpnState.flow.value.state
            // A reconnect happens from CONNECTED, from ERROR, or after a loss recorded above. An
            // attempt that is still CONNECTING on its own is left alone.
            if (state == ConnectionState.CONNECTED || state == ConnectionState.ERROR || waitingForUnderlay) {
                scheduleReconnect("network:$before->$now")
            }
        }
    }

    private fun fail(message: String, startId: Int? = null) =
        failSafely(message, startId)

    /**
     * The shared terminal failure path. It clears the tunnel and the poller, publishes ERROR with
     * the message and ends the service. onDestroy does not reset an ERROR snapshot, so the message
     * stays visible.
     */
    private fun failSafely(message: String, startId: Int? = null) {
        waitingForUnderlay = false
        val terminal = safeText(message)
        diag("connect_terminal_failure detail=$terminal nativeSetup=${core.isSetupInFlight}")
        // The core is only stopped when no native setup is still running.
        if (!core.isSetupInFlight) core.stop() else diag("failure_skip_core_stop native_setup_in_flight")
        runCatching { tun?.close() }
        tun = null
        trafficJob?.cancel()
        trafficJob = null
        VpnState.set(
            VpnSnapshot(
                state = ConnectionState.ERROR,
                nodeName = currentNodeName,
                error = message,
            )
        )
        updateNotification("连接失败", currentNodeName, canDisconnect = false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        if (startId != null) stopSelf(startId) else stopSelf()
    }

    private fun scheduleReconnect(reason: String) {
        reconnectJob?.cancel()
        // The epoch is captured when the reconnect is scheduled. Any connect, disconnect or revoke
        // in the next 900 ms changes it, and connectWithRetry then returns without acting.
        val epoch = operationEpoch.get()
        reconnectJob = scope.launch {
            delay(NETWORK_SETTLE_MS)
            if (manualDisconnect || savedProfile.isBlank() || savedNode.isBlank()) return@launch
            // Checks that a network still exists after the settle delay, so a network that flaps
            // briefly does not start a reconnect.
            if (!hasUsableUnderlay()) { diag("reconnect_skip reason=$reason no_underlay"); return@launch }
            diag("reconnect_begin reason=$reason node=${safeText(savedNode)}")
            updateNotification("网络变化，正在恢复…", savedNode, canDisconnect = true)
            connectWithRetry(savedProfile, savedNode, savedGlobal, reason, null, epoch)
        }
    }

    private fun recordQuality(
        stage: String,
        durationMs: Long? = null,
        underlay: String? = null,
        mode: String? = null,
        reason: String? = null,
        extra: Map<String, String> = emptyMap(),
    ) {
        qualityScope.launch {
            telemetry.event(stage, durationMs = durationMs, networkType = underlay, routeMode = mode, reason = reason, extra = extra)
        }
    }

    /**
     * Prefers the active network if it has internet and is not a VPN. Otherwise it picks the
     * best-scoring other network. Any exception, including from the non-null assertion in the
     * scorer, makes the result null.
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
                val capabilities = connectivity.getNetworkCapabilities(network)!!
                (if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 100 else 0) +
                    when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 30
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 20
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 10
                        else -> 0
                    }
            }
    }.getOrNull()

    /**
     * Built from the network handle, the interface name, the IPv4 link addresses in address/prefix
     * form and the DNS server addresses. scheduleNetworkRecheck compares this string.
     */
    private fun currentUnderlayIdentity(): String {
        val network = physicalNetwork() ?: return "NONE"
        val linkProperties = connectivity.getLinkProperties(network)
        return ConnectionReadiness.networkIdentity(
            handle = network.networkHandle,
            interfaceName = linkProperties?.interfaceName,
            addresses = linkProperties?.linkAddresses
                ?.filter { it.address is Inet4Address }
                ?.map { it.toString() }
                .orEmpty(),
            dnsServers = linkProperties?.dnsServers
                ?.map { it.hostAddress.orEmpty() }
                .orEmpty()
        )
    }

    private fun currentUnderlay(): String {
        val network = physicalNetwork() ?: return "NONE"
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return "NONE"
        // Wi-Fi is checked before Ethernet here, so a network with both transports is labelled
        // WIFI even though the scorer above ranks Ethernet higher.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }
    }

    private fun hasUsableUnderlay(): Boolean = physicalNetwork() != null

    /**
     * Example: the message "token: abc, x" becomes "token=***, x". The key keeps its original case
     * through $1. Then the app files path becomes "<app>", and safeText flattens newlines and
     * truncates the result.
     */
    private fun sanitizeError(t: Throwable?): String {
        if (t == null) return ""
        val raw = t.message.orEmpty().ifBlank { t.javaClass.simpleName }
        val secretRemoved = raw.replace(Regex("(?i)(token|password|uuid)\\s*[:=]\\s*[^,\\s}]+"), "$1=***")
        val pathShortened = secretRemoved.replace(filesDir.absolutePath, "<app>")
        return safeText(pathShortened)
    }

    /**
     * Keeps each log and UI line single-line and at most 220 characters.
     */
    private fun safeText(value: String): String =
        value.replace("\n", " ").replace("\r", " ").take(220)

    /**
     * Logcat gets the line at once. The file write runs later on the IO scope, and its timestamp
     * is taken at write time. Once the file passes 256 KiB it is deleted and starts over with this
     * line. Write errors are swallowed.
     */
    private fun diag(message: String) {
        val safe = safeText(message)
        android.util.Log.i(TAG, safe)
        scope.launch {
            synchronized(diagLock) {
                runCatching {
                    val file = File(filesDir, DIAG_FILE)
                    if (file.exists() && file.length() > MAX_DIAG_BYTES) {
                        file.delete()
                    }
                    file.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())} $safe\n")
                }
            }
        }
    }

    private fun createChannel() {
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps status updates from
        // making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "WelteTia VPN", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    private fun notification(
        status: String,
        node: String = "",
        upload: Long = 0,
        download: Long = 0,
        canDisconnect: Boolean = false
    ): Notification {
        // Both PendingIntents are immutable, and they use different request codes (0 and 70). The
        // disconnect action comes back through onStartCommand as ACTION_DISCONNECT.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val disconnect = PendingIntent.getService(
            this,
            70,
            Intent(this, WelteTiaVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Speeds are shown only when connected. For example, node "A" with 2048 B/s down and 0 up
        // gives "A  ·  ↓ 2 KB/s   ↑ 0 B/s". If the body is empty, the status text is shown
        // instead.
        val body = buildString {
            if (node.isNotBlank()) append(node)
            if (status == "已连接") {
                if (isNotEmpty()) append("  ·  ")
                append("↓ ${speedText(download)}   ↑ ${speedText(upload)}")
            }
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_weltetia)
            .setContentTitle("WelteTia · $status")
            .setContentText(body.ifBlank { status })
            .setStyle(NotificationCompat.BigTextStyle().bigText(body.ifBlank { status }))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .apply { if (canDisconnect) addAction(R.drawable.ic_stat_weltetia, "断开", disconnect) }
            .build()
    }

    private fun updateNotification(
        status: String,
        node: String = "",
        upload: Long = 0,
        download: Long = 0,
        canDisconnect: Boolean = false
    ) {
        // Reposts under the same ID, which replaces the current foreground notification.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(status, node, upload, download, canDisconnect))
    }

    /**
     * Negative values are clamped to 0. For example, 1023 gives "1023 B/s", 1536 gives "2 KB/s"
     * (rounded with no decimals), and 1572864 gives "1.5 MB/s".
     */
    private fun speedText(bytesPerSecond: Long): String {
        val bytes = bytesPerSecond.coerceAtLeast(0)
        return when {
            bytes >= 1024 * 1024 -> "%.1f MB/s".format(bytes / 1048576.0)
            bytes >= 1024 -> "%.0f KB/s".format(bytes / 1024.0)
            else -> "$bytes B/s"
        }
    }

    /**
     * Called by the system when the VPN permission is withdrawn. It follows the same path as a
     * disconnect intent, with a fresh epoch and no start id.
     */
    override fun onRevoke() {
        val pendingEpoch = operationEpoch.incrementAndGet()
        manualDisconnect = true
        reconnectJob?.cancel()
        connectJob?.cancel()
        scope.launch { disconnect(null, pendingEpoch) }
        super.onRevoke()
    }

    override fun onDestroy() {
        trafficJob?.cancel()
        connectJob?.cancel()
        reconnectJob?.cancel()
        networkRecheckJob?.cancel()
        networkPulseJob?.cancel()
        // Only the newest instance stops the core and resets the state. A stale instance skips
        // both, so it cannot tear down a tunnel a newer instance is running.
        if (serviceGeneration.get() == serviceInstanceGeneration) {
            // Only the current service generation may stop the core.
            if (!core.isSetupInFlight) {
                core.stop()
            } else {
                diag("destroy_skip_core_stop native_setup_in_flight")
            }
            val state = VpnState.flow.value
            // DISCONNECTED and ERROR snapshots are kept as they are, so a failure message survives
            // the service being destroyed.
            if (state.state != ConnectionState.DISCONNECTED && state.state != ConnectionState.ERROR) {
                VpnState.set(VpnSnapshot())
            }
        } else {
            diag("destroy_skip_stale_service_generation")
        }
        if (networkCallbackRegistered) {
            runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        }
        diag("service_destroy")
        // The scope is cancelled last. Any scheduled recheck, reconnect or diag write that has not
        // run yet is dropped.
        scope.cancel()
        super.onDestroy()
    }
}
