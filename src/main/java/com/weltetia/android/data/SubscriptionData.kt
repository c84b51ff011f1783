/*
 * Holds one subscription record decoded by kotlinx.serialization, with property names matching the
 * snake_case JSON keys.
 */
package com.weltetia.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Each property has a default, so absent keys decode to null or 0; plan stays a raw JsonElement,
 * accepting any JSON shape.
 */
@Serializable
data class SubscriptionData(
    val plan_id: Long? = null,
    val token: String? = null,
    val expired_at: Long? = null,
    val u: Long = 0,
    val d: Long = 0,
    val transfer_enable: Long = 0,
    val email: String? = null,
    val uuid: String? = null,
    val device_limit: Int? = null,
    val speed_limit: Int? = null,
    val next_reset_at: Long? = null,
    val subscribe_url: String? = null,
    val plan: JsonElement? = null,
    val reset_day: Int? = null
)
