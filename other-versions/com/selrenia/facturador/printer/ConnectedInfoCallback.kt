/*
 * Resolves the promise with the same map shape as a successful connect, but with a name and
 * address fixed at construction.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback para información de impresora conectada
 */
internal class ConnectedInfoCallback(
    private val promise: Promise,
    private val name: String,
    private val address: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each run builds a fresh map, so every resolve gets its own object.
        val result = Arguments.createMap()
        result.putBoolean("success", true)
        result.putString("name", name)
        result.putString("address", address)
        promise.resolve(result)
    }
}
