package io.github.syvavik.libmihomo

/**
 * Callbacks provided by the host app for socket protection and process resolution.
 */
interface TunInterface {
    /**
     * Protect the given socket fd.
     */
    fun protect(fd: Int)

    /**
     * Resolve the process owning a connection.
     * @param protocol Protocol number
     * @param source   Source address
     * @param target   Target address
     * @param uid      User id
     */
    fun resolverProcess(protocol: Int, source: String, target: String, uid: Int): String
}
