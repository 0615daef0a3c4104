/*
 * Rejects the promise with NOT_CONNECTED and a generic printer-not-connected message.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.RejectNotConnected(promise: Promise) {
    promise.reject("NOT_CONNECTED", "Impresora no conectada")
}
