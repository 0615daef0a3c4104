/*
 * Resolves the promise with whether the module's adapter is enabled, and always clears
 * module.enableBluetoothPromise afterwards, even on rejection.
 */
package com.selrenia.facturador.printer

import android.app.Activity
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.delay

internal class EnableBluetoothWaiter(
    private val resultCode: Int,
    private val module: BluetoothPrinterModule,
    private val promise: Promise
) {
    suspend operator fun invoke() {
        try {
            try {
                // Only RESULT_OK triggers polling: up to 20 checks 250 ms apart, about 5 s, stopping
                // early once enabled.
                if (resultCode == Activity.RESULT_OK) {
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
