/*
 * Shows the privacy policy in an embedded WebView that cannot be left by back navigation. Accept
 * is the only way out: it records acceptance in shared preferences and returns RET_CODE_GO_AHEAD
 * to the caller.
 */
package no.melnebex.privacy;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;

/**
 * Show form where privacy is to be accepted or denied.
 *
 */
public class PrivacyActivity extends BaseHSEQActivity {

	public static final int RET_CODE_GO_AHEAD = 90;

	private final String URL = "https://privacy-portal.example/policy-for-fulfilling-the-gdpr-general-data-protection-regulation/?from=app";
	private final String BASE_URL = "privacy-portal.example";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy);
		setTopColor();

		findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored under this literal key string, so any reader must use exactly the same
				// text.
				sph.putBoolean("SharedPreferencesHelper.PRIVACY", true);
				sph.commit();

				// Result code 90 tells the calling activity to continue.
				setResult(RET_CODE_GO_AHEAD);
				finish();
			}
		});

		// WebView with url to disable use of local browser and therefore back button etc.
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs containing BASE_URL load, inside this WebView. Returning true always
				// cancels default handling, so links to other hosts do nothing.
				if (url.indexOf(BASE_URL) > -1) {
					view.loadUrl(url);
				}
				return true;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(URL);
	}

	/**
	 * Left empty so back cannot dismiss the screen without accepting.
	 */
	@Override
	public void onBackPressed() {
		// protected against pressing back button
	}
}
