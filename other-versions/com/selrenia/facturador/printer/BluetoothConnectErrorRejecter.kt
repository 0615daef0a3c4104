/*
 * A suspend block that rejects the promise with code CONNECT_ERROR, puts the exception's message
 * in the text and passes the exception itself as the cause.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class BluetoothConnectErrorRejecter(
    private val promise: Promise,
    private val error: Exception
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("CONNECT_ERROR", "Error al conectar: ${error.message}", error)
    }
}
