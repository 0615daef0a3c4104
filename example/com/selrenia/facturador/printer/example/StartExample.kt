/*
 * The start: plays React Native's part, the host, under Robolectric. It builds the host context,
 * asks BluetoothPrinterPackage for the module and calls its @ReactMethods on the calls given in
 * -Dcalls (separated by ";"; a call is a method name and its arguments, '…' groups words),
 * printing each promise result or rejection and each event. A few host words play the device:
 * "bluetooth on|off", "bonded NAME MAC" (a paired printer that takes what it is sent), "found NAME MAC" (discovery finds a device and ends),
 * "activityResult CODE" (the system answers the activity started for a result), "installs allowed"
 * (the user lets the app install updates) and "wait MS".
 *
 *   mvn -q test -Dtest=StartExample -Dcalls="connectNetwork 127.0.0.1 9100; printTestPage Caja 58mm false"
 */
package com.selrenia.facturador.printer.example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrenia.facturador.printer.BluetoothPrinterPackage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val bonded = mutableSetOf<BluetoothDevice>()

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val context = ReactApplicationContext(app)
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
            DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> println("event $name $data") })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        context.onHostResume(activity)
        val module = BluetoothPrinterPackage().createNativeModules(context).single()!!
        val methods = module.javaClass.methods.filter { it.isAnnotationPresent(ReactMethod::class.java) }
            .associateBy { it.name }

        val calls = System.getProperty("calls", "getAppVersion; isBluetoothEnabled; getLocalNetworkInfo; isConnected")
        for (call in calls.split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = Regex("'([^']*)'|(\\S+)").findAll(call).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
            val args = words.drop(1)
            println("> $call")
            when (words[0]) {
                "bluetooth" -> shadowOf(adapter).setEnabled(args[0] == "on")
                "bonded" -> {
                    bonded += device(args[0], args[1]).also { takesWhatItGets(it) }
                    shadowOf(adapter).setBondedDevices(bonded)
                }
                "found" -> {
                    app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(args[0], args[1])))
                    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
                    idle(200)
                }
                "activityResult" -> {
                    val started = shadowOf(activity).nextStartedActivityForResult
                    val resultCode = args[0].toInt()
                    if (resultCode == Activity.RESULT_OK) shadowOf(adapter).setEnabled(true)
                    context.onActivityResult(activity, started.requestCode, resultCode, null)
                    idle(6000) { settled }
                }
                "installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(args[0] == "allowed")
                "wait" -> idle(args[0].toLong())
                else -> {
                    val method = methods[words[0]] ?: error("No @ReactMethod ${words[0]}")
                    val types = method.parameterTypes
                    val values = args.mapIndexed { i, word -> convert(word, types[i]) }.toMutableList<Any?>()
                    val hasPromise = types.lastOrNull() == Promise::class.java
                    settled = !hasPromise
                    if (hasPromise) values += printingPromise(words[0])
                    method.invoke(module, *values.toTypedArray())
                    if (!hasPromise) println("${words[0]} done")
                    idle(60_000) { settled }
                    if (taken != shownTaken) {
                        println("bonded printer took ${taken - shownTaken} bytes")
                        shownTaken = taken
                    }
                }
            }
        }
    }

    @Volatile private var settled = true
    @Volatile private var taken = 0L
    private var shownTaken = 0L

    private fun printingPromise(name: String) = object : Promise {
        override fun resolve(value: Any?) { println("$name resolved $value"); settled = true }
        override fun reject(code: String?, message: String?) { println("$name rejected $code $message"); settled = true }
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }

    private fun device(name: String, mac: String): BluetoothDevice =
        adapter.getRemoteDevice(mac).also { shadowOf(it).setName(name) }

    /** A bonded printer reads what the module sends it, as a real one would, so its link never fills up. */
    private fun takesWhatItGets(printer: BluetoothDevice) {
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        thread(isDaemon = true) {
            val buffer = ByteArray(8192)
            while (true) {
                val read = sink.read(buffer)
                if (read < 0) break
                taken += read
            }
        }
    }

    private fun convert(word: String, type: Class<*>): Any = when (type) {
        Int::class.javaPrimitiveType -> word.toInt()
        Boolean::class.javaPrimitiveType -> word.toBoolean()
        ReadableMap::class.java -> Arguments.createMap().also { map ->
            val json = JSONObject(word)
            for (key in json.keys()) when (val v = json.get(key)) {
                is Boolean -> map.putBoolean(key, v)
                is Number -> map.putDouble(key, v.toDouble())
                JSONObject.NULL -> map.putString(key, null)
                else -> map.putString(key, v.toString())
            }
        }
        else -> word
    }

    /** Runs the main looper, as the host's UI thread would, for up to [ms] or until [done]. */
    private fun idle(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
