// Stand-in for barteksc AndroidPdfViewer (PDFView): the real viewer renders pages with the native
// PdfiumAndroid library, which cannot run here. This one reads the file, counts its pages, reports
// load complete with that count and shows the file name and page count as plain text.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** A view that shows a PDF file: here its name and page count. */
public class PDFView extends FrameLayout {

    /** A page object: "/Type /Page" not followed by more name letters (so not "/Pages"). */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z0-9])");
    private static final Pattern STREAM = Pattern.compile("stream\\r?\\n");

    private final TextView text;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** The load settings of one file; load() reads it. */
    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** Annotations are not drawn by this stand-in; the choice has no effect. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        /**
         * Reads the file and counts its pages. A readable PDF is shown as "name / N pages" and
         * reported to the load listener; otherwise an error text is shown and nothing is reported.
         */
        public void load() {
            int pages;
            try {
                pages = countPages(readAll(file));
            } catch (IOException e) {
                pages = -1;
            }
            if (pages < 0) {
                text.setText("Cannot open " + file.getName());
                return;
            }
            text.setText(file.getName() + "\n" + pages + (pages == 1 ? " page" : " pages"));
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pages);
            }
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * The number of page objects in the file, or -1 if it is no PDF. Page objects kept inside
     * compressed object streams (PDF 1.5+) are counted too.
     */
    static int countPages(byte[] data) {
        String raw = new String(data, StandardCharsets.ISO_8859_1);
        if (!raw.startsWith("%PDF-")) {
            return -1;
        }
        int pages = count(raw);
        Matcher stream = STREAM.matcher(raw);
        int from = 0;
        while (stream.find(from)) {
            int start = stream.end();
            int end = raw.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            // Only object streams can hold page objects; their dictionary says /Type /ObjStm.
            int objectStart = raw.lastIndexOf(" obj", stream.start());
            if (objectStart >= 0 && raw.substring(objectStart, stream.start()).contains("/ObjStm")) {
                String inflated = inflate(data, start, end - start);
                if (inflated != null) {
                    pages += count(inflated);
                }
            }
            from = end + "endstream".length();
        }
        return pages;
    }

    private static int count(String text) {
        Matcher m = PAGE.matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    /** The stream bytes inflated as text, or null if they are not zlib data. */
    private static String inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
