/*
 * Rejects the promise with code DISCONNECT_ERROR and attaches the exception; the exception's own
 * message is passed as is, even when it is null.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback de error en desconexión
 */
internal class DisconnectErrorCallback(
    private val promise: Promise,
    private val exception: Exception
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("DISCONNECT_ERROR", exception.message, exception)
    }
}
