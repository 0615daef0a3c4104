/*
 * Settles the promise by resolving it with the constant true, nothing else.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintPdfSuccess(private val promise: Promise) {
    operator fun invoke() {
        promise.resolve(true)
    }
}
