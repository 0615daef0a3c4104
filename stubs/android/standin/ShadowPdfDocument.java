/*
 * Stand-in for Android's native PDF writer (Skia's PDF back end), which Robolectric does not run:
 * a Robolectric shadow of android.graphics.pdf.PdfDocument that hands the pages on to PDFBox.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final PDDocument document = new PDDocument();
    private PdfPageCanvas currentCanvas;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws IOException {
        if (currentCanvas != null) throw new IllegalStateException("current page not finished!");
        PDPage page = new PDPage(new PDRectangle(pageInfo.getPageWidth(), pageInfo.getPageHeight()));
        document.addPage(page);
        currentCanvas = new PdfPageCanvas(document, page);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, currentCanvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * This stub ignores the page it is given and does not check that a page is open, unlike
     * Android, which throws when the page is not the current one.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        currentCanvas.finish();
        currentCanvas = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}
