/*
 * Stand-in for the canvas that Android's native PDF writer (Skia's PDF back end) hands out, which
 * Robolectric does not run: what is drawn on it goes into a PDFBox page. Only the drawing call
 * that this project's callers make is written.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

/** A page canvas in PDF points, origin at the top left as on Android. */
final class PdfPageCanvas extends Canvas {
    private final PDPageContentStream content;
    private final float pageHeight;

    PdfPageCanvas(PDDocument document, PDPage page) throws IOException {
        content = new PDPageContentStream(document, page);
        pageHeight = page.getMediaBox().getHeight();
    }

    /** Fills the rectangle with the paint's colour; PDF counts y from the bottom. */
    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        int color = paint.getColor();
        try {
            content.setNonStrokingColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
            content.addRect(left, pageHeight - bottom, right - left, bottom - top);
            content.fill();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void finish() throws IOException {
        content.close();
    }
}
