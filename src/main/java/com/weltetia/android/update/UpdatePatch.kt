/*
 * Holds one serializable patch record that takes a build number from from_build to to_build, with
 * its download url, checksum, size and format.
 */
package com.weltetia.android.update

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization decodes entries that leave out keys, and
 * format then becomes bsdiff43.
 */
@Serializable
data class UpdatePatch(
    val from_build: Int = 0,
    val to_build: Int = 0,
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val format: String = "bsdiff43",
    val compression: String = "",
)
