/*
 * Lifecycle states of the VPN connection, held in the snapshot's state field.
 */
package com.weltetia.android.vpn

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
