/*
 * Downloads an update APK from one allowed HTTPS host, checks its SHA-256 against the expected
 * value, and hands it to the system installer, settling the React promise with true or an error.
 * Invoking the object runs one linear pipeline: origin check, install-permission check, resumable
 * download into cacheDir/updates, rename, hash check, then the install intent. Those cache files
 * survive between calls, so a leftover part file and the stored expected hash from an earlier run
 * decide whether bytes are resumed or thrown away. Every failure ends in the outer catch, which
 * rejects on the main thread.
 */
package com.selrenia.facturador.printer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class UpdateDownloader(
    private val downloadUrl: String,
    private val module: BluetoothPrinterModule,
    private val expectedSha256: String,
    private val promise: Promise
) {
    suspend operator fun invoke() {
        try {
            val url = URL(downloadUrl)
            // Scheme and host are lowercased with Locale.ROOT, so an uppercase host still matches,
            // but plain http or any other host is refused before any file is touched.
            val esServidorOficial = url.protocol.lowercase(Locale.ROOT) == "https" &&
                url.host.lowercase(Locale.ROOT) == "updates.example"
            if (!esServidorOficial) {
                throw Exception("La actualización no proviene del servidor oficial de DemoPOS")
            }
            // 1) Si falta el permiso "Instalar apps desconocidas", llevar al usuario
            //    a la pantalla del sistema para habilitarlo (Android 8+).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !module.reactContext.packageManager.canRequestPackageInstalls()
            ) {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${module.reactContext.packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                module.reactContext.startActivity(settingsIntent)
                // The settings screen is opened and the call still fails, so no download starts in
                // this run and the user retries after granting the permission.
                throw Exception("Autoriza 'Instalar apps desconocidas' y vuelve a pulsar Actualizar")
            }
            // 2) Descargar el APK a la caché de la app y dispararlo al instalador del sistema.
            //    Reanudable con Range y se reinicia por completo si el checksum configurado cambió,
            //    evitando combinar datos de builds distintos.
            val updatesDir = File(module.reactContext.cacheDir, "updates").apply { mkdirs() }
            val apkFile = File(updatesDir, "demopos-update.apk")
            val partFile = File(updatesDir, "demopos-update.apk.part")
            val checksumFile = File(updatesDir, "demopos-update.sha256")
            val expectedHash = expectedSha256.trim().lowercase(Locale.ROOT)
            val previousHash = checksumFile.takeIf { it.exists() }?.readText()?.trim()
            // A missing or different stored hash means leftover bytes may belong to another build,
            // so both the part and the finished APK are dropped and the download starts at zero.
            if (previousHash == null || !previousHash.equals(expectedHash, ignoreCase = true)) {
                partFile.delete()
                apkFile.delete()
            }
            // Written before downloading so that an interrupted run leaves the record that lets
            // the next run resume the same part file.
            checksumFile.writeText(expectedHash)
            var lastDownloadError: Exception? = null
            var downloaded = false
            // Four attempts in total; after failed attempts 1, 2 and 3 the wait grows to 1500,
            // 3000 and 4500 ms, and a failure on attempt 4 ends the loop without waiting.
            for (attempt in 1 until 5) {
                var connection: HttpURLConnection? = null
                try {
                    val existingBytes = if (partFile.exists()) partFile.length() else 0L
                    connection = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 30000
                        readTimeout = 60000
                        instanceFollowRedirects = true
                        requestMethod = "GET"
                        setRequestProperty("Cache-Control", "no-cache")
                        setRequestProperty("Accept-Encoding", "identity")
                        setRequestProperty("User-Agent", "DemoPOS-Updater/${module.reactContext.packageName}")
                        setRequestProperty("Connection", "close")
                        if (existingBytes > 0) setRequestProperty("Range", "bytes=$existingBytes-")
                    }
                    connection.connect()
                    val code = connection.responseCode
                    // 416 answers a range that starts at or past the end, as for a part that is
                    // already whole; it is dropped so the next attempt downloads from the start.
                    if (code == 416) partFile.delete()
                    if (code !in 200..299) throw Exception("Error HTTP $code al descargar")
                    // Bytes are appended only when a part exists and the server answered 206; a
                    // 200 to a range request carries the whole body, so the old part is dropped
                    // and rewritten from the start.
                    val appendAllowed = existingBytes > 0 && code == HttpURLConnection.HTTP_PARTIAL
                    if (!appendAllowed && existingBytes > 0) partFile.delete()
                    connection.inputStream.use { input ->
                        FileOutputStream(partFile, appendAllowed).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                            output.fd.sync()
                        }
                    }
                    downloaded = true
                    break
                } catch (error: Exception) {
                    // Any exception, HTTP errors included, is retried; only the last one is kept
                    // as the cause of the final error.
                    lastDownloadError = error
                    if (attempt < 4) delay(1500L * attempt)
                } finally {
                    connection?.disconnect()
                }
            }
            if (!downloaded) {
                throw Exception(
                    "La descarga se interrumpió después de varios intentos. Revisa la conexión y vuelve a intentar.",
                    lastDownloadError
                )
            }
            if (apkFile.exists()) apkFile.delete()
            // If the rename fails, the bytes are copied and the part removed instead, so the hash
            // below is always computed over apkFile.
            if (!partFile.renameTo(apkFile)) {
                partFile.copyTo(apkFile, overwrite = true)
                partFile.delete()
            }
            val digest = MessageDigest.getInstance("SHA-256")
            apkFile.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
            // A blank expected hash never passes; on a mismatch both files are deleted so the next
            // run starts clean.
            if (expectedHash.isBlank() || !actualHash.equals(expectedHash, ignoreCase = true)) {
                apkFile.delete()
                checksumFile.delete()
                throw Exception("La verificación de seguridad SHA-256 no coincide")
            }
            checksumFile.delete()
            // The authority is the package name plus ".fileprovider"; the read-grant flag on the
            // intent lets the installer open the content URI.
            val apkUri = FileProvider.getUriForFile(
                module.reactContext,
                "${module.reactContext.packageName}.fileprovider",
                apkFile
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            module.reactContext.startActivity(install)
            // Resolves once the installer activity is launched, not when installation finishes.
            withContext(Dispatchers.Main) { promise.resolve(true) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                promise.reject("UPDATE_ERROR", e.message ?: "No se pudo instalar la actualización", e)
            }
        }
    }
}
