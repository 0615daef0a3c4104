/*
 * Rejects with code NOT_CONNECTED and a fixed message, with no exception attached.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintPdfNotConnected(private val promise: Promise) {
    operator fun invoke() {
        promise.reject("NOT_CONNECTED", "La impresora no está conectada.")
    }
}
