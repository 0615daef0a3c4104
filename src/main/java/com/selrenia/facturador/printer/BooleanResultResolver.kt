/*
 * Resolves the promise with whichever Boolean was given at construction, true or false.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class BooleanResultResolver(
    private val promise: Promise,
    private val value: Boolean,
) {
    operator fun invoke() {
        promise.resolve(value)
    }
}
