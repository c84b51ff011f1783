/*
 * Immutable value record describing one node; rate may be null.
 */
package com.weltetia.android.data

data class NodeSummary(
    val id: Long,
    val type: String,
    val name: String,
    val rate: Double?,
    val tags: List<String>,
    val online: Boolean,
)
