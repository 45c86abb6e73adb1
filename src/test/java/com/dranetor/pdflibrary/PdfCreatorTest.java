/*
 * Tests PdfCreator by reading pixels back out of the PDF it produces. ShadowPdfWriter stores each
 * page as a JPEG image, so pages() finds each /DCTDecode image object and decodes it into a
 * Bitmap. Each test creates a document, draws on pages, finishes them, and lets pages() end the
 * document. Colour checks use thresholds because JPEG compression moves colours slightly.
 */
package com.dranetor.pdflibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfCreatorTest {

    /** Finishes the document and decodes each page's image out of the PDF. */
    private static List<Bitmap> pages() throws Exception {
        byte[] pdf = PdfCreator.GetDocumentAsBytes();
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets in pdf.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        List<Bitmap> pages = new ArrayList<>();
        for (int at = text.indexOf("/DCTDecode"); at >= 0; at = text.indexOf("/DCTDecode", at + 1)) {
            // 7 is the length of "stream\n"; the decoder gets everything from there to the file's
            // end and the test relies on it reading only the JPEG at the start.
            int start = text.indexOf("stream\n", at) + 7;
            pages.add(BitmapFactory.decodeByteArray(pdf, start, pdf.length - start));
        }
        return pages;
    }

    private static boolean white(int pixel) {
        // 220 rather than 255 leaves room for JPEG compression drift.
        return Color.red(pixel) > 220 && Color.green(pixel) > 220 && Color.blue(pixel) > 220;
    }

    @Test
    public void documentComesBackWithItsPagesAndThenIsClosed() throws Exception {
        PdfCreator.CreatePdfDocument(new int[] {200, 100});
        PdfCreator.StartPage();
        PdfCreator.FinishPage();
        PdfCreator.StartPage();
        PdfCreator.FinishPage();
        byte[] pdf = PdfCreator.GetDocumentAsBytes();
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        Matcher mediaBox = Pattern.compile("/MediaBox \\[0 0 200 100\\]").matcher(text);
        // One MediaBox per page, 200 by 100, proves both pages were kept at the given size.
        assertEquals(2, mediaBox.results().count());
        // GetDocumentAsBytes closed the document, so starting a page must fail.
        assertThrows(IllegalStateException.class, PdfCreator::StartPage);
    }

    @Test
    public void drawTextPutsColouredTextWithItsTopAtY() throws Exception {
        PdfCreator.CreatePdfDocument(new int[] {200, 100});
        PdfCreator.StartPage();
        PdfCreator.DrawText(new String[] {"HELLO", "10", "40", "(255,0,0,40,false)"});
        PdfCreator.FinishPage();
        Bitmap page = pages().get(0);
        boolean red = false;
        for (int x = 0; x < 200; x++) {
            // Rows 0..45: everything above row 40 must be white, and the red found in rows 40..45
            // shows that y marks the text's top.
            for (int y = 0; y < 46; y++) {
                int pixel = page.getPixel(x, y);
                assertTrue("ink above the top at " + x + "," + y, y >= 40 || white(pixel));
                red |= Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
            }
        }
        assertTrue(red);
    }

    @Test
    public void drawImageFillsItsRectangleAlone() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        PdfCreator.CreatePdfDocument(new int[] {200, 100});
        PdfCreator.StartPage();
        // Rectangle x 20, y 30, width 50, height 40, so it spans 20..70 across and 30..70 down.
        PdfCreator.DrawImage(new String[] {Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "20", "30", "50", "40"});
        PdfCreator.FinishPage();
        Bitmap page = pages().get(0);
        // Probes one or two pixels inside each corner, e.g. (68,68) against the far edges at 70.
        for (int[] inside : new int[][] {{21, 31}, {68, 31}, {21, 68}, {68, 68}}) {
            int pixel = page.getPixel(inside[0], inside[1]);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
        }
        // Probes two pixels outside the middle of each edge: x 18 and 72, y 28 and 72.
        for (int[] outside : new int[][] {{18, 50}, {72, 50}, {45, 28}, {45, 72}}) {
            assertTrue(white(page.getPixel(outside[0], outside[1])));
        }
    }

    @Test
    public void onlyALoadedTypefaceChangesTheText() throws Exception {
        String[] text = {"Typeface", "10", "10", "(0,0,0,30,false)"};
        PdfCreator.CreatePdfDocument(new int[] {200, 60});
        PdfCreator.StartPage();
        PdfCreator.DrawText(text);
        PdfCreator.FinishPage();
        PdfCreator.StartPage();
        // The file does not exist, so page two must match page one pixel for pixel: the default
        // typeface stays.
        PdfCreator.LoadTypeface("/no/such/font.ttf");
        PdfCreator.SetTypeface("font.ttf");
        PdfCreator.DrawText(text);
        PdfCreator.FinishPage();
        PdfCreator.StartPage();
        // Needs DejaVuSerif installed at this path on the machine running the tests.
        PdfCreator.LoadTypeface("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf");
        PdfCreator.SetTypeface("DejaVuSerif.ttf");
        PdfCreator.DrawText(text);
        PdfCreator.FinishPage();
        List<Bitmap> pages = pages();
        // sameAs compares pixels; identical drawings give identical JPEGs, so pages one and two
        // decode the same.
        assertTrue(pages.get(0).sameAs(pages.get(1)));
        assertFalse(pages.get(0).sameAs(pages.get(2)));
    }
}
