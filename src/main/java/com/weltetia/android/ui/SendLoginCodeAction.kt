/*
 * Requests an email login code for the trimmed address, which must match Android's email pattern.
 * Nothing is sent while a send or a load is already in progress. codeSending is set before the
 * repository call and cleared on both outcomes, and success also increments codeSendCount.
 */
package com.weltetia.android.ui

import android.util.Patterns

import kotlinx.coroutines.flow.update

/** Equivalent to [MainViewModel.sendLoginCode]. */
internal class SendLoginCodeAction(private val vm: MainViewModel, private val email: String) {
    suspend fun run() {
        val trimmed = email.trim()
        if (!Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()) {
            vm.show("请输入正确的邮箱地址")
            return
        }
        if (vm._state.value.codeSending || vm._state.value.loading) return
        vm._state.update { it.copy(codeSending = true) }
        runCatching { vm.repo.sendLoginCode(trimmed) }
            .onSuccess {
                vm._state.update { it.copy(codeSending = false, codeSendCount = it.codeSendCount + 1) }
                vm.show("如果邮箱已注册，验证码已发送，请在 5 分钟内使用")
            }
            .onFailure { e ->
                vm._state.update { it.copy(codeSending = false) }
                // Only a failure whose message is exactly "rate_limited" gets the rate-limit text;
                // every other error gets the generic retry message.
                vm.show(
                    when (e.message) {
                        "rate_limited" -> "操作太频繁，请稍后再试"
                        else -> "发送失败：请检查网络或稍后重试"
                    },
                )
            }
    }
}
