/*
 * Rejects the promise with EMPTY_PDF, saying the PDF has no pages.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

internal fun BluetoothPrinterModule.RejectEmptyPdf(promise: Promise) {
    promise.reject("EMPTY_PDF", "El documento PDF no contiene páginas.")
}
