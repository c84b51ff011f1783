/*
 * Applies a node choice after two checks. An offline node, or any VPN state other than
 * DISCONNECTED or ERROR, is rejected with a message. Otherwise the node is saved through the
 * repository and its id and name become the selection in state.
 */
package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary
import com.weltetia.android.vpn.ConnectionState

import kotlinx.coroutines.flow.update

/** Equivalent to [MainViewModel.selectNode]. */
internal class SelectNodeAction(private val vm: MainViewModel, private val node: NodeSummary) {
    suspend fun run() {
        if (!node.online) {
            vm.show("该节点当前不可用")
            return
        }
        if (vm._state.value.vpn.state != ConnectionState.DISCONNECTED &&
            vm._state.value.vpn.state != ConnectionState.ERROR
        ) {
            vm.show("请先断开当前连接，再更换节点")
            return
        }
        vm.repo.saveNode(node)
        vm._state.update {
            it.copy(
                selectedNodeId = node.id,
                selectedNodeName = node.name,
            )
        }
    }
}
