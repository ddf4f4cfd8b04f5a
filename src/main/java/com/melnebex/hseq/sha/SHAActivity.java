/*
 * Shows one SHA record by asking NetworkService for its PDF link, downloading that file with
 * FileDownloader and rendering it in an embedded PDFView. onCreate wires the views and starts the
 * fetch. A successful fetch copies the link into the record and calls updateUI. updateUI stores
 * the link in url and starts the task built by createDownloadTask, which also sets path. The
 * download's completion handler loads the file at path and swaps the open buttons. Both buttons
 * read url and path to hand the file to another app.
 */
package com.melnebex.hseq.sha;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.melnebex.hseq.models.SHA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.StringUtils;

public class SHAActivity extends BaseHSEQActivity implements OnLoadCompleteListener {

	/**
	 * The record being shown; when it arrives as the "sha" extra, the fetched PDF link is copied
	 * into it before updateUI runs.
	 */
	private SHA sha;
	private String shaid;
	private WebView webView;
	private PDFView pdfView;
	private ProgressBar progressBar;
	private WebView wv_changes;

	private TextView tv_title, tv_subtitle;
	private IconTextView iv_status;
	private FrameLayout fl_file;
	private LinearLayout ll_changes;
	private IconButton ib_view,ib_view_pdf;

	/**
	 * Local file the download is written to; assigned in createDownloadTask and read by both open
	 * buttons and by the completion handler.
	 */
	private String path;

