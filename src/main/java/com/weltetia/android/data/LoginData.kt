package com.weltetia.android.data

import kotlinx.serialization.Serializable

/**
 * The panel's login reply; only the token is read.
 */
@Serializable
data class LoginData(
    val auth_data: String? = null,
)

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
