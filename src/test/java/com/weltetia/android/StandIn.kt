package com.weltetia.android

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.data.dataStore
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import java.io.File
import java.net.InetAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Runs stubs/standin/standin.py on port 443 of the address the test JVM's hosts file gives the
 * panel, for one test, and first clears what the app keeps across tests in one JVM (DataStore,
 * preferences, VpnState), so the app starts as a fresh install.
 */
class StandIn(private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { app.dataStore.edit { it.clear() } }
        listOf("credentials", "weltetia_quality").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        VpnState.set(VpnSnapshot())
        val host = InetAddress.getByName("panel.example").hostAddress
        process = ProcessBuilder("python3", "stubs/standin/standin.py", "--host", host, *args)
            .redirectErrorStream(true).start()
        Thread { process.inputStream.bufferedReader().forEachLine { log += it } }.apply { isDaemon = true }.start()
        await("stand-in start") { log.any { it.startsWith("standin listening") } }
    }

    override fun after() {
        process.destroy()
        process.waitFor()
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
 * Draws every window (the activity, then any dialog over it, dimmed and centred) into
 * target/screenshots/<name>.png; pictures need -Drobolectric.graphicsMode=NATIVE.
 */
fun screenshot(activity: Activity, name: String) {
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
