/*
 * Rejects the promise with code CONNECT_FAILED, putting a Spanish label in front of the given
 * message; no exception is attached.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback cuando la conexión falla
 */
internal class ConnectFailedCallback(
    private val promise: Promise,
    private val message: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("CONNECT_FAILED", "Error de conexión: $message")
    }
}
