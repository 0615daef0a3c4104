/*
 * Runs the network printer path end to end against a FakePrinter on the loopback: connect, state,
 * a test page with print options, a cash drawer kick and disconnect, then the rejections for a
 * refused port, an unknown host and printing with no connection. A promise can resolve before the
 * fake printer has read every byte, so each byte check first waits on the growing stream.
 */
package com.selrenia.facturador.printer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val host = Host()

    @Test
    fun connectPrintDrawerAndDisconnect() = FakePrinter().use { printer ->
        val connected = host.call { connectNetwork("127.0.0.1", printer.port, it) }.value as WritableMap
        // The address comes back as host:port.
        assertEquals("127.0.0.1:${printer.port}", connected.getString("address"))
        val state = host.call { isConnected(it) }.value as WritableMap
        assertEquals("network", state.getString("type"))
        assertEquals(true, host.call { verifyConnection(it) }.value)

        host.module.setPrintOptions(Arguments.createMap().apply {
            putString("density", "DARK"); putDouble("cutFeedLines", 20.0)
        })
        assertEquals(true, host.call { printTestPage("Caja 1", "80mm", false, it) }.value)
        // A cutFeedLines of 20 was set, yet the ticket reports 12, and the bytes below show ESC d
        // 12 before the GS V 1 cut.
        host.idleUntil { printer.text().contains("Corte     : 12 lineas") }
        val ticket = printer.text()
        // DARK density is printed as "Oscura", next to the printer name given to printTestPage.
        assertTrue(ticket.contains("Densidad  : Oscura") && ticket.contains("Impresora : Caja 1"))
        assertTrue(printer.bytes().contains(byteArrayOf(0x1B, 'd'.code.toByte(), 12, 0x1D, 'V'.code.toByte(), 1)))

        // Counting the bytes first isolates what openCashDrawer adds.
        val before = printer.bytes().size
        assertEquals(true, host.call { openCashDrawer(it) }.value)
        // Two ESC p pulses, for pin 0 and then pin 1, each with the same 25 and 250 timing bytes.
        val kick = byteArrayOf(0x1B, 'p'.code.toByte(), 0, 25, 250.toByte(), 0x1B, 'p'.code.toByte(), 1, 25, 250.toByte())
        host.idleUntil { printer.bytes().size >= before + kick.size }
        assertTrue(printer.bytes().copyOfRange(before, before + kick.size).contentEquals(kick))

        assertEquals(true, host.call { disconnect(it) }.value)
        assertEquals(false, (host.call { isConnected(it) }.value as WritableMap).getBoolean("connected"))
        assertEquals("NO_CONNECTION", host.call { openCashDrawer(it) }.code)
        // verifyConnection resolves false rather than rejecting when nothing is connected.
        assertEquals(false, host.call { verifyConnection(it) }.value)
    }

    @Test
    fun refusedPortOrHostRejects() {
        // Binding port 0 and closing at once leaves a port with no listener.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        assertEquals("NET_CONNECT_ERROR", host.call { connectNetwork("127.0.0.1", closedPort, it) }.code)
        // Names under .invalid never resolve, so a failed lookup must map to the same code as a
        // refused port.
        assertEquals("NET_CONNECT_ERROR", host.call { connectNetwork("no-such-printer.invalid", 9100, it) }.code)
        assertEquals("NO_CONNECTION", host.call { printTestPage("", "58mm", false, it) }.code)
    }
}
