/*
 * Suspends on an OkHttp call, cancelling the call when the coroutine is cancelled.
 */
package com.weltetia.android.data

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun Call.awaitCancellableResponse(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        cancel()
    }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // A response arriving after cancellation has no reader, so it is closed here.
            if (!continuation.isActive) {
                response.close()
                return
            }
            // If cancellation wins the race during resume, this handler closes the response
            // instead.
            continuation.resume(response) { _, resource, _ -> resource.close() }
        }
    })
}
