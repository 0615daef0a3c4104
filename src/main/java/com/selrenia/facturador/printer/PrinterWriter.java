/*
 * Sends ESC/POS byte streams to a printer output stream in flushed chunks, with pauses between
 * chunks set by a speed normalised to fast, balanced or compatible. splitRasterSegments first
 * checks image data and splits it into raster and paper-feed segments. printImageWithFlowControl
 * can also send a GS r 1 request at set intervals and wait for a reply byte; when no reply comes,
 * it slows down and stops checking. waitAfterPrint then either waits for such a reply or sleeps
 * for a time derived from the bytes sent. Every pause and clock read goes through Sleeper and
 * NanoClock, which the public overloads bind to Thread.sleep and System.nanoTime.
 */
package com.selrenia.facturador.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Envío de datos ESC/POS a la impresora por bloques, con pausas y consulta de estado opcional.
 */
public abstract class PrinterWriter {

    /** Descarta hasta 64 bytes pendientes en la entrada. */
    private static void drainInput(InputStream in) throws IOException {
        int n = 0;
        while (n < 64 && in.available() > 0) {
            // A -1 from read() marks the end of the stream and ends the drain early.
            if (in.read() < 0) break;
            n++;
        }
    }

    /**
     * Envía GS r 1 y espera un byte de respuesta; false si no llega a tiempo o falla la escritura.
     */
    public static boolean probeConnection(
            OutputStream out,
            InputStream in,
            long statusTimeoutMs
    ) {
        // Binds the real sleep and System.nanoTime; the package-private overload below holds the
        // logic.
        return probeConnection(out, in, statusTimeoutMs, PrinterWriter::sleepMillis, System::nanoTime);
    }

    static boolean probeConnection(
            OutputStream out,
            InputStream in,
            long statusTimeoutMs,
            Sleeper sleeper,
            NanoClock clock
    ) {
        // Missing streams or a non-positive timeout count as no connection, and nothing is
        // written.
        if (out == null || in == null || statusTimeoutMs <= 0) return false;
        try {
            // Leftover input is discarded before the request, so only a byte that arrives after it
            // counts as the reply.
            drainInput(in);
            out.write(TRANSMIT_STATUS);
            out.flush();
            return waitForByte(in, statusTimeoutMs, sleeper, clock);
        } catch (IOException e) {
            return false;
        }
    }

    /** Envía GS r 1 y exige al menos 1 byte de respuesta. */
    private static boolean requestStatusWait(
            OutputStream out, InputStream in, long timeoutMs, Sleeper sleeper, NanoClock clock
    ) throws IOException {
        drainInput(in);
        out.write(TRANSMIT_STATUS);
        out.flush();
        return waitForByte(in, timeoutMs, sleeper, clock);
    }

    private static boolean waitForByte(InputStream in, long timeoutMs, Sleeper sleeper, NanoClock clock)
            throws IOException {
        // The deadline is in nanoseconds, so a 4000 ms timeout adds 4,000,000,000 to the current
        // reading. available() is polled every 15 ms, so a reply is noticed at most about one
        // sleep interval after it arrives.
        long deadline = clock.nowNanos() + timeoutMs * 1_000_000L;
        while (in.available() <= 0) {
            if (clock.nowNanos() >= deadline) return false;
            sleeper.sleep(15L);
        }
        // Only the arrival of a byte matters, not its value; a -1 from end of stream gives false,
        // and any further bytes are drained so they cannot answer a later request.
        int status = in.read();
        drainInput(in);
        return status >= 0;
    }

    /** GS r 1: comando enviado para pedir un byte de respuesta a la impresora. */
    private static final byte[] TRANSMIT_STATUS = {0x1D, 'r', 0x01};

    public static void writeThrottled(OutputStream out, byte[] data, String speed)
            throws IOException {
        String normalizedSpeed = normalizeSpeed(speed, true);
        // Chunk size and pause by speed: fast sends 1024 bytes with 4 ms between chunks,
        // compatible 512 with 16 ms, and balanced or unknown 1024 with 8 ms.
        int throttleChunk = "fast".equals(normalizedSpeed)
                ? 1024
                : ("compatible".equals(normalizedSpeed) ? 512 : 1024);
        int throttleMs = "fast".equals(normalizedSpeed) ? 4 : ("compatible".equals(normalizedSpeed) ? 16 : 8);
        writeChunks(out, data, 0, data.length, throttleChunk, throttleMs, PrinterWriter::sleepMillis);
    }

