/*
 * Resolves the given promise with the given map when invoked.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class ResolvePromiseTask(
    private val promise: Promise,
    private val map: WritableMap
) {
    suspend operator fun invoke() {
        promise.resolve(map)
    }
}
