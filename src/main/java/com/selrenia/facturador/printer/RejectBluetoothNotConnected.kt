/*
 * Rejects the promise with NOT_CONNECTED and a Bluetooth-specific not-connected message.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.RejectBluetoothNotConnected(promise: Promise) {
    promise.reject("NOT_CONNECTED", "La impresora no está conectada por Bluetooth.")
}
