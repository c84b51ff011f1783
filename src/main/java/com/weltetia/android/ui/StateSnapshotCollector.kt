/*
 * Copies each VpnSnapshot emitted by a collected flow into the view model's state, replacing only
 * the vpn field.
 */
package com.weltetia.android.ui

import com.weltetia.android.vpn.VpnSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StateSnapshotCollector(private val viewModel: MainViewModel) : FlowCollector<VpnSnapshot> {
    override suspend fun emit(value: VpnSnapshot) {
        viewModel._state.update { it.copy(vpn = value) }
    }
}
