/*
 * Keeps all screen state in one MutableStateFlow of UiState and turns user actions, VPN snapshots
 * and network changes into updates of it. On creation it mirrors VpnState.flow into that state,
 * watches non-VPN internet networks for whitelist pulses, picks the first screen from stored
 * settings and checks for updates silently. Dashboard loads go through applyDashboard, which fixes
 * the selected node and the availability lights. Node probing runs as a single replaceable job
 * tagged with nodeTestGeneration, so a superseded run cannot mark itself as the latest test.
 * Connecting, changing route mode and logging out are each gated on the current VPN state.
 */
package com.weltetia.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weltetia.android.data.AppRepository
import com.weltetia.android.data.NodeSummary
import com.weltetia.android.data.RemoteConfigRepository
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.SessionStore
import com.weltetia.android.data.SubscriptionData
import com.weltetia.android.data.WhitelistPulse
import com.weltetia.android.data.XBoardApi
import com.weltetia.android.data.XBoardStatusException
import com.weltetia.android.quality.QualityTelemetry
import com.weltetia.android.update.InstallResult
import com.weltetia.android.update.UpdateManager
import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.WelteTiaVpnService
import com.weltetia.android.vpn.MihomoCore
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Internal, like mihomo, whitelistPulse and _state, so the action helpers that receive this
     * view model (SendLoginCodeAction, SelectNodeAction, NodeAvailabilityBatch) can use them
     * directly.
     */
    internal val repo = AppRepository(app, SessionStore(app), XBoardApi(), RemoteConfigRepository())
    private val updater = UpdateManager()
    private val telemetry = QualityTelemetry(app)
    internal val mihomo = MihomoCore(app)
    internal val whitelistPulse = WhitelistPulse(app)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The initial state takes the opt-in from QualityTelemetry, so the consent prompt is flagged
     * only while consent has not been answered; the UI reads the read-only state view below.
     */
    internal val _state = MutableStateFlow(
        UiState(qualityEnabled = telemetry.isEnabled(), qualityConsentNeeded = !telemetry.consentAnswered())
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Pending debounced pulse; replaced on each network callback and cancelled by logout and
     * onCleared.
     */
    private var networkPulseJob: Job? = null
    /**
     * Set only after registration succeeds, so onCleared unregisters only a callback that was
     * really registered.
     */
    private var physicalMonitorRegistered = false
    /**
     * All three callbacks feed the same debounce, so a burst such as available, then capability
     * and link changes, yields one pulse.
     */
    private val physicalCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = queuePhysicalNetworkPulse(network)
        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities,
        ) = queuePhysicalNetworkPulse(network)

        override fun onLinkPropertiesChanged(
            network: Network,
            properties: LinkProperties,
        ) = queuePhysicalNetworkPulse(network)
    }

    /**
     * Cancelling the previous job restarts the 2000 ms timer: callbacks at 0, 500 and 1500 ms send
     * a single pulse at about 3500 ms, for the network of the last callback.
     */
    private fun queuePhysicalNetworkPulse(network: Network) {
        networkPulseJob?.cancel()
        networkPulseJob = viewModelScope.launch {
            delay(2000L)
            sendWhitelistPulse("network_change", network)
        }
    }

    /**
     * NOT_VPN limits the callback to underlying networks, so the app's own tunnel going up or down
     * does not queue pulses; a registration failure is swallowed and leaves the flag false.
     */
    private fun registerPhysicalNetworkMonitor() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        runCatching {
            connectivity.registerNetworkCallback(request, physicalCallback)
            physicalMonitorRegistered = true
        }
    }

    /**
     * Makes at most three attempts: at once, 2 s later, then 8 s after that, stopping as soon as
     * one is accepted or reports itself not retryable; the third result is not examined.
     */
    private suspend fun sendWhitelistPulse(reason: String, network: Network? = null) {
        val first = whitelistPulse.send(reason, network)
        if (first.accepted || !first.retryable) return
        delay(2000L)
        val second = whitelistPulse.send(reason, network)
        if (second.accepted || !second.retryable) return
        delay(8000L)
        whitelistPulse.send(reason, network)
    }

    /**
     * Fire-and-forget wrapper; the retries run in viewModelScope and stop when it is cleared.
     */
    internal fun sendWhitelistPulseAsync(reason: String) {
        viewModelScope.launch { sendWhitelistPulse(reason) }
    }

    init {
        viewModelScope.launch {
            // Each VPN snapshot is merged into the current state in one atomic update.
            VpnState.flow.collect { vpn ->
                _state.update {
                    it.copy(
                        vpn = vpn,
                        selectedNodeName = when {
                            // While disconnecting the shown node name is kept; in every other
                            // state the snapshot's name wins unless it is blank.
                            vpn.state == ConnectionState.CONNECTED -> vpn.nodeName.ifBlank { it.selectedNodeName }
                            vpn.state == ConnectionState.DISCONNECTING -> it.selectedNodeName
                            else -> vpn.nodeName.ifBlank { it.selectedNodeName }
                        },
                        nodeAvailability = if (vpn.state == ConnectionState.CONNECTING) {
                            // A CONNECTING snapshot clears every light, offline ones included, and
                            // ends any refresh indicator, matching the jobs startConnection stops.
                            emptyMap()
                        } else {
                            it.nodeAvailability
                        },
                        nodesRefreshing = if (vpn.state == ConnectionState.CONNECTING) {
                            false
                        } else {
                            it.nodesRefreshing
                        },
                    )
                }
                // Once connected the probe job is cancelled directly, without bumping
                // nodeTestGeneration or resetting lastNodeTestAt.
                if (vpn.state == ConnectionState.CONNECTED) nodeTestJob?.cancel()
                // A snapshot flagged reconnectIssued reports the recovered connection; this event
                // is recorded only when quality telemetry is enabled.
                if (vpn.reconnectIssued) {
                    if (_state.value.qualityEnabled) recordTelemetry("vpn_auto_reconnect_success", routeMode = vpn.routeMode)
                    show("连接已稳定恢复")
                }
            }
        }
        // Registered once per view model and undone in onCleared.
        registerPhysicalNetworkMonitor()
        bootstrap()
        checkUpdate(silent = true)
    }

    /**
     * Stops the debounced pulse and the network callback; coroutines in viewModelScope are
     * cancelled by the framework when the view model is cleared.
     */
    override fun onCleared() {
        networkPulseJob?.cancel()
        if (physicalMonitorRegistered) {
            runCatching { connectivity.unregisterNetworkCallback(physicalCallback) }
        }
        super.onCleared()
    }

    /**
     * Current probe job; only scheduleNodeAvailability starts one, and cancelNodeTests clears it.
     */
    private var nodeTestJob: Job? = null
    /**
     * Current refreshNodes job; cancelled by startConnection, logout and a new refresh.
     */
    private var nodeRefreshJob: Job? = null
    private var startupProbeJob: Job? = null
    /**
     * Makes the first-launch probe one-shot per login; logout resets it, and once set, refresh
     * keeps existing lights.
     */
    private var startupProbeTriggered = false
    /**
     * Stops overlapping startConnection calls; released in its finally block.
     */
    private val preparingConnection = AtomicBoolean(false)
    /**
     * Elapsed-realtime milliseconds of the last completed probe run; 0 means none since the last
     * reset, which both the startup fallback and the two-minute skip window check.
     */
    @Volatile private var lastNodeTestAt = 0L
    // Bumped on every cancellation so results of stale node tests can be discarded.
    @Volatile internal var nodeTestGeneration = 0L

    /**
     * Reads stored settings in turn, then picks the screen: blank base URL gives Setup, else a
     * blank token gives Login, else Main. Only with both present does it send a startup pulse and
     * load the dashboard.
     */
    private fun bootstrap() = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        val base = repo.bootstrapBaseUrl()
        val token = repo.authData()
        val email = repo.email()
        val remembered = repo.rememberedCredentials()
        val selectedNodeId = repo.selectedNodeId()
        val selectedNodeName = repo.selectedNodeName()
        val routeMode = repo.routeMode()
        // A non-blank remembered email is preferred over the stored account email;
        // rememberCredentials is true whenever remembered credentials exist at all.
        _state.update {
            it.copy(
                loading = false,
                screen = if (base.isBlank()) AppScreen.Setup else if (token.isBlank()) AppScreen.Login else AppScreen.Main,
                baseUrl = base,
                email = remembered?.email?.ifBlank { null } ?: email,
                rememberedPassword = remembered?.password.orEmpty(),
                rememberCredentials = remembered != null,
                selectedNodeId = selectedNodeId,
                selectedNodeName = selectedNodeName,
                routeMode = routeMode,
            )
        }
        if (base.isNotBlank() && token.isNotBlank()) {
            sendWhitelistPulseAsync("startup")
            refresh()
        }
    }

    /**
     * Re-runs the whole startup sequence, including the pulse and dashboard load.
     */
    fun retryBootstrap() {
        bootstrap()
    }

    /**
     * Public actions launch in viewModelScope and return the Job; their work lives in the matching
     * action helpers.
     */
    fun saveServer(url: String) = viewModelScope.launch { saveServerAction(url) }

    fun login(email: String, password: String, rememberCredentials: Boolean) = viewModelScope.launch {
        loginAction(email, password, rememberCredentials)
    }

    fun sendLoginCode(email: String) = viewModelScope.launch { SendLoginCodeAction(this@MainViewModel, email).run() }

    fun loginWithCode(email: String, code: String) = viewModelScope.launch {
        loginWithCodeAction(email, code)
    }

    fun sendPasswordResetCode(email: String) = viewModelScope.launch {
        sendPasswordResetCodeAction(email)
    }

    fun resetPassword(email: String, code: String, password: String, confirm: String) = viewModelScope.launch {
        resetPasswordAction(
            emailInput = email,
            codeInput = code,
            newPassword = password,
            confirmPassword = confirm,
        )
    }

    /**
     * Uses the global loading flag for the whole load; on the nodes tab running probes are
     * cancelled and lights reset first.
     */
    fun refresh() = viewModelScope.launch {
        sendWhitelistPulseAsync("refresh")
        val loadStarted = SystemClock.elapsedRealtime()
        if (_state.value.tab == MainTab.NODES) cancelNodeTests(resetLights = true)
        _state.update { it.copy(loading = true) }
        try {
            val (subscription, nodes) = repo.dashboard()
            // Lights are kept only once the first-launch probe has been triggered; before that
            // each load starts from offline-only lights.
            applyDashboard(subscription, nodes, preserveLights = startupProbeTriggered)
            recordTelemetry(
                "dashboard_load_success",
                durationMs = SystemClock.elapsedRealtime() - loadStarted,
                extra = mapOf("stage" to "startup"),
            )
            if (nodes.isNotEmpty()) startFirstLaunchNodeTestOnce()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            recordTelemetry(
                "dashboard_load_failure",
                durationMs = SystemClock.elapsedRealtime() - loadStarted,
                reason = dashboardFailureReason(error),
                extra = mapOf("stage" to "startup"),
            )
            // A message containing the login-state phrase is shown as is; any other failure gets
            // the generic sync-failure text.
            val message = error.message.orEmpty()
            _state.update {
                it.copy(
                    message = if (message.contains("登录状态")) message else "订阅同步暂时失败，请稍后刷新",
                )
            }
        } finally {
            // Runs on success, failure and cancellation, so loading never stays on.
            _state.update { it.copy(loading = false) }
        }
    }

    /**
     * Selection rule: a stored id present in the list keeps that node; no stored id picks the
     * first online node and persists it; a stored id missing from the list clears the selection.
     * E.g. stored id 7 with nodes 3 and 5 leaves no node selected and an empty name.
     */
    private suspend fun applyDashboard(
        subscription: SubscriptionData,
        nodes: List<NodeSummary>,
        preserveLights: Boolean,
    ) {
        val state = _state.value
        val selected = nodes.firstOrNull { it.id == state.selectedNodeId }
            ?: if (state.selectedNodeId == null) nodes.firstOrNull { it.online } else null
        if (state.selectedNodeId == null && selected != null) repo.saveNode(selected)
        // With preserveLights, results for ids no longer listed are dropped; otherwise it starts
        // empty. Either way every offline node is then forced to false.
        val availability = if (preserveLights) {
            state.nodeAvailability.filterKeys { id -> nodes.any { it.id == id } }.toMutableMap()
        } else {
            mutableMapOf()
        }
        nodes.filterNot { it.online }.forEach { availability[it.id] = false }
        _state.update {
            it.copy(
                subscription = subscription,
                nodes = nodes,
                nodeAvailability = availability,
                selectedNodeId = selected?.id,
                selectedNodeName = selected?.name.orEmpty(),
            )
        }
    }

    /**
     * Acts only on the nodes tab, with no refresh running and the VPN not mid-transition; the
     * pulse is sent even when it returns early.
     */
    fun refreshNodes() {
        sendWhitelistPulseAsync("refresh")
        val current = _state.value
        if (
            current.tab != MainTab.NODES ||
            current.nodesRefreshing ||
            current.vpn.state == ConnectionState.CONNECTING ||
            current.vpn.state == ConnectionState.DISCONNECTING
        ) return
        // Stops probes without clearing lights, so current results stay visible during the
        // refresh.
        cancelNodeTests(resetLights = false)
        nodeRefreshJob?.cancel()
        _state.update { it.copy(nodesRefreshing = true) }
        nodeRefreshJob = viewModelScope.launch {
            var refreshed = false
            val loadStarted = SystemClock.elapsedRealtime()
            try {
                val (subscription, nodes) = repo.dashboard()
                // Lights restart from offline-only here; the forced probe in the finally block
                // fills them in again.
                applyDashboard(subscription, nodes, preserveLights = false)
                refreshed = true
                recordTelemetry(
                    "dashboard_load_success",
                    durationMs = SystemClock.elapsedRealtime() - loadStarted,
                    extra = mapOf("stage" to "refresh_nodes"),
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                recordTelemetry(
                    "dashboard_load_failure",
                    durationMs = SystemClock.elapsedRealtime() - loadStarted,
                    reason = dashboardFailureReason(error),
                    extra = mapOf("stage" to "refresh_nodes"),
                )
                val message = error.message.orEmpty()
                // Failure keeps the previous nodes, because applyDashboard never ran.
                show(if (message.contains("登录状态")) message else "订阅刷新失败，已保留原节点，请稍后重试")
            } finally {
                _state.update { it.copy(nodesRefreshing = false) }
                // isActive is false after cancellation, so a cancelled refresh starts no probe;
                // reloadCore makes the probe rebuild its temporary core from the new subscription.
                if (refreshed && isActive) scheduleNodeAvailability(force = true, reloadCore = true)
            }
        }
    }

    fun selectTab(tab: MainTab) {
        _state.update { it.copy(tab = tab) }
    }

    /** Runs the first-launch node probe once; if no node test has run afterwards, starts a forced one. */
    private fun startFirstLaunchNodeTestOnce() {
        // The flag is set before launching, so repeated refresh calls cannot start a second
        // waiter.
        if (startupProbeTriggered) return
        startupProbeTriggered = true
        startupProbeJob?.cancel()
        startupProbeJob = viewModelScope.launch {
            // The wait is capped at 30 s; on timeout the checks below still run.
            withTimeoutOrNull(30000L) {
                awaitSettledSnapshot()
            }
            val state = _state.value
            // Falls back only if still on the main screen with nodes, not refreshing, no probe
            // completed yet (lastNodeTestAt is 0) and none running.
            val shouldFallback = state.screen == AppScreen.Main &&
                state.nodes.isNotEmpty() &&
                !state.nodesRefreshing &&
                lastNodeTestAt == 0L &&
                nodeTestJob?.isActive != true
            if (shouldFallback) scheduleNodeAvailability(force = true)
        }
    }


    fun selectNode(node: NodeSummary) = viewModelScope.launch { SelectNodeAction(this@MainViewModel, node).run() }

    fun setRouteMode(mode: RouteMode) = viewModelScope.launch {
        // The mode changes only while DISCONNECTED or ERROR; it is persisted before the state is
        // updated.
        if (_state.value.vpn.state != ConnectionState.DISCONNECTED && _state.value.vpn.state != ConnectionState.ERROR) {
            show("请先断开连接，再切换模式")
            return@launch
        }
        repo.saveRouteMode(mode)
        _state.update { it.copy(routeMode = mode) }
    }

    fun startConnection(context: Context) {
        // compareAndSet makes the second of two quick calls return at once; the outer finally
        // releases the flag on every exit, early returns included.
        if (!preparingConnection.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                val state = _state.value
                if (
                    state.vpn.state == ConnectionState.CONNECTING ||
                    state.vpn.state == ConnectionState.DISCONNECTING ||
                    state.vpn.state == ConnectionState.CONNECTED
                ) return@launch
                val subscription = state.subscription ?: run {
                    show("套餐信息尚未加载")
                    return@launch
                }
                val node = state.nodes.firstOrNull { it.id == state.selectedNodeId } ?: run {
                    show("请先选择节点")
                    return@launch
                }
                if (!node.online) {
                    show("该节点暂时不可用")
                    return@launch
                }
                // Stop background node tests and refreshes before preparing the VPN.
                cancelNodeTests(resetLights = false)
                nodeRefreshJob?.cancel()
                nodeRefreshJob = null
                _state.update { it.copy(nodesRefreshing = false) }
                // Publishing CONNECTING lets the init collector clear lights and the refresh flag,
                // and makes refreshNodes and scheduleNodeAvailability back off.
                VpnState.set(VpnSnapshot(ConnectionState.CONNECTING, node.name))
                try {
                    // preconnect is bounded to 3.1 s; a timeout simply continues to profile
                    // preparation.
                    withTimeoutOrNull(3100L) {
                        preconnect()
                    }
                    val profile = repo.prepareMihomoProfile(subscription, state.routeMode)
                    val intent = Intent(context, WelteTiaVpnService::class.java)
                        .setAction(WelteTiaVpnService.ACTION_CONNECT)
                        .putExtra(WelteTiaVpnService.EXTRA_PROFILE, profile.absolutePath)
                        .putExtra(WelteTiaVpnService.EXTRA_NODE, node.name)
                        .putExtra(WelteTiaVpnService.EXTRA_GLOBAL, state.routeMode == RouteMode.GLOBAL)
                    // The service gets the profile path, node name and whether the route mode is
                    // GLOBAL.
                    ContextCompat.startForegroundService(context, intent)
                } catch (error: CancellationException) {
                    VpnState.set(VpnSnapshot(ConnectionState.DISCONNECTED, node.name))
                    throw error
                } catch (error: Throwable) {
                    VpnState.set(VpnSnapshot(ConnectionState.ERROR, node.name, error = "无法准备连接，请检查网络后重试"))
                    show("连接准备失败：${error.javaClass.simpleName}")
                }
            } finally {
                preparingConnection.set(false)
            }
        }
    }

    fun reportVpnPermissionDenied() {
        // A live connection is left alone; any other state turns into ERROR with the permission
        // message.
        if (_state.value.vpn.state != ConnectionState.CONNECTED) {
            VpnState.set(VpnSnapshot(ConnectionState.ERROR, error = "需要允许系统 VPN 权限才能连接"))
        }
    }

    /**
     * Only sends the disconnect action; the resulting state arrives later through VpnState.flow.
     */
    fun disconnect(context: Context) {
        val intent = Intent(context, WelteTiaVpnService::class.java)
            .setAction(WelteTiaVpnService.ACTION_DISCONNECT)
        context.startService(intent)
    }

    /**
     * Refused unless DISCONNECTED or ERROR. It then stops every background job and clears
     * startupProbeTriggered so the next login runs the first-launch probe again.
     */
    fun logout() = viewModelScope.launch {
        if (_state.value.vpn.state != ConnectionState.DISCONNECTED && _state.value.vpn.state != ConnectionState.ERROR) {
            show("请先断开 VPN 再退出账号")
            return@launch
        }
        cancelNodeTests(resetLights = true)
        startupProbeJob?.cancel()
        startupProbeJob = null
        startupProbeTriggered = false
        nodeRefreshJob?.cancel()
        nodeRefreshJob = null
        networkPulseJob?.cancel()
        repo.logout()
        // Only account data is cleared; selection, route mode, email and tab remain.
        _state.update {
            it.copy(
                screen = AppScreen.Login,
                subscription = null,
                nodes = emptyList(),
                nodeAvailability = emptyMap(),
            )
        }
    }

    /** Cancels running node tests and invalidates their results; optionally resets the availability lights. */
    private fun cancelNodeTests(resetLights: Boolean) {
        // The bump happens even with no job running, so any run that captured the old value fails
        // the generation check at the end of scheduleNodeAvailability.
        nodeTestGeneration += 1L
        nodeTestJob?.cancel()
        nodeTestJob = null
        if (resetLights) {
            // Resetting lastNodeTestAt reopens the two-minute window and the startup fallback;
            // lights go back to false for offline nodes only.
            lastNodeTestAt = 0L
            _state.update { current ->
                current.copy(nodeAvailability = current.nodes.filterNot { it.online }.associate { it.id to false })
            }
        }
    }


    /**
     * Probes online nodes. Unless forced, a run is skipped while one is active, or when every
     * online node already has a result and the last completed test is less than two minutes old.
     */
    private fun scheduleNodeAvailability(force: Boolean, reloadCore: Boolean = false) {
        val state = _state.value
        if (state.nodes.isEmpty()) return
        // Leave the core alone while the VPN is changing state.
        if (
            state.vpn.state == ConnectionState.CONNECTING ||
            state.vpn.state == ConnectionState.DISCONNECTING
        ) return
        // Skip example when not forced: every online node has a light and the last test was 90 s
        // ago, so it returns; at 130 s, or with one online node lacking a light, a probe runs.
        val now = SystemClock.elapsedRealtime()
        val needsProbe = state.nodes.any { it.online && !state.nodeAvailability.containsKey(it.id) }
        if (!force && nodeTestJob?.isActive == true) return
        if (!force && !needsProbe && lastNodeTestAt > 0L && now - lastNodeTestAt < 120000L) return
        // Even a run that goes ahead resets all lights first, so only fresh results are shown.
        cancelNodeTests(resetLights = true)
        // Captured after the bump in cancelNodeTests, so this run owns the current generation.
        val generation = nodeTestGeneration
        val nodes = _state.value.nodes.filter { it.online }
        // With no online node there is nothing to probe, but the stamp still makes non-forced
        // calls wait two minutes.
        if (nodes.isEmpty()) {
            lastNodeTestAt = SystemClock.elapsedRealtime()
            return
        }
        // Node tests run on the IO dispatcher.
        nodeTestJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // waitForSetup is bounded to 25 s; a timeout lands in the Throwable catch and ends
                // the run silently.
                withTimeout(25000L) { waitForSetup() }
                ensureActive()
                val state = _state.value
                // Re-checked after the wait, since the VPN may have started changing state
                // meanwhile.
                if (state.vpn.state == ConnectionState.CONNECTING || state.vpn.state == ConnectionState.DISCONNECTING) return@launch
                // When connected, the running VPN's proxies are probed as they are; otherwise a
                // temporary core is loaded when reloadCore is set or mihomo.hasProxies returns
                // false for these names.
                val useTemporaryCore = state.vpn.state != ConnectionState.CONNECTED
                if (useTemporaryCore) {
                    val hasProxies = mihomo.hasProxies(nodes.map { it.name })
                    if (reloadCore || !hasProxies) {
                        val subscription = state.subscription ?: return@launch
                        val profile = repo.prepareMihomoProfile(subscription, state.routeMode, true)
                        // The VPN may have started while the profile was being prepared.
                        ensureActive()
                        val postPrepareState = _state.value.vpn.state
                        if (
                            postPrepareState == ConnectionState.CONNECTED ||
                            postPrepareState == ConnectionState.CONNECTING ||
                            postPrepareState == ConnectionState.DISCONNECTING
                        ) return@launch
                        withTimeout(25000L) {
                            setupProfile(profile)
                        }
                    }
                }

                // One four-permit semaphore is shared by the whole batch.
                val gate = Semaphore(4)
                coroutineScope { with(NodeAvailabilityBatch(nodes, gate, this@MainViewModel, generation)) { check() } }
                // Only a run whose generation is still current stamps lastNodeTestAt; superseded
                // runs leave it unchanged.
                if (nodeTestGeneration == generation) lastNodeTestAt = SystemClock.elapsedRealtime()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Probe failures are ignored.
            }
        }
    }


    /**
     * The stored update is replaced even by null, clearing an earlier result; silent only
     * suppresses the up-to-date message.
     */
    fun checkUpdate(silent: Boolean = false) = viewModelScope.launch {
        val update = updater.check()
        _state.update { it.copy(update = update) }
        if (update != null) recordTelemetry("update_found", extra = mapOf("target_version" to update.version, "target_build" to update.build.toString()))
        if (!silent && update == null) show("已经是最新版本")
    }

    fun installUpdate(context: Context) = viewModelScope.launch {
        val update = _state.value.update ?: return@launch
        // Progress starts at 0, follows the download callback, and returns to null on success and
        // on failure.
        _state.update { it.copy(updateProgress = 0) }
        runCatching {
            updater.download(context, update) { percent ->
                _state.update { it.copy(updateProgress = percent) }
            }
        }.onSuccess { apk ->
            recordTelemetry("update_download_success", extra = mapOf("target_version" to update.version, "target_build" to update.build.toString()))
            // The path is kept so retryInstall can install again without downloading.
            _state.update { it.copy(updateProgress = null, downloadedApk = apk.absolutePath) }
            when (val result = updater.install(context, apk)) {
                InstallResult.Started -> recordTelemetry("update_install_started", extra = mapOf("target_version" to update.version, "target_build" to update.build.toString()))
                // The flag asks the UI to open installerSettingsIntent.
                InstallResult.NeedUnknownSourcesPermission -> _state.update { it.copy(needInstallPermission = true) }
                is InstallResult.Failed -> show(result.message)
            }
        }.onFailure {
            recordTelemetry("update_download_failure", reason = it.javaClass.simpleName, extra = mapOf("target_version" to update.version, "target_build" to update.build.toString()))
            _state.update { it.copy(updateProgress = null) }
            show(it.message ?: "更新下载失败")
        }
    }

    fun retryInstall(context: Context) {
        // Without a saved download nothing happens; the flag is cleared first, so a second refusal
        // shows a message instead of raising it again.
        val apk = _state.value.downloadedApk?.let(::File) ?: return
        _state.update { it.copy(needInstallPermission = false) }
        when (val result = updater.install(context, apk)) {
            InstallResult.Started -> viewModelScope.launch {
                _state.value.update?.let {
                    recordTelemetry("update_install_started", extra = mapOf("target_version" to it.version, "target_build" to it.build.toString()))
                }
            }
            InstallResult.NeedUnknownSourcesPermission -> show("请允许 WelteTia 安装更新")
            is InstallResult.Failed -> show(result.message)
        }
    }

    fun installerSettingsIntent(context: Context) = updater.unknownSourcesSettingsIntent(context)

    fun dismissUpdate() {
        // A forced update cannot be dismissed.
        if (_state.value.update?.force != true) _state.update { it.copy(update = null) }
    }

    fun clearInstallPermissionRequest() {
        _state.update { it.copy(needInstallPermission = false) }
    }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun answerQualityConsent(enabled: Boolean) {
        // The answer is persisted first; when enabled, two events follow.
        telemetry.answerConsent(enabled)
        _state.update { it.copy(qualityConsentNeeded = false, qualityEnabled = enabled) }
        if (enabled) {
            recordTelemetry("telemetry_enabled")
            recordTelemetry("app_start")
        }
    }

    fun setQualityEnabled(enabled: Boolean) {
        telemetry.setEnabled(enabled)
        _state.update { it.copy(qualityEnabled = enabled, qualityConsentNeeded = false) }
        if (enabled) recordTelemetry("telemetry_enabled")
    }

    fun nextNotice() {
        _state.update {
            // With 3 notices: 0 goes to 1, 1 to 2, 2 to null; null stays null, since lastIndex
            // plus one equals size.
            val next = (it.noticeIndex ?: it.notices.lastIndex) + 1
            if (next < it.notices.size) it.copy(noticeIndex = next) else it.copy(noticeIndex = null)
        }
    }

    /** Maps a login failure to a user-facing message. */
    internal fun loginMessage(error: Throwable): String {
        // Checks run in order: "Unexpected end of JSON input" gets the service-error text, a blank
        // or 150-character message gets the generic text, a short other message is shown as is.
        val message = error.message.orEmpty()
        if (message.contains("Incorrect email or password", ignoreCase = true)) return "邮箱或密码错误"
        if (message.contains("too many password errors", ignoreCase = true)) return "密码错误次数过多，请稍后再试"
        if (
            message.contains("JSON", ignoreCase = true) ||
            message.contains("Unexpected", ignoreCase = true) ||
            message.contains("Expected valid", ignoreCase = true)
        ) return "登录服务响应异常，请稍后重试"
        return if (message.isNotBlank() && message.length <= 120) message else "登录失败，请稍后重试"
    }

    private fun recordTelemetry(
        name: String,
        durationMs: Long? = null,
        networkType: String? = null,
        routeMode: String? = null,
        reason: String? = null,
        extra: Map<String, String> = emptyMap(),
    ) {
        // Returns at once; each event is sent from its own coroutine.
        viewModelScope.launch {
            telemetry.event(name, durationMs, networkType, routeMode, reason, extra)
        }
    }

    /** Converts transport details into a stable bucket before they enter telemetry. */
    private fun dashboardFailureReason(error: Throwable): String {
        // Walks at most six throwables through cause. The first XBoardStatusException wins, e.g.
        // HTTP_502; otherwise the simple class name of the deepest one, cut to 48 characters, or
        // UnknownError when blank, as for anonymous classes.
        val chain = generateSequence(error) { it.cause }.take(6).toList()
        chain.filterIsInstance<XBoardStatusException>().firstOrNull()?.let {
            return "HTTP_${it.statusCode}"
        }
        return chain.lastOrNull()?.javaClass?.simpleName.orEmpty().take(48).ifBlank { "UnknownError" }
    }

    /**
     * One message slot: a new message overwrites an unread one until clearMessage.
     */
    internal fun show(text: String) = _state.update { it.copy(message = text) }
}
