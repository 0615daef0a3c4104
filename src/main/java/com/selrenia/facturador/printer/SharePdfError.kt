/*
 * Rejects with code SHARE_PDF_ERROR, appending the exception's message to fixed text; a null
 * message shows as the text null.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class SharePdfError(
    private val promise: Promise,
    private val exception: Exception,
) {
    operator fun invoke() {
        promise.reject("SHARE_PDF_ERROR", "Error al compartir archivo PDF: ${exception.message}", exception)
    }
}
