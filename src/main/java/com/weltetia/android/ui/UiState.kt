/*
 * Holds the screen, sign-in, subscription, node, VPN, update and notice state as one immutable
 * value, and its defaults describe the starting state: the setup screen, the home tab, smart
 * routing, empty lists and maps, and nothing loading or in progress.
 */
package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary
import com.weltetia.android.data.NoticeData
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.SubscriptionData
import com.weltetia.android.update.UpdateManifest
import com.weltetia.android.vpn.VpnSnapshot

/**
 * As a data class it gets value equality and copy(), so a change means building a new instance
 * with copy() rather than editing a field. Each nullable field starts as null, and the three send
 * or reset counters start at zero.
 */
data class UiState(
    val screen: AppScreen = AppScreen.Setup,
    val tab: MainTab = MainTab.HOME,
    val baseUrl: String = "",
    val email: String = "",
    val rememberedPassword: String = "",
    val rememberCredentials: Boolean = false,
    val passwordVisible: Boolean = false,
    val codeSending: Boolean = false,
    val codeSendCount: Int = 0,
    val resetCodeSending: Boolean = false,
    val resetCodeSendCount: Int = 0,
    val passwordResetCount: Int = 0,
    val loading: Boolean = false,
    val message: String? = null,
    val subscription: SubscriptionData? = null,
    val nodes: List<NodeSummary> = emptyList(),
    val nodeAvailability: Map<Long, Boolean> = emptyMap(),
    val nodesRefreshing: Boolean = false,
    val selectedNodeId: Long? = null,
    val selectedNodeName: String = "",
    val routeMode: RouteMode = RouteMode.SMART,
    val vpn: VpnSnapshot = VpnSnapshot(),
    val update: UpdateManifest? = null,
    val updateProgress: Int? = null,
    val downloadedApk: String? = null,
    val needInstallPermission: Boolean = false,
    val notices: List<NoticeData> = emptyList(),
    val noticeIndex: Int? = null,
    val qualityEnabled: Boolean = false,
    val qualityConsentNeeded: Boolean = false
)
