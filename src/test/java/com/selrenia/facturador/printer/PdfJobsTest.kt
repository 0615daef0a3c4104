/*
 * Tests PDF printing and sharing against a local HTTP server and a FakePrinter. A JDK HttpServer
 * on the loopback serves bytes from the files map by request path, answers 404 for any other path
 * and counts every request in hits, while pdf builds documents of drawn pages with Android's
 * PdfDocument. Each test connects to the fake printer first, then checks downloads, progress
 * events, raster bytes and the shared file.
 */
package com.selrenia.facturador.printer

import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfJobsTest {
    private val host = Host()
    private val hits = AtomicInteger()
    private val files = mutableMapOf<String, ByteArray>()
    /**
     * Port 0 picks a free port, and base is built from the port actually bound.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { serve(this); start() }
    private val base = "http://127.0.0.1:${http.address.port}"

    private fun serve(server: HttpServer) = server.createContext("/") { exchange ->
        hits.incrementAndGet()
        val body = files[exchange.requestURI.path]
        // A length of -1 sends the 404 with no body; otherwise Content-Length is the exact file
        // size.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    @After fun stop() = http.stop(0)

    private fun pdf(pages: Int): ByteArray {
        val document = PdfDocument()
        repeat(pages) { n ->
            val page = document.startPage(PdfDocument.PageInfo.Builder(200, 100, n + 1).create())
            page.canvas.drawRect(20f, 20f, 180f, 80f, Paint())
            document.finishPage(page)
        }
        return ByteArrayOutputStream().also { document.writeTo(it); document.close() }.toByteArray()
    }

    @Test
    fun prefetchThenPrintSendsRasterToPrinter() = FakePrinter().use { printer ->
        files["/doc.pdf"] = pdf(1)
        host.call { connectNetwork("127.0.0.1", printer.port, it) }
        // Prefetch runs in the background, so the test waits for its single request before
        // printing.
        host.module.prefetchPdf("$base/doc.pdf", "58mm", false, true)
        host.idleUntil { hits.get() == 1 }
        assertEquals(true, host.call { printPdf("$base/doc.pdf", "58mm", false, it) }.value)
        // Still one request after printing, so printPdf used the prefetched download.
        assertEquals(1, hits.get())
        assertEquals(listOf("downloading", "rendering", "sending"),
            host.events.filter { it.first == "onPrintProgress" }.map { (it.second as com.facebook.react.bridge.WritableMap).getString("phase") })
        // Bytes may arrive after the promise resolves, so the test waits for the GS V 1 cut that
        // ends the job.
        host.idleUntil { printer.bytes().contains(byteArrayOf(0x1D, 'V'.code.toByte(), 1)) }
        val bytes = printer.bytes()
        // 384 dots a row on 58 mm paper, and the drawn rectangle comes out as full ink bytes.
        assertTrue(bytes.contains(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0)))
        // Eight 0xFF bytes are 64 inked dots in a row.
        assertTrue(bytes.contains(ByteArray(8) { -1 }))
    }

    @Test
    fun emptyPdfRejectsAndSharePdfOffersTheFile() = FakePrinter().use { printer ->
        files["/empty.pdf"] = pdf(0)
        host.call { connectNetwork("127.0.0.1", printer.port, it) }
        val empty = host.call { printPdf("$base/empty.pdf", "80mm", false, it) }
        assertEquals("PRINT_ERROR", empty.code)
        // A PDF with no pages rejects with PRINT_ERROR and exactly this message.
        assertEquals("El documento PDF no contiene páginas.", empty.message)

        files["/f.pdf"] = pdf(1)
        assertEquals(true, host.call { sharePdf("$base/f.pdf", "F 001/2", "Factura", it) }.value)
        // The started intent wraps the send intent in EXTRA_INTENT, and its stream is a
        // FileProvider URI with the module's authority.
        val send = shadowOf(host.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.selrenia.facturador.printer.fileprovider", uri.authority)
        // The name "F 001/2" becomes F_001_2.pdf, with the space and the slash turned into
        // underscores, and the file holds the served bytes unchanged.
        assertTrue(File(host.app.cacheDir, "comprobantes/F_001_2.pdf").readBytes().contentEquals(files["/f.pdf"]))
        // A 404 on the download rejects with SHARE_ERROR.
        assertEquals("SHARE_ERROR", host.call { sharePdf("$base/missing.pdf", "x", "", it) }.code)
    }
}
