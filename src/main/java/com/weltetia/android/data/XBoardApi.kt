/*
 * Wraps the XBoard panel's HTTP API for the app. It covers password and emailed-code login,
 * password reset, reading the subscription, node list and notices with an auth token, downloading
 * a Mihomo profile, and a reachability ping. Each public call switches to Dispatchers.IO, builds
 * an OkHttp request from the trimmed base URL, and, except for the profile download and the ping,
 * runs it through executeJson. executeJson turns a non-2xx reply into XBoardStatusException and
 * otherwise hands the body to a per-call parser lambda, which returns the decoded data or throws
 * IOException with the server's message or a fallback. Only the clients and the Json instance are
 * shared between calls.
 */
package com.weltetia.android.data

import com.weltetia.android.BuildConfig
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class XBoardApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Unknown keys are ignored, so extra panel fields don't break decoding; with explicitNulls
     * off, absent nullable fields read as null.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }
    /**
     * Derived from client, so it keeps the 12 s connect and 30 s read timeouts but caps each whole
     * call at 16 s. Only subscription and nodes use it; notices stays on the plain client.
     */
    private val dashboardClient = client.newBuilder()
        .callTimeout(16, TimeUnit.SECONDS)
        .build()
    private val mediaJson = "application/json; charset=utf-8".toMediaType()

    /**
     * Unlike the code-based calls, this path does not require an HTTPS base URL.
     */
    suspend fun login(baseUrl: String, email: String, password: String): LoginData = withContext(Dispatchers.IO) {
        val body = json.encodeToString(LoginRequest.serializer(), LoginRequest(email, password)).toRequestBody(mediaJson)
        val request = Request.Builder()
            .url("${clean(baseUrl)}/api/v1/passport/auth/login")
            .post(body)
            .header("Accept", "application/json")
            .build()
        executeJson(request) { raw ->
            val envelope = json.decodeFromString(ApiEnvelope.serializer(LoginData.serializer()), raw)
            // A 2xx reply without data still fails, using the server's message when it sent one.
            envelope.data ?: throw IOException(envelope.message ?: "登录失败")
        }
    }

    /**
     * The server must answer with a JSON object whose status is exactly "success". A missing
     * status counts as failure, and a non-object body makes jsonObject throw
     * IllegalArgumentException.
     */
    suspend fun sendLoginCode(baseUrl: String, email: String) = withContext(Dispatchers.IO) {
        val request = codeRequest(baseUrl, "send", mapOf("email" to email))
        executeJson(request) { raw ->
            val obj = json.parseToJsonElement(raw).jsonObject
            val status = obj["status"]?.jsonPrimitive?.contentOrNull
            if (status != "success") {
                throw IOException(obj["message"]?.jsonPrimitive?.contentOrNull ?: "验证码发送失败")
            }
        }
    }

    /**
     * Stricter than login: a reply whose data has a null or blank auth_data is also rejected, so
     * callers always get a usable token.
     */
    suspend fun loginWithCode(baseUrl: String, email: String, code: String): LoginData = withContext(Dispatchers.IO) {
        val request = codeRequest(baseUrl, "verify", mapOf("email" to email, "code" to code))
        executeJson(request) { raw ->
            val envelope = json.decodeFromString(ApiEnvelope.serializer(LoginData.serializer()), raw)
            val data = envelope.data
            if (data == null || data.auth_data.isNullOrBlank()) {
                throw IOException(envelope.message ?: "验证码不正确或已过期")
            }
            data
        }
    }

    /**
     * The HTTPS check throws IllegalArgumentException before any network traffic, so a plain http
     * base never receives the email or code. The action ("send" or "verify") becomes the last path
     * segment, and the two client headers are sent only on these requests.
     */
    private fun codeRequest(baseUrl: String, action: String, fields: Map<String, String>): Request {
        val root = clean(baseUrl)
        require(root.startsWith("https://")) { "验证码登录需要安全的 HTTPS 地址" }
        val body = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            fields,
        ).toRequestBody(mediaJson)
        return Request.Builder()
            .url("$root/api/v1/weltetia-auth/code/$action")
            .post(body)
            .header("Accept", "application/json")
            .header("User-Agent", "WelteTia-Android/${BuildConfig.VERSION_NAME}")
            .header("X-WelteTia-Client", "android")
            .build()
    }

    // Uses XBoard's native passport email-code endpoint; unlike
    // `sendLoginCode`, no WelteTia-specific headers are sent.
    suspend fun sendPasswordResetCode(baseUrl: String, email: String) = withContext(Dispatchers.IO) {
        // The HTTPS check runs before the body is built, so the email is never sent over plain
        // http.
        val root = clean(baseUrl)
        require(root.startsWith("https://")) { "找回密码必须使用 HTTPS" }
        val body = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("email" to email),
        ).toRequestBody(mediaJson)
        val request = Request.Builder()
            .url("$root/api/v1/passport/comm/sendEmailVerify")
            .post(body)
            .header("Accept", "application/json")
            .build()
        executeJson(request) { raw -> requireResetSuccess(raw) }
    }

    // Calls XBoard's `forget` endpoint with the caller's new password.
    // Succeeds only when the response explicitly says `status: success`.
    suspend fun resetPassword(baseUrl: String, email: String, emailCode: String, newPassword: String) = withContext(Dispatchers.IO) {
        val root = clean(baseUrl)
        require(root.startsWith("https://")) { "找回密码必须使用 HTTPS" }
        val body = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            mapOf("email" to email, "email_code" to emailCode, "password" to newPassword),
        ).toRequestBody(mediaJson)
        val request = Request.Builder()
            .url("$root/api/v1/passport/auth/forget")
            .post(body)
            .header("Accept", "application/json")
            .build()
        executeJson(request) { raw -> requireResetSuccess(raw) }
    }

    /**
     * Shared by both reset calls. A non-object body throws IllegalArgumentException from
     * jsonObject rather than IOException.
     */
    private fun requireResetSuccess(raw: String) {
        val obj = json.parseToJsonElement(raw).jsonObject
        if (obj["status"]?.jsonPrimitive?.contentOrNull != "success") {
            throw IOException(obj["message"]?.jsonPrimitive?.contentOrNull ?: "操作未完成")
        }
    }

    /**
     * Uses dashboardClient, so a stalled panel fails after 16 s overall.
     */
    suspend fun subscription(baseUrl: String, authData: String): SubscriptionData = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/getSubscribe", authData).build()
        executeJson(request, dashboardClient) { raw ->
            val envelope = json.decodeFromString(ApiEnvelope.serializer(SubscriptionData.serializer()), raw)
            envelope.data ?: throw IOException(envelope.message ?: "无法读取套餐信息")
        }
    }

    /**
     * A missing or non-array data field is an error. Elements that parseNode rejects are dropped
     * silently, so an empty list can mean that every node was malformed.
     */
    suspend fun nodes(baseUrl: String, authData: String): List<NodeSummary> = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/server/fetch", authData).build()
        executeJson(request, dashboardClient) { raw ->
            val obj = json.parseToJsonElement(raw).jsonObject
            val data = obj["data"] as? JsonArray ?: throw IOException(obj["message"]?.jsonPrimitive?.contentOrNull ?: "节点接口响应格式异常")
            data.mapNotNull { element -> parseNode(element) }
        }
    }

    /**
     * Unlike nodes, a missing data field yields an empty list instead of an error.
     */
    suspend fun notices(baseUrl: String, authData: String): List<NoticeData> = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/notice/fetch", authData).build()
        executeJson(request) { raw ->
            val obj = json.parseToJsonElement(raw).jsonObject
            // An item is dropped when it lacks a numeric id or when both its title and content are
            // blank. A blank title with real content gets the default title.
            val data = obj["data"] as? JsonArray ?: JsonArray(emptyList())
            data.mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val id = item["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                val title = item["title"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val content = item["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val createdAt = item["created_at"]?.jsonPrimitive?.longOrNull
                if (title.isBlank() && content.isBlank()) null
                else NoticeData(id, title.ifBlank { "WelteTia 公告" }, content, createdAt)
            }
        }
    }

    /**
     * Tries up to two URLs in order: the panel's subscribe_url, only if it is HTTPS, then the
     * token-based /s/ path. The first one whose body looks like a Mihomo config is returned.
     */
    suspend fun fetchMihomoProfile(baseUrl: String, sub: SubscriptionData): String = withContext(Dispatchers.IO) {
        val candidates = buildList {
            sub.subscribe_url?.takeIf { it.startsWith("https://") }?.let(::add)
            sub.token?.takeIf { it.isNotBlank() }?.let { add("${clean(baseUrl)}/s/$it") }
        }.distinct()
        if (candidates.isEmpty()) throw IOException("XBoard 没有返回订阅地址")

        // Built fresh on each call, with a 12 s limit per candidate on top of the inherited
        // timeouts.
        val downloadClient = client.newBuilder().callTimeout(12, TimeUnit.SECONDS).build()
        var lastError: Throwable? = null
        for (url in candidates) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "text/yaml,text/plain,*/*")
                    .header("User-Agent", "meta")
                    .build()
                // use closes the response even when the status check throws.
                val yaml = downloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw XBoardStatusException(response.code, "订阅下载失败：HTTP ${response.code}")
                    response.body?.string().orEmpty()
                }
                // A plain substring test: any body containing either key anywhere is accepted as a
                // profile.
                if (yaml.contains("proxies:") || yaml.contains("proxy-providers:")) return@withContext yaml
                throw IOException("订阅返回内容不是 Mihomo 配置")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
            }
        }
        // Reached only when every candidate failed. The cause is the last candidate's error;
        // earlier ones are lost.
        throw IOException("订阅下载失败，官方订阅地址暂不可用", lastError)
    }

    /**
     * Returns true only for a 2xx reply. Any thrown error, such as a timeout or a bad URL, yields
     * false.
     */
    suspend fun ping(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${clean(baseUrl)}/api/v1/guest/comm/config").get().build()
        runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    /**
     * The prefix check ignores case, so "bearer abc" is kept as is while "abc" becomes "Bearer
     * abc". The builder is returned so that callers finish it with build().
     */
    private fun authedRequest(url: String, authData: String): Request.Builder {
        val authorization = if (authData.startsWith("Bearer ", ignoreCase = true)) authData else "Bearer $authData"
        return Request.Builder()
            .url(url)
            .get()
            .header("Authorization", authorization)
            .header("Accept", "application/json")
            .header("User-Agent", "WelteTia/${BuildConfig.VERSION_NAME} Android")
    }

    /**
     * Returns null when the element is not an object or has no integer id; the caller then skips
     * it.
     */
    private fun parseNode(element: JsonElement): NodeSummary? {
        val obj = element as? JsonObject ?: return null
        val id = obj["id"]?.jsonPrimitive?.longOrNull ?: return null
        // For an array, string and number entries are kept, while nested objects and JSON nulls
        // are dropped. A single primitive becomes a one-item list, so "hk" becomes ["hk"].
        val tags = when (val tags = obj["tags"]) {
            is JsonArray -> tags.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(tags.contentOrNull)
            else -> emptyList()
        }
        // For example, is_online 2 is online, the string "false" is offline, and "yes" is online
        // because it is neither a boolean nor a number.
        return NodeSummary(
            id = id,
            type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "unknown",
            name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Node $id",
            rate = obj["rate"]?.jsonPrimitive?.doubleOrNull,
            tags = tags,
            // A boolean or a number (0 is offline); JSON null is offline, a missing flag online.
            online = obj["is_online"]?.jsonPrimitive?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } ?: (it !is JsonNull) } ?: true,
        )
    }

    /**
     * Blocking; callers invoke it from inside withContext(Dispatchers.IO). The body is read before
     * the status check so a server message can be shown on errors. If that body is not a JSON
     * object, the message falls back to "HTTP <code>". The parser runs before use closes the
     * response.
     */
    private fun <T> executeJson(
        request: Request,
        transport: OkHttpClient = client,
        parser: (String) -> T,
    ): T {
        transport.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val message = runCatching { json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                throw XBoardStatusException(response.code, message ?: "HTTP ${response.code}")
            }
            return parser(body)
        }
    }

    private fun clean(baseUrl: String): String = baseUrl.trim().trimEnd('/')
}
