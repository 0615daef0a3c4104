/*
 * Resolves the promise with whether the module's adapter is enabled, and always clears
 * module.enableBluetoothPromise afterwards, even on rejection.
 */
package com.selrenia.facturador.printer

import android.bluetooth.BluetoothAdapter
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.delay

internal class EnableBluetoothWaiter(
    private val attemptLimit: Int,
    private val module: BluetoothPrinterModule,
    private val promise: Promise
) {
    suspend operator fun invoke() {
        try {
            try {
                // Only -1 triggers polling: up to 20 checks 250 ms apart, about 5 s, stopping
                // early once enabled.
                if (attemptLimit == -1) {
                    for (i in 1 until 21) {
                        if (module.bluetoothAdapter?.isEnabled == true) break
                        delay(250L)
                    }
                }
                promise.resolve(module.bluetoothAdapter?.isEnabled == true)
            } catch (e: Exception) {
                promise.reject("BT_ENABLE_ERROR", e.message, e)
            }
        } finally {
            module.enableBluetoothPromise = null
        }
    }
}
