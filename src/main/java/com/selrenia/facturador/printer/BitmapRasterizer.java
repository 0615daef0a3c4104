/*
 * Turns an Android Bitmap into ESC/POS raster bytes for a thermal printer. toRasterBytes can first
 * trim blank rows with cropMargins, then scales the image to the target dot width. It reduces each
 * pixel to one bit by comparing its luminance with the level from thresholdForVariant, and packs
 * the rows into GS v 0 blocks built with EscPosCommands. With compaction on, long blank runs
 * become ESC J feeds or are dropped, which gives the segment sequence that
 * PrinterWriter.splitRasterSegments accepts. Bitmaps created along the way are recycled before
 * returning, and the caller's bitmap is left alone.
 */
package com.selrenia.facturador.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import kotlin.ranges.RangesKt;

public final class BitmapRasterizer {

    /**
     * Single shared instance; the class keeps no fields besides it, so concurrent calls share no
     * state.
     */
    public static final BitmapRasterizer INSTANCE = new BitmapRasterizer();

    private BitmapRasterizer() {}

    /**
     * Convierte el bitmap en comandos raster ESC/POS (GS v 0) por bloques de filas.
     * Con compactEmptyRows, las franjas en blanco de 8 filas o más se sustituyen por avances ESC J.
     *
     * @param maxBlockDots alto máximo por bloque (mínimo 8)
     */
    public final byte[] toRasterBytes(
            Bitmap source,
            int widthPx,
            int maxBlockDots,
            boolean cropMargins,
            String density,
            boolean compactEmptyRows
    ) throws IOException {
        // Valores por defecto del recorte: umbral 245, margen superior 6, margen inferior 10.
        Bitmap trimmed = cropMargins ? cropMargins(source, 245, 6, 10) : source;
        // Scaling runs after cropping, so the rows that are kept are resized to exactly widthPx
        // dots wide.
        Bitmap bitmap = scaleToWidth(trimmed, widthPx);
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Each row packs 8 pixels per byte, rounded up: 384 pixels take 48 bytes, and 380
            // pixels also take 48, with the low 4 bits of the last byte left clear.
            int bytesPerRow = (width + 7) / 8;
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            int threshold = thresholdForVariant(density);

            // New arrays start at zero, so only dark pixels need writing; rowHasInk records which
            // rows have any set bit, for the compaction pass below.
            byte[] raster = new byte[height * bytesPerRow];
            boolean[] rowHasInk = new boolean[height];

            for (int y = 0; y < height; y++) {
                int sourceOffset = y * width;
                int targetOffset = y * bytesPerRow;
                boolean rowHasData = false;
                for (int byteIndex = 0; byteIndex < bytesPerRow; byteIndex++) {
                    int xStart = byteIndex << 3;
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xStart + bit;
                        if (x >= width) break;
                        int color = pixels[sourceOffset + x];
                        int alpha = color >>> 24 & 0xff;
                        // Pixels under half opacity are treated as paper, whatever their colour.
                        if (alpha < 128) continue;
                        int r = color >>> 16 & 0xff;
                        int g = color >>> 8 & 0xff;
                        int b = color & 0xff;
                        // Luminancia aproximada con pesos 77/150/29 sobre 256.
                        int luminance = (r * 77 + g * 150 + b * 29) >>> 8;
                        // A pixel darker than the threshold sets its bit, with the leftmost pixel
                        // in the highest bit, so x = 0 gives 0x80. Example: grey 100,100,100 gives
                        // (7700 + 15000 + 2900) >>> 8 = 100, below the default 188, so it prints;
                        // pure white gives 255 and never prints.
                        if (luminance < threshold) {
                            value = value | (1 << (7 - bit));
                        }
                    }
                    if (value != 0) {
                        raster[targetOffset + byteIndex] = (byte) value;
                        rowHasData = true;
                    }
                }
                rowHasInk[y] = rowHasData;
            }

