package com.weltetia.android.ui

import java.io.File

/** 让 mihomo 加载指定的 profile 文件。 */
internal suspend fun MainViewModel.setupProfile(profile: File) {
    // The absolute path is passed so the result does not depend on the working directory.
    mihomo.setup(profile.absolutePath)
}
