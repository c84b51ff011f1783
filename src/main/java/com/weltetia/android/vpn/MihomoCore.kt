/*
 * Wraps the native Mihomo bridge. It loads the library once, copies a profile into config.yaml,
 * rewrites its geo settings, installs the bundled GEOIP database and starts the core through
 * quickSetup. Runtime requests such as proxy lists, node switches, connection resets and delay
 * probes go through invoke, which sends a JSON envelope with a rising id and turns the native
 * callback into a suspended result. The companion flags setupInFlight and nativeProbeInFlight are
 * shared by every instance, so setup waits for pending delay probes and delay probes fail at once
 * while a setup runs.
 */
package com.weltetia.android.vpn

import android.content.Context
import android.os.Build
import io.github.syvavik.libmihomo.Clash
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class MihomoCore(private val context: Context) {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    /**
     * Ids for invoke requests. getAndIncrement hands out 1, 2, 3 and so on, so concurrent calls
     * never share an id.
     */
    private val ids = AtomicLong(1)

    fun load() {
        // The lock lives in the companion, so two instances cannot both load the library.
        synchronized(loadLock) {
            if (Clash.isLoaded) return
            Clash.load(context.applicationInfo.nativeLibraryDir)
            // Runs only on the first successful load, because later calls return at the isLoaded
            // check.
            require(Clash.bridgeABI() == 3) { "Mihomo bridge ABI 不匹配：${Clash.bridgeABI()}" }
        }
    }

    suspend fun setup(profilePath: String) {
        load()
        // Polls every 80 ms until this call is the only setup running across all instances.
        while (!setupInFlight.compareAndSet(false, true)) delay(80)
        // Set once the native setup call has been issued; its callback then owns clearing the flag.
        var native = false
        try {
            // New probes cannot start during this wait, because invoke rejects testDelay while
            // setupInFlight is set.
            while (nativeProbeInFlight.get() > 0) delay(80)
            val final = File(context.filesDir, "config.yaml")
            val staged = File(profilePath)
            // The copy is skipped when the profile already is config.yaml.
            if (staged.absolutePath != final.absolutePath) staged.copyTo(final, overwrite = true)
            require(final.isFile && final.length() > 0) { "配置文件为空" }
            prepareGeoData(final)
            // The outcome is the error text from the native callback, and an empty string means
            // success.
            val outcome = suspendCancellableCoroutine<String> { cont ->
                try {
                    native = true
                    Clash.quickSetup(
                        """{"home-dir":${JsonPrimitive(context.filesDir.absolutePath)},"version":${Build.VERSION.SDK_INT}}""",
                        """{"selected-map":{}}"""
                    ) { error ->
                        setupInFlight.set(false)
                        // A null error becomes "", which then passes the blank check below.
                        if (cont.isActive) cont.resume(error ?: "")
                    }
                } catch (throwable: Throwable) {
                    setupInFlight.set(false)
                    if (cont.isActive) cont.resumeWithException(throwable)
                }
            }
            check(outcome.isBlank()) { "Mihomo 配置失败：$outcome" }
        } catch (throwable: Throwable) {
            // If the caller cancels after quickSetup was issued, the flag stays set so the next
            // setup waits for the native callback to clear it. Every other failure clears the flag
            // here.
            if (!native || throwable !is CancellationException) setupInFlight.set(false)
            throw throwable
        }
    }

    private fun prepareGeoData(config: File) {
        ensureBundledGeoIp()
        normalizeGeoSource(config)
    }

    private fun ensureBundledGeoIp() {
        val destination = File(context.filesDir, "geoip.metadb")
        // The file size is the validity test: a matching size skips the asset copy entirely.
        if (destination.isFile && destination.length() == BUNDLED_GEOIP_SIZE) return
        // The asset is copied to a temp file first, so a short copy fails the size check before
        // the existing database is removed.
        val staged = File(context.filesDir, "geoip.metadb.tmp")
        runCatching { staged.delete() }
        context.assets.open("geoip.metadb").use { input ->
            FileOutputStream(staged).use { output -> input.copyTo(output) }
        }
        require(staged.length() == BUNDLED_GEOIP_SIZE) { "内置 GEOIP 数据损坏：${staged.length()}" }
        if (destination.exists() && !destination.delete()) {
            staged.delete()
            error("无法更新 GEOIP 数据")
        }
        // If rename fails, copying then deleting the temp file still produces the destination.
        if (!staged.renameTo(destination)) {
            staged.copyTo(destination, overwrite = true)
            staged.delete()
        }
    }

    private fun normalizeGeoSource(config: File) {
        var text = config.readText()
        // Matches the top-level geox-url block together with its indented entries.
        val top = Regex("""(?m)^geox-url:\s*\r?\n(?:^[ \t]+.*(?:\r?\n|$))*""")
        // The whole block is replaced by a single mmdb entry. For example, "geox-url:\n  geoip:
        // a\n  mmdb: b\nmode: rule" becomes a block holding only the mmdb line, followed by "mode:
        // rule". A profile without the block gets it prepended.
        text = if (top.containsMatchIn(text)) {
            top.replaceFirst(text, "geox-url:\n  mmdb: \"$GEOIP_SOURCE\"\n")
        } else {
            "geox-url:\n  mmdb: \"$GEOIP_SOURCE\"\n$text"
        }
        // Both keys are forced to false whether they were present or not.
        text = setTopLevel(text, "geodata-mode", "false")
        text = setTopLevel(text, "geo-auto-update", "false")
        config.writeText(text)
    }

    private fun setTopLevel(text: String, key: String, value: String): String {
        // The ^ anchor under multiline mode matches only unindented keys, so a nested key with the
        // same name is left alone. For example, "geo-auto-update: true" becomes "geo-auto-update:
        // false". A missing key is prepended, and only the first match is replaced.
        val pattern = Regex("""(?m)^${Regex.escape(key)}\s*:\s*.*$""")
        return if (pattern.containsMatchIn(text)) pattern.replaceFirst(text, "$key: $value") else "$key: $value\n$text"
    }

    private suspend fun proxySnapshot(): JsonObject {
        val response = invoke("getProxies", JsonNull)
        val data = response["data"] ?: error("内核没有返回代理列表")
        // The core may return data either as an object or as a string that holds JSON, and both
        // forms are accepted here.
        val root = data as? JsonObject ?: json.parseToJsonElement(data.jsonPrimitive.content).jsonObject
        return root["proxies"] as? JsonObject ?: error("代理列表格式异常")
    }

    suspend fun selectNode(nodeName: String, globalFirst: Boolean) {
        require(nodeName.isNotBlank()) { "请先选择节点" }
        val proxies = proxySnapshot()
        // Keeps Selector groups whose "all" list contains the node. With globalFirst only GLOBAL
        // qualifies; otherwise GLOBAL is excluded.
        val targets = proxies.mapNotNull { (name, value) ->
            val group = value as? JsonObject ?: return@mapNotNull null
            val type = group["type"]?.jsonPrimitive?.contentOrNull
            val isSelectable = type.equals("Selector", true) &&
                if (globalFirst) name.equals("GLOBAL", true) else !name.equals("GLOBAL", true)
            val canSelectNode = isSelectable && (group["all"] as? JsonArray)?.any {
                it.jsonPrimitive.contentOrNull == nodeName
            } == true
            name.takeIf { canSelectNode }
        }.sortedBy { groupPriority(it, globalFirst) }
        require(targets.isNotEmpty()) { "所选节点没有可用的手动代理组" }
        targets.forEach { group ->
            val payload = buildJsonObject {
                put("group-name", group)
                put("proxy-name", nodeName)
            }
            // Groups are switched one at a time. A failing call throws, and the groups after it
            // stay unchanged.
            invoke("changeProxy", JsonPrimitive(payload.toString()))
        }
        val refreshed = proxySnapshot()
        // Success is judged by a fresh snapshot, not by the changeProxy replies: every target's
        // "now" must equal the node.
        check(targets.all { (refreshed[it] as? JsonObject)?.get("now")?.jsonPrimitive?.contentOrNull == nodeName }) {
            "内核没有切换到所选节点"
        }
    }

    suspend fun resetRuntimeConnections() {
        if (!Clash.isLoaded) return
        // Open connections are closed before the connection state is reset.
        invoke("closeAllConnections", JsonNull)
        invoke("resetConnections", JsonNull)
    }

    suspend fun hasProxies(names: Collection<String>): Boolean = runCatching {
        // An empty list yields false rather than a vacuous true.
        if (names.isEmpty()) return@runCatching false
        load()
        // Any parse or call failure yields false.
        val proxies = proxySnapshot()
        names.all { proxies.containsKey(it) }
    }.getOrDefault(false)

    suspend fun testDelay(
        nodeName: String,
        timeoutMs: Int = 7_000,
        testUrl: String = "https://www.gstatic.com/generate_204",
    ): Int {
        if (nodeName.isBlank()) return -1
        val payload = buildJsonObject {
            put("proxy-name", nodeName)
            put("test-url", testUrl)
            // Out-of-range timeouts are clamped: 500 becomes 1000, and 20000 becomes 15000.
            put("timeout", timeoutMs.coerceIn(1000, 15_000))
        }
        val response = invoke("testDelay", JsonPrimitive(payload.toString()))
        // -1 marks a blank name, a missing delay or a delay that is not an integer.
        return response["data"]?.jsonPrimitive?.intOrNull ?: -1
    }

    private fun groupPriority(name: String, globalFirst: Boolean): Int {
        if (globalFirst && name.equals("GLOBAL", true)) return 0
        val lower = name.lowercase()
        // For example, "Proxy" lowercases to "proxy" and ranks 1, "My Proxy" ranks 2, and "Auto"
        // ranks 10.
        return when {
            "节点选择" in lower || "手动" in lower || lower == "proxy" || "select" in lower -> 1
            "proxy" in lower || "代理" in lower -> 2
            else -> 10
        }
    }

    suspend fun invoke(method: String, data: JsonElement): JsonObject = suspendCancellableCoroutine { cont ->
        val payload = buildJsonObject {
            put("id", ids.getAndIncrement().toString())
            put("method", method)
            put("data", data)
        }.toString()
        // Only delay probes are counted, because setup waits on them alone.
        val trackProbe = method == "testDelay"
        val probeDone = AtomicBoolean(false)
        if (trackProbe) nativeProbeInFlight.incrementAndGet()
        // probeDone makes the decrement happen once, even if both the callback and the failure
        // path run.
        fun markDone() {
            if (trackProbe && probeDone.compareAndSet(false, true)) nativeProbeInFlight.decrementAndGet()
        }
        // Rejects the probe while a setup is running, undoing the increment first.
        if (trackProbe && setupInFlight.get()) {
            markDone()
            if (cont.isActive) cont.resumeWithException(IllegalStateException("Mihomo 初始化中，请稍后测试"))
            return@suspendCancellableCoroutine
        }
        runCatching {
            Clash.invokeAction(payload) { result ->
                markDone()
                if (cont.isActive) {
                    // A null result is parsed as "" and fails, so the caller receives the parse
                    // exception.
                    runCatching { json.parseToJsonElement(result ?: "").jsonObject }
                        .onSuccess { response ->
                            val code = response["code"]?.jsonPrimitive?.intOrNull ?: 0
                            if (code == 0) {
                                cont.resume(response)
                            } else {
                                cont.resumeWithException(
                                    IllegalStateException(response["data"]?.toString() ?: "Mihomo 调用失败")
                                )
                            }
                        }
                        .onFailure(cont::resumeWithException)
                }
            }
        }.onFailure { throwable ->
            markDone()
            if (cont.isActive) cont.resumeWithException(throwable)
        }
    }

    fun traffic(): Pair<Long, Long> = runCatching {
        // Accepts lowercase or capitalized keys. The pair is upload to download, and any parse
        // failure gives 0 to 0.
        val root = json.parseToJsonElement(Clash.traffic).jsonObject
        (root["up"]?.jsonPrimitive?.longOrNull
            ?: root["Up"]?.jsonPrimitive?.longOrNull
            ?: 0L) to
            (root["down"]?.jsonPrimitive?.longOrNull ?: root["Down"]?.jsonPrimitive?.longOrNull ?: 0L)
    }.getOrDefault(0L to 0L)

    fun stop() {
        // Each step has its own runCatching, so a failing stopTun does not skip clearing the
        // listener.
        runCatching { Clash.stopTun() }
        runCatching { Clash.setEventListener(null) }
    }

    val isSetupInFlight: Boolean
        get() = setupInFlight.get()

    fun hasPendingNodeTests(): Boolean = nativeProbeInFlight.get() > 0

    companion object {
        private val loadLock = Any()
        /**
         * Companion state is shared by every MihomoCore, so concurrent instances coordinate
         * through these flags.
         */
        private val setupInFlight = AtomicBoolean(false)
        private val nativeProbeInFlight = AtomicInteger(0)
        private const val GEOIP_SOURCE =
            "https://downloads.example/releases/geodata/geoip.metadb"
        /**
         * The expected byte length of the bundled asset, used both to skip reinstalling it and to
         * reject a bad copy.
         */
        private const val BUNDLED_GEOIP_SIZE = 8_414_245L
    }
}
