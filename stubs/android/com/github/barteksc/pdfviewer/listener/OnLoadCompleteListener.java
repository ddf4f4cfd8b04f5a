// Stand-in for barteksc AndroidPdfViewer (PDFView): the real viewer renders pages with the native
// PdfiumAndroid library, which cannot run here. This one reads the file, counts its pages, reports
// load complete with that count and shows the file name and page count as plain text.
package com.github.barteksc.pdfviewer.listener;

/** Told when a document has been loaded, with its number of pages. */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
