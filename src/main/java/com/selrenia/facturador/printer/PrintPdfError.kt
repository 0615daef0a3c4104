/*
 * Rejects with code PRINT_PDF_ERROR, appending the exception's message to fixed text; a null
 * message shows as the text null.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintPdfError(
    private val promise: Promise,
    private val exception: Exception,
) {
    operator fun invoke() {
        promise.reject("PRINT_PDF_ERROR", "Error al imprimir PDF directo: ${exception.message}", exception)
    }
}
