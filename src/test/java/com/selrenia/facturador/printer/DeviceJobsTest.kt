/*
 * Checks the module methods that need no printer: the app version read from package info, scanner
 * tones played through ToneGenerator, and local network info together with a network scan that is
 * stopped before it probes anything. Each call goes through Host, so results are promise values or
 * rejection codes read after the main looper has settled.
 */
package com.selrenia.facturador.printer

import android.media.ToneGenerator
import com.facebook.react.bridge.WritableMap
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    private val host = Host()

    @Test
    fun appVersionComesFromThePackage() {
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).apply {
            versionName = "3.4.1"
            // A version code above the Int range checks that the whole long reaches JS; it comes
            // back as a double, which is exact because the value is far below 2^53.
            longVersionCode = 5_000_000_341L
        }
        val version = host.call { getAppVersion(it) }.value as WritableMap
        assertEquals("3.4.1", version.getString("versionName"))
        assertEquals(5_000_000_341.0, version.getDouble("versionCode"), 0.0)
    }

    @Test
    fun scannerTonesTellSuccessFromFailure() {
        host.module.playScannerTone(true)
        host.module.playScannerTone(false)
        val tones = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration() }
        // True plays the ACK tone for 140 ms and false plays the NACK tone for 280 ms, in call
        // order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK to Duration.ofMillis(140), ToneGenerator.TONE_PROP_NACK to Duration.ofMillis(280)), tones)
    }

    // The scan reads this machine's interfaces; only what holds on any machine is asserted, and no
    // probe is sent: the scanner runs after stopNetworkScan, so it stops before its first host.
    @Test
    fun networkInfoAndAStoppedScan() {
        val local = NetworkPrinterUtil.findLocalNetworkInfo()
        val info = host.call { getLocalNetworkInfo(it) }.value as WritableMap
        assertEquals(local.connected, info.getBoolean("connected"))
        assertEquals(local.ipAddress, info.getString("ipAddress"))
        assertEquals(local.subnetPrefix, info.getString("subnetPrefix"))

        val started = host.call { startNetworkScan(9100, it) }
        // Without a connected network the scan rejects with WIFI_REQUIRED instead of resolving
        // true.
        assertEquals(if (local.connected) true else null, started.value)
        assertEquals(if (local.connected) null else "WIFI_REQUIRED", started.code)
        assertEquals(true, host.call { stopNetworkScan(it) }.value)

        // The scanner is run directly in a blocking scope, so it has ended before the events are
        // checked.
        runBlocking { NetworkScanner(9100, host.module).invokeWithScope(this) }
        host.idleUntil { "onNetworkScanFinished" in host.eventNames() }
        // Only the finished event may appear, so no device was reported.
        assertTrue(host.eventNames().all { it == "onNetworkScanFinished" })
    }
}
