package com.weltetia.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.WindowManagerGlobal
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.data.dataStore
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs stubs/standin/standin.py on port 443 of the address the test JVM's hosts file gives the
 * panel, for one test. Around it, the app starts as a fresh install on a device with internet:
 * what one JVM keeps across tests is cleared (DataStore, preferences, VpnState, and the statics
 * that hold the first test's Application), and the host plays its parts (a physical network,
 * the native library folder).
 */
class StandIn(private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        freshInstall()
        listOf("credentials", "weltetia_quality").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        VpnState.set(VpnSnapshot())
        HostNetwork.resolves = true
        // Set by the package manager on a device; Robolectric leaves it null.
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").path
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .forEach { capability -> shadowOf(it).addCapability(capability) }
        })
        val host = InetAddress.getByName("panel.example").hostAddress
        process = ProcessBuilder("python3", "stubs/standin/standin.py", "--host", host, *args)
            .redirectErrorStream(true).start()
        Thread { process.inputStream.bufferedReader().forEachLine { log += it } }.apply { isDaemon = true }.start()
        await("stand-in start") { log.any { it.startsWith("standin listening") } }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
        freshInstall()
    }

    /** The last code the stand-in wrote to its log for this e-mail. */
    fun code(email: String): String =
        await("code for $email") { log.lastOrNull { it.startsWith("code for $email: ") }?.substringAfterLast(' ') }

    companion object {
        fun <T> await(what: String, timeoutMs: Long = 20_000, probe: () -> T?): T {
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                probe()?.takeIf { it != false }?.let { return it }
                Thread.sleep(50)
            }
            throw AssertionError("timed out waiting for $what")
        }
    }
}

/**
 * Clears the session, and the statics that keep the first test's Application (a device process
 * has one; Robolectric makes one a test): AndroidViewModelFactory's, FileProvider's roots.
 */
fun freshInstall() {
    runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/**
 * Draws every window (the activity, then any dialog over it, dimmed and centred) into
 * target/screenshots/<name>.png. Only with -Drobolectric.graphicsMode=NATIVE: the legacy mode
 * draws no pictures and fails on vector icons.
 */
fun screenshot(activity: Activity, name: String) {
    if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val windows = WindowManagerGlobal.getInstance()
    for (root in windows.viewRootNames.mapNotNull { windows.getRootView(it) }) {
        canvas.save()
        if (root !== view) {
            canvas.drawColor(0x66000000)
            canvas.translate((view.width - root.width) / 2f, (view.height - root.height) / 2f)
        }
        root.draw(canvas)
        canvas.restore()
    }
    val png = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${png.absolutePath}")
}

/**
 * The network's resolver (robolectric.properties installs it): the real one calls libcore's
 * InetAddress.getAllByNameOnNet, which the JDK lacks; this one uses the test JVM's hosts file.
 */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> =
        if (resolves) InetAddress.getAllByName(host) else throw UnknownHostException(host)

    companion object {
        @Volatile var resolves = true
    }
}
