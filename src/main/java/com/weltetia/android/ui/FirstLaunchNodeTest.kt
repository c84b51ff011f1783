package com.weltetia.android.ui

import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import kotlinx.coroutines.flow.first

/** Waits for the first VPN snapshot that is neither connecting nor disconnecting. */
suspend fun awaitSettledSnapshot(): VpnSnapshot =
    VpnState.flow.first {
        // Any other state counts as settled; suspends with no timeout until one arrives.
        it.state != ConnectionState.CONNECTING &&
            it.state != ConnectionState.DISCONNECTING
    }
