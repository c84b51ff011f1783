package com.weltetia.android.update

// 安装尝试的结果
sealed interface InstallResult {

    // 安装已开始
    data object Started : InstallResult

    // 需要用户授予安装未知来源应用的权限
    data object NeedUnknownSourcesPermission : InstallResult

    // 失败
    data class Failed(val message: String) : InstallResult
}
