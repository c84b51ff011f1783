/*
 * Immutable view of the VPN for observers; the defaults describe a disconnected tunnel with no
 * traffic, delay or error.
 */
package com.weltetia.android.vpn

data class VpnSnapshot(
    val state: ConnectionState = ConnectionState.DISCONNECTED,
    val nodeName: String = "",
    val uploadPerSecond: Long = 0,
    val downloadPerSecond: Long = 0,
    val delayMs: Int? = null,
    val error: String? = null,
    val detail: String? = null,
    val reconnectIssued: Boolean = false,
    val routeMode: String? = null,
)
