/*
 * Resolves the promise with true after a Bluetooth operation succeeds.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.ResolveBluetoothSuccess(promise: Promise) {
    promise.resolve(true)
}