    /**
     * Envía la imagen por segmentos con pausas según la velocidad. Con estado activo, consulta
     * a la impresora cada cierto número de bytes; si no responde, pasa a un envío más lento y
     * desactiva la consulta. Devuelve si la consulta de estado sigue activa.
     */
    public static boolean printImageWithFlowControl(
            OutputStream out,
            InputStream in,
            byte[] imageData,
            String speed,
            boolean statusEnabled
    ) throws IOException {
        return printImageWithFlowControl(out, in, imageData, speed, statusEnabled,
                PrinterWriter::sleepMillis, System::nanoTime);
    }

    static boolean printImageWithFlowControl(
            OutputStream out,
            InputStream in,
            byte[] imageData,
            String speed,
            boolean statusEnabled,
            Sleeper sleeper,
            NanoClock clock
    ) throws IOException {
        // Splitting checks the whole buffer before any write, so malformed image data throws
        // IOException before a single byte is sent.
        List<Integer> segments = splitRasterSegments(imageData);
        String normalized = normalizeSpeed(speed, true);
        // Status checks need an input stream to read replies from; without one, the image is sent
        // as if statusEnabled were false.
        boolean statusOn = statusEnabled && in != null;
        boolean safe = "compatible".equals(normalized);

        int chunkBytes;
        int chunkMs;
        int imageSettleMs;
        int statusEvery;
        long statusTimeout;

        // Settings per speed: chunkBytes and chunkMs set the chunking, and imageSettleMs is the
        // pause after each raster segment. statusEvery is how many bytes may go out between checks
        // and stays 0 when status is off. statusTimeout is how long each check waits for a reply.
        if ("fast".equals(normalized)) {
            chunkBytes = 1024;
            chunkMs = 4;
            imageSettleMs = 6;
            statusEvery = statusOn ? 24_576 : 0;
            statusTimeout = 4_000L;
        } else if (safe) {
            chunkBytes = 512;
            chunkMs = statusOn ? 12 : 18;
            imageSettleMs = statusOn ? 20 : 38;
            statusEvery = statusOn ? 10_240 : 0;
            statusTimeout = 5_000L;
        } else {
            chunkBytes = statusOn ? 1024 : 512;
            chunkMs = statusOn ? 6 : 12;
            imageSettleMs = statusOn ? 10 : 24;
            statusEvery = statusOn ? 16_384 : 0;
            statusTimeout = 4_500L;
        }

        int offset = 0;
        int bytesSinceStatus = 0;
        for (int len : segments) {
            // A 3-byte ESC J segment is a paper feed and is sent at once, without chunking or a
            // settle pause; splitRasterSegments guarantees that the bytes read here exist.
            if (len == 3
                    && imageData[offset] == 0x1B
                    && imageData[offset + 1] == 0x4A) {
                out.write(imageData, offset, len);
                out.flush();
            } else {
                writeChunks(out, imageData, offset, len, chunkBytes, chunkMs, sleeper);
                if (imageSettleMs > 0) sleeper.sleep(imageSettleMs);
            }
            offset += len;
            bytesSinceStatus += len;

            // A check runs only after at least statusEvery bytes and never after the last segment,
            // since offset must still be short of the end. Example: balanced with status on checks
            // once 16,384 or more bytes have gone out since the previous check.
            if (statusOn && statusEvery > 0 && bytesSinceStatus >= statusEvery
                    && offset < imageData.length) {
                if (!requestStatusWait(out, in, statusTimeout, sleeper, clock)) {
                    // On a missing reply, balanced and compatible switch to the same chunk, pause
                    // and settle values they use with status off, while fast keeps its settings.
                    // In every case, status checks stop for the rest of this image, and the false
                    // return value tells the caller.
                    if ("balanced".equals(normalized)) {
                        chunkMs = 12;
                        chunkBytes = 512;
                        imageSettleMs = 24;
                    } else if (safe) {
                        chunkMs = 18;
                        chunkBytes = 512;
                        imageSettleMs = 38;
                    }
                    statusOn = false;
                }
                // The counter resets after every check, whether or not the printer answered.
                bytesSinceStatus = 0;
            }
        }
        return statusOn;
    }

