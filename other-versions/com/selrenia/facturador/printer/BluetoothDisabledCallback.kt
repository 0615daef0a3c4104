/*
 * Rejects a React Native promise with code BT_DISABLED when run as a suspending block with a
 * coroutine-scope receiver.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback cuando Bluetooth está desactivado
 */
internal class BluetoothDisabledCallback(
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        promise.reject("BT_DISABLED", "Bluetooth no está activado")
    }
}
