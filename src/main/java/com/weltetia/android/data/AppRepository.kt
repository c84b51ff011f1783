/*
 * Coordinates the XBoard session: it picks and remembers a reachable server, logs in, refreshes
 * subscription and node data, and prepares Mihomo profile files for the app. The stored base URL
 * and auth token in SessionStore are shared state. Login fixes them, every later call reads them,
 * and dashboard or bootstrap may replace the URL. Profile files in filesDir form a second shared
 * cache. prepareMihomoProfile writes it and falls back to it, while login and logout wipe it so a
 * new session starts without an old profile.
 */
package com.weltetia.android.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

class AppRepository(
    private val context: Context,
    private val store: SessionStore,
    private val api: XBoardApi,
    private val remote: RemoteConfigRepository,
) {
    private val credentials = CredentialStore(context)

    /**
     * Candidates are pinged in order and the first that answers is used. If none answers, the
     * remembered URL is kept only if it still pings. Otherwise the first candidate is used, and
     * blank results only when both are empty.
     */
    suspend fun bootstrapBaseUrl(): String {
        val remembered = store.baseUrl()
        val candidates = remote.resolveXBoardBaseUrls()
        // First reachable candidate wins; otherwise keep the remembered URL if it still answers.
        val best = candidates.firstNotNullOfOrNull { candidate ->
            candidate.takeIf { api.ping(it) }
        } ?: when {
            remembered.isBlank() -> candidates.firstOrNull() ?: remembered
            api.ping(remembered) -> remembered
            else -> candidates.firstOrNull() ?: remembered
        }
        // The store is written only when the choice differs from the saved URL and is not blank.
        if (best.isNotBlank() && best != remembered) {
            store.saveBaseUrl(best)
        }
        return best
    }

    suspend fun baseUrl() = store.baseUrl()
    suspend fun authData() = store.authData()
    suspend fun email() = store.email()
    fun rememberedCredentials(): RememberedCredentials? = credentials.load()

    fun saveRememberedCredentials(email: String, password: String) {
        credentials.save(email, password)
    }

    fun clearRememberedCredentials() {
        credentials.clear()
    }
    suspend fun selectedNodeId() = store.selectedNodeId()
    suspend fun selectedNodeName() = store.selectedNodeName()
    suspend fun routeMode() = store.routeMode()

    suspend fun saveBaseUrl(url: String): Preferences = store.saveBaseUrl(url)
    suspend fun testServer(url: String) = api.ping(url)

    suspend fun login(url: String, email: String, password: String) {
        // Unlike the code-based flows, this saves the URL passed in, so a successful login also
        // fixes the server.
        val auth = checkNotNull(api.login(url, email, password).auth_data) { "XBoard 没有返回 auth_data" }
        store.saveBaseUrl(url)
        store.saveLogin(auth, email)
        // Dropping cached profiles stops a previous account's subscription from serving as the
        // offline fallback.
        clearProfileCache()
    }

    suspend fun sendLoginCode(email: String) {
        api.sendLoginCode(store.baseUrl(), email)
    }

    suspend fun loginWithCode(email: String, code: String) {
        val auth = checkNotNull(api.loginWithCode(store.baseUrl(), email, code).auth_data) { "没有取得登录授权" }
        store.saveLogin(auth, email)
        clearProfileCache()
        // After a code login, any remembered email and password pair is removed. A password reset
        // below does the same.
        clearRememberedCredentials()
    }

    suspend fun sendPasswordResetCode(email: String) {
        api.sendPasswordResetCode(store.baseUrl(), email)
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        api.resetPassword(store.baseUrl(), email, code, password)
        clearRememberedCredentials()
    }

    suspend fun dashboard(): Pair<SubscriptionData, List<NodeSummary>> {
        val baseUrl = store.baseUrl()
        val auth = store.authData()
        // Both checks throw IllegalArgumentException before any network call.
        require(baseUrl.isNotBlank()) { "没有可用的 XBoard 地址" }
        require(auth.isNotBlank()) { "请先登录" }
        // Cancellation is rethrown so a cancelled coroutine is not treated as a server failure.
        return runCatching { fetchFrom(auth, baseUrl) }.getOrElse { primary ->
            if (primary is CancellationException) throw primary
            // Try up to three other HTTPS entry points before giving up.
            val fallbackUrls = remote.resolveXBoardBaseUrls().filter { it.startsWith("https://") && it != baseUrl }.take(3)
            var lastError: Throwable = primary
            fallbackUrls.forEach { fallback ->
                runCatching {
                    val result = fetchFrom(auth, fallback)
                    store.saveBaseUrl(fallback)
                    // This non-local return leaves dashboard with the first fallback that works,
                    // which then becomes the stored URL. If saving throws, that counts as a failed
                    // attempt.
                    return result
                }.onFailure {
                    if (it is CancellationException) throw it
                    lastError = it
                }
            }
            // Only the last error decides this. For example, primary 500 then a fallback 401 gives
            // the re-login message.
            if ((lastError as? XBoardStatusException)?.statusCode in setOf(401, 403)) {
                throw IOException("登录状态可能已失效，请重新登录")
            }
            if ((primary as? XBoardStatusException)?.statusCode in setOf(401, 403) && fallbackUrls.isEmpty()) {
                throw IOException("登录状态可能已失效，请重新登录")
            }
            // The cause is the last failure, which is the primary error when no fallback was
            // tried.
            throw IOException("订阅刷新失败，官方入口暂时不可用；原节点已保留", lastError)
        }
    }

    /**
     * Calls run one after another, and a failure in either fails the whole fetch.
     */
    private suspend fun fetchFrom(auth: String, baseUrl: String): Pair<SubscriptionData, List<NodeSummary>> {
        val subscription = api.subscription(baseUrl, auth)
        val nodes = api.nodes(baseUrl, auth)
        return subscription to nodes
    }

    suspend fun notices(): List<NoticeData> {
        val baseUrl = store.baseUrl()
        val auth = store.authData()
        // If no session exists, the result is empty instead of an error.
        if (baseUrl.isBlank() || auth.isBlank()) return emptyList()
        return api.notices(baseUrl, auth)
    }

    private fun profileIsValid(value: String): Boolean =
        value.isNotBlank() && (value.contains("proxies:") || value.contains("proxy-providers:"))

    suspend fun prepareMihomoProfile(sub: SubscriptionData, mode: RouteMode, forProbe: Boolean = false): File {
        val cache = File(context.filesDir, "profile-cache.yaml")
        // The download is written to a temp file and renamed over the cache, with a copy used when
        // rename fails.
        val primary = runCatching {
            val profile = api.fetchMihomoProfile(store.baseUrl(), sub)
            require(profileIsValid(profile)) { "订阅不是 Mihomo/Clash 配置" }
            File(context.filesDir, "profile-cache.yaml.tmp").apply {
                writeText(profile)
                if (!renameTo(cache)) { copyTo(cache, overwrite = true); delete() }
            }
            profile
        }.recoverCatching {
            if (it is CancellationException) throw it
            // Fall back to a valid local profile that is less than a week old.
            listOf(cache, File(context.filesDir, "config.yaml"))
                .firstOrNull { it.isFile && it.length() > 0 && System.currentTimeMillis() - it.lastModified() < 7L * 86_400_000L && runCatching { profileIsValid(it.readText()) }.getOrDefault(false) }
                ?.readText() ?: throw it
        }
        val profile = primary.getOrThrow()
        val modeName = if (mode == RouteMode.GLOBAL) "global" else "rule"
        // Matches an unindented (top-level) "mode:" line and stops before any "#" comment; nested
        // keys such as plugin-opts' mode are left alone. Every match is rewritten.
        val modePattern = Regex("(?m)^mode\\s*:\\s*[^#\\r\\n]+")
        // For example, "mode: rule # x" becomes "mode: global# x", because the comment is kept. A
        // profile without a top-level mode gets one prepended.
        val withMode = if (modePattern.containsMatchIn(profile)) {
            profile.replace(modePattern, "mode: $modeName")
        } else {
            "mode: $modeName\n$profile"
        }
        // Separate names let a probe build without overwriting the VPN profile.
        val name = if (forProbe) "probe-profile.yaml" else "vpn-profile.yaml"
        val out = File(context.filesDir, name)
        val tmp = File(context.filesDir, "$name.tmp").apply { writeText(withMode) }
        if (!tmp.renameTo(out)) { tmp.copyTo(out, overwrite = true); tmp.delete() }
        return out
    }

    private fun clearProfileCache() {
        // Deleting config.yaml too leaves prepareMihomoProfile no offline fallback until a
        // download succeeds.
        listOf("profile-cache.yaml", "profile-cache.yaml.tmp", "vpn-profile.yaml", "vpn-profile.yaml.tmp", "probe-profile.yaml", "probe-profile.yaml.tmp", "config.yaml").forEach { File(context.filesDir, it).delete() }
    }

    suspend fun saveNode(node: NodeSummary): Preferences = store.saveNode(node.id, node.name)
    suspend fun saveRouteMode(mode: RouteMode): Preferences = store.saveRouteMode(mode)
    /**
     * Remembered credentials survive logout, and only the session and profiles are cleared.
     */
    suspend fun logout() {
        store.clearLogin()
        clearProfileCache()
    }
}
