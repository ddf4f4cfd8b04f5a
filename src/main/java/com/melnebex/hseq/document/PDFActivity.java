/*
 * Downloads a file named by the "url" intent extra into a "pdf" folder under the downloader's
 * default save root, using the "title" extra as the file name, and shows progress on a progress
 * bar. When the download completes, a path ending in ".pdf" is rendered in the embedded PDFView;
 * any other file hides the viewer and shows a button that hands the file to another app. The
 * button checks the URL suffix, opens the file in a dedicated app when its package is installed,
 * and otherwise falls back to a generic view intent. A ViewHolder is attached to the download task
 * as its tag, and the listener callbacks forward to it.
 */
package com.melnebex.hseq.document;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconButton;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.FileUtils;

public class PDFActivity extends BaseHSEQActivity implements OnLoadCompleteListener {
  private PDFView pdfView;
  private WebView mWebView;
  private ProgressBar progressBar;
  private IconButton ib_view;
  /**
   * url comes from the intent in onCreate; path is set only in createDownloadTask and is later
   * read by the button handler and the completion callback, so it stays null until the download
   * task has been created.
   */
  private String url, path;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pdf);
    setTopColor();

    // Assumes the launching intent carries extras and a "url" entry: url is lowercased in the
    // click handler and logged below, so a missing value fails there.
    url = getIntent().getExtras().getString("url");
    String title = getIntent().getExtras().getString("title");
    ((TextView) findViewById(no.melnebex.mellorautils.R.id.formName)).setText(title);
    ib_view = findViewById(R.id.ib_view);
    ib_view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The branch is chosen by a case-insensitive URL suffix, so "Plan.XLSX" takes the
        // spreadsheet branch; URLs with any other suffix make the click do nothing.
        if (url.toLowerCase().endsWith(".xlsx") || url.toLowerCase().endsWith(".xls")) {
          final String PACKAGE_NAME = "com.microsoft.office.excel";
          if (HSEQReportsUtils.checkAppInstalled(PDFActivity.this, PACKAGE_NAME)) {
            // The URI is the app-specific scheme prefix followed directly by the local file path,
            // not the remote URL.
            Uri fileURI = Uri.parse("ms-excel:ofv|u|" + path);

            Intent intent = new Intent(Intent.ACTION_VIEW, fileURI);
            startActivity(intent);
          } else {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.addCategory(Intent.CATEGORY_DEFAULT);
            // The fallback passes a content URI from FileUtils together with a MIME type, so any
            // installed app that handles that type can open it; if none exists, startActivity
            // throws and a snackbar is shown instead.
            target.setDataAndType(FileUtils.getUriForFile(PDFActivity.this, new File(path)),
                "application/vnd.ms-excel");
            try {
              startActivity(target);
            } catch (ActivityNotFoundException e) {
              Snackbar.make(v, "No app found to open this file", Snackbar.LENGTH_LONG).show();
            }
          }
        } else if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")) {
          final String PACKAGE_NAME = "com.microsoft.office.word";
          if (HSEQReportsUtils.checkAppInstalled(PDFActivity.this, PACKAGE_NAME)) {
            Uri fileURI = Uri.parse("ms-word:ofv|u|" + path);

            Intent intent = new Intent(Intent.ACTION_VIEW, fileURI);
            startActivity(intent);
          } else {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.addCategory(Intent.CATEGORY_DEFAULT);
            target.setDataAndType(FileUtils.getUriForFile(PDFActivity.this, new File(path)),
                "application/msword");
            try {
              startActivity(target);
            } catch (ActivityNotFoundException e) {
              Snackbar.make(v, "No app found to open this file", Snackbar.LENGTH_LONG).show();
            }
          }
        }
      }
    });

    // progressBar and pdfView must be looked up before createDownloadTask runs at the end of
    // onCreate, because the ViewHolder captures the progress bar when it is built and the
    // completion callback uses pdfView.
    progressBar = findViewById(R.id.progressBar_1);
    Log.d("URL", url);
    pdfView = findViewById(R.id.pdfView);
    findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    // start() only queues the download; every UI change after this point comes from the listener
    // callbacks.
    createDownloadTask(url, title).start();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  private void checkExternalButton() {
    if (url.toLowerCase().endsWith(".xlsx") || url.toLowerCase().endsWith(".xls")) {
      ib_view.setVisibility(View.VISIBLE);
    } else if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")) {
      ib_view.setVisibility(View.VISIBLE);
    } else {
      ib_view.setVisibility(View.GONE);
    }
  }

  /**
   * PDFView calls this after the document has loaded, because the activity is passed to onLoad in
   * the completion callback.
   */
  @Override public void loadComplete(int nbPages) {
    progressBar.setVisibility(View.GONE);
  }

  private BaseDownloadTask createDownloadTask(String url, String title) {
    // Example: with title "Audit.pdf" the path becomes the save root followed by "/pdf/Audit.pdf".
    // The file type is therefore decided by the title, not by the URL.
    path = FileDownloadUtils.getDefaultSaveRootPath()
        + File.separator
        + "pdf"
        + File.separator
        + title;
    // The detail and speed text views are null, so only the progress bar changes; the weak
    // reference lets the holder reach the activity without keeping it alive.
    final ViewHolder viewHolder =
        new ViewHolder(new WeakReference<PDFActivity>(this), progressBar, null, null, 1);

    // false tells FileDownloader that path is the target file itself rather than a directory.
    final BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(path, false);

    // Progress is reported at most 300 times per download, and speed is sampled no more often than
    // every 400 ms. The holder is stored as the task tag so each callback can fetch it again.
    task.setCallbackProgressTimes(300)
        .setMinIntervalUpdateSpeed(400)
        .setTag(viewHolder)
        .setListener(new FileDownloadSampleListener() {

          @Override protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);
            ViewHolder vh = (ViewHolder) task.getTag();
            vh.updatePending(task);
          }

          @Override protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            ((ViewHolder) task.getTag()).updateProgress(soFarBytes, totalBytes, task.getSpeed());
          }

          @Override protected void error(BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            ((ViewHolder) task.getTag()).updateError(e, task.getSpeed());
          }

          @Override protected void connected(BaseDownloadTask task, String etag, boolean isContinue,
              int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            ((ViewHolder) task.getTag()).updateConnected(etag, task.getFilename());
          }

          @Override protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            ((ViewHolder) task.getTag()).updatePaused(task.getSpeed());
          }

          @Override protected void completed(BaseDownloadTask task) {
            super.completed(task);
            ViewHolder vh = (ViewHolder) task.getTag();
            vh.updateCompleted(task);
            Uri u = Uri.parse(path);
            // The check uses path, which comes from the title. A title "Report.docx" fails it, so
            // the viewer is hidden and the open button is shown.
            if (path.endsWith(".pdf")) {
              pdfView.setVisibility(View.VISIBLE);
              pdfView.fromFile(new File(path))
                  .enableAnnotationRendering(true)
                  .onLoad(PDFActivity.this)
                  .load();
            } else {
              pdfView.setVisibility(View.GONE);
              ib_view.setVisibility(View.VISIBLE);
            }
            // The bar is hidden in both branches; for a PDF, loadComplete hides it again once
            // rendering finishes.
            progressBar.setVisibility(View.GONE);
          }

          @Override protected void warn(BaseDownloadTask task) {
            super.warn(task);
            ((ViewHolder) task.getTag()).updateWarn();
          }
        });
    return task;
  }

  /**
   * Adapts download events to the views it was given. Every text view is optional and
   * null-checked, but pb is used without a check and must be non-null.
   */
  private static class ViewHolder {
    private ProgressBar pb;
    private TextView detailTv;
    private WeakReference<PDFActivity> weakReferenceContext;
    private int position;

    public void setFilenameTv(TextView filenameTv) {
      this.filenameTv = filenameTv;
    }

    private TextView filenameTv;
    private TextView speedTv;

    public ViewHolder(WeakReference<PDFActivity> weakReferenceContext, ProgressBar pb,
        TextView detailTv, TextView speedTv, int pos) {
      this.weakReferenceContext = weakReferenceContext;
      this.pb = pb;
      this.detailTv = detailTv;
      position = pos;
      this.speedTv = speedTv;
    }

    public void updateProgress(int sofar, int total, final int speed) {
      // A total of -1 means the size is unknown, so the bar switches to indeterminate instead of
      // using -1 as its maximum.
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

    private void toast(final String string) {
      if (weakReferenceContext != null
          && weakReferenceContext.get() != null) {
        // Shows a message only while the activity is still reachable through the weak reference,
        // anchored on its pdfView.
        Snackbar.make(weakReferenceContext.get().pdfView, string, Snackbar.LENGTH_LONG).show();
      }
    }

    private void updateSpeed(int speed) {
    }

    public void updatePending(BaseDownloadTask task) {
      if (filenameTv != null) filenameTv.setText(task.getFilename());
    }

    public void updatePaused(int speed) {
      updateSpeed(speed);
      // Pause, warning, error and completion all clear the indeterminate state that updateProgress
      // may have set.
      pb.setIndeterminate(false);
    }

    public void updateConnected(String etag, String statusMsg) {
      if (filenameTv != null) filenameTv.setText(statusMsg);
    }

    public void updateWarn() {
      pb.setIndeterminate(false);
    }

    public void updateError(Throwable e, int speed) {
      updateSpeed(speed);
      pb.setIndeterminate(false);
      e.printStackTrace();
    }

    public void updateCompleted(BaseDownloadTask task) {
      if (detailTv != null) {
        detailTv.setText(String.format("sofar: %d total: %d", task.getSmallFileSoFarBytes(),
            task.getSmallFileTotalBytes()));
      }
      updateSpeed(task.getSpeed());

      pb.setIndeterminate(false);
      // Setting max and progress to the final int byte counts fills the bar; for a 2048-byte file
      // both values are 2048.
      pb.setMax(task.getSmallFileTotalBytes());
      pb.setProgress(task.getSmallFileSoFarBytes());
    }
  }
}
