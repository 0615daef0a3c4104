/*
 * Builds byte sequences for the ESC/POS thermal printer command set. Fixed commands are kept as
 * static arrays and handed out through getters. rasterHeader, feedDots and feedLines build
 * commands that take arguments, clamping those arguments into fixed ranges. encodeText turns
 * receipt text into bytes for a named charset. BitmapRasterizer uses rasterHeader and feedDots to
 * build the image stream that PrinterWriter later splits and sends.
 */
package com.selrenia.facturador.printer;

import java.nio.charset.Charset;

import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

/**
 * Comandos ESC/POS para impresoras térmicas.
 */
public final class EscPosCommands {

    public static final EscPosCommands INSTANCE = new EscPosCommands();

    private EscPosCommands() {}

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;
    private static final byte CR = 0x0D;

    private static final byte[] INIT = {ESC, '@'};

    private static final byte[] ALIGN_LEFT = {ESC, 'a', 0};
    private static final byte[] ALIGN_CENTER = {ESC, 'a', 1};
    private static final byte[] ALIGN_RIGHT = {ESC, 'a', 2};

    private static final byte[] BOLD_ON = {ESC, 'E', 1};
    private static final byte[] BOLD_OFF = {ESC, 'E', 0};

    private static final byte[] SIZE_NORMAL = {GS, '!', 0};

    private static final byte[] SIZE_DOUBLE_HEIGHT = {GS, '!', 1};

    private static final byte[] SIZE_DOUBLE_WIDTH = {GS, '!', 16};

    /**
     * The value 17 combines the bits of the double-height (1) and double-width (16) commands
     * above.
     */
    private static final byte[] SIZE_DOUBLE = {GS, '!', 17};

    /** Salto de línea (LF). */
    private static final byte[] NEWLINE = {LF};

    /** GS r 1. */
    private static final byte[] TRANSMIT_STATUS = {GS, 'r', 1};

    /** Solicitud de estado DLE EOT 1. */
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x01};

    private static final byte[] CUT_FULL = {GS, 'V', 0};

    private static final byte[] CUT_PARTIAL = {GS, 'V', 1};

    private static final byte[] CUT_FEED = {GS, 'V', 'B', 3};

    private static final byte[] DRAWER_KICK_PIN2 = {ESC, 'p', 0, 25, (byte) 250};

    private static final byte[] DRAWER_KICK_PIN5 = {ESC, 'p', 1, 25, (byte) 250};

    private static final byte[] DRAWER_KICK_BOTH = {
        ESC, 'p', 0, 25, (byte) 250,
        ESC, 'p', 1, 25, (byte) 250
    };

    /** ESC t 16 — tabla de caracteres 16. */
    private static final byte[] CODE_PAGE_16 = {ESC, 't', 16};

    /** ESC t 2 — tabla de caracteres 2 (CP850). */
    private static final byte[] CODE_PAGE_2 = {ESC, 't', 2};

    /** Codifica el texto con el charset indicado; si no existe, usa UTF-8. */
    public final byte[] encodeText(String text, String charsetName) {
        Charset charset;
        try {
            // Charset.forName throws for a null, malformed or unsupported name, and any such
            // failure falls back to UTF-8 instead of propagating.
            charset = Charset.forName(charsetName);
        } catch (Exception ignored) {
            charset = Charsets.UTF_8;
        }
        return text.getBytes(charset);
    }

    public final byte[] rasterHeader(int widthBytes, int heightDots) {
        // Width and height are split into little-endian low and high bytes, keeping only their low
        // 16 bits. Example: 48 bytes by 300 dots gives xL 48, xH 0, yL 44, yH 1, since 300 is 256
        // plus 44.
        byte xL = (byte) (widthBytes & 0xFF);
        byte xH = (byte) ((widthBytes >> 8) & 0xFF);
        byte yL = (byte) (heightDots & 0xFF);
        byte yH = (byte) ((heightDots >> 8) & 0xFF);
        return new byte[]{GS, 'v', 0x30, 0x00, xL, xH, yL, yH};
    }

    /** ESC J n — avanza n puntos de papel (1 a 255). */
    public final byte[] feedDots(int dots) {
        // Counts of zero or less become 1 and anything above 255 becomes 255, so an ESC J built
        // here never carries 0, which PrinterWriter would reject.
        byte n = (byte) RangesKt.coerceIn(dots, 1, 255);
        return new byte[]{ESC, 'J', n};
    }

    /** ESC d n — avanza n líneas de texto. */
    public final byte[] feedLines(int lines) {
        // A count of zero or less yields an empty array, so callers can append the result
        // unconditionally; larger counts are capped at 20 lines.
        if (lines <= 0) return new byte[0];
        byte n = (byte) RangesKt.coerceIn(lines, 1, 20);
        return new byte[]{ESC, 'd', n};
    }

    public final byte[] getInit() {
        return INIT;
    }

    public final byte[] getAlignLeft() {
        return ALIGN_LEFT;
    }

    public final byte[] getAlignCenter() {
        return ALIGN_CENTER;
    }

    public final byte[] getBoldOn() {
        return BOLD_ON;
    }

    public final byte[] getBoldOff() {
        return BOLD_OFF;
    }

    public final byte[] getSizeNormal() {
        return SIZE_NORMAL;
    }

    public final byte[] getSizeDouble() {
        return SIZE_DOUBLE;
    }

    public final byte[] getCutPartial() {
        return CUT_PARTIAL;
    }

    public final byte[] getDrawerKickBoth() {
        return DRAWER_KICK_BOTH;
    }

    public final byte[] getCodePage2() {
        return CODE_PAGE_2;
    }
}
