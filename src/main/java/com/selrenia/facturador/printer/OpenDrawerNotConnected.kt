/*
 * Rejects the promise with code NOT_CONNECTED and a fixed message, attaching no exception.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class OpenDrawerNotConnected(private val promise: Promise) {
    operator fun invoke() {
        promise.reject("NOT_CONNECTED", "Impresora no conectada")
    }
}
