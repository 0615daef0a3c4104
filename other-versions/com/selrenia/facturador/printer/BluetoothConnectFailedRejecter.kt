/*
 * A suspend block that rejects the promise with code CONNECT_FAILED and a message that ends with
 * the caller-supplied detail text.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class BluetoothConnectFailedRejecter(
    private val promise: Promise,
    private val detail: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("CONNECT_FAILED", "Error de conexi\u00f3n Bluetooth: $detail")
    }
}
