/*
 * Drives the module's Bluetooth methods under Robolectric through the shared Host, with the shadow
 * adapter standing for the phone's radio and shadow devices standing for printers and phones. Each
 * test sets adapter state first, then calls methods through host.call, which pumps the main looper
 * until the promise settles, and checks values, rejection codes and emitted events. Broadcasts go
 * through the application, so the module's registered receivers see them as they would see system
 * broadcasts.
 */
package com.selrenia.facturador.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val host = Host()
    private val adapter = (host.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * The MAC must be a valid uppercase address, or getRemoteDevice throws; the name is what the
     * module's listing and printer guess read.
     */
    private fun device(name: String, mac: String) = adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    private fun broadcast(intent: Intent) {
        host.app.sendBroadcast(intent)
        // A done that is already true skips the loop, so this is one pass of the main looper,
        // which delivers the broadcast to registered receivers.
        host.idleUntil { true }
    }

    @Test
    fun disabledAdapterRejectsUntilTheEnableRequestIsAnswered() {
        shadowOf(adapter).setEnabled(false)
        // With the adapter off, isBluetoothEnabled resolves false rather than rejecting, while
        // connect and startScan reject with BT_DISABLED.
        assertEquals(false, host.call { isBluetoothEnabled(it) }.value)
        assertEquals("BT_DISABLED", host.call { connect("00:11:22:33:44:55", it) }.code)
        assertEquals("BT_DISABLED", host.call { startScan(it) }.code)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The module starts its enable request from the resumed activity, so one is given here
        // first.
        host.context.onHostResume(activity)
        val pending = Host.Result()
        host.module.requestEnableBluetooth(pending)
        // The request is started through the main looper, so the looper is pumped until it shows
        // up; peek leaves it queued for the next line.
        host.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        // The answer below must carry this same request code back through onActivityResult.
        assertEquals(4819, started.requestCode)
        // The adapter is switched on before the OK answer is delivered, so the module finds
        // Bluetooth enabled when it handles that answer.
        shadowOf(adapter).setEnabled(true)
        host.context.onActivityResult(activity, 4819, Activity.RESULT_OK, null)
        host.idleUntil { pending.settled }
        assertEquals(true, pending.value)
        assertEquals(true, host.call { isBluetoothEnabled(it) }.value)

        // Bluetooth is off again later: the answered request no longer blocks a new one.
        shadowOf(adapter).setEnabled(false)
        val again = Host.Result()
        host.module.requestEnableBluetooth(again)
        // Waits until the new request either settles or starts another activity; a null code shows
        // that the earlier, answered request did not make it reject.
        host.idleUntil { again.settled || shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(null, again.code)
    }

    @Test
    fun bondedDevicesListPrintersFirstAndScanReportsFoundDevices() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device("Office Phone", "AA:00:00:00:00:01"), device("XP-80 Caja", "AA:00:00:00:00:02")))
        val bonded = host.call { getBondedDevices(it) }.value as WritableArray
        // The phone is given first in the set, yet the printer-named device lists first, and only
        // it is flagged as a likely printer.
        assertEquals(listOf("XP-80 Caja", "Office Phone"), (0 until bonded.size()).map { bonded.getMap(it)!!.getString("name") })
        assertEquals(true, bonded.getMap(0)!!.getBoolean("isPrinterLikely"))
        assertEquals(false, bonded.getMap(1)!!.getBoolean("isPrinterLikely"))

        // Listener counting is called as the JS emitter would call it; the events below still
        // arrive after removeListeners(1).
        host.module.addListener("onDeviceFound")
        host.module.removeListeners(1)
        assertEquals(true, host.call { startScan(it) }.value)
        val found = device("MTP-II", "AA:00:00:00:00:03")
        broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Each broadcast yields one event in order: onDeviceFound for the found device, then
        // onScanFinished.
        assertEquals(listOf("onDeviceFound", "onScanFinished"), host.eventNames())
        val event = host.events[0].second as WritableMap
        assertEquals("AA:00:00:00:00:03", event.getString("address"))
        assertEquals(true, event.getBoolean("isPrinterLikely"))

        assertEquals(true, host.call { stopScan(it) }.value)
        // After stopScan, another discovery-finished broadcast emits nothing, so the count stays
        // at two.
        broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals(2, host.events.size)
    }

    @Test
    fun connectsToABondedPrinter() {
        shadowOf(adapter).setEnabled(true)
        val printer = device("XP-58", "AA:00:00:00:00:04")
        // The bytes the module writes are read from this socket's sink, so this test shows the
        // module's connection landing on this device's shadow socket.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // A lowercase address is accepted, and the result carries it in uppercase.
        val connected = host.call { connect("aa:00:00:00:00:04", it) }.value as WritableMap
        assertEquals("XP-58", connected.getString("name"))
        assertEquals("AA:00:00:00:00:04", connected.getString("address"))
        // The first bytes sent are ESC @, the ESC/POS initialize command.
        assertEquals(listOf(0x1B, 0x40), listOf(sink.read(), sink.read()))
        assertEquals("bluetooth", (host.call { isConnected(it) }.value as WritableMap).getString("type"))
    }

    @Test
    fun cancelConnectionStopsABlockedConnect() {
        shadowOf(adapter).setEnabled(true)
        val socket = device("XP-58", "AA:00:00:00:00:05").createRfcommSocketToServiceRecord(UUID.randomUUID())
        // blockConnect holds the module's connect call inside the socket until it is unblocked,
        // which leaves time to cancel.
        shadowOf(socket).blockConnect()
        val result = Host.Result()
        host.module.connect("AA:00:00:00:00:05", result)
        // Waits until the module's attempt has reached the socket before cancelling.
        host.idleUntil { socket.isConnected }
        host.module.cancelConnection()
        shadowOf(socket).unblockConnect()
        host.idleUntil { result.settled }
        // Cancelling turns the pending connect into a BT_CONNECT_ERROR rejection and leaves no
        // connection behind.
        assertEquals("BT_CONNECT_ERROR", result.code)
        assertTrue(!(host.call { isConnected(it) }.value as WritableMap).getBoolean("connected"))
    }
}
