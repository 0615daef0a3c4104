/*
 * Runs NetworkPrinterUtil.scanNetwork on one port and relays its callbacks to JavaScript as module
 * events: onNetworkPrinterFound once per device and onNetworkScanProgress with scanned and total
 * counts. The scan polls the stop check, which ends it once the module's networkScanCancelled flag
 * is set or the scope is cancelled. Errors are only logged, and onNetworkScanFinished always
 * follows.
 */
package com.selrenia.facturador.printer

import android.util.Log
import com.facebook.react.bridge.Arguments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class NetworkScanner(
    private val port: Int,
    private val module: BluetoothPrinterModule,
) {
    suspend fun invokeWithScope(scope: CoroutineScope) {
        try {
            NetworkPrinterUtil.scanNetwork(
                port,
                { isScanStopped(module, scope) },
                { device ->
                    sendPrinterFound(module, device)
                },
                { scanned, total -> sendScanProgress(module, scanned, total) }
            )
        } catch (e: Exception) {
            // The error is swallowed, so the caller's coroutine does not fail; a cancellation
            // exception thrown inside the scan is also caught here.
            Log.w(module.TAG, "Network scan ended with error: ${e.message}")
        } finally {
            // This sits in finally so listeners learn that the scan ended whether it completed,
            // failed or was stopped, and it is sent with no payload.
            module.sendEvent("onNetworkScanFinished", null)
        }
    }

    // Returns true when the scan should stop: cancelled by the module or the scope is no longer active.
    private fun isScanStopped(module: BluetoothPrinterModule, scope: CoroutineScope): Boolean =
        module.networkScanCancelled || !scope.isActive

    private fun sendPrinterFound(module: BluetoothPrinterModule, device: DiscoveredNetworkPrinter) {
        val params = Arguments.createMap().apply {
            putString("host", device.host)
            putInt("port", device.port)
            // Joins host and port into one host:port string.
            putString("address", "${device.host}:${device.port}")
            putString("name", device.name)
            putDouble("latencyMs", device.latencyMs.toDouble())
        }
        module.sendEvent("onNetworkPrinterFound", params)
    }

    private fun sendScanProgress(module: BluetoothPrinterModule, scanned: Int, total: Int) {
        val params = Arguments.createMap().apply {
            putInt("scanned", scanned)
            putInt("total", total)
        }
        module.sendEvent("onNetworkScanProgress", params)
    }
}
