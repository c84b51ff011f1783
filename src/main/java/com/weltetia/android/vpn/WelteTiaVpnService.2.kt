package com.weltetia.android.vpn

import android.net.VpnService
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WelteTiaVpnService : VpnService() {

    private lateinit var connectivityProbe: VpnConnectivityProbe
    private lateinit var core: MihomoCore
    private var manualDisconnect = false
    private var waitingForUnderlay = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectionMutex = Mutex()
    private val operationEpoch = AtomicLong(0L)
    private val protectFailures = AtomicInteger(0)
    private var currentNodeName = ""
    private var lastUnderlay = "NONE"
    private var lastUnderlayIdentity = "NONE"

    // ---------------- Connect ----------------

    private suspend fun connectWithRetry(
        profile: String,
        node: String,
        global: Boolean,
        reason: String,
        startId: Int?,
        expectedEpoch: Long
    ) {
        // Holding the lock for the whole attempt keeps connects from overlapping. The epoch is
        // checked inside the lock, so a request replaced while it waited returns without touching
        // state.
        connectionMutex.withLock {
            if (manualDisconnect || expectedEpoch != operationEpoch.get()) return
            val connectStartedAt = SystemClock.elapsedRealtime()
            // Only reason "manual" uses the vpn_connect_* events. Every other reason is logged as
            // a reconnect.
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
            while (!hasUsableUnderlay()) {
                // This fails after 10 checks spaced 250 ms apart, about 2.5 s of waiting for an
                // underlying network.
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
                if (core.isSetupInFlight()) {
                    stage = "等待上次初始化结束"
                    timedStage(
                        stage,
                        timeoutMs = 25_000,
                    ) { waitForSetupIdle() }
                }
                if (core.hasPendingNodeTests()) {
                    stage = "等待后台节点检测结束"
                    // This yields null if the 9 s limit passes, and the connect then goes ahead
                    // anyway. A manual disconnect breaks the loop and throws cancellation, which
                    // the catch below rethrows instead of reporting as a failure.
                    val probesFinished: Boolean? = withTimeoutOrNull(9_000) {
                        while (true) {
                            if (!core.hasPendingNodeTests()) return@withTimeoutOrNull true
                            if (manualDisconnect) break
                            delay(80)
                        }
                        throw CancellationException("manual disconnect")
                    }
                    // A timed-out wait (null) is logged as finished=false.
                    diag("connect_wait_for_native_probes finished=${probesFinished ?: false}")
                }
                // The second round retries the same node after an unverified first attempt.
                for (round in 0 until 2) {
                    coroutineContext.ensureActive()
                    if (manualDisconnect || expectedEpoch != operationEpoch.get()) {
                        throw CancellationException("superseded connection")
                    }
                    // Each round starts from a torn-down tunnel, so the retry round does not build
                    // on the leftovers of round 0.
                    cleanupTunnel()
                    diag("connect_attempt round=$round underlay=${currentUnderlay()}")
                    VpnState.set(
                        VpnSnapshot(
                            ConnectionState.CONNECTING,
                            node,
                            message = if (round == 0) "正在建立连接…" else "正在恢复当前节点…"
                        )
                    )
                    stage = "加载配置"
                    timedStage(stage, timeoutMs = 25_000) { core.setup(profile) }
                    stage = "切换节点"
                    timedStage(stage, timeoutMs = 5_000) {
                        core.selectNode(node, global)
                    }
                    stage = "建立系统 VPN"
                    // The counter is cleared before the tunnel is established, so the readiness
                    // check only sees protect failures from this round.
                    protectFailures.set(0)
                    establishTunnel()
                    stage = "验证实际联网"
                    VpnState.set(
                        VpnSnapshot(
                            ConnectionState.CONNECTING,
                            node,
                            message = "正在确认网络可用…"
                        )
                    )
                    updateNotification("正在确认网络…", node, connected = true)
                    timedStage("清理旧连接", timeoutMs = 5_000) { core.resetRuntimeConnections() }
                    val check = connectivityProbe.verify()
                    // verify() suspends, so cancellation and supersession are checked again here.
                    // Without this, a stale attempt could mark itself CONNECTED over a newer one.
                    coroutineContext.ensureActive()
                    if (
                        manualDisconnect ||
                        expectedEpoch != operationEpoch.get()
                    ) {
                        throw CancellationException("superseded connection")
                    }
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
                            // When the probe fails, socket protect failures are reported ahead of
                            // the probe's own reason.
                            null
                        } else if (protectFailures.get() > 0) {
                            "socket_protect_failure"
                        } else {
                            check.reason
                        },
                        extra = mapOf("stage" to "post_tun", "attempt" to (round + 1).toString())
                    )
                    if (verified) {
                        waitingForUnderlay = false
                        // The underlay and its identity are recorded only once the connection is
                        // verified.
                        lastUnderlay = currentUnderlay()
                        lastUnderlayIdentity = currentUnderlayIdentity()
                        currentNodeName = node
                        VpnState.set(
                            VpnSnapshot(
                                ConnectionState.CONNECTED,
                                node
                            )
                        )
                        updateNotification("已连接", node, connected = true)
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
                                message = "网络暂未连通，正在重试当前节点…"
                            )
                        )
                    } else {
                        // This throws IllegalStateException, which the generic catch reports under
                        // stage "验证实际联网".
                        error("当前节点暂时无法联网，请更换节点或稍后重试")
                    }
                    updateNotification("正在恢复当前节点…", node, connected = true)
                    // This pause separates the failed round 0 from the retry on the same node.
                    delay(700)
                }
            } catch (e: TimeoutCancellationException) {
                // Only the current epoch reports a failure. An attempt replaced by a newer
                // operation ends silently, so it cannot overwrite that operation's state.
                if (expectedEpoch == operationEpoch.get()) {
                    val nativeSetup = core.isSetupInFlight()
                    // A config-loading timeout while native setup is still running gets its own
                    // reason, so it can be told apart from a plain timeout.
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
                throw e
            } catch (e: Throwable) {
                // As with timeouts, errors from a replaced attempt are not reported.
                if (expectedEpoch == operationEpoch.get()) {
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

}