	/**
	 * Remote PDF link, set in updateUI; while it is empty both open buttons do nothing.
	 */
	private String url;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sha);
		super.setTopColor();

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// getExtras() must be non-null here. The "sha" extra is read second, so its id replaces
		// any separate "shaid" extra.
		if (getIntent().getExtras().get("shaid") != null){
			shaid = (String)getIntent().getExtras().get("shaid");
		}

		if (getIntent().getExtras().get("sha") != null){
			sha = (SHA)getIntent().getExtras().get("sha");
			shaid = sha.getId();
		}

		iv_status = (IconTextView) findViewById(R.id.itv_status);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_subtitle = (TextView) findViewById(R.id.tv_subtitle);
		ll_changes = (LinearLayout) findViewById(R.id.ll_changes);
		fl_file = (FrameLayout) findViewById(R.id.fl_file);
		ib_view = (IconButton) findViewById(R.id.ib_view);
		ib_view_pdf = (IconButton) findViewById(R.id.ib_view_pdf);

		// The {fa-...} token is Iconify markup that IconButton draws as an icon after the label.
		ib_view.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");
		ib_view_pdf.setText(getResources().getString(R.string.Open) + " {fa-external-link-square}");
		ib_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (StringUtils.isEmpty(url)) return;

				try {
					Intent target = new Intent(Intent.ACTION_VIEW);
					target.addCategory(Intent.CATEGORY_DEFAULT);

					// The downloaded file is passed through FileUtils.getUriForFile rather than as
					// a raw path. On Android N and later the read grant below lets the receiving
					// app open it.
					Uri uri = FileUtils.getUriForFile(SHAActivity.this, new File(path));

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// The MIME type comes from the lower-cased url suffix, so "Plan.XLSX" matches
					// ".xlsx" and gets the Excel type. For any other suffix no data or type is
					// set. Any exception from startActivity is caught and only printed.
					if (url.toLowerCase().endsWith(".xlsx") || url.toLowerCase().endsWith(".xls")){
						target.setDataAndType(uri, "application/vnd.ms-excel");
					}else  if (url.toLowerCase().endsWith(".docx") || url.toLowerCase().endsWith(".doc")){
						target.setDataAndType(uri, "application/msword");
					}else  if (url.toLowerCase().endsWith(".pptx") || url.toLowerCase().endsWith(".ppt")){
						target.setDataAndType(uri, "application/mspowerpoint");
					}else  if (url.toLowerCase().endsWith(".pdf")){
						target.setDataAndType(uri, "application/pdf");
					}

					startActivity(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		ib_view_pdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (StringUtils.isEmpty(url)) return;

				try {
					Intent target = new Intent(Intent.ACTION_VIEW);
					target.addCategory(Intent.CATEGORY_DEFAULT);
					Uri uri = FileUtils.getUriForFile(SHAActivity.this, new File(path));

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					// Same as the other button, but only a ".pdf" suffix sets data and type.
					if (url.toLowerCase().endsWith(".pdf")){
						target.setDataAndType(uri, "application/pdf");
					}

					startActivity(target);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		pdfView = (PDFView) findViewById(R.id.pdfView);
		wv_changes = (WebView) findViewById(R.id.wv_changes);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link such as "#intro" becomes JavaScript that scrolls the element with id
				// "intro" into view. This needs the JavaScript setting above. Returning true keeps
				// the WebView from navigating; any other URL returns false and loads normally.
				if (url.startsWith("#")) {
					String js = "javascript:document.getElementById(\"" + url.substring(1) + "\").scrollIntoView()";
					webView.loadUrl(js);
					return true;
				}
				return false;
			}
		});

		webView.getSettings().setDefaultTextEncodingName("utf-8");

		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar shows while loading. At 100 the second call makes it GONE, so it takes
				// no layout space.
				progressBar.setVisibility((newProgress == 100) ? View.INVISIBLE : View.VISIBLE);
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}

			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});

		// The dialog is dismissed on both success and error, so it never outlives the request.
		final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		NetworkService.getInstance().getSHA(new NetworkService.OnSHAListListener() {
			@Override
			public void onSuccess(List<SHA> list) {

				// Only the first returned record is used, and only its PDF link is taken. An empty
				// or null list leaves the screen without a file, and nothing is downloaded.
				if (list != null && list.size() > 0) {
					SHA shal = list.get(0);
					sha.setPdf(shal.getPdf());
					updateUI();
				}
				mProgressDialog.dismiss();
			}

			@Override
			public void onError(String errorMessage) {
				mProgressDialog.dismiss();
			}
		}, this,shaid, sha.getCreate_date());

	}

	/**
	 * Hides the web view, shows the file area, then records the link in url before starting the
	 * download, so the open buttons work once the file exists.
	 */
	private void updateUI(){
		fl_file.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);

		url = sha.getPdf();

		createDownloadTask(url, sha.getCreate_date()).start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * PDFView callback, registered through onLoad in the completion handler, fired once the
	 * document has been parsed.
	 */
	@Override
	public void loadComplete(int nbPages) {
		progressBar.setVisibility(View.GONE);
	}

	private BaseDownloadTask createDownloadTask(String url, String updateDate) {
		// Creates the app's files directory if needed. The download itself goes under
		// FileDownloader's default root.
		File f = new File(CommonUtil.getFilesPath(this));
		if (!f.exists()) {
			f.mkdirs();
		}

		// The file name joins the id and update date, e.g. id 42 and date d give ".../pdf/42_d". A
		// record with a new update date is saved under a new name.
		path = FileDownloadUtils.getDefaultSaveRootPath() + File.separator + "pdf" + File.separator + (shaid + "_" + updateDate);

		ViewHolder viewHolder = new ViewHolder(new WeakReference<>(SHAActivity.this), progressBar, null, null, 1);
		// setPath's false marks path as a file rather than a directory. Progress is reported up to
		// 300 times, and speed is refreshed at most every 400 ms. The ViewHolder rides along as
		// the task tag so each callback can cast it back.
		return FileDownloader.getImpl().create(url)
				.setPath(path, false)
				.setCallbackProgressTimes(300)
				.setMinIntervalUpdateSpeed(400)
				.setTag(viewHolder)
				.setListener(new FileDownloadSampleListener() {
					@Override
					protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						super.pending(task, soFarBytes, totalBytes);
						((ViewHolder) task.getTag()).updatePending(task);
					}

					@Override
					protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						super.progress(task, soFarBytes, totalBytes);
						((ViewHolder) task.getTag()).updateProgress(soFarBytes, totalBytes, task.getSpeed());
					}

					@Override
					protected void error(BaseDownloadTask task, Throwable e) {
						super.error(task, e);
						((ViewHolder) task.getTag()).updateError(e, task.getSpeed());
					}

					@Override
					protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
						super.connected(task, etag, isContinue, soFarBytes, totalBytes);
						((ViewHolder) task.getTag()).updateConnected(etag, task.getFilename());
					}

					@Override
					protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
						super.paused(task, soFarBytes, totalBytes);
						((ViewHolder) task.getTag()).updatePaused(task.getSpeed());
					}

					@Override
					protected void completed(BaseDownloadTask task) {
						super.completed(task);
						((ViewHolder) task.getTag()).updateCompleted(task);

						// The file is shown only after the download completes. onLoad routes the
						// finished parse to loadComplete, and the external-open button is swapped
						// for the PDF one.
						Uri.parse(path);

						pdfView.setVisibility(View.VISIBLE);
						pdfView.fromFile(new File(path))
								.enableAnnotationRendering(true)
								.onLoad(SHAActivity.this)
								.load();

						ib_view.setVisibility(View.GONE);
						ib_view_pdf.setVisibility(View.VISIBLE);

						progressBar.setVisibility(View.GONE);
					}

					@Override
					protected void warn(BaseDownloadTask task) {
						super.warn(task);
						((ViewHolder) task.getTag()).updateWarn();
					}
				});
	}

	/**
	 * Maps download callbacks onto the shared progress bar. In this screen the detail and speed
	 * text views are null, so only the bar changes.
	 */
	private static class ViewHolder {
		/**
		 * Held weakly so a running download does not keep a finished activity in memory.
		 */
		private WeakReference<SHAActivity> weakReferenceContext;
		private TextView filenameTv;
		private ProgressBar pb;
		private TextView detailTv;
		private int position;
		private TextView speedTv;
		public ViewHolder(WeakReference<SHAActivity> weakReferenceContext, ProgressBar pb, TextView tv, TextView speedTv, int position) {
			this.weakReferenceContext = weakReferenceContext;
			this.pb = pb;
			this.detailTv = tv;
			this.position = position;
			this.speedTv = speedTv;
		}

		public void setFilenameTv(TextView filenameTv) {
			this.filenameTv = filenameTv;
		}

		public void updateProgress(int soFarBytes, int totalBytes, int speed) {
			// A total of -1 means the length is unknown, so the bar spins instead of showing a
			// fraction.
			if (totalBytes == -1) {
				pb.setIndeterminate(true);
			} else {
				pb.setMax(totalBytes);
				pb.setProgress(soFarBytes);
			}

			updateSpeed(speed);

			if (detailTv != null) {
				detailTv.setText(String.format("sofar: %d total: %d", soFarBytes, totalBytes));
			}
		}

		public void updatePending(com.liulishuo.filedownloader.BaseDownloadTask task) {
			if (filenameTv != null) {
				filenameTv.setText(task.getFilename());
			}

		}

		public void updatePaused(int speed) {
			updateSpeed(speed);
			pb.setIndeterminate(false);
		}

		public void updateConnected(String etag, String filename) {
			if (filenameTv != null) {
				filenameTv.setText(filename);
			}

		}

		public void updateWarn() {
			pb.setIndeterminate(false);
		}

		public void updateError(Throwable e, int speed) {
			updateSpeed(speed);
			pb.setIndeterminate(false);
			e.printStackTrace();
		}

		/**
		 * On completion the bar is set to max = total and progress = so-far, e.g. 5000 of 5000
		 * bytes, leaving it full and determinate.
		 */
		public void updateCompleted(com.liulishuo.filedownloader.BaseDownloadTask task) {
			if (detailTv != null) {
				detailTv.setText(String.format("sofar: %d total: %d", task.getSmallFileSoFarBytes(), task.getSmallFileTotalBytes()));
			}



			updateSpeed(task.getSpeed());
			pb.setIndeterminate(false);
			pb.setMax(task.getSmallFileTotalBytes());
			pb.setProgress(task.getSmallFileSoFarBytes());
		}

		private void toast(String message) {
			// Shows the message only while the activity is still reachable, anchored on its
			// pdfView.
			if (weakReferenceContext != null && weakReferenceContext.get() != null) {
				Snackbar.make(weakReferenceContext.get().pdfView, message, Snackbar.LENGTH_LONG).show();
			}
		}

		private void updateSpeed(int speed) {

		}
	}
}
