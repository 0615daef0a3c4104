/*
 * Opens, or reuses, a TCP connection to a network printer and settles a React Native promise with
 * the result. The block normalizes the host and clamps the port, then either resolves right away
 * for a live socket to the same address or disconnects and opens a new socket with a 4000 ms
 * timeout. Connection state lives on the shared BluetoothPrinterModule: the pending socket during
 * connect, then the active socket, type, address and name. The module's connectionCancelled flag
 * is checked before and after connecting. The promise is always settled inside
 * withContext(Dispatchers.Main), and every failure ends in one reject with a message picked by the
 * cancel flag.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class NetworkConnectCoroutine(
    private val host: String,
    private val requestedPort: Int,
    private val module: BluetoothPrinterModule,
    private val promise: Promise
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Starts as the trimmed input so the error message still has a host if normalizeHost
        // throws.
        var normalizedHost = host.trim()
        // Out-of-range ports fall back to 9100
        val port = if (requestedPort in 1..65535) requestedPort else 9100
        // The try is an expression: both success paths return from invoke, so only a thrown
        // exception falls through, with that exception stored in connectError.
        val connectError = try {
            normalizedHost = NetworkPrinterUtil.normalizeHost(host)
            NetworkPrinterUtil.validatePort(port)
            val address = "$normalizedHost:$port"
            // Reuse the current socket when already connected to the same printer
            if (module.activeConnectionType == "network") {
                val currentSocket = module.activeNetworkSocket
                if (currentSocket != null &&
                    currentSocket.isConnected &&
                    !currentSocket.isClosed &&
                    module.activeAddress.equals(address, ignoreCase = true)
                ) {
                    withContext<Unit>(Dispatchers.Main) {
                        val result = Arguments.createMap().apply {
                            putBoolean("success", true)
                            putString("name", module.activeName ?: "Red $address")
                            putString("address", address)
                            putString("host", normalizedHost)
                            putInt("port", port)
                            putString("type", "network")
                        }
                        promise.resolve(result)
                    }
                    // Returning here skips disconnectInternal, so the existing socket stays open.
                    return
                }
            }
            module.disconnectInternal()
            // Checked after disconnecting, so a cancel set before this point stops the attempt
            // before any socket is opened.
            if (module.connectionCancelled) {
                throw Exception("Conexi\u00f3n cancelada")
            }
            // configure exposes the socket through pendingNetworkSocket while the connect is
            // still running; the field is cleared after success here and on the failure path
            // below.
            val socket = NetworkPrinterUtil.connect(
                rawHost = normalizedHost,
                port = port,
                timeoutMs = 4000,
                configure = { socketInFlight ->
                    module.pendingNetworkSocket = socketInFlight
                }
            )
            module.pendingNetworkSocket = null
            // A cancel that arrives during the connect closes the new socket without storing it;
            // errors from close are ignored, so the cancel exception is what reaches the catch.
            if (module.connectionCancelled) {
                try {
                    socket.close()
                } catch (closeError: Exception) {
                }
                throw Exception("Conexi\u00f3n cancelada")
            }
            // Active state is set before the init write, so a failed write calls
            // disconnectInternal and then rethrows to the outer catch.
            module.activeNetworkSocket = socket
            module.activeConnectionType = "network"
            module.activeAddress = address
            module.activeName = "Impresora Red ($normalizedHost)"
            // Send the printer initialisation command
            try {
                val outputStream = socket.getOutputStream()
                outputStream.write(PrinterCommands.getInit())
                outputStream.flush()
            } catch (e: Exception) {
                module.disconnectInternal()
                throw e
            }
            withContext<Unit>(Dispatchers.Main) {
                val result = Arguments.createMap().apply {
                    putBoolean("success", true)
                    putString("name", module.activeName)
                    putString("address", address)
                    putString("host", normalizedHost)
                    putInt("port", port)
                    putString("type", "network")
                }
                promise.resolve(result)
            }
            return
        } catch (e: Exception) {
            e
        }
        module.pendingNetworkSocket = null
        // A cancelled attempt always reports the fixed cancel text; otherwise friendlyNetworkError
        // builds the message from host, port and the caught exception.
        val errorMessage = if (!module.connectionCancelled) {
            module.friendlyNetworkError(normalizedHost, port, connectError)
        } else {
            "Conexi\u00f3n cancelada"
        }
        // The original exception is passed as the cause.
        withContext<Unit>(Dispatchers.Main) {
            promise.reject("NETWORK_CONNECT_ERROR", errorMessage, connectError)
        }
    }
}
