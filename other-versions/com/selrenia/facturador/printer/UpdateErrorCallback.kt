/*
 * Rejects the promise with code UPDATE_ERROR and attaches the exception; its message is used when
 * non-null, otherwise a fixed Spanish fallback.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback de error en actualización
 */
internal class UpdateErrorCallback(
    private val promise: Promise,
    private val exception: Exception
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("UPDATE_ERROR", exception.message ?: "No se pudo instalar la actualización", exception)
    }
}
