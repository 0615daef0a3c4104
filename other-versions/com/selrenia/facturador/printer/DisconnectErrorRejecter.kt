/*
 * A suspend block that rejects with DISCONNECT_ERROR and uses the exception's message, which may
 * be null, with the exception itself as the cause.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class DisconnectErrorRejecter(
    private val promise: Promise,
    private val error: Exception
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("DISCONNECT_ERROR", error.message, error)
    }
}
