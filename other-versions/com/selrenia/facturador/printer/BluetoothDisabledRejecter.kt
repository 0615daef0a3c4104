/*
 * A suspend block with a CoroutineScope receiver that rejects the given promise with error code
 * BT_DISABLED; the scope is unused.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class BluetoothDisabledRejecter(
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("BT_DISABLED", "Bluetooth no est\u00e1 activado")
    }
}
