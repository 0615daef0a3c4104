/*
 * A suspend block that resolves the promise with a success map for a Bluetooth connection, built
 * entirely from the constructor's name and address.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope

internal class BluetoothConnectResultResolver(
    private val promise: Promise,
    private val name: String,
    private val address: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = Arguments.createMap().apply {
            putBoolean("success", true)
            // Unlike BluetoothConnectSuccessResolver, the name is fixed at construction and never
            // read from the module.
            putString("name", name)
            putString("address", address)
            putString("type", "bluetooth")
        }
        promise.resolve(result)
    }
}
