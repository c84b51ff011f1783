package com.weltetia.android.update

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.weltetia.android.freshInstall
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** UpdateManager's refusals, with its client sent to a local MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val server = MockWebServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val updater = UpdateManager(
        OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder()
                .scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build(),
    )

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and this shuts
     * it down.
     */
    @After
    fun stop() = server.shutdown()

    private fun manifest(enabled: Boolean, build: Int) = MockResponse().setBody(
        """{"platform":"android","enabled":$enabled,"version":"0.2.34","build":$build,"download_url":"https://update.example/a.apk"}""",
    )

    @Test
    fun checkOffersOnlyEnabledNewerBuilds() = runBlocking<Unit> {
        // Each check() takes the next response. Build 53 gives null and disabled 54 gives null,
        // but enabled 54 is offered, so the newer-build cut-off lies between 53 and 54.
        server.enqueue(manifest(enabled = true, build = 53))
        server.enqueue(manifest(enabled = false, build = 54))
        server.enqueue(manifest(enabled = true, build = 54))
        assertNull(updater.check())
        assertNull(updater.check())
        assertEquals(54, updater.check()?.build)
    }

    @Test
    fun downloadReportsProgressAndRefusesWrongSha256OrSize() = runBlocking<Unit> {
        val bytes = Random.nextBytes(100_000)
        // "%02x" turns each signed byte into two lower-case hex digits: byte 10 gives "0a" and
        // byte -1 gives "ff".
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val good = UpdateManifest(enabled = true, build = 54, download_url = "https://update.example/a.apk", sha256 = sha256, size = bytes.size.toLong())
        // There are three copies: one for the good download and one for each refused download in
        // the loop below.
        repeat(3) { server.enqueue(MockResponse().setBody(Buffer().write(bytes))) }

        val progress = mutableListOf<Int>()
        val apk = updater.download(app, good) { progress += it }
        assertTrue(apk.readBytes().contentEquals(bytes))
        assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
        // A list that equals its sorted self never goes down, so progress climbs from 0 to 100
        // without stepping back.
        assertEquals(progress.sorted(), progress)

        // One manifest has a 64-zero hash and the other is one byte short. Each one must throw,
        // and the file at the good download's path must be gone afterwards.
        for (bad in listOf(good.copy(sha256 = "0".repeat(64)), good.copy(size = 99_999))) {
            apk.delete()
            // assertThrows takes a plain, non-suspending block, so the suspend call is wrapped in
            // its own runBlocking.
            assertThrows(IOException::class.java) { runBlocking { updater.download(app, bad) {} } }
            assertFalse(apk.exists())
        }
    }

    @Test
    fun installAsksForPermissionOrStartsTheInstaller() {
        // This clears FileProvider's cached roots from an earlier test's Application, so the
        // content URI below is built for this one.
        freshInstall()
        val apk = File(File(app.cacheDir, "updates").apply { mkdirs() }, "WelteTia-54.apk").apply { writeBytes(ByteArray(10)) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(InstallResult.NeedUnknownSourcesPermission, updater.install(app, apk))
        // When the permission is refused, no activity may be started.
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(InstallResult.Started, updater.install(app, apk))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.weltetia.android.fileprovider", intent.data?.authority)
        // The read grant lets the installer open the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
