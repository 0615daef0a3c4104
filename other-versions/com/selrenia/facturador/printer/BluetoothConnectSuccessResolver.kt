/*
 * A suspend block that resolves the promise with a map describing a successful Bluetooth
 * connection, with the name taken from the module's state when run.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class BluetoothConnectSuccessResolver(
    private val promise: Promise,
    private val module: BluetoothPrinterModule,
    private val address: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = Arguments.createMap().apply {
            putBoolean("success", true)
            // Reads module.activeName when the block runs and falls back to a fixed name if it is
            // null; the address always comes from the constructor.
            putString("name", module.activeName ?: "Impresora")
            putString("address", address)
            putString("type", "bluetooth")
        }
        promise.resolve(result)
    }
}
