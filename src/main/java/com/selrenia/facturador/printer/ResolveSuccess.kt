/*
 * Resolves the promise with true, the module's plain success result.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.ResolveSuccess(promise: Promise) {
    promise.resolve(true)
}
