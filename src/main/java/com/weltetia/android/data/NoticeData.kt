/*
 * Immutable notice record; createdAt is null unless a timestamp is supplied.
 */
package com.weltetia.android.data

data class NoticeData(
    val id: Long,
    val title: String,
    val content: String,
    val createdAt: Long? = null,
)
