package com.weltetia.android.ui

import com.weltetia.android.data.WhitelistPulse

/** Sends the "preconnect" whitelist pulse. */
suspend fun MainViewModel.preconnect(): WhitelistPulse.Result =
    whitelistPulse.send("preconnect")
