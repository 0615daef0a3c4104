/*
 * Resolves the promise with a map holding success, name and address once a connection is made.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

/**
 * Callback cuando la conexión es exitosa
 */
internal class ConnectSuccessCallback(
    private val promise: Promise,
    private val module: BluetoothPrinterModule,
    private val address: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = Arguments.createMap()
        result.putBoolean("success", true)
        // The name is read from the module when the block runs, not when it is built, and falls
        // back to Impresora when null.
        result.putString("name", module.activeName ?: "Impresora")
        result.putString("address", address)
        promise.resolve(result)
    }
}
