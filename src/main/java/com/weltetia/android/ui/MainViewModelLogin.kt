/*
 * Signs in with email and password against the state's base URL. The loading flag is raised before
 * the request and cleared on either outcome. On success the credentials are saved or cleared per
 * the checkbox, notices load, the screen switches to Main, and then a "login" pulse and a refresh
 * run.
 */
package com.weltetia.android.ui

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loginAction(
    email: String,
    password: String,
    rememberCredentials: Boolean,
) {
        // Whitespace-only input counts as blank, so it is rejected before any trimming.
        if (email.isBlank() || password.isBlank()) {
            show("请输入邮箱和密码")
            return
        }
        // Only the email is trimmed; the password is sent and stored exactly as typed.
        val trimmedEmail = email.trim()
        _state.update { it.copy(loading = true) }
        runCatching { repo.login(_state.value.baseUrl, trimmedEmail, password) }
            .onSuccess {
                if (rememberCredentials) {
                    repo.saveRememberedCredentials(trimmedEmail, password)
                } else {
                    repo.clearRememberedCredentials()
                }
                // Fetch notices once on login; a failure leaves the list empty.
                val notices = runCatching { repo.notices() }.getOrDefault(emptyList())
                _state.update {
                    // noticeIndex becomes 0 when notices exist and null when the list is empty.
                    it.copy(
                        screen = AppScreen.Main,
                        email = trimmedEmail,
                        rememberedPassword = if (rememberCredentials) password else "",
                        rememberCredentials = rememberCredentials,
                        loading = false,
                        notices = notices,
                        noticeIndex = notices.indices.firstOrNull(),
                    )
                }
                sendWhitelistPulseAsync("login")
                refresh()
            }.onFailure { throwable ->
                _state.update { it.copy(loading = false, message = loginMessage(throwable)) }
            }
    }
