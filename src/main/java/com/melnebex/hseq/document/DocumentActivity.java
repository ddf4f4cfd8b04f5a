/*
 * Shows one document on screen: it takes the document from the intent extras, or fetches it by id,
 * and then fills in the header, the last-changes HTML and a content area chosen by document type.
 * A Link is loaded in the web view. An Upload downloads its first enclosure to local storage, then
 * renders a PDF inline or offers an external viewer. Anything else renders the content as HTML.
 * After display the document is marked as read on the server. The download sets the `url` and
 * `path` fields, which the two open buttons later read to build a view intent; a ViewHolder tagged
 * on the download task turns download callbacks into progress bar updates.
 */
package com.melnebex.hseq.document;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.models.Enclosure;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.StringUtils;

/**
 * Implements OnLoadCompleteListener so the PDFView can report through loadComplete once a
 * downloaded PDF has been rendered.
 */
public class DocumentActivity extends BaseHSEQActivity implements OnLoadCompleteListener {
    private Document document;
    /**
     * `url` is set to the first enclosure's remote path just before its download task is built,
     * and createDownloadTask sets `path` to the local file; both stay null for Link and plain
     * documents.
     */
    private String documentId, url, path;
    private IconTextView iv_status;
    private TextView tv_title, tv_subtitle;
    private LinearLayout ll_changes;
    private WebView webView, wv_changes;
    private FrameLayout fl_file;
    private IconButton ib_view, ib_view_pdf;
    private PDFView pdfView;
    private ProgressBar progressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        super.setTopColor();

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // getExtras() must be non-null. When a "document" extra is present it is shown directly
        // with no network fetch; otherwise the "documentId" extra drives the fetch below, and it
        // is also used as the downloaded file's name prefix.
        if (getIntent().getExtras().get("document") != null)
            document = (Document) getIntent().getExtras().get("document");

        if (getIntent().getExtras().get("documentId") != null)
            documentId = (String) getIntent().getExtras().get("documentId");

        iv_status = (IconTextView) findViewById(R.id.itv_status);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_subtitle = (TextView) findViewById(R.id.tv_subtitle);
        ll_changes = (LinearLayout) findViewById(R.id.ll_changes);
        fl_file = (FrameLayout) findViewById(R.id.fl_file);
        ib_view = (IconButton) findViewById(R.id.ib_view);
        ib_view_pdf = (IconButton) findViewById(R.id.ib_view_pdf);
        // The {fa-...} token is Iconify markup, which IconButton renders as an icon after the
        // localized "Open" label.
        ib_view.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");
        ib_view_pdf.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");

