package com.weltetia.android.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import androidx.core.app.NotificationCompat
import com.weltetia.android.MainActivity
import com.weltetia.android.R
import java.io.File
import java.net.Inet4Address
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WelteTiaVpnService : VpnService() {
    companion object {
        const val ACTION_DISCONNECT = "com.weltetia.android.DISCONNECT"
        private const val NOTIFICATION_ID = 70
        private const val CHANNEL_ID = "weltetia_vpn"
        private val serviceGeneration = java.util.concurrent.atomic.AtomicLong(0)

        /**
         * Usable only with INTERNET and NOT_VPN and no VPN transport; a null network or missing
         * capabilities counts as not physical.
         */
        private fun isPhysicalNetwork(service: WelteTiaVpnService, network: Network?): Boolean {
            if (network == null) return false
            val capabilities = service.connectivity.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
    private lateinit var core: MihomoCore
    private lateinit var connectivity: ConnectivityManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var trafficJob: Job? = null
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null
    private var networkRecheckJob: Job? = null
    private var networkPulseJob: Job? = null
    private var networkCallbackRegistered = false
    private var manualDisconnect = false
    private var serviceInstanceGeneration: Long = 0
    private val operationEpoch = AtomicLong(0)

    private fun currentUnderlayIdentity(): String {
        val network = physicalNetwork() ?: return "NONE"
        val linkProperties = connectivity.getLinkProperties(network)
        // Uses only IPv4 link addresses; a DNS server without a host address contributes an empty
        // string.
        return ConnectionReadiness.networkIdentity(
            networkHandle = network.networkHandle,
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
        // The first match wins, so a network reporting both Wi-Fi and cellular is labelled WIFI.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }
    }

    private fun hasUsableUnderlay(): Boolean = physicalNetwork() != null

    private fun sanitizeError(t: Throwable?): String {
        if (t == null) return ""
        val raw = t.message.orEmpty().ifBlank { t.javaClass.simpleName }
        // Case-insensitive; the value runs up to a comma, whitespace or closing brace, e.g.
        // "Token: abc, x" becomes "Token=***, x".
        val secretRemoved = raw.replace(Regex("(?i)(token|password|uuid)\\s*[:=]\\s*[^,\\s}]+"), "$1=***")
        val pathShortened = secretRemoved.replace(filesDir.absolutePath, "<app>")
        return safeText(pathShortened)
    }

    /**
     * Keeps log lines to one line of at most 220 characters.
     */
    private fun safeText(value: String): String =
        value.replace("\n", " ").replace("\r", " ").take(220)

    private val diagLock = Any()

    private fun diag(message: String) {
        val safe = safeText(message)
        android.util.Log.i("WelteTiaVPN", safe)
        scope.launch {
            // The lock keeps concurrent writes from interleaving the size check, delete and
            // append; runCatching drops write failures.
            synchronized(diagLock) {
                runCatching {
                    val file = File(filesDir, "weltetia-network.log")
                    // Past 256 KiB (262144 bytes) the whole file is deleted before the append, so
                    // it can exceed the limit by one line.
                    if (file.exists() && file.length() > 256L * 1024L) {
                        file.delete()
                    }
                    file.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())} $safe\n")
                }
            }
        }
    }

    private fun createChannel() {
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
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Request code 70 keeps this PendingIntent distinct from the open intent, which uses 0.
        val disconnect = PendingIntent.getService(
            this,
            70,
            Intent(this, WelteTiaVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val body = buildString {
            if (node.isNotBlank()) append(node)
            // Speeds appear only with the connected status string.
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
        // Reusing NOTIFICATION_ID replaces the existing notification instead of adding one.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(status, node, upload, download, canDisconnect))
    }

    private fun speedText(bytesPerSecond: Long): String {
        val bytes = bytesPerSecond.coerceAtLeast(0)
        return when {
            // 2097152 gives "2.0 MB/s", 2048 gives "2 KB/s", 1023 stays "1023 B/s"; negative input
            // shows as 0.
            bytes >= 1024 * 1024 -> "%.1f MB/s".format(bytes / 1048576.0)
            bytes >= 1024 -> "%.0f KB/s".format(bytes / 1024.0)
            else -> "$bytes B/s"
        }
    }

    override fun onRevoke() {
        // Taking a fresh epoch before launching gives this disconnect its own epoch value.
        val pendingEpoch = operationEpoch.incrementAndGet()
        manualDisconnect = true
        reconnectJob?.cancel()
        connectJob?.cancel()
        // The disconnect runs on the IO scope, so onRevoke returns without waiting for it.
        scope.launch { disconnect(epoch = pendingEpoch) }
        super.onRevoke()
    }

    override fun onDestroy() {
        trafficJob?.cancel()
        connectJob?.cancel()
        reconnectJob?.cancel()
        networkRecheckJob?.cancel()
        networkPulseJob?.cancel()
        // Only the instance whose generation still matches the shared counter touches the core and
        // the shared state, so a late destroy of an older instance leaves a newer one running.
        if (serviceGeneration.get() == serviceInstanceGeneration) {
            // Only the current service generation may stop the core.
            if (!core.isSetupInFlight) {
                core.stop()
            } else {
                diag("destroy_skip_core_stop native_setup_in_flight")
            }
            val state = VpnState.flow.value
            // A DISCONNECTED or ERROR state is kept as it is, so an error stays visible after the
            // service is gone.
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
        scope.cancel()
        super.onDestroy()
    }
}
