/*
 * Models an update description decoded with kotlinx.serialization, where every property has a
 * default so that any key may be missing from the input.
 */
package com.weltetia.android.update

import kotlinx.serialization.Serializable

/**
 * When a key is missing, decoding uses that property's default, so a missing enabled reads as
 * false and a missing build reads as 0.
 */
@Serializable
data class UpdateManifest(
    val schema: Int = 1,
    val platform: String = "android",
    val updated_at: String? = null,
    val label: String = "Android",
    val enabled: Boolean = false,
    val version: String = "",
    val build: Int = 0,
    val force: Boolean = false,
    val minimum_version: String = "",
    val download_url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val patches: List<UpdatePatch> = emptyList(),
    val notes: List<String> = emptyList(),
    val published_at: String? = null,
)
