/*
 * Resolves the promise with the constant true, taking no other input.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise

class PrintTestSuccess(private val promise: Promise) {
    operator fun invoke() {
        promise.resolve(true)
    }
}