            // Blocks are at least 8 rows high, even when a smaller or negative maxBlockDots is
            // passed.
            int blockHeight = RangesKt.coerceAtLeast(maxBlockDots, 8);
            // Initial buffer size guess: all raster bytes, plus 8 header bytes per block with room
            // for four more blocks, and never under 1024 bytes.
            int estimatedSize = raster.length + (height / blockHeight + 4) * 8;
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                RangesKt.coerceAtLeast(estimatedSize, 1024)
            );
            int cursorY = 0;
            boolean hasImagePayload = false;
            while (cursorY < height) {
                // A blank run at the cursor is measured to its end; runs shorter than 8 rows are
                // not handled here and are printed as part of a raster block instead.
                if (compactEmptyRows && !rowHasInk[cursorY]) {
                    int blankEnd = cursorY;
                    while (blankEnd < height && !rowHasInk[blankEnd]) blankEnd++;
                    int blankRows = blankEnd - cursorY;
                    if (blankRows >= 8) {
                        // Feeds are written only between printed content, so blank rows before the
                        // first block and at the very bottom are dropped outright. A 500-row gap
                        // becomes feeds of 240, 240 and 20 dots.
                        if (hasImagePayload && blankEnd < height) {
                            int feedRemaining = blankRows;
                            while (feedRemaining > 0) {
                                int dots = Math.min(240, feedRemaining);
                                output.write(EscPosCommands.INSTANCE.feedDots(dots));
                                feedRemaining -= dots;
                            }
                        }
                        cursorY = blankEnd;
                        continue;
                    }
                }

                // A block grows row by row up to blockHeight rows and stops early where a blank
                // run of 8 or more rows begins, leaving that run for the feed branch above.
                int limitY = Math.min(height, cursorY + blockHeight);
                int nextY = cursorY;
                while (nextY < limitY) {
                    if (compactEmptyRows && !rowHasInk[nextY]) {
                        int nextBlank = nextY;
                        // Counting stops at 8 rows, which is enough to decide whether to break.
                        while (nextBlank < height && !rowHasInk[nextBlank] && nextBlank - nextY < 8) {
                            nextBlank++;
                        }
                        if (nextBlank - nextY >= 8) break;
                    }
                    nextY++;
                }
                int rows = nextY - cursorY;
                // Guards against an empty block by stepping past the row, so the loop always
                // advances.
                if (rows <= 0) {
                    cursorY++;
                    continue;
                }
                output.write(EscPosCommands.INSTANCE.rasterHeader(bytesPerRow, rows));
                // The block's rows lie next to each other in raster, so a single write copies all
                // of them after the header.
                output.write(raster, cursorY * bytesPerRow, rows * bytesPerRow);
                hasImagePayload = true;
                cursorY = nextY;
            }

            // When compaction dropped every row, up to the first 8 rows (all blank) are still
            // sent, so a bitmap of positive height never yields empty output, which PrinterWriter
            // would reject.
            if (!hasImagePayload && height > 0) {
                int rows = Math.min(8, height);
                output.write(EscPosCommands.INSTANCE.rasterHeader(bytesPerRow, rows));
                output.write(raster, 0, rows * bytesPerRow);
            }
            return output.toByteArray();
        } finally {
            // Only bitmaps created here are recycled: first the scaled copy when it differs from
            // both inputs, then the cropped one. The caller's source is never recycled.
            if (bitmap != trimmed && bitmap != source) {
                bitmap.recycle();
            }
            if (trimmed != source) {
                trimmed.recycle();
            }
        }
    }

    /**
     * Maps a density name, ignoring case, to the luminance cut-off: light gives 152, dark gives
     * 212, and anything else, including null, gives 188. A higher value marks more grey pixels as
     * ink, so dark prints heavier.
     */
    public final int thresholdForVariant(String variant) {
        String normalized = variant != null ? variant.toLowerCase(Locale.ROOT) : null;
        if ("light".equals(normalized)) return 152;
        if ("dark".equals(normalized)) return 212;
        return 188;
    }

    private Bitmap scaleToWidth(Bitmap source, int widthPx) {
        // A bitmap that already has the right width is returned as is, and toRasterBytes relies on
        // that identity to avoid recycling the input.
        if (source.getWidth() == widthPx) return source;
        // The new height keeps the aspect ratio, truncated and at least 1: a 576 by 1200 bitmap
        // scaled to 384 wide becomes 384 by 800.
        int height = RangesKt.coerceAtLeast(
            (int) (widthPx * ((float) source.getHeight() / source.getWidth())), 1);
        return Bitmap.createScaledBitmap(source, widthPx, height, true);
    }

    /**
     * Recorta las filas en blanco de arriba y abajo, dejando padTop/padBottom filas de margen
     * y una altura mínima de 32 filas (o la altura completa si es menor).
     */
    public final Bitmap cropMargins(
        Bitmap source,
        int threshold,
        int padTop,
        int padBottom
    ) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Empty bitmaps are returned unchanged.
        if (width <= 0 || height <= 0) return source;

        // One reusable buffer holds a single row, so rows are read one at a time instead of
        // loading the whole image.
        int[] rowPixels = new int[width];

        int top = -1;
        for (int y = 0; y < height; y++) {
            source.getPixels(rowPixels, 0, width, 0, y, width, 1);
            if (containsDarkPixel(rowPixels, threshold)) {
                top = y;
                break;
            }
        }
        if (top < 0) {
            // Ninguna fila con tinta: conserva una franja mínima superior.
            return Bitmap.createBitmap(
                source, 0, 0, width, Math.min(32, height)
            );
        }

        int bottom = top;
        // The upward scan stops at top, so bottom is never above top.
        for (int y = height - 1; y >= top; y--) {
            source.getPixels(rowPixels, 0, width, 0, y, width, 1);
            if (containsDarkPixel(rowPixels, threshold)) {
                bottom = y;
                break;
            }
        }

        // Example with height 500, ink on rows 100 to 110 and pads of 6 and 10: cropTop 94,
        // cropBottom 120, height 27 raised to 32. With ink on rows 495 to 498 instead: cropTop
        // 489, cropBottom 499, height 11 raised to 32, and the shift below moves cropTop to 468.
        int cropTop = RangesKt.coerceAtLeast(top - padTop, 0);
        int cropBottom = RangesKt.coerceAtMost(bottom + padBottom, height - 1);
        int cropHeight = RangesKt.coerceAtLeast(cropBottom - cropTop + 1, Math.min(32, height));
        // La altura mínima no debe salirse del bitmap: sube el inicio del recorte.
        if (cropTop + cropHeight > height) cropTop = height - cropHeight;
        // When there is nothing to remove, the same bitmap comes back; toRasterBytes checks this
        // by identity before recycling.
        if (cropTop == 0 && cropHeight >= height) return source;

        return Bitmap.createBitmap(source, 0, cropTop, width, cropHeight);
    }

    private boolean containsDarkPixel(int[] rowPixels, int threshold) {
        for (int color : rowPixels) {
            int alpha = color >>> 24 & 0xff;
            // Nearly transparent pixels, with alpha 30 or less, never count as ink.
            if (alpha <= 30) continue;
            int r = color >>> 16 & 0xff;
            int g = color >>> 8 & 0xff;
            int b = color & 0xff;
            // A single channel below the threshold is enough, unlike the luminance test in
            // toRasterBytes; with the default of 245, even a faint colour tint keeps a row.
            if (r < threshold || g < threshold || b < threshold) return true;
        }
        return false;
    }
}
