// Stand-in for barteksc AndroidPdfViewer (PDFView): the real viewer renders pages with the native
// PdfiumAndroid library, which cannot run here. This one counts the file's pages with iText's
// PdfReader, reports load complete with that count and shows the file name and page count as
// plain text.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.io.IOException;

/** A view that shows a PDF file: here its name and page count. */
public class PDFView extends FrameLayout {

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
                // The file is read on the calling thread and the listener is told before load()
                // returns, unlike AndroidPdfViewer, which decodes in a background task and reports
                // afterwards.
                PdfReader reader = new PdfReader(file.getPath());
                pages = reader.getNumberOfPages();
                reader.close();
            } catch (IOException | RuntimeException e) {
                text.setText("Cannot open " + file.getName());
                return;
            }
            text.setText(file.getName() + "\n" + pages + (pages == 1 ? " page" : " pages"));
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pages);
            }
        }
    }
}
