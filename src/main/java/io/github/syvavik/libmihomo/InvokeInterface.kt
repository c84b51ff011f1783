package io.github.syvavik.libmihomo

/**
 * Callback that receives a result string.
 */
interface InvokeInterface {
    /**
     * Called with the whole result as one string.
     */
    fun onResult(result: String)
}
