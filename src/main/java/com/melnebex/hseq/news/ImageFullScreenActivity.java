/*
 * Shows one remote image in a zoomable TouchImageView under a title bar, using the "url" and
 * "title" extras from the launching intent. Picasso loads the image in the background; its
 * callback hides the progress bar and reveals the image on success, or shows a short toast on
 * error. The back button simply finishes the activity.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.views.TouchImageView;

public class ImageFullScreenActivity extends BaseHSEQActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_fullscreen);
		super.setTopColor();

		// Both extras are read from getExtras(). NewsDetailsActivity supplies "url" and "title"
		// when it starts this screen.
		final String url = getIntent().getExtras().getString("url");
		String title = getIntent().getExtras().getString("title");

		((TextView) findViewById(no.melnebex.mellorautils.R.id.formName)).setText(title);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		final TouchImageView imageView = (TouchImageView) findViewById(com.onesignal.R.id.image);
        Log.d("URL", url);
		Picasso.with(this).load(url).into(imageView, new com.squareup.picasso.Callback() {

			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError() {
				// On failure only a toast appears; the progress bar and image visibility stay
				// unchanged.
				Toast.makeText(ImageFullScreenActivity.this, getString(R.string.news_image_error), Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
