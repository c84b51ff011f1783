package com.weltetia.android.vpn

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.HostNetwork
import com.weltetia.android.MainActivity
import com.weltetia.android.StandIn
import io.github.syvavik.libmihomo.Clash
import java.io.File
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

/**
 * The VPN jobs through WelteTiaVpnService as the app starts it (connect button, started intent),
 * Robolectric as the host. The host's parts Robolectric lacks are the shadows at the bottom.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostVpnBuilder::class, HostTunFd::class])
class VpnServiceTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * established is a static counter that lives across tests in one JVM, so it goes back to 0
     * before each activity launch.
     */
    private val host = object : ExternalResource() {
        override fun before() {
            HostVpnBuilder.established.set(0)
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(host).around(compose)

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    private val activeNetwork get() = app.getSystemService(ConnectivityManager::class.java).activeNetwork
    private val notification: Notification?
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(70)
    private val vpn get() = VpnState.flow.value
    /**
     * start() replaces this controller with a new instance, and command() reuses it.
     */
    private var service: ServiceController<WelteTiaVpnService>? = null
    private var startId = 0

    /**
     * This destroys whichever instance the test left running.
     */
    @After fun destroyService() { service?.destroy() }

    @Test
    fun connectAsksPermissionThenConnectsToTheSelectedNode() {
        login()
        compose.onNodeWithTag("tab_NODES").performClick()
        compose.onNodeWithTag("node_2").performClick()
        compose.onNodeWithTag("tab_HOME").performClick()
        // A non-null prepare result makes the app launch that intent for a result, like the
        // system's confirm dialog.
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        answerPermission(Activity.RESULT_CANCELED)
        until { shown("需要允许系统 VPN 权限才能连接") }
        assertEquals(ConnectionState.ERROR, vpn.state)
        answerPermission(Activity.RESULT_OK)
        val intent = startedService()
        assertEquals(WelteTiaVpnService.ACTION_CONNECT, intent.action)
        assertEquals("Japan 02", intent.getStringExtra("node"))
        // The route mode is set at the top level only; the nested plugin option keeps its own mode.
        assertTrue("\n      mode: \"tls\"\n" in File(intent.getStringExtra("profile")!!).readText())
        start(intent)
        until { vpn.state == ConnectionState.CONNECTED && shown("状态：已连接") }
        assertEquals("Japan 02", vpn.nodeName)
        // 77 can only come from HostTunFd, so this shows the established tunnel's fd reached the
        // core's startTUN.
        assertEquals(TUN_FD, coreTunFd())
        // getProxies data is a JSON string of every proxy and group. This looks for a group whose
        // current pick is Japan 02.
        assertTrue("\"now\":\"Japan 02\"" in runBlocking { MihomoCore(app).invoke("getProxies", JsonNull) }["data"]!!.jsonPrimitive.content)
        // The traffic poll posts the speeds into the notification again every second.
        val posted = notification
        // The notification is captured first so that the wait needs a newly posted object, not the
        // one already showing.
        until { notification !== posted }
        assertEquals("WelteTia · 已连接", notification!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The stub core's traffic counters are always 0, so both speeds read 0 B/s.
        assertEquals("Japan 02  ·  ↓ 0 B/s   ↑ 0 B/s", notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun disconnectsFromTheAppTheNotificationAndARevoke() {
        login()
        // A null prepare result means permission is already granted, so connect starts the service
        // with no dialog.
        ShadowVpnService.setPrepareResult(null)
        // The button and the notification action both end in a service intent, which is delivered
        // to the running instance. A revoke is called directly on the service, as the system
        // would.
        val ends = listOf(
            { compose.onNodeWithTag("disconnect").performScrollTo().performClick(); command(startedService()) },
            { notification!!.actions.single { it.title == "断开" }.actionIntent.send(); command(startedService()) },
            { service!!.get().onRevoke() },
        )
        for (end in ends) {
            connect()
            end()
            // After each way out, the state, the notification and stopSelf must all agree before
            // the next round connects again.
            until { vpn.state == ConnectionState.DISCONNECTED && notification == null && shadowOf(service!!.get()).isStoppedBySelf }
            // -1 is the core's value with no tunnel, so stopTun must have run.
            assertEquals(-1, coreTunFd())
        }
        // Destroyed, the service unregisters its network monitor.
        val callbacks = cm.networkCallbacks.size
        service!!.destroy().also { service = null }
        // Exactly one callback goes away, so the service registered one network monitor and
        // nothing else still listens.
        assertEquals(callbacks - 1, cm.networkCallbacks.size)
    }

    @Test
    fun reconnectsOnceWhenTheUnderlyingNetworkChanges() {
        login(quality = true)
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithTag("route_GLOBAL").performClick()
        until { compose.onAllNodes(hasTestTag("route_GLOBAL") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        connect()
        // Wi-Fi comes up and becomes the default network.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The same Network object changes transport, which the service's network monitor has to
        // notice as an underlay change.
        underlay(TRANSPORT_WIFI)
        // 2 is the first tunnel plus exactly one rebuilt by the reconnect.
        until { HostVpnBuilder.established.get() == 2 && vpn.state == ConnectionState.CONNECTED }
        until { shown("连接已稳定恢复") }
        until { standIn.log.any { "\"event\":\"reconnect_success\"" in it } }
        val posted = notification
        until { notification !== posted }
        val events = standIn.log.filter { "\"event\":\"vpn_auto_reconnect_success\"" in it }
        // A single success event shows that the change triggered one reconnect, not several, and
        // that it kept the GLOBAL route.
        assertEquals(1, events.size)
        assertTrue("\"route_mode\":\"GLOBAL\"" in events.single())
    }

    @Test
    fun connectFailsWithoutNetworkYieldsToANewerAttemptAndFailsACheckTwice() {
        login()
        ShadowVpnService.setPrepareResult(null)
        // Empty capabilities have no transport and no internet, so the service finds no usable
        // physical network.
        cm.setNetworkCapabilities(activeNetwork, ShadowNetworkCapabilities.newInstance())
        compose.onNodeWithTag("connect").performScrollTo().performClick()
        val intent = startedService()
        // No physical network with internet: about 2.5 s of waiting, then ERROR.
        start(intent)
        until { vpn.error == "当前没有可用网络，请检查 Wi-Fi 或移动数据" && shown("当前没有可用网络") }
        assertEquals(0, HostVpnBuilder.established.get())
        // A newer connect supersedes one still waiting for the network: only the newer one builds a tunnel.
        start(Intent(intent).putExtra("node", "Japan 02"))
        command(intent)
        underlay(TRANSPORT_CELLULAR)
        until { vpn.state == ConnectionState.CONNECTED }
        // Hong Kong 01 is the original intent's node, so the Japan 02 attempt gave way.
        assertEquals("Hong Kong 01", vpn.nodeName)
        assertEquals(1, HostVpnBuilder.established.get())
        // The VPN network's resolver answers nothing: the check fails, is retried once, then ERROR.
        HostNetwork.resolves = false
        start(intent)
        until { vpn.error == "验证实际联网 失败：当前节点暂时无法联网，请更换节点或稍后重试" }
        // 3 is the one tunnel from before plus one for the first check and one for its retry.
        assertEquals(3, HostVpnBuilder.established.get())
    }

    private fun until(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun login(quality: Boolean = false) {
        val consent = if (quality) "consentYes" else "consentNo"
        // The consent and login nodes must both be composed before anything is typed.
        until { listOf(consent, "login").all { compose.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithTag(consent).performClick()
        compose.onNodeWithTag("email").performTextInput("demo@example.com")
        compose.onNodeWithTag("password").performTextInput("demo12345")
        compose.onNodeWithTag("login").performClick()
        // The home screen shows the default node once login succeeds.
        until { shown("当前节点：Hong Kong 01") }
    }

    /** The default network gets internet (the host's physical network). */
    private fun underlay(transport: Int) = cm.setNetworkCapabilities(activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(transport)
        shadowOf(it).addCapability(NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED)
        // Unlike StandIn's starting network, NOT_VPN is not added here.
        shadowOf(it).addCapability(NET_CAPABILITY_NOT_VCN_MANAGED)
    })

    private fun answerPermission(result: Int) {
        compose.onNodeWithTag("connect").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // The click hands the prepare intent to startActivityForResult, which can happen a few
        // frames later.
        until { activity.peekNextStartedActivityForResult() != null }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, result, null)
    }

    private fun startedService(): Intent {
        var intent: Intent? = null
        // nextStartedService takes the intent off the shadow's queue, so each call returns a
        // different start.
        until { intent = shadowOf(app).nextStartedService; intent != null }
        return intent!!
    }

    private fun connect() {
        compose.onNodeWithTag("connect").performScrollTo().performClick()
        start(startedService())
        until { vpn.state == ConnectionState.CONNECTED }
        // This checks that the tunnel fd reached the core before the caller goes on.
        assertEquals(TUN_FD, coreTunFd())
    }

    /** A new service instance runs the intent (the old one, stopped, is destroyed as the system does). */
    private fun start(intent: Intent) {
        service?.destroy()
        // startCommand gets flags 0 and start ids 1, 2, 3 across the whole test, as the system
        // numbers them for one service.
        service = Robolectric.buildService(WelteTiaVpnService::class.java, intent).create().startCommand(0, ++startId)
    }

    private fun command(intent: Intent) {
        // This delivers another onStartCommand to the same instance, as the system does while a
        // service keeps running.
        service!!.withIntent(intent).startCommand(0, ++startId)
    }

    /**
     * Clash is a Kotlin object, so its private tunFd is a static field and is read with a null
     * receiver.
     */
    private fun coreTunFd() = Clash::class.java.getDeclaredField("tunFd").apply { isAccessible = true }.getInt(null)
}

/**
 * This is the value HostTunFd.detachFd returns, whatever file backs the descriptor.
 */
private const val TUN_FD = 77

/**
 * The system's VPN: Robolectric has no Builder shadow (its String overloads call libcore's
 * InetAddress.parseNumericAddress, establish() asks an IVpnManager binder that answers null). Once
 * established, the VPN network with the tunnel's address appears.
 */
@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    /**
     * The real builder is returned so that the app's chained builder calls keep working.
     */
    @RealObject private lateinit var real: VpnService.Builder
    private var address = InetAddress.getByName("0.0.0.0")
    private var prefix = 0

    /**
     * The string is a numeric address, which getByName parses without a lookup.
     */
    @Implementation protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        this.address = InetAddress.getByName(address)
        prefix = prefixLength
        return real
    }

    /**
     * Routes and DNS servers are accepted and dropped, because none of them reach the VPN network
     * made below.
     */
    @Implementation protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation protected fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation protected fun establish(): ParcelFileDescriptor {
        // The counter goes up before anything else, so each call counts even if a later step
        // throws.
        established.incrementAndGet()
        val app = RuntimeEnvironment.getApplication()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Every call makes a network with id 100, so each rebuilt tunnel stands for the same
        // network.
        val network = ShadowNetwork.newInstance(100)
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(TRANSPORT_VPN)
            shadowOf(it).addCapability(NET_CAPABILITY_INTERNET)
            // The capabilities say VPN transport with internet and without NOT_VPN, so the app can
            // tell this network apart from the physical one.
            shadowOf(it).removeCapability(NET_CAPABILITY_NOT_VPN)
        })
        cm.setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress(address, prefix)) })
        // The descriptor is a read-write temp file in the cache, not a tunnel. HostTunFd hands out
        // 77 for it.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null, app.cacheDir), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object { val established = AtomicInteger() }
}

/** The tun fd handed to the core: Robolectric's detachFd reads FileDescriptor.fd by reflection, which JDK 17 refuses. */
@Implements(ParcelFileDescriptor::class)
class HostTunFd : ShadowParcelFileDescriptor() {
    @Implementation protected fun detachFd(): Int = TUN_FD
}
