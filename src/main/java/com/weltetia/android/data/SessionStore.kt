/*
 * Persists the session settings (server base URL, login data and email, selected node and route
 * mode) in one Preferences DataStore. Each save runs one edit transaction. Each getter takes the
 * first snapshot of the data flow, so it returns the latest committed value once and does not
 * watch for later changes.
 */
package com.weltetia.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * A single delegate per process keeps one DataStore for the "session" file, and every SessionStore
 * instance shares it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val authKey = stringPreferencesKey("auth_data")
    private val emailKey = stringPreferencesKey("email")
    private val selectedNodeIdKey = longPreferencesKey("selected_node_id")
    private val selectedNodeNameKey = stringPreferencesKey("selected_node_name")
    private val routeModeKey = stringPreferencesKey("route_mode")

    suspend fun saveBaseUrl(value: String) = context.dataStore.edit { it[baseUrlKey] = normalize(value) }
    // Both keys are written in one edit, so a reader never sees new auth data paired with an old
    // email.
    suspend fun saveLogin(authData: String, email: String) = context.dataStore.edit {
        it[authKey] = authData
        it[emailKey] = email
    }
    suspend fun saveNode(id: Long, name: String) = context.dataStore.edit {
        it[selectedNodeIdKey] = id
        it[selectedNodeNameKey] = name
    }
    suspend fun saveRouteMode(mode: RouteMode) = context.dataStore.edit { it[routeModeKey] = mode.name }
    // Only auth data and email are removed, so the base URL, node and route mode survive a logout.
    suspend fun clearLogin() = context.dataStore.edit {
        it.remove(authKey)
        it.remove(emailKey)
    }

    // Missing string values read as "" rather than null.
    suspend fun baseUrl(): String = context.dataStore.data.first()[baseUrlKey].orEmpty()
    suspend fun authData(): String = context.dataStore.data.first()[authKey].orEmpty()
    suspend fun email(): String = context.dataStore.data.first()[emailKey].orEmpty()
    // Returns null when no node was saved, so "none chosen" stays distinct from any id.
    suspend fun selectedNodeId(): Long? = context.dataStore.data.first()[selectedNodeIdKey]
    suspend fun selectedNodeName(): String = context.dataStore.data.first()[selectedNodeNameKey].orEmpty()

    // Unknown or unreadable stored values fall back to SMART.
    suspend fun routeMode(): RouteMode = runCatching {
        RouteMode.valueOf(context.dataStore.data.first()[routeModeKey] ?: RouteMode.SMART.name)
    }.getOrDefault(RouteMode.SMART)

    // For example, "  host/api// " becomes "host/api", because every trailing slash is stripped
    // after trimming.
    private fun normalize(url: String): String = url.trim().trimEnd('/')
}
