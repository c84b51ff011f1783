// A plain stand-in for the native Mihomo core, for running the app on the JVM/Robolectric; no tunnel
// is made. It reads the config the app writes, keeps its proxies and proxy-groups, answers
// getProxies/changeProxy, and tests a proxy by a TCP connect to its server and port.
package io.github.syvavik.libmihomo

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.yaml.snakeyaml.Yaml

object Clash {
    private class Proxy(val name: String, val type: String, val server: String, val port: Int)
    private class Group(val name: String, val type: String, val all: List<String>, var now: String)

    @Volatile private var proxies: Map<String, Proxy> = emptyMap()
    @Volatile private var groups: Map<String, Group> = emptyMap()
    private var tunFd = -1
    private var tunCallback: TunInterface? = null
    private var eventListener: InvokeInterface? = null

    var isLoaded = false
        private set

    fun load(libraryDir: String) {
        isLoaded = true
    }

    fun bridgeABI(): Int = 3

    // No packets flow, so the counters stay 0.
    val traffic: String
        get() = """{"up":0,"down":0}"""

    /** Reads <home-dir>/config.yaml; the callback gets "" on success, else the error. */
    fun quickSetup(initParams: String, setupParams: String, callback: (String?) -> Unit) {
        val error = try {
            val home = Json.parseToJsonElement(initParams).jsonObject["home-dir"]!!.jsonPrimitive.content
            val root = Yaml().load<Any?>(File(home, "config.yaml").readText()) as? Map<*, *>
            val loaded = (root?.get("proxies") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
                Proxy(it["name"].toString(), it["type"].toString(), it["server"].toString(), it["port"].toString().toIntOrNull() ?: 0)
            }
            require(loaded.isNotEmpty()) { "配置中没有代理" }
            val loadedGroups = (root?.get("proxy-groups") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map {
                val all = (it["proxies"] as? List<*>).orEmpty().map { member -> member.toString() }
                Group(it["name"].toString(), groupType(it["type"].toString()), all, all.firstOrNull().orEmpty())
            }
            // The core adds GLOBAL: every proxy, then every group.
            val global = loaded.map { it.name } + loadedGroups.map { it.name }
            proxies = loaded.associateBy { it.name }
            // Mihomo's own GLOBAL group also lists the built-in DIRECT and REJECT proxies, and its
            // getProxies reports them. This stub has neither, so here GLOBAL starts with the first
            // configured proxy.
            groups = (loadedGroups + Group("GLOBAL", "Selector", global, global.first())).associateBy { it.name }
            ""
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
        callback(error)
    }

    /** Answers {"id","method","code","data"}; code 0 is success, otherwise data holds the error. */
    fun invokeAction(payload: String, callback: (String?) -> Unit) {
        val request = Json.parseToJsonElement(payload).jsonObject
        val id = request["id"]?.jsonPrimitive?.contentOrNull
        val method = request["method"]?.jsonPrimitive?.contentOrNull
        val data = request["data"]?.jsonPrimitive?.contentOrNull
        fun reply(code: Int, result: JsonElement) = callback(
            buildJsonObject {
                put("id", id)
                put("method", method)
                put("code", code)
                put("data", result)
            }.toString()
        )
        when (method) {
            "getProxies" -> reply(0, JsonPrimitive(proxiesJson().toString()))
            "changeProxy" -> {
                val args = Json.parseToJsonElement(data.orEmpty()).jsonObject
                val error = changeProxy(
                    args["group-name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    args["proxy-name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                )
                if (error == null) reply(0, JsonPrimitive(true)) else reply(-1, JsonPrimitive(error))
            }
            "testDelay" -> {
                val args = Json.parseToJsonElement(data.orEmpty()).jsonObject
                val name = args["proxy-name"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val timeout = args["timeout"]?.jsonPrimitive?.intOrNull ?: 5_000
                // Off the caller's thread, as the native core answers.
                thread(isDaemon = true) { reply(0, JsonPrimitive(delayOf(name, timeout))) }
            }
            "closeAllConnections", "resetConnections" -> reply(0, JsonPrimitive(true))
            else -> reply(-1, JsonPrimitive("不支持的方法：$method"))
        }
    }

    fun startTUN(fd: Int, callback: TunInterface, name: String, stack: String, address: String, dns: String, mtu: Int) {
        tunFd = fd
        tunCallback = callback
    }

    fun stopTun() {
        tunFd = -1
        tunCallback = null
    }

    fun setEventListener(listener: InvokeInterface?) {
        eventListener = listener
    }

    private fun groupType(type: String): String = when (type) {
        "select" -> "Selector"
        "url-test" -> "URLTest"
        "fallback" -> "Fallback"
        "load-balance" -> "LoadBalance"
        else -> type
    }

    private fun proxiesJson(): JsonObject = buildJsonObject {
        put("proxies", buildJsonObject {
            proxies.values.forEach { proxy ->
                put(proxy.name, buildJsonObject {
                    put("name", proxy.name)
                    put("type", proxy.type)
                })
            }
            groups.values.forEach { group ->
                put(group.name, buildJsonObject {
                    put("name", group.name)
                    put("type", group.type)
                    put("all", JsonArray(group.all.map { JsonPrimitive(it) }))
                    put("now", group.now)
                })
            }
        })
    }

    /** Returns null on success, else the error. */
    private fun changeProxy(groupName: String, proxyName: String): String? {
        val group = groups[groupName] ?: return "代理组不存在：$groupName"
        if (group.type != "Selector") return "代理组不可手动选择：$groupName"
        if (proxyName !in group.all) return "代理组 $groupName 中没有 $proxyName"
        group.now = proxyName
        return null
    }

    /** Milliseconds to connect to the proxy's server:port, or -1 when it can't be reached in time. */
    private fun delayOf(name: String, timeoutMs: Int): Int {
        val proxy = proxies[name] ?: return -1
        val start = System.nanoTime()
        return try {
            // Mihomo measures delay by sending an HTTP request to a test URL through the proxy.
            // This stub only opens a TCP connection to the proxy's server and port, so a server
            // that accepts the connection but cannot relay traffic still counts as reachable.
            Socket().use { it.connect(InetSocketAddress(proxy.server, proxy.port), timeoutMs) }
            ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
        } catch (e: Exception) {
            -1
        }
    }
}
