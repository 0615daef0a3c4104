/*
 * Opens TCP connections to network printers and finds printers by probing every host of the local
 * IPv4 subnet on one port. findLocalNetworkInfo picks a site-local IPv4 address, and scanNetwork
 * builds a three-octet prefix from it, then tries hosts 1 to 254 in parallel coroutines. Both
 * connect and scanNetwork check the port with validatePort first, and connect also cleans the host
 * with normalizeHost. The scan's callbacks may run at the same time on IO threads.
 */
package com.selrenia.facturador.printer

import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

object NetworkPrinterUtil {

    @Throws(IOException::class)
    fun connect(
        rawHost: String,
        port: Int,
        timeoutMs: Int,
        configure: ((Socket) -> Unit)?
    ): Socket {
        val host = normalizeHost(rawHost)
        val validPort = validatePort(port)
        val socket = Socket()
        // The caller's hook runs before the fixed options, so it cannot change tcpNoDelay or the
        // 10-second read timeout.
        configure?.invoke(socket)
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = 10_000
            socket.connect(InetSocketAddress(host, validPort), timeoutMs)
            return socket
        } catch (exception: Exception) {
            // The socket is closed before the exception is rethrown, so a failed connect does not
            // leave an open socket behind.
            closeQuietly(socket)
            throw exception
        }
    }

    /**
     * The result is the first site-local IPv4 address on an interface whose name contains wlan,
     * eth or en. Failing that, it is the first site-local IPv4 address on any interface that is
     * up, not loopback and not virtual. Otherwise, or on any exception, it is a disconnected
     * record with empty strings.
     */
    fun findLocalNetworkInfo(): LocalNetworkInfo {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
                ?: return LocalNetworkInfo(false, "", "", "")

            var fallback: LocalNetworkInfo? = null

            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                if (
                    !networkInterface.isUp ||
                    networkInterface.isLoopback ||
                    networkInterface.isVirtual
                ) {
                    continue
                }

                val interfaceName =
                    networkInterface.name.orEmpty().lowercase()
                val addresses =
                    networkInterface.inetAddresses

                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (
                        address !is Inet4Address ||
                        address.isLoopbackAddress
                    ) {
                        continue
                    }

                    val ip = address.hostAddress.orEmpty()
                    if (
                        ip.isBlank() ||
                        ip.contains("169.254.")
                    ) {
                        continue
                    }

                    val parts = ip.split(".")
                    if (parts.size != 4) continue
                    val subnetPrefix =
                        "${parts[0]}.${parts[1]}.${parts[2]}."
                    val info = LocalNetworkInfo(
                        true,
                        ip,
                        subnetPrefix,
                        networkInterface.name.orEmpty()
                    )

                    // The check is a substring match, so names like "wlan0", "eth0" and "en0" all
                    // count.
                    val isLikelyLocalNetwork =
                        interfaceName.contains("wlan") ||
                            interfaceName.contains("eth") ||
                            interfaceName.contains("en")

                    if (isLikelyLocalNetwork && address.isSiteLocalAddress) {
                        return info
                    }

                    if (
                        fallback == null &&
                        address.isSiteLocalAddress
                    ) {
                        // Only the first site-local address is kept as the fallback, and later
                        // ones never replace it.
                        fallback = info
                    }
                }
            }

            fallback ?: LocalNetworkInfo(
                false,
                "",
                "",
                ""
            )
        } catch (_: Exception) {
            LocalNetworkInfo(
                false,
                "",
                "",
                ""
            )
        }
    }

    fun normalizeHost(rawHost: String): String {
        val normalized = rawHost
            .trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .removePrefix("tcp://")
            .substringBefore("/")
            .trim()
        if (normalized.isEmpty()) {
            throw IllegalArgumentException(
                "Ingresa la dirección IP de la impresora de red."
            )
        }
        return normalized
    }

    suspend fun scanNetwork(
        port: Int,
        isCancelled: () -> Boolean,
        onFound: (DiscoveredNetworkPrinter) -> Unit,
        onProgress: (Int, Int) -> Unit
    ) {
        val validPort = validatePort(port)
        val networkInfo = findLocalNetworkInfo()

        if (
            !networkInfo.connected ||
            networkInfo.subnetPrefix.isBlank()
        ) {
            throw IllegalStateException(
                "Conéctate a la misma red Wi-Fi de la impresora para buscar dispositivos en red."
            )
        }

        // The shared counter counts both the skipped own address and each finished probe. Its
        // total, 254, covers last octets 1 to 254.
        val checked = AtomicInteger(0)
        val total = 254
        // All coroutines are launched at once, but the semaphore lets at most 48 probes run at a
        // time.
        val limiter = Semaphore(48)

        coroutineScope {
            for (lastOctet in 1..total) {
                // After cancellation no new hosts are launched. Coroutines already launched skip
                // their probe once they get a permit.
                if (isCancelled()) break
                val host =
                    "${networkInfo.subnetPrefix}$lastOctet"
                // The device's own address is counted toward progress but never probed.
                if (host == networkInfo.ipAddress) {
                    val current =
                        checked.incrementAndGet()
                    if (
                        current % 25 == 0 ||
                        current == total
                    ) {
                        onProgress(current, total)
                    }
                    continue
                }

                launch(Dispatchers.IO) {
                    limiter.acquire()
                    try {
                        // A cancelled probe does not add to the counter, so progress may stop
                        // short of the total.
                        if (!isCancelled()) {
                            val startedAt = System.currentTimeMillis()
                            var socket: Socket? = null
                            try {
                                socket = Socket()
                                // The only test is whether a TCP connect succeeds within 350 ms,
                                // so any host with this port open is reported as a printer.
                                socket.connect(
                                    InetSocketAddress(host, validPort),
                                    350
                                )
                                // The value is raised to at least 1, so a very fast local reply
                                // reports 1 ms rather than 0.
                                val elapsed =
                                    (System.currentTimeMillis() - startedAt).coerceAtLeast(1L)
                                if (!isCancelled()) {
                                    onFound(
                                        DiscoveredNetworkPrinter(
                                            host,
                                            validPort,
                                            "Impresora de Red ($host)",
                                            elapsed
                                        )
                                    )
                                }
                            } catch (_: Exception) {
                                // Port closed or host offline.
                            } finally {
                                socket?.let { closeQuietly(it) }
                                val current =
                                    checked.incrementAndGet()
                                // Progress is reported on every 20th check and on the last one.
                                // Coroutines finish out of order, so callbacks may arrive out of
                                // sequence.
                                if (
                                    !isCancelled() &&
                                    (
                                        current % 20 == 0 ||
                                            current == total
                                        )
                                ) {
                                    onProgress(current, total)
                                }
                            }
                        }
                    } finally {
                        limiter.release()
                    }
                }
            }
        }
    }

    /**
     * Returns the port unchanged when it is from 1 to 65535, so 0 and negative values throw.
     */
    fun validatePort(port: Int): Int {
        if (port !in 1..65535) {
            throw IllegalArgumentException(
                "El puerto de red debe estar entre 1 y 65535 (por defecto 9100)."
            )
        }
        return port
    }

    /**
     * Errors from close are ignored so they cannot hide the exception that connect rethrows.
     */
    private fun closeQuietly(socket: Socket) {
        try {
            socket.close()
        } catch (_: Exception) {
            // Ignore shutdown errors.
        }
    }
}
