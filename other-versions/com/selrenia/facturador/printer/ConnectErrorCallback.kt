/*
 * Rejects the promise with code CONNECT_ERROR and attaches the caught exception, so the JavaScript
 * side gets both its message and its cause.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback cuando hay una excepción en la conexión
 */
internal class ConnectErrorCallback(
    private val promise: Promise,
    private val exception: Exception
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the exception has no message, the template renders it as the text null.
        promise.reject("CONNECT_ERROR", "Error al conectar: ${exception.message}", exception)
    }
}
