/*
 * Exposes to React Native a printer bridge that holds at most one thermal printer link, either a
 * Bluetooth RFCOMM socket or a TCP socket, and sends it PDFs rasterized page by page, a text test
 * ticket and cash-drawer pulses. It also lists and discovers Bluetooth devices, starts and stops a
 * network printer scan, asks the user to enable Bluetooth, shares PDFs, plays tones and reports
 * the app version. Blocking work runs on an IO coroutine scope, and promises are settled on the
 * main dispatcher. The link lives in the active* fields: connect or connectNetwork fill them, and
 * disconnectInternal clears them, which every print failure also calls. prefetchPdf can start
 * rasterizing before printPdf, which consumes that result once, and setPrintOptions changes
 * settings that print calls read when they run.
 */
package com.selrenia.facturador.printer

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One instance per React context, registered under the JS name returned by getName; its init block
 * subscribes to activity results so the Bluetooth-enable dialog can be answered.
 */
class BluetoothPrinterModule(internal val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    val TAG = "BluetoothPrinterModule"
    /**
     * SupervisorJob keeps one failed launch or async from cancelling the scope, so later bridge
     * calls and the prefetch still run after an error; work defaults to the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Service UUID passed to the record-based socket factories used by connect strategies 0 and 1;
     * strategies 2 and 3 ignore it and use channel 1.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Only one of activeSocket and activeNetworkSocket is set at a time, because both connect
     * paths call disconnectInternal first.
     */
    private var activeSocket: BluetoothSocket? = null
    private var activeNetworkSocket: Socket? = null
    /**
     * Chooses which socket getActiveOutputStream, getActiveInputStream and hasActiveConnection
     * consult; null means no link has been set up.
     */
    private var activeConnectionType: String? = null // "bluetooth" or "network"
    /**
     * Holds the uppercased MAC for Bluetooth or "host:port" for network; the Bluetooth form is
     * also the key into printerSupportsStatusSync and the reuse check in connect.
     */
    private var activeAddress: String? = null
    private var activeName: String? = null

    /**
     * Set only while a blocking connect is in progress, so cancelConnection on another thread can
     * close the socket and unblock it; volatile so that thread sees the current value.
     */
    @Volatile private var pendingSocket: BluetoothSocket? = null
    @Volatile private var pendingNetworkSocket: Socket? = null
    /**
     * Reset to false at the start of each connect or connectNetwork call and checked between
     * connect steps, so a cancel only affects the attempt that is running.
     */
    @Volatile private var connectionCancelled: Boolean = false

    /**
     * Resolved once on first use; null when the device has no Bluetooth manager. Before API 31 it
     * falls back to the static default adapter.
     */
    internal val bluetoothAdapter: BluetoothAdapter? by lazy {
        val btManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            btManager?.adapter
        } else {
            @Suppress("DEPRECATION")
            btManager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
        }
    }

    /**
     * Only one enable request may be open; it is set just before the system dialog is launched and
     * cleared when launching fails.
     */
    internal var enableBluetoothPromise: Promise? = null
    /**
     * Registered by startScan and unregistered by stopScanInternal, which also nulls it.
     */
    private var scanReceiver: BroadcastReceiver? = null
    private var networkScanJob: Job? = null
    /**
     * Set by startNetworkScan and stopNetworkScan around cancelling networkScanJob.
     */
    @Volatile internal var networkScanCancelled: Boolean = false
    /**
     * Print settings written only by setPrintOptions and read when each print call starts;
     * volatile because bridge calls and print coroutines run on different threads.
     */
    @Volatile private var currentPrintDensity: String = "normal"
    @Volatile private var currentPrintSpeed: String? = null
    @Volatile private var keepBtConnectionOpen: Boolean = false
    /**
     * Number of lines fed before the partial cut; kept in 0..12 here and clamped again before use.
     */
    @Volatile private var currentCutFeedLines: Int = 4

    /**
     * Background rasterization with the inputs that shaped its bytes; printPdf reuses it only when
     * every key field matches the new request.
     */
    private data class PrefetchedRaster(
        val pdfUrl: String,
        val paperWidth: String,
        val density: String,
        val sliceHeight: Int,
        val createdAtMs: Long,
        val deferred: Deferred<List<ByteArray>>,
    )

    /**
     * Holds at most one prefetch; printPdf takes and clears it, and prefetchPdf and
     * cancelConnection replace or drop it.
     */
    @Volatile private var prefetchedRaster: PrefetchedRaster? = null

    /**
     * Per uppercased MAC: true when the printer answered the status probe, false when it did not
     * or when flow control later gave up on it; a missing key means it has not been probed yet.
     */
    private val printerSupportsStatusSync = ConcurrentHashMap<String, Boolean>()

    /**
     * Request code for the enable-Bluetooth activity; onActivityResult ignores results with any
     * other code.
     */
    private val enableBluetoothRequest = 4819

    // Remembers the connect strategy that worked per MAC so reconnects try it first.
    // 0 = secure SPP, 1 = insecure SPP, 2 = reflection(insecure), 3 = reflection(channel 1)
    private val preferredConnectMethod = ConcurrentHashMap<String, Int>()

    /**
     * Module name under which JS finds this bridge.
     */
    override fun getName(): String {
        return "BluetoothPrinter"
    }

    /**
     * Every exception while emitting is dropped, so a progress or scan event can never fail the
     * print or scan that sent it.
     */
    internal fun sendEvent(eventName: String, params: WritableMap?) {
        try {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } catch (e: Exception) {
            // Ignore emit failures
        }
    }

    /**
     * Phases sent by printPdf are "downloading", "rendering" and "sending", in that order.
     */
    private fun printProgress(phase: String) {
        val params = Arguments.createMap()
        params.putString("phase", phase)
        sendEvent("onPrintProgress", params)
    }

    /**
     * Attempts socket.connect() with a hard cap. If the stack stalls longer than
     * [timeoutMs], forcibly closes the socket (interrupting the blocked call with an
     * IOException), so the caller can give up cleanly. Registered in [pendingSocket] so
     * [cancelConnection] can also tear it down.
     */
    private fun connectBounded(socket: BluetoothSocket, timeoutMs: Long = 5000) {
        // Checking first means a cancel that arrived between strategies stops the loop before
        // another socket is opened.
        if (connectionCancelled) throw Exception("Conexión cancelada")
        pendingSocket = socket
        // The timeout runs on the main looper, not on the blocked IO thread; for example with
        // timeoutMs 5000, a connect still hanging after 5 s has its socket closed, and connect()
        // then throws.
        val guard = Handler(Looper.getMainLooper())
        val kill = Runnable { try { socket.close() } catch (_: Exception) {} }
        guard.postDelayed(kill, timeoutMs)
        try {
            socket.connect()
        } finally {
            // The pending close is removed once connect returns or throws, so a socket that
            // connected in time is never closed afterwards; the identity check leaves a newer
            // pending socket in place.
            guard.removeCallbacks(kill)
            if (pendingSocket === socket) pendingSocket = null
        }
        // A cancel may arrive while connect() succeeds; in that case the new link is closed and
        // the strategy loop is told to stop.
        if (connectionCancelled) {
            try { socket.close() } catch (_: Exception) {}
            throw Exception("Conexión cancelada")
        }
    }

    /** Builds a Bluetooth socket for the given strategy without connecting yet. */
    @SuppressLint("MissingPermission")
    private fun createSocketForStrategy(device: BluetoothDevice, strategy: Int): BluetoothSocket = when (strategy) {
        // 0 and 1 look up the SPP service record (authenticated and unauthenticated); 2 and 3 call
        // hidden methods by reflection with RFCOMM channel 1.
        0 -> device.createRfcommSocketToServiceRecord(SPP_UUID)
        1 -> device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
        2 -> device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, 1) as BluetoothSocket
        else -> device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, 1) as BluetoothSocket
    }

    /** Closes whatever is currently held as the active connection. */
    private fun disconnectInternal() {
        // Each close sits in its own try so a failure on one socket never leaves the fields below
        // set.
        try { activeSocket?.close() } catch (_: Exception) {}
        try {
            // shutdownOutput first sends any queued bytes followed by the TCP end-of-stream before
            // the socket is closed.
            activeNetworkSocket?.let { s ->
                try { s.shutdownOutput() } catch (_: Exception) {}
                s.close()
            }
        } catch (_: Exception) {}
        // With every field cleared, hasActiveConnection returns false and the getActive* streams
        // return null until a new connect.
        activeSocket = null
        activeNetworkSocket = null
        activeConnectionType = null
        activeAddress = null
        activeName = null
    }

    /**
     * When [emitProgress] is false no progress events are sent (used by the background prefetch).
     */
    private fun downloadAndRasterizePdf(
        pdfUrl: String,
        targetWidth: Int,
        sliceHeight: Int,
        density: String,
        emitProgress: Boolean,
    ): List<ByteArray> {
        // Tracked outside the try so the finally block can release the renderer, the descriptor
        // and the temp file on success, failure or cancel.
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var tmpFile: File? = null
        try {
            if (emitProgress) printProgress("downloading")
            // Download runs on the calling thread and blocks it; the temp file is always deleted
            // in the finally block.
            tmpFile = downloadPdfToCache(pdfUrl)

            pfd = ParcelFileDescriptor.open(tmpFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(pfd)
            val pageCount = renderer.pageCount
            // An empty document is reported as an error rather than printing nothing.
            if (pageCount == 0) throw IllegalStateException("El documento PDF no contiene páginas.")

            if (emitProgress) printProgress("rendering")
            // Each page becomes one encoded byte array, and printPdf sends them as separate
            // slices.
            val pages = ArrayList<ByteArray>(pageCount)
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val bitmap: Bitmap
                try {
                    // Keeps the page aspect ratio at the printer width; for example a 288×720 page
                    // at targetWidth 384 gives ratio 2.5 and a bitmap 960 px tall. The maxOf guard
                    // avoids dividing by zero on a zero-width page.
                    val ratio = page.height.toFloat() / maxOf(page.width.toFloat(), 1f)
                    val renderHeight = (targetWidth * ratio).toInt().coerceAtLeast(1)
                    bitmap = Bitmap.createBitmap(targetWidth, renderHeight, Bitmap.Config.ARGB_8888)
                    // The bitmap is filled white first so any area the page does not paint is
                    // white rather than transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                } finally {
                    // The page is closed before the next openPage, since PdfRenderer allows only
                    // one open page at a time.
                    page.close()
                }
                try {
                    // Encoding happens after the page is closed, and the bitmap is recycled even
                    // when encoding throws, so at most one page bitmap is alive at once.
                    pages.add(BitmapRasterizer.INSTANCE.toRasterBytes(bitmap, targetWidth, sliceHeight, true, density, false))
                } finally {
                    bitmap.recycle()
                }
            }
            return pages
        } finally {
            try { renderer?.close() } catch (_: Exception) {}
            try { pfd?.close() } catch (_: Exception) {}
            try { tmpFile?.delete() } catch (_: Exception) {}
        }
    }

    private fun downloadPdfToCache(urlString: String): File {
        // A millisecond timestamp keeps concurrent downloads, such as a prefetch and an inline
        // print, from writing the same file.
        val tmpFile = File(reactContext.cacheDir, "qpos_print_${System.currentTimeMillis()}.pdf")

        val parsedUrl = URL(urlString)
        val conn = parsedUrl.openConnection() as HttpURLConnection
        // Connect may take up to 15 s and each read up to 25 s before the download throws.
        conn.connectTimeout = 15000
        conn.readTimeout = 25000
        conn.instanceFollowRedirects = true
        conn.requestMethod = "GET"

        // Takes the first query parameter named token or api_token and repeats its raw value as a
        // Bearer header; for "?a=1&token=abc" the header becomes "Bearer abc". The value is not
        // URL-decoded.
        val token = parsedUrl.query
            ?.split("&")
            ?.firstOrNull { it.startsWith("token=") || it.startsWith("api_token=") }
            ?.substringAfter("=")
        if (!token.isNullOrEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }

        conn.connect()
        // Any non-2xx status throws with the code and message, so the caller's catch rejects the
        // print.
        if (conn.responseCode !in 200..299) {
            throw Exception("HTTP ${conn.responseCode}: ${conn.responseMessage}")
        }
        conn.inputStream.use { input ->
            FileOutputStream(tmpFile).use { out -> input.copyTo(out) }
        }
        return tmpFile
    }

    /**
     * Turns socket exception types into Spanish messages that name host and port; any other
     * exception keeps its own message, or a generic one when it has none.
     */
    private fun friendlyNetworkError(host: String, port: Int, e: Exception): String {
        return when (e) {
            is SocketTimeoutException ->
                "Tiempo agotado al conectar con $host:$port. Comprueba que la impresora esté encendida y en la misma red Wi-Fi."
            is ConnectException ->
                "Conexión rechazada en $host:$port. Revisa la IP, que el puerto sea $port y que la impresora no esté ocupada."
            is UnknownHostException ->
                "No se encontró el equipo \"$host\". Verifica la dirección IP escrita."
            is NoRouteToHostException ->
                "No hay ruta hacia $host. Asegúrate de estar conectado a la misma red Wi-Fi/LAN."
            else -> e.message ?: "No se pudo conectar a la impresora de red $host:$port."
        }
    }

    /**
     * Both methods are empty; events are emitted through sendEvent whether or not JS has added
     * listeners.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    /**
     * Runs on the IO scope and always settles the promise: it resolves with name and address, or
     * rejects with BT_DISABLED, BT_SPP_CONNECT_ERROR or BT_CONNECT_ERROR.
     */
    @ReactMethod
    @SuppressLint("MissingPermission")
    fun connect(address: String, promise: Promise) {
        // Reset before launching, so a cancel issued before this call does not abort the new
        // attempt.
        connectionCancelled = false
        scope.launch {
            try {
                val adapter = bluetoothAdapter
                if (adapter == null || !adapter.isEnabled) {
                    withContext(Dispatchers.Main) {
                        promise.reject("BT_DISABLED", "El Bluetooth del sistema está desactivado o apagado")
                    }
                    return@launch
                }

                // Same printer already connected → reuse it instantly.
                if (activeConnectionType == "bluetooth" &&
                    activeSocket != null && activeSocket!!.isConnected &&
                    activeAddress.equals(address, ignoreCase = true)) {
                    withContext(Dispatchers.Main) {
                        val successMap = Arguments.createMap()
                        successMap.putBoolean("success", true)
                        successMap.putString("name", activeName ?: "Impresora Bluetooth")
                        successMap.putString("address", address)
                        promise.resolve(successMap)
                    }
                    return@launch
                }

                // Drop any previous link before establishing a new connection.
                disconnectInternal()

                // Cancel a running discovery before connecting.
                val wasDiscovering = try { adapter.isDiscovering } catch (_: Exception) { false }
                try { adapter.cancelDiscovery() } catch (_: Exception) {}
                if (wasDiscovering) delay(150)

                if (connectionCancelled) throw Exception("Conexión cancelada")

                // getRemoteDevice accepts only uppercase colon-separated MACs, and the same form
                // is the key for preferredConnectMethod.
                val formattedAddress = address.trim().uppercase()
                val device = adapter.getRemoteDevice(formattedAddress)
                val deviceName = device.name ?: "Impresora Térmica"

                // Try the known-good strategy first, then fall back through the others.
                val order = mutableListOf(0, 1, 2, 3)
                preferredConnectMethod[formattedAddress]?.let { pref ->
                    order.remove(pref); order.add(0, pref)
                }

                var socket: BluetoothSocket? = null
                var workingStrategy = -1
                var lastErr: Exception? = null
                for (strategy in order) {
                    if (connectionCancelled) throw Exception("Conexión cancelada")
                    var sock: BluetoothSocket? = null
                    try {
                        sock = createSocketForStrategy(device, strategy)
                        // Each strategy has its own connect limit, so the worst case before giving
                        // up is 5000 + 4500 + 4000 + 4000 ms, about 17.5 s.
                        val timeout = when (strategy) {
                            0 -> 5000L
                            1 -> 4500L
                            else -> 4000L
                        }
                        connectBounded(sock, timeout)
                        // The first strategy that connects wins and the rest are skipped.
                        socket = sock
                        workingStrategy = strategy
                        lastErr = null
                        break
                    } catch (e: Exception) {
                        lastErr = e
                        Log.w(TAG, "BT strategy #$strategy failed for $formattedAddress: ${e.message}")
                        // A failed socket is closed before the next strategy opens a new one.
                        try { sock?.close() } catch (_: Exception) {}
                        // A cancel rethrows instead of trying the next strategy, and the outer
                        // catch rejects with BT_CONNECT_ERROR.
                        if (connectionCancelled) throw e
                    }
                }

                // When every strategy failed, the rejection carries the last strategy's error
                // message.
                if (socket == null || !socket.isConnected) {
                    val msg = lastErr?.message ?: "No se pudo conectar a la impresora Bluetooth"
                    withContext(Dispatchers.Main) {
                        promise.reject("BT_SPP_CONNECT_ERROR", msg)
                    }
                    return@launch
                }

                // The winning strategy is stored so the next connect to this MAC tries it first.
                preferredConnectMethod[formattedAddress] = workingStrategy
                activeSocket = socket
                activeConnectionType = "bluetooth"
                activeAddress = formattedAddress
                activeName = deviceName
                // Writing INIT tests the new link at once; if it fails, the stored strategy is
                // forgotten and the link is dropped before the error reaches the outer catch.
                try {
                    socket.outputStream.write(EscPosCommands.INSTANCE.init)
                    socket.outputStream.flush()
                } catch (e: Exception) {
                    preferredConnectMethod.remove(formattedAddress)
                    disconnectInternal()
                    throw e
                }

                withContext(Dispatchers.Main) {
                    val successMap = Arguments.createMap()
                    successMap.putBoolean("success", true)
                    successMap.putString("name", deviceName)
                    successMap.putString("address", formattedAddress)
                    promise.resolve(successMap)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    promise.reject("BT_CONNECT_ERROR", e.message, e)
                }
            }
        }
    }

    /**
     * Opens a TCP link with a 3.5 s connect limit and an 8 s read timeout. Success resolves with
     * the fixed name "Impresora de Red"; everything else rejects with NET_CONNECT_ERROR.
     */
    @ReactMethod
    fun connectNetwork(host: String, port: Int, promise: Promise) {
        connectionCancelled = false
        scope.launch {
            try {
                disconnectInternal()
                val socket = Socket()
                pendingNetworkSocket = socket
                socket.soTimeout = 8000
                // A connect failure becomes false here, so refused, timed-out and unreachable
                // hosts all reach the same rejection below.
                val connectSucceeded = try {
                    socket.connect(InetSocketAddress(host, port), 3500)
                    socket.isConnected
                } catch (e: Exception) {
                    Log.w(TAG, "Network connect failed to $host:$port: ${e.message}")
                    false
                } finally {
                    pendingNetworkSocket = null
                }
                // A connect that succeeded after cancelConnection ran is treated as a failure and
                // never becomes the active link.
                if (connectSucceeded && !connectionCancelled) {
                    activeNetworkSocket = socket
                    activeConnectionType = "network"
                    activeAddress = "$host:$port"
                    activeName = "Impresora de Red"
                    // As with Bluetooth, INIT is written at once so a dead link fails here rather
                    // than at the first print.
                    try {
                        val out = socket.getOutputStream()
                        out.write(EscPosCommands.INSTANCE.init)
                        out.flush()
                    } catch (e: Exception) {
                        disconnectInternal()
                        throw e
                    }
                    withContext(Dispatchers.Main) {
                        val successMap = Arguments.createMap()
                        successMap.putBoolean("success", true)
                        successMap.putString("name", "Impresora de Red")
                        successMap.putString("address", "$host:$port")
                        promise.resolve(successMap)
                    }
                } else {
                    try { socket.close() } catch (_: Exception) {}
                    // The reason tells a user cancel apart from a host that did not answer.
                    val reason = if (connectionCancelled) "Conexión cancelada"
                        else "No se encontró ningún dispositivo en $host:$port"
                    withContext(Dispatchers.Main) {
                        promise.reject("NET_CONNECT_ERROR", reason)
                    }
                }
            } catch (e: Exception) {
                // A cancelled attempt skips disconnectInternal, so whatever link is active is left
                // alone.
                if (!connectionCancelled) disconnectInternal()
                withContext(Dispatchers.Main) {
                    promise.reject("NET_CONNECT_ERROR", e.message, e)
                }
            }
        }
    }

    /**
     * Marks the running connect attempts as cancelled, drops any prefetch, and closes pending
     * sockets so a blocked connect() throws. The active link is left open.
     */
    @ReactMethod
    fun cancelConnection() {
        connectionCancelled = true
        try { prefetchedRaster?.deferred?.cancel() } catch (_: Exception) {}
        prefetchedRaster = null
        try { pendingSocket?.close() } catch (_: Exception) {}
        try { pendingNetworkSocket?.close() } catch (_: Exception) {}
    }

    /**
     * Closes the link on the IO scope and resolves true, even when nothing was connected.
     */
    @ReactMethod
    fun disconnect(promise: Promise) {
        scope.launch {
            try {
                disconnectInternal()
                withContext(Dispatchers.Main) { promise.resolve(true) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { promise.reject("BT_DISCONNECT_ERROR", e.message, e) }
            }
        }
    }

    /**
     * Resolves false when the device has no adapter instead of rejecting.
     */
    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        try {
            val adapter = bluetoothAdapter
            promise.resolve(adapter != null && adapter.isEnabled)
        } catch (e: Exception) {
            promise.reject("BT_ERROR", e.message, e)
        }
    }

    /**
     * Runs on the main dispatcher because it starts an activity. It resolves true at once if
     * Bluetooth is already on, and rejects when a request is already open or no activity is in the
     * foreground.
     */
    @SuppressLint("MissingPermission")
    @ReactMethod
    fun requestEnableBluetooth(promise: Promise) {
        scope.launch(Dispatchers.Main) {
            try {
                val adapter = bluetoothAdapter ?: throw Exception("Este dispositivo no dispone de Bluetooth")
                if (adapter.isEnabled) {
                    promise.resolve(true)
                    return@launch
                }
                if (enableBluetoothPromise != null) {
                    promise.reject("BT_ENABLE_PENDING", "Ya hay una solicitud de activación abierta")
                    return@launch
                }
                val activity = reactContext.currentActivity ?: throw Exception("Abre la aplicación para activar Bluetooth")

                // The promise is stored before the dialog opens so the activity listener can find
                // it when the result arrives.
                enableBluetoothPromise = promise
                activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), enableBluetoothRequest)
            } catch (e: Exception) {
                enableBluetoothPromise = null
                promise.reject("BT_ENABLE_ERROR", "No se pudo solicitar la activación de Bluetooth: ${e.message}", e)
            }
        }
    }

    /**
     * Ignores foreign request codes and results with no pending promise; otherwise hands the
     * result code, this module and the promise to EnableBluetoothWaiter on the IO scope.
     */
    private val enableBluetoothListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != enableBluetoothRequest) return
            val pendingPromise = enableBluetoothPromise ?: return
            scope.launch {
                EnableBluetoothWaiter(resultCode, this@BluetoothPrinterModule, pendingPromise)()
            }
        }
    }

    /**
     * Registered once, when the module is created, so results are caught for as long as the module
     * lives.
     */
    init {
        reactContext.addActivityEventListener(enableBluetoothListener)
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun getBondedDevices(promise: Promise) {
        try {
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.reject("BT_NOT_AVAILABLE", "Bluetooth no está disponible en este dispositivo")
                return
            }
            // A null bonded set is treated as empty, so the promise resolves with an empty array.
            val devices = adapter.bondedDevices ?: emptySet()
            val thermalComparator = compareByDescending<BluetoothDevice> { isLikelyThermalPrinter(it) }
            val sortedDevices = devices.sortedWith(thermalComparator.thenBy { it.name ?: "" })
            val list = Arguments.createArray()
            for (device in sortedDevices) {
                val deviceMap = Arguments.createMap()
                deviceMap.putString("name", device.name ?: "Dispositivo sin nombre")
                deviceMap.putString("address", device.address)
                deviceMap.putBoolean("isPrinterLikely", isLikelyThermalPrinter(device))
                list.pushMap(deviceMap)
            }
            promise.resolve(list)
        } catch (e: Exception) {
            promise.reject("BT_ERROR", "Error al obtener dispositivos vinculados: ${e.message}", e)
        }
    }

    /**
     * Launches ApkUpdater on the IO scope with the URL, this module, the expected SHA-256 and
     * the promise; nothing else happens here.
     */
    @ReactMethod
    fun downloadAndInstallApk(apkUrl: String, expectedSha256: String, promise: Promise) {
        scope.launch {
            ApkUpdater(apkUrl, this@BluetoothPrinterModule, expectedSha256, promise)
        }
    }

    /**
     * versionCode is sent as a double because the bridge map has no long type; API 28 and later
     * read the long code.
     */
    @ReactMethod
    fun getAppVersion(promise: Promise) {
        try {
            val packageInfo = reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)
            val map = Arguments.createMap()
            map.putString("versionName", packageInfo.versionName ?: "0.0.0")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                map.putDouble("versionCode", packageInfo.longVersionCode.toDouble())
            } else {
                @Suppress("DEPRECATION")
                map.putDouble("versionCode", packageInfo.versionCode.toDouble())
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("VERSION_ERROR", "No se pudo leer la versión instalada", e)
        }
    }

    // Network links use taller slices; on Bluetooth the slice height follows the speed profile.
    private fun resolveSliceHeight(isNetwork: Boolean, speed: String, compatibleMode: Boolean): Int {
        // Examples: a network link with compatibleMode false gets 96, with compatibleMode true 48,
        // and Bluetooth at "compatible" speed gets 32; Bluetooth at "balanced" or any unknown
        // speed gets 64.
        if (isNetwork && !compatibleMode) return 96
        if (isNetwork) return 48
        return when (speed) {
            "fast" -> 96
            "compatible" -> 32
            else -> 64 // balanced
        }
    }

    /**
     * Starts downloading and rasterizing in the background so printPdf can skip that wait. It
     * returns at once with no promise, and a blank URL is ignored.
     */
    @ReactMethod
    fun prefetchPdf(pdfUrl: String, paperWidth: String, compatibleMode: Boolean, isNetwork: Boolean) {
        if (pdfUrl.isBlank()) return
        // Only one prefetch is kept; the earlier one is cancelled before it is replaced.
        try { prefetchedRaster?.deferred?.cancel() } catch (_: Exception) {}

        // Density and speed are read now, so printPdf can tell whether the settings changed since
        // the prefetch.
        val density = currentPrintDensity
        val speed = PrinterWriter.normalizeSpeed(currentPrintSpeed, compatibleMode)
        // Any paper width containing "58" maps to 384 dots; every other value, such as "80mm",
        // maps to 576.
        val targetWidth = if (paperWidth.contains("58")) 384 else 576
        val sliceHeight = resolveSliceHeight(isNetwork, speed, compatibleMode)
        // A failure stays inside the Deferred until printPdf awaits it, and thanks to the
        // SupervisorJob it does not cancel the scope.
        val deferred = scope.async(Dispatchers.IO) {
            downloadAndRasterizePdf(pdfUrl, targetWidth, sliceHeight, density, emitProgress = false)
        }
        prefetchedRaster = PrefetchedRaster(
            pdfUrl = pdfUrl,
            paperWidth = paperWidth,
            density = density,
            sliceHeight = sliceHeight,
            createdAtMs = System.currentTimeMillis(),
            deferred = deferred,
        )
    }

    /**
     * Requires an active link and rejects with NO_CONNECTION otherwise. It rasterizes or reuses
     * the prefetch, streams every page, feeds and cuts, and resolves true; any error drops the
     * link and rejects with PRINT_ERROR.
     */
    @ReactMethod
    fun printPdf(pdfUrl: String, paperWidth: String, compatibleMode: Boolean, promise: Promise) {
        scope.launch {
            try {
                val outputStream = getActiveOutputStream()
                if (outputStream == null || !hasActiveConnection()) {
                    withContext(Dispatchers.Main) {
                        promise.reject("NO_CONNECTION", "No hay ninguna impresora térmica conectada.")
                    }
                    return@launch
                }

                val isNetwork = isNetworkActive()
                val speed = PrinterWriter.normalizeSpeed(currentPrintSpeed, compatibleMode)
                val targetWidth = if (paperWidth.contains("58")) 384 else 576
                val sliceHeight = resolveSliceHeight(isNetwork, speed, compatibleMode)
                val density = currentPrintDensity

                // Taking and clearing the field means a prefetch is used at most once, even if
                // printPdf is called again with the same URL.
                val prefetch = prefetchedRaster
                prefetchedRaster = null
                // A prefetch counts only if URL, paper, density and slice height match and it is
                // at most 20 s old; one made 25 s earlier is cancelled and the PDF is fetched
                // again inline.
                val prefetchValid = prefetch != null &&
                    prefetch.pdfUrl == pdfUrl &&
                    prefetch.paperWidth == paperWidth &&
                    prefetch.density == density &&
                    prefetch.sliceHeight == sliceHeight &&
                    (System.currentTimeMillis() - prefetch.createdAtMs) <= 20_000L

                val rasterSlices: List<ByteArray> = if (prefetch != null && prefetchValid) {
                    // Both phases are emitted so JS sees the same progress sequence whether or not
                    // the prefetch was used.
                    printProgress("downloading")
                    printProgress("rendering")
                    try {
                        prefetch.deferred.await()
                    } catch (e: Exception) {
                        // A failed or cancelled prefetch is not fatal; the PDF is downloaded again
                        // with progress events.
                        Log.w(TAG, "Prefetch failed, retrying inline download: ${e.message}")
                        downloadAndRasterizePdf(pdfUrl, targetWidth, sliceHeight, density, emitProgress = true)
                    }
                } else {
                    try { prefetch?.deferred?.cancel() } catch (_: Exception) {}
                    downloadAndRasterizePdf(pdfUrl, targetWidth, sliceHeight, density, emitProgress = true)
                }

                printProgress("sending")
                // INIT and center alignment go out before any image so earlier printer state
                // cannot shift the raster.
                outputStream.write(EscPosCommands.INSTANCE.init)
                outputStream.write(EscPosCommands.INSTANCE.alignCenter)
                outputStream.flush()

                // Clamped again so the feed never falls outside 0..12 lines, whatever set the
                // field.
                val cutFeed = currentCutFeedLines.coerceIn(0, 12)

                if (isNetwork) {
                    // LAN: cada slice se envía por segmentos.
                    for (i in rasterSlices.indices) {
                        PrinterWriter.writeImageSegments(outputStream, rasterSlices[i], compatibleMode)
                        if (i < rasterSlices.size - 1) {
                            outputStream.write(EscPosCommands.INSTANCE.feedLines(2))
                            outputStream.flush()
                        }
                    }
                    if (cutFeed > 0) outputStream.write(EscPosCommands.INSTANCE.feedLines(cutFeed))
                    outputStream.write(EscPosCommands.INSTANCE.cutPartial)
                    outputStream.flush()
                    Thread.sleep(if (compatibleMode) 400L else 150L)
                } else {
                    // Bluetooth: control de flujo por estado y espera final antes de terminar.
                    val inputStream = getActiveInputStream()
                    val addressKey = activeAddress?.uppercase()
                    var supportsSync = addressKey?.let { printerSupportsStatusSync[it] } ?: false
                    if (addressKey != null && !printerSupportsStatusSync.containsKey(addressKey) && inputStream != null) {
                        supportsSync = PrinterWriter.probeConnection(outputStream, inputStream, 250)
                        printerSupportsStatusSync[addressKey] = supportsSync
                        Log.i(TAG, "BT printer $addressKey GS r 1 status sync supported=$supportsSync")
                    }

                    // The total byte count is passed to waitAfterPrint together with the speed and
                    // sync flag.
                    var totalBytes = 0
                    for (i in rasterSlices.indices) {
                        val slice = rasterSlices[i]
                        totalBytes += slice.size
                        // Each slice can switch off status sync; once it does, the false result is
                        // stored so later prints to this printer skip the status checks.
                        supportsSync = PrinterWriter.printImageWithFlowControl(
                            outputStream, inputStream, slice, speed, supportsSync
                        )
                        if (addressKey != null && !supportsSync) {
                            printerSupportsStatusSync[addressKey] = false
                        }
                        if (i < rasterSlices.size - 1) {
                            outputStream.write(EscPosCommands.INSTANCE.feedLines(2))
                            outputStream.flush()
                        }
                    }
                    if (cutFeed > 0) outputStream.write(EscPosCommands.INSTANCE.feedLines(cutFeed))
                    outputStream.write(EscPosCommands.INSTANCE.cutPartial)
                    outputStream.flush()

                    // Runs after the cut and receives keepBtConnectionOpen, so the final wait
                    // depends on bytes sent, speed, sync support and the keep-alive setting.
                    PrinterWriter.waitAfterPrint(
                        outputStream, inputStream, totalBytes, speed, supportsSync, keepBtConnectionOpen
                    )
                }

                withContext(Dispatchers.Main) { promise.resolve(true) }
            } catch (e: Exception) {
                // Any failure drops the link, so the next print must connect again instead of
                // writing into a half-dead socket.
                Log.e(TAG, "Error printing PDF direct:", e)
                disconnectInternal()
                withContext(Dispatchers.Main) { promise.reject("PRINT_ERROR", e.message, e) }
            }
        }
    }

    /**
     * Ports outside 1..65535 fall back to 9100. The promise resolves as soon as the scan is
     * launched, and rejects with WIFI_REQUIRED when there is no connected local network with a
     * subnet prefix.
     */
    @ReactMethod
    fun startNetworkScan(port: Int, promise: Promise) {
        val scanPort = if (port in 1..65535) port else 9100
        // The previous scan job is cancelled and the flag reset before a new NetworkScanner
        // starts.
        networkScanCancelled = true
        networkScanJob?.cancel()
        networkScanCancelled = false

        val localNetwork = NetworkPrinterUtil.findLocalNetworkInfo()
        if (!localNetwork.connected || localNetwork.subnetPrefix.isBlank()) {
            promise.reject("WIFI_REQUIRED", "Conéctate a la misma red Wi-Fi de la impresora para buscar impresoras de red.")
            return
        }

        promise.resolve(true)

        networkScanJob = scope.launch {
            NetworkScanner(scanPort, this@BluetoothPrinterModule).invokeWithScope(this)
        }
    }

    /**
     * Marks the scan cancelled, cancels the job and forgets it; this resolves true even when no
     * scan was running.
     */
    @ReactMethod
    fun stopNetworkScan(promise: Promise) {
        try {
            networkScanCancelled = true
            networkScanJob?.cancel()
            networkScanJob = null
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_NET_SCAN_ERROR", e.message, e)
        }
    }

    /**
     * Hands the promise to NetworkInfoLoader on the IO scope.
     */
    @ReactMethod
    fun getLocalNetworkInfo(promise: Promise) {
        scope.launch {
            NetworkInfoLoader(promise)()
        }
    }

    /**
     * Builds the whole ticket in memory, then sends it in one pass: over TCP through
     * PrinterWriter.writeBytes, over Bluetooth through writeThrottled followed by
     * waitAfterPrint. The speed line is printed only for Bluetooth.
     */
    @ReactMethod
    fun printTestPage(printerName: String, paperWidth: String, compatibleMode: Boolean, promise: Promise) {
        scope.launch {
            try {
                val outputStream = getActiveOutputStream()
                if (outputStream == null || !hasActiveConnection()) {
                    withContext(Dispatchers.Main) {
                        promise.reject("NO_CONNECTION", "No hay ninguna impresora térmica conectada.")
                    }
                    return@launch
                }

                val isNetwork = isNetworkActive()
                val testSpeed = PrinterWriter.normalizeSpeed(currentPrintSpeed, compatibleMode)

                val bytesArray = ByteArrayOutputStream()
                // The timestamp uses the device locale and clock, formatted day first.
                val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
                val timestamp = sdf.format(Date())

                val densityName = when (currentPrintDensity) {
                    "light" -> "Clara"
                    "dark" -> "Oscura"
                    else -> "Normal (Nitida)"
                }

                val speedName = when (testSpeed) {
                    "fast" -> "Rapido"
                    "compatible" -> "Seguro (Compatible)"
                    else -> "Balanceado (Control flujo)"
                }

                bytesArray.write(EscPosCommands.INSTANCE.init)
                bytesArray.write(EscPosCommands.INSTANCE.codePage2)
                bytesArray.write(EscPosCommands.INSTANCE.alignCenter)

                bytesArray.write(EscPosCommands.INSTANCE.boldOn)
                bytesArray.write(EscPosCommands.INSTANCE.sizeDouble)
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("CFACT X POS\n", "CP850"))
                bytesArray.write(EscPosCommands.INSTANCE.sizeNormal)
                bytesArray.write(EscPosCommands.INSTANCE.boldOff)

                if (isNetwork) {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("IMPRESION DIRECTA EN RED (LAN/WiFi)\n", "CP850"))
                } else {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("IMPRESION DIRECTA BLUETOOTH\n", "CP850"))
                }
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("--------------------------------\n", "CP850"))
                bytesArray.write(EscPosCommands.INSTANCE.alignLeft)

                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Fecha/Hora: $timestamp\n", "CP850"))

                // An empty printerName falls back to the connected device name, then to "Termica".
                val safePrinterName = printerName.ifEmpty { activeName ?: "Termica" }
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Impresora : $safePrinterName\n", "CP850"))

                if (isNetwork) {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("IP/Puerto : ${activeAddress ?: "N/A"}\n", "CP850"))
                } else {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("MAC Addr  : ${activeAddress ?: "N/A"}\n", "CP850"))
                }

                val cutFeed = currentCutFeedLines.coerceIn(0, 12)
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Papel     : $paperWidth\n", "CP850"))
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Densidad  : $densityName\n", "CP850"))
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Corte     : $cutFeed lineas\n", "CP850"))

                if (!isNetwork) {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("Velocidad : $speedName\n", "CP850"))
                }

                if (isNetwork) {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("Motor     : TCP/IP ESC/POS Nativo\n", "CP850"))
                } else {
                    bytesArray.write(EscPosCommands.INSTANCE.encodeText("Motor     : Nativo SPP (Sin RawBT)\n", "CP850"))
                }

                bytesArray.write(EscPosCommands.INSTANCE.alignCenter)
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("--------------------------------\n", "CP850"))

                bytesArray.write(EscPosCommands.INSTANCE.boldOn)
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("¡CONEXION DIRECTA EXITOSA!\n", "CP850"))
                bytesArray.write(EscPosCommands.INSTANCE.boldOff)
                bytesArray.write(EscPosCommands.INSTANCE.encodeText("Impresion termica correcta.\n", "CP850"))

                if (cutFeed > 0) bytesArray.write(EscPosCommands.INSTANCE.feedLines(cutFeed))
                bytesArray.write(EscPosCommands.INSTANCE.cutPartial)
                // The drawer pulse follows the cut, so a test print also opens a connected cash
                // drawer.
                bytesArray.write(EscPosCommands.INSTANCE.drawerKickBoth)

                val testBytes = bytesArray.toByteArray()

                if (isNetwork) {
                    PrinterWriter.writeBytes(outputStream, testBytes, compatibleMode)
                    Thread.sleep(if (compatibleMode) 400L else 150L)
                } else {
                    val inputStream = getActiveInputStream()
                    val addressKey = activeAddress?.uppercase()
                    var supportsSync = addressKey?.let { printerSupportsStatusSync[it] } ?: false
                    // Unlike printPdf, INIT is sent before the first status probe here, and the
                    // answer is cached per address the same way.
                    if (addressKey != null && !printerSupportsStatusSync.containsKey(addressKey) && inputStream != null) {
                        outputStream.write(EscPosCommands.INSTANCE.init)
                        outputStream.flush()
                        supportsSync = PrinterWriter.probeConnection(outputStream, inputStream, 250)
                        printerSupportsStatusSync[addressKey] = supportsSync
                    }
                    PrinterWriter.writeThrottled(outputStream, testBytes, testSpeed)
                    PrinterWriter.waitAfterPrint(
                        outputStream, inputStream, testBytes.size, testSpeed, supportsSync, keepBtConnectionOpen
                    )
                }

                withContext(Dispatchers.Main) { promise.resolve(true) }
            } catch (e: Exception) {
                // Failure drops the link, as in printPdf.
                disconnectInternal()
                withContext(Dispatchers.Main) { promise.reject("PRINT_TEST_ERROR", e.message, e) }
            }
        }
    }

    /**
     * Each option is applied only when present, non-null and recognised; values are lowercased, so
     * "DARK" sets dark and "ultra" is ignored. cutFeedLines is clamped, so 20 becomes 12 and -3
     * becomes 0.
     */
    @ReactMethod
    fun setPrintOptions(options: ReadableMap) {
        if (options.hasKey("density") && !options.isNull("density")) {
            val d = options.getString("density")?.lowercase()
            if (d != null && d in listOf("light", "normal", "dark")) {
                currentPrintDensity = d
            }
        }
        if (options.hasKey("speed") && !options.isNull("speed")) {
            val s = options.getString("speed")?.lowercase()
            if (s != null && s in listOf("fast", "balanced", "compatible")) {
                currentPrintSpeed = s
            }
        }
        if (options.hasKey("keepAlive") && !options.isNull("keepAlive")) {
            keepBtConnectionOpen = options.getBoolean("keepAlive")
        }
        if (options.hasKey("cutFeedLines") && !options.isNull("cutFeedLines")) {
            currentCutFeedLines = options.getInt("cutFeedLines").coerceIn(0, 12)
        }
    }

    /**
     * Downloads the PDF into cache/comprobantes under a cleaned name and opens the system share
     * chooser for it; the promise resolves once the chooser is started.
     */
    @ReactMethod
    fun sharePdf(pdfUrl: String, fileName: String, title: String, promise: Promise) {
        scope.launch {
            try {
                val shareDir = File(reactContext.cacheDir, "comprobantes")
                shareDir.mkdirs()
                // Every character outside letters, digits, underscore and hyphen becomes an
                // underscore, so "A 01/B" gives "A_01_B"; an empty name becomes "comprobante". The
                // same name overwrites the earlier file.
                val safeName = Regex("[^a-zA-Z0-9_-]").replace(fileName.ifEmpty { "comprobante" }, "_")
                val pdfFile = File(shareDir, "$safeName.pdf")

                val parsedUrl = URL(pdfUrl)
                val conn = parsedUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 25000
                conn.instanceFollowRedirects = true
                conn.requestMethod = "GET"

                // Same authentication rule as downloadPdfToCache: the first token or api_token
                // query value is sent as a Bearer header.
                val token = parsedUrl.query
                    ?.split("&")
                    ?.firstOrNull { it.startsWith("token=") || it.startsWith("api_token=") }
                    ?.substringAfter("=")
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                conn.connect()
                if (conn.responseCode !in 200..299) {
                    throw Exception("Error descargando PDF (HTTP ${conn.responseCode})")
                }
                conn.inputStream.use { input ->
                    FileOutputStream(pdfFile).use { out -> input.copyTo(out) }
                }

                // The authority must match a FileProvider declared with packageName +
                // ".fileprovider"; otherwise getUriForFile throws and the promise is rejected.
                val uri = FileProvider.getUriForFile(reactContext, reactContext.packageName + ".fileprovider", pdfFile)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "application/pdf"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.ifEmpty { "Comprobante $safeName" })
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Comprobante adjunto: $safeName.pdf")
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(shareIntent, title.ifEmpty { "Compartir Comprobante PDF" })
                // NEW_TASK is needed because the chooser is started from the application context,
                // not an activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(chooser)

                withContext(Dispatchers.Main) { promise.resolve(true) }
            } catch (e: Exception) {
                Log.e(TAG, "Error sharing PDF:", e)
                withContext(Dispatchers.Main) { promise.reject("SHARE_ERROR", e.message, e) }
            }
        }
    }

    /**
     * Plays an acknowledge tone for 140 ms or a reject tone for 280 ms at volume 90 of 100, and
     * releases the generator 120 ms after the tone should end. Every failure is ignored.
     */
    @ReactMethod
    fun playScannerTone(success: Boolean) {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
            val toneType = if (success) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK
            val duration = if (success) 140 else 280
            tone.startTone(toneType, duration)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, duration + 120L)
        } catch (_: Exception) {}
    }

    /**
     * Address, name and type are null whenever the link is not live, even if the fields still hold
     * values.
     */
    @ReactMethod
    fun isConnected(promise: Promise) {
        val connected = hasActiveConnection()
        val map = Arguments.createMap()
        map.putBoolean("connected", connected)
        map.putString("address", if (connected) activeAddress else null)
        map.putString("name", if (connected) activeName else null)
        map.putString("type", if (connected) activeConnectionType else null)
        promise.resolve(map)
    }

    /**
     * Sends only the drawer pulse; a write failure drops the link and rejects with DRAWER_ERROR.
     */
    @ReactMethod
    fun openCashDrawer(promise: Promise) {
        scope.launch {
            try {
                val outputStream = getActiveOutputStream()
                if (outputStream != null && hasActiveConnection()) {
                    outputStream.write(EscPosCommands.INSTANCE.drawerKickBoth)
                    outputStream.flush()
                    withContext(Dispatchers.Main) { promise.resolve(true) }
                } else {
                    withContext(Dispatchers.Main) {
                        promise.reject("NO_CONNECTION", "No hay ninguna impresora conectada")
                    }
                }
            } catch (e: Exception) {
                disconnectInternal()
                withContext(Dispatchers.Main) { promise.reject("DRAWER_ERROR", e.message, e) }
            }
        }
    }

    /**
     * Tests the link by writing INIT; a failed write drops the link. Errors are not rejected: the
     * status is passed to BooleanResultResolver on the main dispatcher.
     */
    @ReactMethod
    fun verifyConnection(promise: Promise) {
        scope.launch {
            var status = false
            try {
                val outputStream = getActiveOutputStream()
                if (outputStream != null && hasActiveConnection()) {
                    outputStream.write(EscPosCommands.INSTANCE.init)
                    outputStream.flush()
                    status = true
                }
            } catch (e: Exception) {
                disconnectInternal()
                status = false
            }
            withContext(Dispatchers.Main) { BooleanResultResolver(promise, status)() }
        }
    }

    /**
     * Starts classic Bluetooth discovery and reports each ACTION_FOUND broadcast as onDeviceFound,
     * then onScanFinished when discovery ends. Any earlier scan and receiver are torn down first.
     */
    @ReactMethod
    @SuppressLint("MissingPermission")
    fun startScan(promise: Promise) {
        try {
            val adapter = bluetoothAdapter
            if (adapter == null || !adapter.isEnabled) {
                promise.reject("BT_DISABLED", "Active el Bluetooth para escanear dispositivos")
                return
            }
            stopScanInternal()

            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }

            scanReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val action = intent?.action ?: return
                    when (action) {
                        BluetoothDevice.ACTION_FOUND -> {
                            // API 33 added the typed getParcelableExtra; older versions use the
                            // untyped call.
                            val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                            } else {
                                @Suppress("DEPRECATION")
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            }
                            if (device != null) {
                                val deviceMap = Arguments.createMap()
                                deviceMap.putString("name", device.name ?: "Dispositivo Bluetooth")
                                deviceMap.putString("address", device.address)
                                deviceMap.putBoolean("isPrinterLikely", isLikelyThermalPrinter(device))
                                sendEvent("onDeviceFound", deviceMap)
                            }
                        }
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            sendEvent("onScanFinished", null)
                        }
                    }
                }
            }

            // From API 33 registerReceiver takes an explicit export flag; earlier versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                reactContext.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                reactContext.registerReceiver(scanReceiver, filter)
            }

            adapter.startDiscovery()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SCAN_ERROR", "Error al iniciar escaneo: ${e.message}", e)
        }
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun stopScan(promise: Promise) {
        try {
            stopScanInternal()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("STOP_SCAN_ERROR", e.message, e)
        }
    }

    /**
     * Each step has its own try; the receiver reference is cleared only after unregistering
     * succeeds.
     */
    @SuppressLint("MissingPermission")
    private fun stopScanInternal() {
        try {
            bluetoothAdapter?.cancelDiscovery()
        } catch (_: Exception) {}
        try {
            scanReceiver?.let {
                reactContext.unregisterReceiver(it)
                scanReceiver = null
            }
        } catch (_: Exception) {}
    }

    private fun isNetworkActive(): Boolean {
        return activeConnectionType == "network"
    }

    /**
     * With no type recorded, either socket counts; a network socket must also be open, not just
     * connected once.
     */
    private fun hasActiveConnection(): Boolean {
        return when (activeConnectionType) {
            "network" -> activeNetworkSocket?.isConnected == true && activeNetworkSocket?.isClosed == false
            "bluetooth" -> activeSocket?.isConnected == true
            else -> activeSocket?.isConnected == true || (activeNetworkSocket?.isConnected == true && activeNetworkSocket?.isClosed == false)
        }
    }

    /**
     * Any type other than "network", including null, reads from the Bluetooth socket.
     */
    private fun getActiveOutputStream(): OutputStream? {
        return if (activeConnectionType == "network") {
            if (activeNetworkSocket?.isConnected == true && activeNetworkSocket?.isClosed == false) {
                activeNetworkSocket?.getOutputStream()
            } else null
        } else {
            if (activeSocket?.isConnected == true) {
                activeSocket?.outputStream
            } else null
        }
    }

    private fun getActiveInputStream(): InputStream? {
        return if (activeConnectionType == "network") {
            if (activeNetworkSocket?.isConnected == true && activeNetworkSocket?.isClosed == false) {
                activeNetworkSocket?.getInputStream()
            } else null
        } else {
            if (activeSocket?.isConnected == true) {
                activeSocket?.inputStream
            } else null
        }
    }

    /**
     * A device counts as a printer if its major class is imaging or its lowercased name contains
     * one of the keywords; for example "Thermal Printer 58" matches "print". Errors reading the
     * class or name are ignored, and an empty name yields false.
     */
    private fun isLikelyThermalPrinter(device: BluetoothDevice): Boolean {
        try {
            val btClass = device.bluetoothClass?.majorDeviceClass
            if (btClass == BluetoothClass.Device.Major.IMAGING) {
                return true
            }
        } catch (_: Exception) {}
        val name = try {
            (device.name ?: "").lowercase()
        } catch (_: Exception) {
            ""
        }
        if (name.isBlank()) return false
        val keywords = listOf(
            "print", "impres", "pos", "mpt", "mtp", "rpp", "xp-", "xprinter",
            "thermal", "epson", "tm-", "bixolon", "star", "sunmi", "pt-",
            "gp-", "zj-", "rongta", "3nstar", "bematech", "spp", "gprinter",
            "goojprt", "hoin", "cashino", "milestone", "blueprinter", "bt-58", "bt-80"
        )
        return keywords.any { name.contains(it) }
    }
}
