/*
 * Turns a bitmap into ESC/POS raster bytes for a thermal printer. It can first trim blank rows
 * from the bottom, then scales to the print width while keeping the aspect ratio. It then dithers
 * to one bit per pixel and packs the rows into bands, writing each band after a header from
 * EscPosCommands. All working data lives in local variables, so the single shared instance holds
 * no state between calls.
 */
package com.selrenia.facturador.printer;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import kotlin.ranges.RangesKt;

/** Converts an Android Bitmap into ESC/POS raster bytes (GS v 0). */
public final class ThermalBitmapEncoder {
    public static final ThermalBitmapEncoder INSTANCE = new ThermalBitmapEncoder();

    private ThermalBitmapEncoder() {}

    /**
     * Cropping must run before scaling so that the blank-row test sees the source pixels.
     * lineHeight must be positive, otherwise y never advances.
     */
    public byte[] toRasterBytes(
            @NonNull Bitmap source,
            int printWidthDots,
            int lineHeight,
            boolean cropBlankBottom
    ) throws IOException {
        // An opaque pixel with any channel below 245 counts as ink, so near-white noise is trimmed
        // as well.
        Bitmap work = cropBlankBottom ? cropBlankBottom(source, 245) : source;
        Bitmap prepared = scaleToWidth(work, printWidthDots);

        int width = prepared.getWidth();
        int height = prepared.getHeight();
        // Rows are padded to whole bytes: 384 dots give 48 bytes, and 385 dots give 49 bytes with
        // seven zero bits.
        int bytesPerRow = (width + 7) / 8;

        boolean[][] bits = ditherToBits(prepared);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int y = 0;
        while (y < height) {
            // Bands are lineHeight rows tall except the last: 250 rows with a lineHeight of 24
            // give ten bands of 24 rows and one of 10.
            int lineCount = Math.min(lineHeight, height - y);
            out.write(EscPosCommands.INSTANCE.rasterImageHeader(bytesPerRow, lineCount));

            byte[] chunk = new byte[bytesPerRow * lineCount];
            int idx = 0;
            for (int row = y; row < y + lineCount; row++) {
                for (int b = 0; b < bytesPerRow; b++) {
                    int byteVal = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = b * 8 + bit;
                        // Padding bits past the image width stay zero and print white.
                        if (x >= width) continue;
                        boolean black = bits[row][x];
                        if (black) {
                            // The leftmost pixel goes in the most significant bit, so black at bit
                            // 0 sets 0x80.
                            byteVal |= (1 << (7 - bit));
                        }
                    }
                    chunk[idx++] = (byte) byteVal;
                }
            }
            out.write(chunk);
            y += lineCount;
        }

        return out.toByteArray();
    }

    @NonNull
    public Bitmap cropBlankBottom(@NonNull Bitmap bmp, int threshold) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] row = new int[w];
        int bottom = 0;
        // Scans upward and stops at the lowest row with ink; if no row has ink, bottom stays 0.
        for (int y = h - 1; y >= 0; y--) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            boolean hasInk = false;
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int a = (c >> 24) & 0xff;
                // Nearly transparent pixels never count as ink.
                if (a <= 30) continue;
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                if (r < threshold || g < threshold || b < threshold) {
                    hasInk = true;
                    break;
                }
            }
            if (hasInk) {
                bottom = y;
                break;
            }
        }

        // keep 16 rows below the last inked row, but never fewer than 32 rows
        int cropHeight = Math.min(h, bottom + 16);
        int clampedHeight = Math.max(cropHeight, 32);
        // With h = 500 and the last ink at row 100, 116 rows are kept; with no ink and h above 32,
        // only the top 32 rows remain.
        if (clampedHeight >= h) return bmp;
        return Bitmap.createBitmap(bmp, 0, 0, w, clampedHeight);
    }

    @NonNull
    private static Bitmap scaleToWidth(@NonNull Bitmap src, int targetWidth) {
        if (src.getWidth() == targetWidth) return src;
        // The height is truncated: a 1000x500 image at width 384 becomes 384x192. Narrower images
        // are enlarged.
        float ratio = (float) src.getHeight() / src.getWidth();
        int targetHeight = Math.max(1, (int) (targetWidth * ratio));
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);
    }

    private static boolean[][] ditherToBits(@NonNull Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        float[][] lum = new float[h][w];
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                int a = (c >> 24) & 0xff;
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Pixels under half opacity become white whatever their colour.
                if (a < 128) {
                    lum[y][x] = 255f;
                    continue;
                }
                // Rec. 601 luma weights turn the colour into a brightness from 0 to 255.
                lum[y][x] = RangesKt.coerceIn((0.299f * r + 0.587f * g + 0.114f * b), 0f, 255f);
            }
        }

        boolean[][] bits = new boolean[h][w];
        for (int i = 0; i < h; i++) {
            bits[i] = new boolean[w];
        }

        // Floyd-Steinberg error diffusion
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float old = lum[y][x];
                // Spread error can push values outside 0–255, but the 128 cutoff still decides
                // each pixel.
                float newVal = old < 128f ? 0f : 255f;
                bits[y][x] = newVal == 0f; // black = set bit
                float err = old - newVal;

                // The 7/16, 3/16, 5/16 and 1/16 shares go to pixels not yet visited, and at the
                // edges any share with no neighbour is dropped. A value of 100 printed black
                // passes 43.75 to the right.
                if (x + 1 < w) lum[y][x + 1] += err * (7f / 16f);
                if (y + 1 < h) {
                    if (x - 1 >= 0) lum[y + 1][x - 1] += err * (3f / 16f);
                    lum[y + 1][x] += err * (5f / 16f);
                    if (x + 1 < w) lum[y + 1][x + 1] += err * (1f / 16f);
                }
            }
        }
        return bits;
    }
}
