/*
 * Downloads an update APK from one allowed HTTPS host into the cache, resuming a partial file over
 * up to four attempts. It then checks the file's SHA-256 against the expected value and opens the
 * system installer through a FileProvider URI. The expected hash is saved next to the partial
 * file, so a partial left by a different expected hash is thrown away instead of resumed. The
 * promise is settled on the main dispatcher: it resolves with true once the installer screen
 * starts, and it rejects with UPDATE_ERROR and the exception message on any failure, including the
 * permission prompt.
 */
package com.selrenia.facturador.printer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Descarga, verifica (SHA-256) e instala la actualización APK.
 */
internal suspend fun BluetoothPrinterModule.ApkUpdater(
    updateUrl: String,
    module: BluetoothPrinterModule,
    expectedSha: String,
    promise: Promise
) {
    try {
        val url = URL(updateUrl)
        // Any scheme other than https, or any other host, is rejected before any file or network
        // work; both checks ignore case.
        if (url.protocol.lowercase() != "https" || url.host.lowercase() != "updates.example") {
            throw Exception("La actualización no proviene del servidor oficial de CFACT X")
        }

        // On API 26 and later the app needs its own unknown-sources grant; without it the settings
        // screen is opened and the call fails, so the user retries after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !module.reactContext.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${module.reactContext.packageName}")
            )
            // The context here is not an Activity, so starting an activity needs NEW_TASK.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            module.reactContext.startActivity(settingsIntent)
            throw Exception("Autoriza 'Instalar apps desconocidas' y vuelve a pulsar Actualizar")
        }

        val updatesDir = File(module.reactContext.cacheDir, "updates")
        updatesDir.mkdirs()

        val apkFile = File(updatesDir, "cfact-x-update.apk")
        val partFile = File(updatesDir, "cfact-x-update.apk.part")
        val shaFile = File(updatesDir, "cfact-x-update.sha256")

        // Si la descarga previa era de otra versión, se descartan los archivos parciales
        val normalizedExpectedSha = expectedSha.trim().lowercase()
        // For example, a stored "abc" matches an expected " ABC", which normalizes to "abc", so
        // the partial is kept; a missing hash file deletes both the partial and the APK.
        val previousSha = if (shaFile.exists()) shaFile.readText().trim() else null
        if (previousSha == null || !previousSha.equals(normalizedExpectedSha, ignoreCase = true)) {
            partFile.delete()
            apkFile.delete()
        }
        // Written before downloading, so that an interrupted download can be matched on the next
        // call.
        shaFile.writeText(normalizedExpectedSha)

        var lastError: Exception? = null
        var downloaded = false

        // Failed attempts 1 to 3 wait 1.5 s, 3 s and 4.5 s; there is no wait after the fourth.
        for (attempt in 1..4) {
            // Recomputed on each attempt, so bytes written by a failed attempt are resumed with a
            // Range request.
            val resumeFrom = if (partFile.exists()) partFile.length() else 0L
            var connection: HttpURLConnection? = null

            try {
                connection = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                    setRequestProperty("Cache-Control", "no-cache")
                    // Uncompressed transfer keeps the Range offset in step with the partial file's
                    // byte length.
                    setRequestProperty("Accept-Encoding", "identity")
                    setRequestProperty("User-Agent", "CFACT-X-Updater/${module.reactContext.packageName}")
                    setRequestProperty("Connection", "close")
                    if (resumeFrom > 0L) {
                        setRequestProperty("Range", "bytes=$resumeFrom-")
                    }
                }

                connection.connect()
                val responseCode = connection.responseCode
                // 416 answers a range that starts at or past the end, as for a partial that is
                // already whole; it is dropped so the next attempt downloads from the start.
                if (responseCode == 416) partFile.delete()
                if (responseCode !in 200..299) {
                    throw Exception("Error HTTP $responseCode al descargar")
                }

                // Only a 206 reply to a ranged request appends; a full-body reply to a ranged
                // request restarts the file from byte zero.
                val resumed = responseCode == HttpURLConnection.HTTP_PARTIAL && resumeFrom > 0L
                if (!resumed && resumeFrom > 0L) {
                    partFile.delete()
                }

                connection.inputStream.use { input ->
                    FileOutputStream(partFile, resumed).use { output ->
                        input.copyTo(output, 65_536)
                        // Flushes the bytes to storage before the file is renamed and hashed.
                        output.fd.sync()
                    }
                }

                // Reached only after a complete copy; an exception partway through leaves the
                // written bytes for the next attempt.
                downloaded = true
                break
            } catch (error: Exception) {
                lastError = error
                if (attempt < 4) {
                    delay(1_500L * attempt)
                }
            } finally {
                connection?.disconnect()
            }
        }

        if (!downloaded) {
            throw Exception(
                "La descarga se interrumpió después de varios intentos. Revisa la conexión y vuelve a intentar.",
                lastError
            )
        }

        if (apkFile.exists()) apkFile.delete()
        // If the rename fails, the partial is copied over the APK and then removed.
        if (!partFile.renameTo(apkFile)) {
            partFile.copyTo(apkFile, overwrite = true)
            partFile.delete()
        }

        val messageDigest = MessageDigest.getInstance("SHA-256")
        FileInputStream(apkFile).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } > 0) {
                messageDigest.update(buffer, 0, bytesRead)
            }
        }

        // Lowercase hex with two digits per byte, 64 characters in all, so it compares directly
        // with the expected value.
        val calculatedSha = messageDigest.digest().joinToString("") { "%02x".format(it) }
        // A blank expected hash also fails; on a mismatch, both files are deleted so the next call
        // downloads from scratch.
        if (expectedSha.isBlank() || !calculatedSha.equals(expectedSha.trim(), ignoreCase = true)) {
            apkFile.delete()
            shaFile.delete()
            throw Exception("La verificación de seguridad SHA-256 no coincide")
        }

        // With no hash file left, the next call deletes any leftover APK before downloading.
        shaFile.delete()

        val uri = FileProvider.getUriForFile(
            module.reactContext,
            "${module.reactContext.packageName}.fileprovider",
            apkFile
        )

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        module.reactContext.startActivity(installIntent)

        withContext(Dispatchers.Main) {
            promise.resolve(true)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            promise.reject("UPDATE_ERROR", e.message ?: "Error al actualizar APK")
        }
    }
}
