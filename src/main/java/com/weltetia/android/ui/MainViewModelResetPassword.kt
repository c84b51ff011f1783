/*
 * Validates the reset form, calls the repository and writes the outcome into the shared state. The
 * loading flag is set before the call and cleared on both success and failure.
 */
package com.weltetia.android.ui

import android.util.Patterns
import kotlinx.coroutines.flow.update

/** 通过邮箱验证码找回并重置面板登录密码。 */
internal suspend fun MainViewModel.resetPasswordAction(emailInput: String, codeInput: String, newPassword: String, confirmPassword: String) {
    val email = emailInput.trim()
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || !codeInput.matches(Regex("[0-9]{6}"))) return show("请输入正确邮箱和 6 位验证码")
    if (newPassword.length < 8) return show("新密码至少需要 8 位")
    if (newPassword != confirmPassword) return show("两次新密码输入不一致")
    // Ignores the request without a message while another request or a code send is running, but
    // only after the input checks have shown their messages.
    if (_state.value.loading || _state.value.resetCodeSending) return
    _state.update { it.copy(loading = true) }
    runCatching { repo.resetPassword(email, codeInput, newPassword) }
        .onSuccess {
            _state.update { current ->
                current.copy(
                    loading = false,
                    email = email,
                    rememberedPassword = "",
                    passwordVisible = false,
                    passwordResetCount = current.passwordResetCount + 1,
                )
            }
            show("密码修改成功，请使用新密码登录")
        }
        .onFailure { error ->
            _state.update { it.copy(loading = false) }
            // A null error message falls back to the fixed text, and longer messages are cut to 90
            // characters.
            show("找回密码失败：${error.message?.take(90) ?: "验证码错误或已过期"}")
        }
}
