/*
 * Displays HTML passed in through the starting intent inside a WebView, under a title bar also
 * filled from the intent, with a back button that finishes the activity. Both extras are optional:
 * a missing title keeps the layout's own text, and a missing html leaves the page empty.
 */
package com.melnebex.hseq.ia;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class WebActivity extends BaseHSEQActivity{
    private String html = "";
    private String title = "";
    private WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        setTopColor();
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if(getIntent().getExtras().get("title") != null){
            title = (String) getIntent().getExtras().get("title");
            TextView titleView = (TextView) findViewById(R.id.TextViewTitle);
            titleView.setText(title);
        }
        if(getIntent().getExtras().get("html") != null){
            html = (String) getIntent().getExtras().get("html");
        }

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript is enabled and the content is loaded as UTF-8 text with no base URL. Any
        // exception during this setup is printed, and the activity stays open with whatever the
        // view already shows.
        try{
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");

            sph.getValue(SharedPreferencesHelper.LANGUAGE);
            webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", "utf-8", null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
