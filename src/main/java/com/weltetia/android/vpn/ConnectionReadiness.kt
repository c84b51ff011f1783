/*
 * Pure checks that decide whether a VPN connection counts as verified, plus a stable identity
 * string for a network.
 */
package com.weltetia.android.vpn

object ConnectionReadiness {
    fun verified(
        vpnNetworkFound: Boolean,
        responseCode: Int?,
        protectFailures: Int,
    ): Boolean {
        // A null response code or any protect failure yields false.
        return vpnNetworkFound &&
            responseCode == 204 &&
            protectFailures == 0
    }

    fun networkIdentity(
        handle: Long,
        interfaceName: String?,
        addresses: List<String>,
        dnsServers: List<String>,
    ): String {
        // Sorting both lists makes the key the same whatever order the addresses arrive in.
        return listOf(
            handle.toString(),
            interfaceName.orEmpty(),
            addresses.sorted().joinToString(","),
            dnsServers.sorted().joinToString(","),
        ).joinToString("|")
    }
}
