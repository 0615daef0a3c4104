/*
 * Looks up local network details via NetworkPrinterUtil, copies them into a bridge map and settles
 * the promise on the main dispatcher. It resolves with the map, or rejects through
 * NetworkInfoError when anything in the try throws.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NetworkInfoLoader(private val promise: Promise) {

    suspend operator fun invoke() {
        try {
            val info = NetworkPrinterUtil.findLocalNetworkInfo()
            val result = Arguments.createMap().apply {
                putBoolean("connected", info.connected)
                putString("ipAddress", info.ipAddress)
                putString("subnetPrefix", info.subnetPrefix)
                putString("interfaceName", info.interfaceName)
            }
            // The lookup runs on the caller's dispatcher, and only settling the promise switches
            // to Main.
            withContext(Dispatchers.Main) {
                ResolvePromiseTask(promise, result)()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                NetworkInfoError(promise, e)()
            }
        }
    }
}
