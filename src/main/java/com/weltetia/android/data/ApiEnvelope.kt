/*
 * Generic JSON response wrapper; all fields default to null, and status stays raw JSON.
 */
package com.weltetia.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiEnvelope<T>(
    val data: T? = null,
    val message: String? = null,
    val status: JsonElement? = null
)
