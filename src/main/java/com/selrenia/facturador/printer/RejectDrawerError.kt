/*
 * Rejects the promise with DRAWER_ERROR, passing the exception's message and the exception itself.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.RejectDrawerError(
    promise: Promise,
    e: Exception,
) {
    promise.reject("DRAWER_ERROR", e.message, e)
}
