/*
 * Resolves the promise with the plain boolean true after a disconnect, not with a map.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback para desconexión exitosa
 */
internal class DisconnectSuccessCallback(
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.resolve(true)
    }
}
