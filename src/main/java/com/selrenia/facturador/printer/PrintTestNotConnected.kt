/*
 * Rejects with code NOT_CONNECTED and a fixed prompt to connect first, with no exception attached.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintTestNotConnected(private val promise: Promise) {
    operator fun invoke() {
        promise.reject("NOT_CONNECTED", "No hay impresora conectada. Conéctala primero.")
    }
}
