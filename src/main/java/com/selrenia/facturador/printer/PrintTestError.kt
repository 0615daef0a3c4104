/*
 * Rejects with code PRINT_TEST_ERROR and a fixed lost-connection message that ignores the
 * exception's own message, though the exception is still attached as the cause.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintTestError(
    private val promise: Promise,
    private val exception: Exception,
) {
    operator fun invoke() {
        promise.reject(
            "PRINT_TEST_ERROR",
            "La impresora perdió la conexión. Comprueba que esté encendida y vuelve a conectarla antes de repetir la prueba.",
            exception,
        )
    }
}
