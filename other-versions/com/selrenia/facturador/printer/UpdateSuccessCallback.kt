/*
 * Resolves the promise with the plain boolean true, the same shape that DisconnectSuccessCallback
 * returns.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback para actualización exitosa
 */
internal class UpdateSuccessCallback(
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.resolve(true)
    }
}
