/*
 * Tests the APK update download against a local HTTPS server. The server runs on a JDK TLS context
 * built from the test key store, and that context's socket factory is HttpsURLConnection's default
 * until each test ends; the server reads request headers, uses only the start of a Range header
 * and counts requests. The tests check that a matching SHA-256 leads to an install intent through
 * the FileProvider, that a wrong digest, plain HTTP or another host rejects, and that a leftover
 * whole part file is fetched again.
 */
package com.selrenia.facturador.printer

import android.content.Intent
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf

/**
 * updates.example points at 127.0.0.1 through the hosts file that the build hands to the JVM
 * (jdk.net.hosts.file); the server's certificate for that name is in the test key store. The server
 * uses the JDK's TLS, which fails to start under Robolectric's Conscrypt, so Conscrypt is off.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    private val host = Host()
    /**
     * Fixed 5000-byte body served as the APK; its size decides the Range answer below.
     */
    private val apk = ByteArray(5000) { (it * 7).toByte() }
    private val requests = AtomicInteger()
    /**
     * One key store gives the server its certificate and the client its trust, so the client
     * accepts the server under updates.example.
     */
    private val tls = SSLContext.getInstance("TLS", "SunJSSE").apply {
        val keys = KeyStore.getInstance("PKCS12").apply {
            UpdateJobTest::class.java.getResourceAsStream("/updates.p12").use { load(it, "changeit".toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keys) }
        init(keyManagers.keyManagers, trust.trustManagers, null)
    }
    private val server = tls.serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
    private val updates = "https://updates.example:${server.localPort}"
    /**
     * Saved before the swap, so stop can restore the JVM-wide default for later tests.
     */
    private val clientFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        Thread {
            // Serves one request per connection until stop closes the socket.
            while (!server.isClosed) {
                try {
                    server.accept().use { socket ->
                        val reader = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
                        // Headers are read up to the blank line; no request body is read.
                        val headers = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                        // A "Range: bytes=5000-" header gives from = 5000, no Range gives 0, and
                        // only an open-ended range parses.
                        val from = headers.firstOrNull { it.startsWith("Range:", true) }?.substringAfter("=")?.trimEnd('-')?.toInt() ?: 0
                        // A start at or past the end gets 416 with an empty body, as 5000 ≥ 5000
                        // does; any other start gets the whole file with 200, even when it is not
                        // 0.
                        val body = if (from >= apk.size) ByteArray(0) else apk
                        requests.incrementAndGet()
                        socket.getOutputStream().apply {
                            write("HTTP/1.1 ${if (from >= apk.size) "416 Range Not Satisfiable" else "200 OK"}\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
                            write(body)
                            flush()
                        }
                    }
                } catch (e: Exception) {
                    // accept throws once the socket is closed, and that case stays quiet.
                    if (!server.isClosed) e.printStackTrace()
                }
            }
        }.start()
    }

    @After
    fun stop() {
        server.close()
        HttpsURLConnection.setDefaultSSLSocketFactory(clientFactory)
    }

    @Test
    fun rightShaInstallsAndOtherSourcesReject() {
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        // Uppercase hex here and lowercase in the other test; both install, so the digest is
        // compared without regard to case.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
        val installed = host.call { downloadAndInstallApk("$updates/app.apk", sha, it) }
        // Shows the rejection message if the install does not resolve true.
        assertEquals(installed.message, true, installed.value)
        val install = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.selrenia.facturador.printer.fileprovider", install.data!!.authority)

        // A 64-digit digest that does not match: the file is downloaded, making the second
        // request, and then rejected.
        assertEquals("UPDATE_ERROR", host.call { downloadAndInstallApk("$updates/app.apk", "00$sha".take(64), it) }.code)
        assertEquals(2, requests.get())
        // Plain HTTP and another host reject before any request is sent, so the count stays at
        // two.
        assertEquals("UPDATE_ERROR", host.call { downloadAndInstallApk("http://updates.example/app.apk", sha, it) }.code)
        assertEquals("UPDATE_ERROR", host.call { downloadAndInstallApk("https://localhost/app.apk", sha, it) }.code)
        assertEquals(2, requests.get())
        // No install activity follows the rejected attempts.
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun wholePartLeftByAnEarlierRunIsDownloadedAgain() {
        shadowOf(host.app.packageManager).setCanRequestPackageInstalls(true)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val updatesDir = File(host.app.cacheDir, "updates").apply { mkdirs() }
        // A part file already holding the whole APK, with its digest saved beside it, as an
        // earlier run would leave them.
        File(updatesDir, "cfact-x-update.apk.part").writeBytes(apk)
        File(updatesDir, "cfact-x-update.sha256").writeText(sha)
        val installed = host.call { downloadAndInstallApk("$updates/app.apk", sha, it) }
        assertEquals(installed.message, true, installed.value)
        // Two requests reach the server although the part was whole, so the file is downloaded
        // again; a resume sent as bytes=5000- would get the 416 answer above.
        assertEquals(2, requests.get())
    }
}
