/*
 * Signs in with an email and a six-digit code and never remembers credentials. Input is checked
 * first, and a pending request blocks a new one. On success notices load and the screen switches
 * to Main, followed by a "login_code" pulse and a refresh.
 */
package com.weltetia.android.ui

import android.util.Patterns
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loginWithCodeAction(
    email: String,
    code: String,
) {
        val trimmedEmail = email.trim()
        // The code must be exactly six ASCII digits, so "12345" or "12a456" fail here.
        if (!Patterns.EMAIL_ADDRESS.matcher(trimmedEmail).matches() ||
            !code.matches(Regex("[0-9]{6}"))
        ) {
            show("请输入邮箱及 6 位验证码")
            return
        }
        // This check comes after validation, so bad input still shows a message while a request is
        // pending.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true) }
        runCatching {
            repo.loginWithCode(trimmedEmail, code)
        }.onSuccess {
            val notices = runCatching { repo.notices() }.getOrDefault(emptyList())
            _state.update {
                it.copy(
                    screen = AppScreen.Main,
                    email = trimmedEmail,
                    rememberedPassword = "",
                    rememberCredentials = false,
                    loading = false,
                    notices = notices,
                    noticeIndex = notices.indices.firstOrNull(),
                )
            }
            sendWhitelistPulseAsync("login_code")
            refresh()
        }.onFailure { throwable ->
            _state.update { it.copy(loading = false) }
            // Known error strings map to specific messages; any other or null message gets the
            // generic text.
            show(
                when (throwable.message) {
                    "invalid_or_expired_code" -> "验证码错误或已过期，请重新获取"
                    "rate_limited" -> "尝试次数过多，请稍后再试"
                    else -> "验证码登录失败，请检查网络或稍后再试"
                },
            )
        }
    }
