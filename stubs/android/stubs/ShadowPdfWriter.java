// Stand-in for Android's native PDF writer, which Robolectric lacks: a Robolectric shadow of
// PdfDocument's native methods. Each page is a white bitmap that PdfDocument's canvas draws on;
// writing puts each page's bitmap, as a JPEG, on a page of its size in a minimal PDF.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfWriter {
    private static final Map<Long, List<Bitmap>> documents = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected long nativeCreateDocument() {
        documents.put(++lastHandle, new ArrayList<>());
        return lastHandle;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Bitmap page = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        documents.get(document).add(page);
        // contentLeft to contentBottom are ignored, so the canvas can draw over the whole page;
        // Android clips drawing to that content rectangle.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
            ClassParameter.from(long.class, page.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    /** Objects: 1 the catalog, 2 the page tree, then for page i: 3+3i the page, 4+3i its image, 5+3i its content. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        // chunk is not used, so the whole PDF is built in memory and written to out in one piece;
        // text is kept only as rendered pixels, not as PDF text.
        List<Bitmap> pages = documents.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            int width = pages.get(i).getWidth();
            int height = pages.get(i).getHeight();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            pages.get(i).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                + "] /Resources << /XObject << /Im0 " + (4 + 3 * i) + " 0 R >> >> /Contents " + (5 + 3 * i) + " 0 R >>", null);
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg.toByteArray());
            object(pdf, offsets, "<<", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
        }
        StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            xref.append(String.format("%010d 00000 n \n", offset));
        }
        xref.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(pdf.size()).append("\n%%EOF\n");
        pdf.write(xref.toString().getBytes(StandardCharsets.US_ASCII));
        pdf.writeTo(out);
    }

    /** Writes the next object; with a stream, dictionary is left open for its /Length. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream)
            throws IOException {
        offsets.add(pdf.size());
        String head = (offsets.size()) + " 0 obj\n" + dictionary;
        if (stream == null) {
            pdf.write((head + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
            return;
        }
        pdf.write((head + " /Length " + stream.length + " >>\nstream\n").getBytes(StandardCharsets.US_ASCII));
        pdf.write(stream);
        pdf.write("\nendstream\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
    }
}
