/*
 * Normalizes the panel URL and tests that the server can be reached. Only then does it save the
 * URL and move to the login screen, and loading clears on both outcomes.
 */
package com.weltetia.android.ui

import kotlinx.coroutines.flow.update

/** 校验并保存面板地址，成功后切换到登录页。 */
internal suspend fun MainViewModel.saveServerAction(url: String) {
    val clean = url.trim().trimEnd('/')
    if (!clean.startsWith("https://") && !clean.startsWith("http://")) return show("请输入完整面板地址")
    _state.update { it.copy(loading = true) }
    if (!repo.testServer(clean)) {
        _state.update { it.copy(loading = false, message = "无法连接 XBoard") }
        return
    }
    repo.saveBaseUrl(clean)
    _state.update { it.copy(loading = false, screen = AppScreen.Login, baseUrl = clean) }
}