    public static void writeBytes(OutputStream out, byte[] data, boolean relaxed)
            throws IOException {
        // Relaxed sends (compatible mode) get 1024-byte chunks with 10 ms between them; others get
        // 4096-byte chunks with no pause.
        writeChunks(out, data, 0, data.length,
            relaxed ? 1024 : 4096,
            relaxed ? 10 : 0,
            PrinterWriter::sleepMillis
        );
    }

    /** Pausa tras el envío: con estado activo espera la respuesta; si no, pausa fija o según los bytes enviados. */
    public static void waitAfterPrint(
            OutputStream out,
            InputStream in,
            int bytesSent,
            String speed,
            boolean statusEnabled,
            boolean skipPause
    ) throws IOException {
        waitAfterPrint(out, in, bytesSent, speed, statusEnabled, skipPause,
                PrinterWriter::sleepMillis, System::nanoTime);
    }

    static void waitAfterPrint(
            OutputStream out,
            InputStream in,
            int bytesSent,
            String speed,
            boolean statusEnabled,
            boolean skipPause,
            Sleeper sleeper,
            NanoClock clock
    ) throws IOException {
        // A reply within 8 seconds ends the wait after a short 120 ms pause; if none comes,
        // control falls through to the fixed or size-based pause below.
        if (statusEnabled && in != null) {
            if (requestStatusWait(out, in, 8_000L, sleeper, clock)) {
                sleeper.sleep(120L);
                return;
            }
        }
        // skipPause replaces the size-based delay with a fixed 350 ms.
        if (skipPause) {
            sleeper.sleep(350L);
            return;
        }
        sleeper.sleep(computeDelayMs(bytesSent, speed));
    }

    /**
     * Envía la imagen validada; en modo relajado segmento a segmento con pausas,
     * si no, de corrido en bloques de 4096 bytes.
     */
    public static void writeImageSegments(OutputStream out, byte[] imageData, boolean relaxed)
            throws IOException {
        writeImageSegments(out, imageData, relaxed, PrinterWriter::sleepMillis);
    }

    static void writeImageSegments(OutputStream out, byte[] imageData, boolean relaxed, Sleeper sleeper)
            throws IOException {
        // Splitting checks the whole buffer even when the segment list is not used, so the
        // non-relaxed path also refuses malformed data before sending.
        List<Integer> segments = splitRasterSegments(imageData);
        if (!relaxed) {
            writeChunks(out, imageData, 0, imageData.length, 4096, 2, sleeper);
            return;
        }
        int offset = 0;
        for (int len : segments) {
            if (len == 3
                    && imageData[offset] == 0x1B
                    && imageData[offset + 1] == 0x4A) {
                out.write(imageData, offset, len);
                out.flush();
            } else {
                // Raster segments go out in 1024-byte chunks sent 10 ms apart, followed by a 20 ms
                // pause before the next segment.
                writeChunks(out, imageData, offset, len, 1024, 10, sleeper);
                sleeper.sleep(20L);
            }
            offset += len;
        }
    }

    private static void writeChunks(
            OutputStream out,
            byte[] data,
            int start,
            int length,
            int chunkSize,
            int throttleMs,
            Sleeper sleeper
    ) throws IOException {
        int offset = start;
        int end = start + length;
        // Each chunk is flushed on its own, and the pause falls only between chunks, never after
        // the last; a zero length writes nothing.
        while (offset < end) {
            int len = Math.min(chunkSize, end - offset);
            out.write(data, offset, len);
            out.flush();
            offset += len;
            if (offset < end && throttleMs > 0) {
                sleeper.sleep(throttleMs);
            }
        }
    }

