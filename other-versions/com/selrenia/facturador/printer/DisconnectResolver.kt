/*
 * A suspend block that resolves the promise with true to report that a disconnect finished.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class DisconnectResolver(
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.resolve(true)
    }
}
