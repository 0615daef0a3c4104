/*
 * Pins the module's pure rules with fixed inputs and outputs: how speed names are normalized and
 * which delays they give, raster thresholds and row packing, clamping of ESC/POS feed arguments,
 * and port and host checks for network printers. No host or looper is involved; each assertion
 * calls a helper directly.
 */
package com.selrenia.facturador.printer

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun speedNamesAndDelays() {
        // Names are trimmed and case is ignored, SAFE maps to compatible, null with true gives
        // balanced, and the unknown name turbo with false gives fast.
        assertEquals("fast", PrinterWriter.normalizeSpeed(" Fast ", true))
        assertEquals("compatible", PrinterWriter.normalizeSpeed("SAFE", false))
        assertEquals("balanced", PrinterWriter.normalizeSpeed(null, true))
        assertEquals("fast", PrinterWriter.normalizeSpeed("turbo", false))
        assertEquals(2142L, PrinterWriter.computeDelayMs(30_000, "balanced"))
        // A negative size still yields 1400 ms, and very large sizes give 3500 ms for fast and
        // 6500 ms for safe.
        assertEquals(1400L, PrinterWriter.computeDelayMs(-5, "balanced"))
        assertEquals(3500L, PrinterWriter.computeDelayMs(100_000, "fast"))
        assertEquals(6500L, PrinterWriter.computeDelayMs(1_000_000, "safe"))
    }

    @Test
    fun rasterThresholdsAndRowSize() {
        // Case is ignored and null uses the normal threshold of 188; light lowers it to 152 and
        // dark raises it to 212.
        assertEquals(listOf(152, 212, 188, 188), listOf("LIGHT", "dark", "normal", null).map { BitmapRasterizer.INSTANCE.thresholdForVariant(it) })
        // Ten dots wide take two bytes a row; the leftmost dot is the high bit. A grey of 200 is
        // ink only at the dark threshold.
        val bitmap = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE); setPixel(0, 0, Color.BLACK); setPixel(9, 0, Color.rgb(200, 200, 200))
        }
        // Header for a row 2 bytes wide and 1 row high, since ten dots need ceil(10 / 8) = 2
        // bytes.
        val header = EscPosCommands.INSTANCE.rasterHeader(2, 1)
        val normal = BitmapRasterizer.INSTANCE.toRasterBytes(bitmap, 10, 8, false, "normal", false)
        val dark = BitmapRasterizer.INSTANCE.toRasterBytes(bitmap, 10, 8, false, "dark", false)
        assertTrue(normal.contains(header + byteArrayOf(0x80.toByte(), 0)))
        // Dot 9 is the second dot of the second byte, bit 0x40; grey 200 lies under 212 but not
        // under 188, so only the dark variant inks it.
        assertTrue(dark.contains(header + byteArrayOf(0x80.toByte(), 0x40)))
    }

    @Test
    fun escPosArgumentsAreClamped() {
        // feedLines(0) sends nothing and 35 is capped at 20; feedDots raises 0 to 1 and caps 900
        // at 255, the top of one byte.
        assertArrayEquals(ByteArray(0), EscPosCommands.INSTANCE.feedLines(0))
        assertArrayEquals(byteArrayOf(0x1B, 'd'.code.toByte(), 20), EscPosCommands.INSTANCE.feedLines(35))
        assertArrayEquals(byteArrayOf(0x1B, 'J'.code.toByte(), 1), EscPosCommands.INSTANCE.feedDots(0))
        assertArrayEquals(byteArrayOf(0x1B, 'J'.code.toByte(), 255.toByte()), EscPosCommands.INSTANCE.feedDots(900))
    }

    @Test
    fun networkPortsAndHosts() {
        assertEquals(9100, NetworkPrinterUtil.validatePort(9100))
        // Ports outside 1 to 65535 throw, as checked at 0 and at 65536.
        assertThrows(IllegalArgumentException::class.java) { NetworkPrinterUtil.validatePort(0) }
        assertThrows(IllegalArgumentException::class.java) { NetworkPrinterUtil.validatePort(65536) }
        assertEquals("192.0.2.7:9100", NetworkPrinterUtil.normalizeHost(" tcp://192.0.2.7:9100/print "))
        // A scheme with no host after it throws.
        assertThrows(IllegalArgumentException::class.java) { NetworkPrinterUtil.normalizeHost(" https:// ") }
    }
}
