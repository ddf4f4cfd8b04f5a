/*
 * Displays a single broadcast message. The broadcast is either passed in as a "broadcasting" extra
 * or, when absent, fetched from the server using the "broadcastingId" extra. Once the broadcast is
 * available, updateUI renders its title, formatted date, status icon and HTML content in a
 * WebView, and readReport tells the server it has been read. Both steps need the broadcast to be
 * present, so they run only after it exists.
 */
package com.melnebex.hseq.broadcasting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class BroadcastingActivity extends BaseHSEQActivity {
    /**
     * Null until it is read from the intent or loaded by getBroadcasting; updateUI and readReport
     * dereference it.
     */
    private Broadcasting broadcasting;
    /**
     * Used only when no broadcast object came with the intent.
     */
    private String broadcastingId;
    private TextView tv_title, tv_subtitle;
    private WebView webView;
    private IconTextView iv_status;
    private ProgressBar progressBar;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcasting);

        setTopColor();

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A full broadcast object in the intent takes precedence and avoids the network request
        // below.
        if (getIntent().getExtras().get("broadcasting") != null) {
            broadcasting = (Broadcasting) getIntent().getExtras().get("broadcasting");
        }
        if (getIntent().getExtras().get("broadcastingId") != null) {
            broadcastingId = (String) getIntent().getExtras().get("broadcastingId");
        }
        iv_status = (IconTextView) findViewById(R.id.itv_status);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_subtitle = (TextView) findViewById(R.id.tv_subtitle);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView = (WebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // At 100 the bar is first made INVISIBLE and then GONE, so the finished bar also
                // gives up its layout space.
                progressBar.setVisibility(progress == 100 ? View.INVISIBLE : View.VISIBLE);
                if (progress == 100) {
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
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        if (broadcasting == null) {
            final AlertDialog mProgressDialog = CommonUtil.loadProgressDialog(BroadcastingActivity.this, "");
            mProgressDialog.show();
            // The request is keyed by broadcastingId, and only the first returned item is shown;
            // an empty or null list leaves the screen blank.
            NetworkService.getInstance().getBroadcasting(new NetworkService.OnBroadcastingListener() {
                @Override
                public void onSuccess(List<Broadcasting> car) {
                    if (car != null && car.size() > 0) {
                        broadcasting = car.get(0);
                        updateUI();
                        readReport();
                    }
                    // The progress dialog is dismissed on both success and error, so it never
                    // stays on screen after the request completes.
                    mProgressDialog.dismiss();
                }

                @Override
                public void onError(String error) {
                    mProgressDialog.dismiss();
                }
            }, this, broadcastingId);
        } else {
            updateUI();
            readReport();
        }
    }

    private void updateUI() {
        tv_title.setText(broadcasting.getTitle());
        if (!StringUtils.isEmpty(broadcasting.getDate())) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm");
            try {
                // The date is stored as epoch seconds in a string, so "1500000000" becomes
                // 1500000000000 ms before formatting; a non-numeric value leaves the subtitle
                // unchanged.
                tv_subtitle.setText(dateFormatter.format(new Date(Long.parseLong(broadcasting.getDate()) * 1000L)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Iconify markup: starred broadcasts show an outlined star and the others an outlined
        // bell, tinted with the app's main color.
        iv_status.setText(broadcasting.isStar() ? "{fa-star-o}":"{fa-bell-o}");
        iv_status.setTextColor(Color.parseColor(AppConfiguration.getMainColor(this)));

        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
            // The content is HTML-encoded and prefixed with the shared report header, and loaded
            // with a null base URL as UTF-8.
            webView.loadDataWithBaseURL(null, HSEQReportsUtils.getHTMLHeader()
                            + HSEQReportsUtils.htmlEncode(broadcasting.getContent()), "text/html; charset=utf-8",
                    "utf-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current broadcast as read on the server; the success result is ignored and
     * failures are shown as a long toast.
     */
    private void readReport() {
        NetworkService.getInstance().setBroadcastingRead(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> car) {

            }

            @Override
            public void onError(String error) {
                Toast.makeText(BroadcastingActivity.this, error, Toast.LENGTH_LONG).show();
            }
        }, this, broadcasting.getId());
    }
}
