/*
 * Process-wide holder that publishes the latest VpnSnapshot through a StateFlow; writers either
 * replace it whole or transform the current one.
 */
package com.weltetia.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnState {
    private val mutable = MutableStateFlow(VpnSnapshot())

    /**
     * Read-only view, so callers can change state only through set or update.
     */
    val flow: StateFlow<VpnSnapshot> = mutable.asStateFlow()

    fun set(value: VpnSnapshot) {
        mutable.value = value
    }

    fun update(block: (VpnSnapshot) -> VpnSnapshot) {
        mutable.value = block(mutable.value)
    }
}
