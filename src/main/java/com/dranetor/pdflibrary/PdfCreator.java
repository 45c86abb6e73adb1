/*
 * Builds a PDF in memory through static calls that all share one document, page, canvas and text
 * paint. CreatePdfDocument sets the page size and resets the page counter. Each page then goes
 * through StartPage, any DrawImage and DrawText calls, and FinishPage. GetDocumentAsBytes writes
 * out and closes the document. Text colour, size, underline and typeface stay on the shared paint
 * between calls, and fonts are cached by file name so SetTypeface can pick them.
 */
package com.dranetor.pdflibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

public class PdfCreator {
    private static final String LOGTAG = "NativePdf";

    /**
     * The instance has no fields of its own, so every caller shares the same static document.
     */
    private static final PdfCreator ourInstance = new PdfCreator();
    private static PdfDocument document;
    private static int pageHeight;
    private static int pageWidth;
    /**
     * Zero-based number given to the next page, advanced only by FinishPage.
     */
    private static int pageCount = 0;
    private static PdfDocument.PageInfo pageInfo;
    private static PdfDocument.Page currentPage;
    private static Canvas currentCanvas;
    private static Paint currentPaint;
    /**
     * Not cleared by CreatePdfDocument, so loaded fonts carry over to later documents.
     */
    private static HashMap<String, Typeface> typefaceMap = new HashMap<>();
    private static Paint defaultPaint;

    public static PdfCreator getInstance() {
        return ourInstance;
    }

    private PdfCreator() {
    }

    /**
     * sizes[0] is the width and sizes[1] the height. A fresh paint drops any typeface or style set
     * for an earlier document.
     */
    public static void CreatePdfDocument(int[] sizes) {
        document = new PdfDocument();
        pageWidth = sizes[0];
        pageHeight = sizes[1];
        currentPaint = new Paint();
        pageCount = 0;
    }

    public static void StartPage() {
        // Pages are numbered 0, 1, 2 and so on, as long as each page is finished before the next
        // starts.
        pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageCount).create();
        currentPage = document.startPage(pageInfo);
        currentCanvas = currentPage.getCanvas();
    }

    public static void FinishPage() {
        document.finishPage(currentPage);
        pageCount++;
    }

    /**
     * imageData holds base64 image data, then x, y, width and height. The whole bitmap is scaled
     * into the target box, so x=10, y=20, width=100, height=50 gives a box from (10,20) to
     * (110,70).
     */
    public static void DrawImage(String[] imageData) {
        String base64Image = imageData[0];

        int desiredUpperLeftPointX = Integer.parseInt(imageData[1]);
        int desiredUpperLeftPointY = Integer.parseInt(imageData[2]);

        int desiredWidth = Integer.parseInt(imageData[3]);
        int desiredHeight = Integer.parseInt(imageData[4]);

        byte[] decodedString = Base64.decode(base64Image, Base64.NO_PADDING);
        InputStream inputStream = new ByteArrayInputStream(decodedString);

        Bitmap image = BitmapFactory.decodeStream(inputStream);

        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
        Rect dst = new Rect(desiredUpperLeftPointX, desiredUpperLeftPointY, desiredUpperLeftPointX + desiredWidth, desiredUpperLeftPointY + desiredHeight);

        currentCanvas.drawBitmap(image, src, dst, defaultPaint);
    }

    public static void DrawText(String[] textElement) {
        // textElement[3] packs the style as "(r,g,b,size,underline)". For example,
        // "(255,0,0,12,true)" sets red, size 12 and underlined once the brackets are stripped and
        // the text is split on commas.
        String rawColorInfo = textElement[3].replace("(", "");
        rawColorInfo = rawColorInfo.replace(")", "");

        String[] rawComponents = rawColorInfo.split(",");

        currentPaint.setColor(Color.rgb(Integer.parseInt(rawComponents[0]), Integer.parseInt(rawComponents[1]), Integer.parseInt(rawComponents[2])));
        currentPaint.setTextSize(Integer.parseInt(rawComponents[3]));
        currentPaint.setUnderlineText(Boolean.parseBoolean(rawComponents[4]));

        Rect bounds = new Rect();
        // The text is measured after the size is set so that its height matches what gets drawn.
        currentPaint.getTextBounds(textElement[0], 0, textElement[0].length(), bounds);
        int fontHeight = bounds.height();

        // drawText puts the baseline at y, so adding the text height makes the given y act roughly
        // as the top edge.
        currentCanvas.drawText(textElement[0], Float.parseFloat(textElement[1]), Float.parseFloat(textElement[2]) + fontHeight, currentPaint);
    }

    public static void LoadTypeface(String path) {
        Path typefacePath = Paths.get(path);
        if (!Files.exists(typefacePath)) {
            Log.i(LOGTAG, "Cannot find typeface in the path provided.");
            return;
        }

        // The key is the file name only, so "a/Font.ttf" is stored and a later "b/Font.ttf" is
        // skipped as already loaded.
        String fontKey = typefacePath.getFileName().toString();
        if (typefaceMap.containsKey(fontKey)) {
            Log.i(LOGTAG, "Typeface already loaded.");
            return;
        }

        Typeface customFont = Typeface.createFromFile(typefacePath.toString());
        typefaceMap.put(fontKey, customFont);
    }

    public static void SetTypeface(String key) {
        if (!typefaceMap.containsKey(key)) {
            Log.i(LOGTAG, "Typeface is not loaded. Call LoadTypeface before setting it.");
            return;
        }

        currentPaint.setTypeface(typefaceMap.get(key));
    }

    /**
     * Call this after the last FinishPage. Because the document is closed here, drawing again
     * needs a new CreatePdfDocument call.
     */
    public static byte[] GetDocumentAsBytes() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        document.writeTo(outputStream);

        document.close();
        return outputStream.toByteArray();
    }
}
