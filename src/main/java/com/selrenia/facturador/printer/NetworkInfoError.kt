/*
 * Rejects the promise with code NETWORK_INFO_ERROR, passing the exception's message and the
 * exception itself.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class NetworkInfoError(
    private val promise: Promise,
    private val exception: Exception,
) {
    operator fun invoke() {
        promise.reject("NETWORK_INFO_ERROR", exception.message, exception)
    }
}
