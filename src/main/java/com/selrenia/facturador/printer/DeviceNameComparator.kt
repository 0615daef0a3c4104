/*
 * Orders Bluetooth devices by a wrapped comparator.
 */
package com.selrenia.facturador.printer

import android.bluetooth.BluetoothDevice
import java.util.Comparator

/** Desempate por nombre cuando el comparador base devuelve empate. */
class DeviceNameComparator(
    private val comparator: Comparator<BluetoothDevice>
) : Comparator<BluetoothDevice> {
    override fun compare(a: BluetoothDevice, b: BluetoothDevice): Int {
        val priority = comparator.compare(a, b)
        if (priority != 0) return priority
        // Names compare lowercased; a missing name counts as "zzz", placing it after most named
        // devices.
        return (a.name?.lowercase() ?: "zzz").compareTo(b.name?.lowercase() ?: "zzz")
    }
}
