/*
 * An IOException that also exposes the status code it was thrown with.
 */
package com.weltetia.android.data

import java.io.IOException

class XBoardStatusException(val statusCode: Int, message: String) : IOException(message)
