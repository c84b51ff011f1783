package com.weltetia.android.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.weltetia.android.data.WhitelistPulse
import com.weltetia.android.quality.QualityTelemetry
import io.github.syvavik.libmihomo.TunInterface
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class WelteTiaVpnService : VpnService() {

    private lateinit var core: MihomoCore
    private lateinit var connectivity: ConnectivityManager
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    private var trafficJob: Job? = null
    private var networkPulseJob: Job? = null
    private var networkRecheckJob: Job? = null
    private var savedProfile = ""
    private var savedNode = ""
    private var savedGlobal = false
    private var manualDisconnect = false
    private var waitingForUnderlay = false
    private var lastUnderlay = "NONE"
    private var lastUnderlayIdentity = "NONE"
    private var currentNodeName = ""
    private var networkCallbackRegistered = false
    private var connectJob: Job? = null
    private var serviceInstanceGeneration = 0L
    private val connectionMutex = Mutex()
    private val operationEpoch = AtomicLong(0)
    private val protectFailures = AtomicInteger(0)
    private val diagLock = Any()

    companion object {
        private const val TAG = "WelteTiaVPN"
        private const val CHANNEL = "weltetia_vpn"
        private const val NOTIFICATION_ID = 70
        private const val DIAG_FILE = "weltetia-network.log"
        private const val MAX_DIAG_BYTES = 256 * 1024L
        const val ACTION_CONNECT = "com.weltetia.android.CONNECT"
        const val ACTION_DISCONNECT = "com.weltetia.android.DISCONNECT"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_NODE = "node"
        const val EXTRA_GLOBAL = "global"

        private const val SETUP_TIMEOUT_MS = 25_000L
        private const val SELECT_TIMEOUT_MS = 5_000L
        private const val NETWORK_SETTLE_MS = 900L

        private val qualityScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val serviceGeneration = AtomicLong(0)
    }

    private var tun: ParcelFileDescriptor? = null
    private lateinit var telemetry: QualityTelemetry
    private lateinit var whitelistPulse: WhitelistPulse
    private lateinit var connectivityProbe: VpnConnectivityProbe

    private val tunHandler = object : TunInterface {
        override fun protect(fd: Int) {
            // A failed protect is only counted, not thrown, so the core keeps running; an
            // unprotected socket would route its own traffic back into the tunnel.
            if (!this@WelteTiaVpnService.protect(fd)) protectFailures.incrementAndGet()
        }

        override fun resolverProcess(protocol: Int, source: String, target: String, uid: Int): String {
            return ""
        }
    }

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

    private fun queuePhysicalPulse(network: Network) {
        // Cancelling the previous job debounces bursts of callbacks, so only the latest network
        // change within the 2 s wait sends a pulse.
        networkPulseJob?.cancel()
        networkPulseJob = scope.launch {
            // At most three sends, at about 2 s, 4 s and 12 s after the last change; retries stop
            // once a send is accepted or reports itself not retryable.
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

    override fun onCreate() {
        super.onCreate()
        // The counter lives in the companion and survives service recreation, so each instance
        // gets a larger generation than any earlier one.
        serviceInstanceGeneration = serviceGeneration.incrementAndGet()
        core = MihomoCore(applicationContext)
        connectivity = getSystemService(ConnectivityManager::class.java)
        telemetry = QualityTelemetry(applicationContext)
        whitelistPulse = WhitelistPulse(applicationContext)
        connectivityProbe = VpnConnectivityProbe(applicationContext)
        createChannel()
        // The baseline underlay is read before the monitor is registered, so the first callback
        // has a value to compare against.
        lastUnderlay = currentUnderlay()
        lastUnderlayIdentity = currentUnderlayIdentity()
        registerUnderlayMonitor()
        diag("service_create underlay=$lastUnderlay")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // Each command takes a new epoch and hands it to its launched work, so work from
                // an earlier command carries a smaller epoch.
                val disconnectEpoch = operationEpoch.incrementAndGet()
                manualDisconnect = true
                reconnectJob?.cancel()
                connectJob?.cancel()
                connectJob = null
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
                // This is called on the main thread before any async work, because Android
                // requires a foreground service to call startForeground promptly after starting.
                startForeground(
                    NOTIFICATION_ID,
                    notification("正在连接…", node, ongoing = true),
                )
                reconnectJob?.cancel()
                connectJob?.cancel()
                connectJob =
                    scope.launch { connectWithRetry(profile, node, global, "manual", startId, connectEpoch) }
            }
        }
        // If the system kills the service, it is not restarted with a null intent; a null or
        // unknown action falls through without effect.
        return START_NOT_STICKY
    }

}