        ib_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early unless an Upload enclosure URL has been set, so the button does
                // nothing for Link or plain documents.
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW); //Intent.ACTION_VIEW
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The intent points at the downloaded local file, not the remote url; on API
                    // 24+ the read-grant flag lets the receiving app open that URI.
                    Uri uri = FileUtils.getUriForFile(DocumentActivity.this, new File(path));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // The MIME type comes from the remote url's extension, matched
                    // case-insensitively: "Plan.XLSX" gives "application/vnd.ms-excel". Any other
                    // extension leaves the intent with no data set, and any exception from
                    // startActivity is caught and only printed.
                    if (url.toLowerCase().endsWith(".xlsx") || url.toLowerCase().endsWith(".xls")) {
                        intent.setDataAndType(uri, "application/vnd.ms-excel");
                    } else if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")) {
                        intent.setDataAndType(uri, "application/msword");
                    } else if (url.toLowerCase().endsWith(".pptx") || url.toLowerCase().endsWith(".ppt")) {
                        intent.setDataAndType(uri, "application/mspowerpoint");
                    } else if (url.toLowerCase().endsWith(".pdf")) {
                        intent.setDataAndType(uri, "application/pdf");
                    }

                    startActivity(intent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // PDF-only variant of the open button, which completed() shows in place of ib_view when
        // the downloaded file ends in ".pdf".
        ib_view_pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StringUtils.isEmpty(url)) {
                    return;
                }
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW); //Intent.ACTION_VIEW
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    Uri uri = FileUtils.getUriForFile(DocumentActivity.this, new File(path));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    if (url.toLowerCase().endsWith(".pdf")) {
                        intent.setDataAndType(uri, "application/pdf");
                    }

                    startActivity(intent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        pdfView = (PDFView) findViewById(R.id.pdfView);
        wv_changes = (WebView) findViewById(R.id.wv_changes);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = (WebView) findViewById(R.id.webView);
        // JavaScript must stay enabled because the anchor handling below scrolls by injecting a
        // javascript: URL; zoom controls allow pinch and on-screen zoom of linked pages.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //Ankers legges til etter en # i adressen
                if (url.startsWith("#")) {
                    // A link such as "#section2" runs script that scrolls the element with id
                    // "section2" into view. Returning true stops the WebView from navigating; any
                    // other URL returns false and loads inside this same WebView.
                    webView.loadUrl("javascript:document.getElementById(\"" + url.substring(1) + "\").scrollIntoView()");
                    return true;
                } else {
                    return false;
                }
            }
        });
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while loading; at 100 it is first set INVISIBLE and then GONE, so
                // it ends up removed from the layout.
                progressBar.setVisibility(newProgress == 100 ? View.INVISIBLE : View.VISIBLE);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // The JavaScript alert, confirm and prompt hooks all defer to the default
            // WebChromeClient behaviour.
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);

            }
        });

        // Both branches run updateUI before readReport, and readReport needs a non-null document
        // because it reads its id.
        if (document != null) {
            updateUI();
            readReport();
        } else {
            AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(this, "");
            mProgressDialog.show();
            // Only the first document in the result is used; a null or empty list leaves the
            // screen unfilled. The progress dialog is dismissed on success and on error, and
            // errors show nothing else.
            NetworkService.getInstance().getDocument(new NetworkService.OnDocumentListListener() {
                @Override
                public void onSuccess(final List<Document> documentList) {
                    if (documentList != null && documentList.size() > 0) {
                        document = documentList.get(0);
                        updateUI();
                        readReport();
                    }
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(final String message) {
                    mProgressDialog.dismiss();
                }
            }, DocumentActivity.this, documentId);
        }


    }

    /**
     * An empty id returns "" without a lookup; otherwise the name is looked up in the "category"
     * table through the activity's sph helper.
     */
    private String getCategory(String id) {
        if (StringUtils.isEmpty(id)) {
            return "";
        } else
            return HSEQReportsUtils.getValueByDbId("category", id, sph);
    }

    /**
     * Same as getCategory, but it looks up the "document_type" table.
     */
    private String getType(String id) {
        if (StringUtils.isEmpty(id)) {
            return "";
        } else
            return HSEQReportsUtils.getValueByDbId("document_type", id, sph);
    }

    /**
     * Fills every view from `document`, which must be non-null. It also starts the download for
     * Upload documents, so calling it twice starts a second download.
     */
    private void updateUI() {
        StringBuffer sb = new StringBuffer();
        // Title "Fire drill" with category "Safety" and type "Procedure" gives "Fire drill(Safety
        // - Procedure)"; empty ids give "Fire drill( - )".
        sb.append(document.getTitle() != null ? document.getTitle() : "")
                .append("(")
                .append(getCategory(document.getCategory()))
                .append(" - ")
                .append(getType(document.getDocument_type()))
                .append(")");
        tv_title.setText(sb.toString());

        if (!StringUtils.isEmpty(document.getUpdate_date())) {
            String format = AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            try {
                // update_date holds epoch seconds as a string and is multiplied by 1000 into
                // milliseconds: "60" becomes 60000 ms. A non-numeric value is printed and leaves
                // the subtitle unchanged.
                Date date = new Date(Long.parseLong(document.getUpdate_date()) * 1000);
                tv_subtitle.setText(simpleDateFormat.format(date));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String icon = "{fa-file-text-o}";

        // getType() is dereferenced here, so the document's type must be non-null; Link and Upload
        // get their own icons and every other type keeps the text icon.
        if(document.getType().equals("Link")){
            icon = "{fa-chain}";
        }else if(document.getType().equals("Upload")) {
            icon = "{fa-file-pdf-o}";
        }
        iv_status.setText(icon);

        // The changes panel appears only when last_changes is non-empty; its HTML is loaded with a
        // null base URL.
        if (!StringUtils.isEmpty(document.getLast_changes())) {
            ll_changes.setVisibility(View.VISIBLE);

            try {
                WebSettings settings = wv_changes.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setBlockNetworkImage(false);
                settings.setDefaultTextEncodingName("utf-8");
                wv_changes.loadDataWithBaseURL(null, document.getLast_changes(), "text/html; charset=utf-8", "utf-8", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ll_changes.setVisibility(View.GONE);
        }

        try {
            // Link and Upload toggle which of the web view and the file frame is visible; every
            // other type falls through to rendering the content as HTML.
            if(document.getType().equals("Link")) {
                String url = document.getDocument_url();
                webView.loadUrl(url);
                fl_file.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }else if(document.getType().equals("Upload")){
                fl_file.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // Only the first enclosure is downloaded. With no enclosures the file frame stays
                // visible but empty and `url` stays unset.
                if(document.getEnclosures() != null && document.getEnclosures().size() > 0) {
                    Enclosure enclosure = document.getEnclosures().get(0);
                    url = enclosure.getPicpath();
                    BaseDownloadTask downloadTask = createDownloadTask(url, enclosure.getFilename());
                    downloadTask.start();
                }

            }else {
                fl_file.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // The content is passed through htmlEncode and prefixed with the header from
                // getHTMLHeader before it is loaded as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, HSEQReportsUtils.getHTMLHeader() + HSEQReportsUtils.htmlEncode(document.getContent()), "text/html; charset=utf-8", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the document as read on the server by its id. Success needs no UI change; an error
     * message is shown as a long Toast.
     */
    private void readReport() {
        NetworkService.getInstance().setDocumentRead(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> documents) {

            }

            @Override
            public void onError(String s) {
                Toast.makeText(DocumentActivity.this, s, Toast.LENGTH_LONG).show();
            }
        }, DocumentActivity.this, document.getId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void loadComplete(int nbPages) {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds, but does not start, a FileDownloader task that saves `url` to a per-document file,
     * stores the file path in `path`, and on completion switches the UI to the inline PDF view or
     * the external-open button.
     */
    private BaseDownloadTask createDownloadTask(final String url, final String fileName) {
        // Makes sure the app's files folder exists, although the download itself is saved under
        // FileDownloader's default root.
        final File pdfFolder = new File(CommonUtil.getFilesPath(DocumentActivity.this));
        if(!pdfFolder.exists()){
            pdfFolder.mkdirs();
        }

        final String downloadFolder = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "pdf";
        // With documentId "42" and fileName "plan.pdf" the file is "<default
        // root>/pdf/42_plan.pdf".
        final String filePath = downloadFolder + File.separator + documentId + "_" + fileName;
        // The resolved target must lie inside the pdf folder. A file name containing ".." segments
        // that resolves outside it, or one whose path cannot be resolved, causes a throw before
        // anything is downloaded.
        if (!isInsideFolder(new File(downloadFolder), new File(filePath))) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        // Stored before the listener is attached because completed() and both open buttons read
        // the field, not the local variable.
        path = filePath;
        // The holder drives the activity's shared progressBar; the detail and speed TextViews are
        // null, so updates to them are skipped.
        ViewHolder vh = new ViewHolder(new WeakReference<DocumentActivity>(this), progressBar, null, null, 1);
        // setPath with false treats `path` as the full file path rather than a directory. The
        // progress-times and speed-interval settings limit how often progress and speed callbacks
        // fire, and the tag carries the ViewHolder into every callback.
        final BaseDownloadTask task = FileDownloader.getImpl().create(url)
                .setPath(path, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(vh)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                        super.pending(task, soFarBytes, totalBytes);
                        ((ViewHolder) task.getTag()).updatePending(task);
                    }

                    @Override
                    protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);
                        ((ViewHolder) task.getTag()).updateProgress(soFarBytes, totalBytes, task.getSpeed());
                    }

                    @Override
                    protected void error(final BaseDownloadTask task, final Throwable e) {
                        super.error(task, e);
                        ((ViewHolder) task.getTag()).updateError(e, task.getSpeed());
                    }

                    @Override
                    protected void connected(final BaseDownloadTask task, final String etag, final boolean isContinue, final int soFarBytes, final int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        ((ViewHolder) task.getTag()).updateConnected(etag, task.getFilename());
                    }

                    @Override
                    protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                        super.paused(task, soFarBytes, totalBytes);
                        ((ViewHolder) task.getTag()).updatePaused(task.getSpeed());
                    }

                    @Override
                    protected void completed(final BaseDownloadTask task) {
                        super.completed(task);
                        ((ViewHolder) task.getTag()).updateCompleted(task);

                        // The display mode is chosen from the local path's extension, which is
                        // matched case-sensitively here, unlike the lowercased url checks in the
                        // button handlers.
                        Uri uri = Uri.parse(path);
                        if (path.endsWith(".pdf")) {
                            pdfView.setVisibility(View.VISIBLE);
                            pdfView.fromFile(new File(path))
                                    .enableAnnotationRendering(true)
                                    .onLoad(DocumentActivity.this)
                                    .load();
                            // For PDFs the inline viewer is shown together with the PDF open
                            // button; every other file type gets only the generic open button.
                            ib_view.setVisibility(View.GONE);
                            ib_view_pdf.setVisibility(View.VISIBLE);

                        } else {
                            pdfView.setVisibility(View.GONE);
                            ib_view.setVisibility(View.VISIBLE);
                            ib_view_pdf.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    protected void warn(final BaseDownloadTask task) {
                        super.warn(task);
                        ((ViewHolder) task.getTag()).updateWarn();
                    }
                });

        return task;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator rejects sibling folders that share a prefix: with base "/a/pdf", the file
     * "/a/pdfx/f" fails and "/a/pdf/f" passes. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Turns download callbacks into progress bar updates. It holds the activity only through a
     * WeakReference, so a pending download does not keep a finished activity alive.
     */
    private static class ViewHolder {
        private ProgressBar pb;
        private TextView detailTv;
        private TextView speedTv;
        private TextView filenameTv;
        private WeakReference<DocumentActivity> weakReferenceContext;

        @SuppressWarnings("unused")
        private int position;

        public ViewHolder(final WeakReference<DocumentActivity> weakReferenceContext,
                          final ProgressBar pb,
                          final TextView detailTv,
                          final TextView speedTv, final int position) {
            this.weakReferenceContext = weakReferenceContext;
            this.pb = pb;
            this.detailTv = detailTv;
            this.position = position;
            this.speedTv = speedTv;
        }

        public void setFilenameTv(final TextView filenameTv) {
            this.filenameTv = filenameTv;
        }

        public void updateProgress(final int sofar, final int total, final int speed) {
            // The code treats a total of -1 as an unknown size and switches to an indeterminate
            // bar; otherwise the bar's max is the byte total, so 512 of 1024 bytes shows half
            // full.
            if (total == -1) {
                pb.setIndeterminate(true);
            } else {
                pb.setMax(total);
                pb.setProgress(sofar);
            }
            updateSpeed(speed);
            if (detailTv != null) {
                detailTv.setText(String.format("sofar: %d total: %d", sofar, total));
            }
        }

        /**
         * filenameTv is only set through setFilenameTv, so without that call the pending and
         * connected updates change nothing.
         */
        public void updatePending(final BaseDownloadTask task) {
            if (this.filenameTv != null) {
                this.filenameTv.setText(task.getFilename());
            }

        }

        // Download speed is not displayed.
        private void updateSpeed(final int speed) {
        }

        /**
         * Paused, warning and error callbacks all leave the bar determinate at its last progress;
         * an error is also printed.
         */
        public void updatePaused(final int speed) {
            updateSpeed(speed);
            this.pb.setIndeterminate(false);
        }

        public void updateConnected(final String etag, final String fileName) {
            if (this.filenameTv != null) {
                this.filenameTv.setText(fileName);
            }


        }

        public void updateWarn() {
            this.pb.setIndeterminate(false);
        }

        public void updateError(final Throwable ex, final int speed) {
            updateSpeed(speed);
            this.pb.setIndeterminate(false);
            ex.printStackTrace();
        }

        /**
         * Uses the small-file int byte counts and sets max and progress from them, so a finished
         * download leaves the bar full at its total.
         */
        public void updateCompleted(final BaseDownloadTask task) {
            if (detailTv != null) {
                detailTv.setText(
                        String.format("sofar: %d total: %d",
                                task.getSmallFileSoFarBytes(),
                                task.getSmallFileTotalBytes())
                );
            }
            updateSpeed(task.getSpeed());
            this.pb.setIndeterminate(false);
            this.pb.setMax(task.getSmallFileTotalBytes());
            this.pb.setProgress(task.getSmallFileSoFarBytes());

        }

        private void toast(final String msg) {
            // Shows a Snackbar anchored to the activity's pdfView, and only while the activity is
            // still reachable through the weak reference.
            if (weakReferenceContext != null && weakReferenceContext.get() != null)
                Snackbar.make(weakReferenceContext.get().pdfView, msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