    /**
     * Recorre imageData (bloques raster GS v 0 y avances ESC J) y devuelve el tamaño de cada segmento.
     */
    static List<Integer> splitRasterSegments(byte[] imageData) throws IOException {
        // Empty or null input is rejected, so an empty image can never be sent; BitmapRasterizer
        // emits a fallback block when a bitmap of positive height would otherwise produce no
        // bytes.
        if (imageData == null || imageData.length == 0) {
            throw new IOException("Imagen ESC/POS vacía. No se envió la imagen.");
        }
        List<Integer> segments = new ArrayList<>();
        int offset = 0;
        while (offset < imageData.length) {
            int remaining = imageData.length - offset;
            // A segment that starts with ESC must be a complete 3-byte ESC J with a non-zero
            // count; any other ESC sequence makes the whole image invalid.
            if (imageData[offset] == 0x1B) {
                if (remaining >= 3 && imageData[offset + 1] == 0x4A) {
                    int lines = imageData[offset + 2] & 0xFF;
                    if (lines == 0) {
                        throw new IOException("Comando de avance ESC J inválido. No se envió la imagen.");
                    }
                    segments.add(3);
                    offset += 3;
                    continue;
                }
                throw new IOException("Imagen ESC/POS incompleta o no válida. No se envió la imagen.");
            }

            if (remaining < 8
                    || imageData[offset] != 0x1D
                    || imageData[offset + 1] != 0x76
                    || imageData[offset + 2] != 0x30
                    || imageData[offset + 3] != 0x00) {
                throw new IOException("Imagen ESC/POS incompleta o no válida. No se envió la imagen.");
            }

            // Header fields are little-endian 16-bit values, read in the reverse of how
            // EscPosCommands.rasterHeader writes them.
            int widthBytes = (imageData[offset + 4] & 0xFF) | ((imageData[offset + 5] & 0xFF) << 8);
            int heightDots = (imageData[offset + 6] & 0xFF) | ((imageData[offset + 7] & 0xFF) << 8);
            // The size is computed as a long, so a large width times height cannot overflow before
            // it is compared with the bytes left. Example: 48 bytes wide by 24 dots gives 8 + 1152
            // = 1160 bytes.
            long segmentSize = 8L + (long) widthBytes * heightDots;
            if (widthBytes == 0 || heightDots == 0 || segmentSize > remaining) {
                throw new IOException("La imagen del ticket tiene una franja incompleta. No se envió la imagen.");
            }

            int length = (int) segmentSize;
            segments.add(length);
            offset += length;
        }
        return segments;
    }

    public static long computeDelayMs(int bytesSent, String speed) {
        String normalized = normalizeSpeed(speed, true);
        long bytesPerMs;
        long minMs;
        long maxMs;
        if ("fast".equals(normalized)) {
            bytesPerMs = 20;
            minMs = 900;
            maxMs = 3_500;
        } else if ("compatible".equals(normalized)) {
            bytesPerMs = 10;
            minMs = 1_800;
            maxMs = 6_500;
        } else {
            bytesPerMs = 14;
            minMs = 1_400;
            maxMs = 5_000;
        }
        // The delay is the byte count divided by a per-speed rate, then clamped to that speed's
        // range. Example: balanced with 30,000 bytes gives 30000 / 14 = 2142 ms, while 10,000
        // bytes gives 714, which is raised to the 1400 minimum. Fast with 100,000 bytes gives
        // 5000, which is cut to 3500. Negative counts are treated as 0 and get the minimum.
        long delay = Math.max(0, bytesSent) / bytesPerMs;
        if (delay < minMs) return minMs;
        return Math.min(delay, maxMs);
    }

    public static String normalizeSpeed(String speed, boolean fallbackBalanced) {
        if (speed != null) {
            // Input is trimmed and lower-cased, so " Fast " matches fast, and safe is accepted as
            // another name for compatible.
            String normalized = speed.trim().toLowerCase();
            if ("fast".equals(normalized)) return "fast";
            if ("balanced".equals(normalized)) return "balanced";
            if ("compatible".equals(normalized) || "safe".equals(normalized)) return "compatible";
        }
        // Null or unrecognised values fall back to balanced when fallbackBalanced is true, and to
        // fast otherwise.
        return fallbackBalanced ? "balanced" : "fast";
    }

    /** Thread.sleep; si el hilo se interrumpe, conserva la marca y corta el envío. */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The exception is unchecked, so it passes through the senders that declare
            // IOException and through probeConnection's IOException catch alike.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** Pausa en milisegundos. */
    interface Sleeper {
        void sleep(long millis);
    }

    /** Reloj en nanosegundos. */
    interface NanoClock {
        long nowNanos();
    }
}
