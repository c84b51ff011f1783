/*
 * Waits for a particular VPN network to appear, then checks that HTTPS requests actually get
 * through it. First, verify polls findOwnVpn until that network shows up or the wait runs out.
 * Next, it builds a one-off OkHttp client whose sockets and DNS are bound to that network. It then
 * races the endpoints through a channel, returning the first passing Result or else the last
 * failure. Every exit path tears the client down in the finally block.
 */
package com.weltetia.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.weltetia.android.data.awaitCancellableResponse
import java.io.InterruptedIOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Strict connectivity verification over the VPN network selected by Android itself.
 *
 * Requests bypass any proxy and are bound to the VPN network's socket factory and resolver.
 */
class VpnConnectivityProbe(context: Context) {
    /**
     * Queried on every polling round, so newly appearing networks are picked up.
     */
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val endpoints = listOf(
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
    )

    /**
     * Returns a Result on every path, including timeouts. Exceptions other than coroutine
     * cancellation are turned into reason strings.
     */
    suspend fun verify(): Result = coroutineScope {
        // Polls about every 80 ms until 2,500 ms have passed. A null result means the network
        // never appeared.
        val network = withTimeoutOrNull(2_500L) {
            while (true) {
                findOwnVpn()?.let { return@withTimeoutOrNull it }
                delay(80L)
            }
            // The loop only exits through the labelled return. This null gives the block the type
            // Network?.
            @Suppress("UNREACHABLE_CODE")
            null
        } ?: return@coroutineScope Result(
            networkFound = false,
            responseCode = null,
            reason = "vpn_network_missing",
        )

        // A fresh client is built for each call so nothing is shared between probes. The finally
        // block shuts it down completely.
        val client = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .socketFactory(network.socketFactory)
            // Resolve only through the VPN network and keep IPv4 answers only.
            .dns(object : Dns {
                // Hosts that return only IPv6 addresses fail here, and the catch below reports
                // them as vpn_dns_failure.
                override fun lookup(hostname: String): List<InetAddress> =
                    network.getAllByName(hostname)
                        .filterIsInstance<Inet4Address>()
                        .takeIf { it.isNotEmpty() }
                        ?: throw UnknownHostException("No VPN IPv4 DNS answer")
            })
            .connectionPool(ConnectionPool(0, 1L, TimeUnit.SECONDS))
            .connectTimeout(3L, TimeUnit.SECONDS)
            .readTimeout(3L, TimeUnit.SECONDS)
            .callTimeout(5L, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()

        // Probe all endpoints in parallel; every endpoint after the first starts slightly later.
        // The first passing result wins, otherwise the last failure is reported.
        val results = Channel<Result>(capacity = endpoints.size)
        // The channel capacity equals the number of endpoints, so each job's single trySend has
        // room without suspending.
        val jobs = endpoints.mapIndexed { index, endpoint ->
            launch(Dispatchers.IO) {
                val result = try {
                    // With two endpoints, the second request starts at 350 ms.
                    if (index > 0) delay(350L)
                    val request = Request.Builder()
                        .url(endpoint)
                        .header("Cache-Control", "no-cache, no-store")
                        .header("Connection", "close")
                        .build()
                    // use closes the response body once the code has been read.
                    client.newCall(request).awaitCancellableResponse().use { response ->
                        Result(
                            networkFound = true,
                            responseCode = response.code,
                            reason = if (response.code == 204) "verified" else "unexpected_http_status",
                        )
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation by the finally block is not reported as a
                    // probe failure.
                    throw e
                } catch (e: UnknownHostException) {
                    Result(true, null, "vpn_dns_failure")
                } catch (e: InterruptedIOException) {
                    Result(true, null, "vpn_request_timeout")
                } catch (e: SSLException) {
                    Result(true, null, "vpn_tls_failure")
                } catch (e: Throwable) {
                    // Catches any other error, so every job that is not cancelled sends exactly
                    // one result.
                    Result(true, null, "vpn_request_failure")
                }
                // Uses trySend, so a result arriving after the channel is closed is dropped
                // without throwing.
                results.trySend(result)
            }
        }
        try {
            // Allows 6,500 ms, which is longer than the second endpoint's worst case of 350 ms
            // delay plus the 5 s call timeout.
            withTimeoutOrNull(6_500L) {
                // This placeholder is replaced by the first failure received when any endpoint
                // exists.
                var lastFailure = Result(true, null, "vpn_request_failure")
                repeat(endpoints.size) {
                    val result = results.receive()
                    // An early pass leaves the slower jobs running, and the finally block cancels
                    // them.
                    if (result.passed) return@withTimeoutOrNull result
                    lastFailure = result
                }
                lastFailure
            } ?: Result(true, null, "vpn_probe_timeout")
        } finally {
            // Cancels the coroutines first so that no job is still sending when the channel
            // closes.
            jobs.forEach { it.cancel() }
            results.close()
            // Aborts in-flight HTTP calls, drops pooled connections and stops the dispatcher
            // threads of this single-use client.
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }
    }

    // The app's own VPN is the VPN-transport network carrying the tunnel address 172.19.0.1.
    private fun findOwnVpn(): Network? = cm.allNetworks.firstOrNull { candidate ->
        val capabilities = cm.getNetworkCapabilities(candidate)
        // May be null; orEmpty then makes the address check fail.
        val properties = cm.getLinkProperties(candidate)
        capabilities != null &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            properties?.linkAddresses.orEmpty().any { it.address.hostAddress == "172.19.0.1" }
    }

    /**
     * networkFound is false only when no matching network appeared. responseCode is set only when
     * an HTTP response arrived.
     */
    data class Result(
        val networkFound: Boolean,
        val responseCode: Int?,
        val reason: String,
    ) {
        /**
         * Computed from the fields on each access by ConnectionReadiness.verified.
         */
        val passed: Boolean
            get() = ConnectionReadiness.verified(networkFound, responseCode, 0)
    }
}
