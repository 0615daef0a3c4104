/*
 * Stand-in for Android's native PDF reader (pdfium), which Robolectric does not run: a Robolectric
 * shadow of android.graphics.pdf.PdfRenderer.Page that has PDFBox draw the page into the bitmap.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    /** Page size in points, as the real page reports it. */
    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /** With no clip and no transform, as this project calls it: the page fills the bitmap. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFBox clears the page with the background colour first; like Android's renderer, the
        // page leaves what it does not paint to the bitmap.
        graphics.setBackground(new Color(0, 0, 0, 0));
        graphics.scale(width / box().getWidth(), height / box().getHeight());
        try {
            owner.renderer.renderPageToGraphics(index, graphics);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        int[] page = image.getRGB(0, 0, width, height, null, 0, width);
        int[] pixels = new int[width * height];
        destination.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = sourceOver(page[i], pixels[i]);
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}

    private PDRectangle box() {
        return owner.document.getPage(index).getCropBox();
    }

    /** The page's pixel laid over what the bitmap already holds. */
    private static int sourceOver(int source, int destination) {
        int alpha = source >>> 24;
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int s = source >>> shift & 0xff;
            int d = destination >>> shift & 0xff;
            result |= ((s * alpha + d * (255 - alpha)) / 255) << shift;
        }
        int outAlpha = alpha + (destination >>> 24) * (255 - alpha) / 255;
        return result | outAlpha << 24;
    }
}
