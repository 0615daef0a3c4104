package com.selrenia.facturador.printer

import android.Manifest
import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: the context, the module as the package creates it, and what JS would get. */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val context = ReactApplicationContext(app)
    /**
     * Copy-on-write, so the test can read the list while the module emits.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val module: BluetoothPrinterModule

    init {
        // FileProvider keeps each authority's folders in a static map that outlives a test's own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data })
        // single() fails unless the package creates exactly one module, and the cast fails if that
        // module is of another type.
        module = BluetoothPrinterPackage().createNativeModules(context).single() as BluetoothPrinterModule
    }

    fun eventNames() = events.map { it.first }

    fun call(job: BluetoothPrinterModule.(Promise) -> Unit): Result {
        val result = Result()
        module.job(result)
        idleUntil { result.settled }
        return result
    }

    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Checked on each round, so a promise that never settles fails the test with "timed
            // out" instead of hanging it.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives worker threads time to run between looper passes.
            Thread.sleep(5)
        }
        // One more pass after done runs any callbacks queued by the time done turned true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    class Result : Promise {
        /**
         * Volatile because the promise may settle on a worker thread; value, code and message are
         * written before it, so a reader that sees settled as true also sees them.
         */
        @Volatile var settled = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun resolve(value: Any?) { this.value = value; settled = true }
        override fun reject(code: String?, message: String?) { this.code = code; this.message = message; settled = true }
        /**
         * The throwable is dropped, since tests check only the code and the message.
         */
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }
}

/** Stands in for a network printer on 127.0.0.1 and keeps every byte it receives. */
class FakePrinter : AutoCloseable {
    /**
     * Port 0 asks for any free port, read back through port; the socket listens on the loopback
     * only, with a backlog of 5.
     */
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    private val received = ByteArrayOutputStream()
    val port get() = server.localPort

    init {
        // The accept loop runs until close makes accept throw, and that exception ends it quietly.
        Thread {
            try {
                while (true) {
                    val input = server.accept().getInputStream()
                    Thread {
                        val buffer = ByteArray(8192)
                        while (true) {
                            // A read error counts as end of stream, so a reset connection just
                            // ends its reader thread.
                            val n = try { input.read(buffer) } catch (_: Exception) { -1 }
                            if (n < 0) break
                            // Locked because each connection has its own reader thread, and
                            // bytes() copies under the same lock.
                            synchronized(received) { received.write(buffer, 0, n) }
                        }
                    }.start()
                }
            } catch (_: Exception) {}
        }.start()
    }

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }
    /**
     * Decoded as CP850, so tests can match ticket text with accented letters.
     */
    fun text() = String(bytes(), charset("CP850"))
    override fun close() = server.close()
}

/**
 * Tries every start position; a part longer than the array gives an empty range and false, and an
 * empty part matches at once.
 */
fun ByteArray.contains(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }
