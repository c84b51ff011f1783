/*
 * Gathers candidate base URLs by fetching two JSON config documents and pulling URL strings out of
 * each. A document contributes its Domain and SubDomain fields plus an api field, which may be one
 * string or an array. Each api entry may be a plain URL or Base64 text. A failed source
 * contributes nothing, and the merged list is normalised and deduplicated.
 */
package com.weltetia.android.data

import android.util.Base64
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

class RemoteConfigRepository(
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Blocking OkHttp calls run on the IO dispatcher. The first source's URLs precede the
     * second's, and distinct keeps the first occurrence.
     */
    suspend fun resolveXBoardBaseUrls(): List<String> = withContext(Dispatchers.IO) {
        val result = mutableListOf<String>()
        result += fetchConfig("https://config-a.example/RemoteConfig.json")
        result += fetchConfig("https://update.example/api/android-client.json")

        result
            .map { it.trim().trimEnd('/') }
            .filter { it.startsWith("https://") || it.startsWith("http://") }
            .distinct()
    }

    private fun fetchConfig(url: String): List<String> {
        return runCatching {
            val request = Request.Builder().url(url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body?.string().orEmpty()
                // Throws if the body is not a JSON object, and runCatching turns that into an
                // empty list.
                val root = json.parseToJsonElement(body).jsonObject
                val urls = mutableListOf<String>()

                urls.addPrimitiveUrl(root, "Domain")
                urls.addPrimitiveUrl(root, "SubDomain")

                when (val api = root["api"]) {
                    is JsonArray -> api.forEach { element ->
                        (element as? JsonPrimitive)?.contentOrNull?.let { value -> addDecodedOrPlain(urls, value) }
                    }
                    is JsonPrimitive -> api.contentOrNull?.let { value -> addDecodedOrPlain(urls, value) }
                    else -> Unit
                }
                urls
            }
        }.getOrDefault(emptyList())
    }

    private fun MutableList<String>.addPrimitiveUrl(root: JsonObject, key: String) {
        val value = (root[key] as? JsonPrimitive)?.contentOrNull?.trim() ?: return
        if (value.startsWith("https://") || value.startsWith("http://")) {
            add(value)
        }
    }

    // Entries are either plain URLs or Base64-encoded URLs.
    private fun addDecodedOrPlain(urls: MutableList<String>, value: String) {
        val raw = value.trim()
        if (raw.startsWith("https://") || raw.startsWith("http://")) {
            urls += raw
            return
        }
        // Invalid Base64 gives null, so the entry is dropped. Decoded text must still start with a
        // scheme.
        val decoded = runCatching {
            String(Base64.decode(raw, Base64.DEFAULT), Charsets.UTF_8).trim()
        }.getOrNull()
        if (decoded != null && (decoded.startsWith("https://") || decoded.startsWith("http://"))) {
            urls += decoded
        }
    }
}
