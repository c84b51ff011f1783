package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary

/** 延迟测试结果大于 0 即视为节点可用。 */
internal suspend fun MainViewModel.isNodeAlive(node: NodeSummary): Boolean =
    mihomo.testDelay(node.name, 7000) > 0
