/*
 * Shared PDF setup for report screens built on iText. It holds a fixed set of Times Roman fonts
 * derived from one 12 pt base, and a page event that stamps a running page number at the bottom of
 * each page. A helper turns a drawable into PNG bytes for embedding. Watermark takes effect once
 * it is set as a PdfWriter's page event, and onEndPage then runs after every finished page.
 */
package no.melnebex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

/**
 * Base of the screens that write a report as PDF: the fonts, the page number footer and the
 * drawable-to-image helper.
 */
public class BaseReportActivity extends BaseHSEQActivity {

    protected final static Font baseFont = FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.NORMAL);
    /**
     * Each derived font copies the family and style of a base font and only sets its size, so
     * changing baseFont's family changes all of them.
     */
    protected final static Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    protected final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22, baseBoldFont.getStyle());
    protected final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12, baseBoldFont.getStyle());
    protected final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10, baseBoldFont.getStyle());
    protected final Font font10 = new Font(baseFont.getFamily(), 10, baseFont.getStyle());
    protected final Font font8 = new Font(baseFont.getFamily(), 8, baseFont.getStyle());
    protected final Font font5 = new Font(baseFont.getFamily(), 5, baseFont.getStyle());

    protected int pageNumberForPDF = 1;

    //pdf related
    public class Watermark extends PdfPageEventHelper {

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            try {
                // Drawn on the direct content under the page, so page content covers it. The x 290
                // and y 18 place the centre of the text in PDF points from the bottom-left corner,
                // with no rotation.
                ColumnText.showTextAligned(writer.getDirectContentUnder(),
                        Element.ALIGN_CENTER,
                        new Phrase(pageNumberForPDF + "",
                                boldFont12), 290, 18, 0);
                // The page counter is per activity instance and is never reset here, so a second
                // PDF keeps counting from where the first stopped.
                pageNumberForPDF++;

            } catch (Exception e) {
                e.printStackTrace();

            }

        }
    }

    /**
     * Encodes a drawable resource as a lossless PNG.
     */
    protected static ByteArrayOutputStream getImageStream(Resources resources, int drawableId){
        // Convert it to byte
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compression Method
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return baos;
    }

}
