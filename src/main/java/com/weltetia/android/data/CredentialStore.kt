package com.weltetia.android.data

import android.content.Context

data class RememberedCredentials(
    val email: String,
    val password: String,
)

/**
 * "Remember me" e-mail and password, kept in the app's private preferences; load gives null when
 * nothing is saved.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun load(): RememberedCredentials? {
        val password = prefs.getString("password", null) ?: return null
        return RememberedCredentials(prefs.getString("email", null).orEmpty(), password)
    }

    fun save(email: String, password: String) {
        prefs.edit().putString("email", email).putString("password", password).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
