/*
 * Validates the trimmed email, then asks the repository to send a reset code, setting
 * resetCodeSending during the call and showing a message for each outcome; success also increments
 * resetCodeSendCount.
 */
package com.weltetia.android.ui

import android.util.Patterns
import kotlinx.coroutines.flow.update

/** Sends a password reset code to the given email and reports the outcome. */
suspend fun MainViewModel.sendPasswordResetCodeAction(email: String) {
    val normalizedEmail = email.trim()
    if (!Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches()) {
        show("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u90ae\u7bb1")
        return
    }
    // Ignores the request while a send or other loading is in progress, so repeated taps don't
    // send twice.
    if (_state.value.resetCodeSending || _state.value.loading) return

    _state.update { it.copy(resetCodeSending = true) }
    runCatching {
        repo.sendPasswordResetCode(normalizedEmail)
    }.onSuccess {
        _state.update {
            it.copy(resetCodeSending = false, resetCodeSendCount = it.resetCodeSendCount + 1)
        }
        show("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\uff0c\u8bf7\u67e5\u6536\u90ae\u7bb1\uff085 \u5206\u949f\u5185\u6709\u6548\uff09")
    }.onFailure { t ->
        _state.update { it.copy(resetCodeSending = false) }
        // Shows at most 90 characters of the error message, or fallback text when it is null.
        show("\u53d1\u9001\u5931\u8d25\uff1a${t.message?.take(90) ?: "\u8bf7\u7a0d\u540e\u91cd\u8bd5"}")
    }
}
