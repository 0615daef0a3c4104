/*
 * Rejects the promise with code DRAWER_ERROR, forwarding the exception's own message and the
 * exception as cause.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class OpenDrawerError(
    private val promise: Promise,
    private val exception: Exception,
) {
    operator fun invoke() {
        promise.reject("DRAWER_ERROR", exception.message, exception)
    }
}
