/*
 * Shows a single news event looked up in the local ActiveAndroid table by the "eventId" extra.
 * Opening it marks the event read and saves it. The title and content use the language saved in
 * preferences. The photo can open full screen, a button opens the gallery, and the read is
 * reported to the server once. If the lookup fails the screen shows a toast and closes before any
 * view is filled.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsDetailsActivity extends BaseHSEQActivity {

    private ProgressBar progressBar;
    private FixedRatioImageView imageView;
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_details);
        super.setTopColor();

        // Any exception, including missing extras, leaves event null, and the check below handles
        // that case.
        try {
            String eventId = getIntent().getExtras().getString("eventId");
            event = (Event) new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (event == null) {
            Toast.makeText(this, getString(R.string.news_not_available), Toast.LENGTH_LONG).show();
            finish();
            // Returning stops onCreate here; every later step reads fields of event.
            return;
        }

        // The read flag is saved before the views are filled, so the list's unread marker sees
        // read == 1 for this event once it is reloaded.
        event.read = 1;
        event.save();

        findViewById(com.onesignal.R.id.scrollView).setOverScrollMode(View.OVER_SCROLL_NEVER);

        ((TextView) findViewById(com.onesignal.R.id.title)).setText(event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
        ((TextView) findViewById(R.id.day)).setText(new SimpleDateFormat("dd").format(event.startDate));
        ((TextView) findViewById(R.id.month)).setText(new SimpleDateFormat("MMMM").format(event.startDate).substring(0, 3));
        ((TextView) findViewById(com.onesignal.R.id.content)).setText(event.getContent(sph.getValue(SharedPreferencesHelper.LANGUAGE)));

        progressBar = (ProgressBar) findViewById(R.id.progress);

        imageView = (FixedRatioImageView) findViewById(com.onesignal.R.id.image);
        // Only events with an original-size photo open the full-screen viewer, which receives the
        // "url" and "title" extras it reads.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event.photoOriginal != null) {
                    Intent intent = new Intent(NewsDetailsActivity.this, ImageFullScreenActivity.class);
                    intent.putExtra("url", event.photoOriginal);
                    intent.putExtra("title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
                    startActivity(intent);
                }
            }
        });

        // Loads the device-size photo. The progress bar hides only on success and stays visible
        // after an error. Without photoDevice it is hidden at once.
        if (event.photoDevice != null) {
            Picasso.with(this)
                    .load(event.photoDevice)
                    .placeholder(getResources().getDrawable(R.drawable.photo_placeholder))
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
        } else {
            progressBar.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Passes the localized title and the gallery id under "news_title" and "photogallery_id".
        findViewById(R.id.buttonGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewsDetailsActivity.this, NewsGalleryActivity.class);
                intent.putExtra("news_title", event.getTitle(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
                intent.putExtra("photogallery_id", event.photogalleryId);
                startActivity(intent);
            }
        });

        // Report the read once; mark it sent when the server confirms
        if (event.sent == 0) {
            // sent stays 0 if the server never confirms, so the next time this event is opened the
            // read is reported again.
            NetworkService.getInstance().trackNewsRead(this, event.eventId, new NetworkService.TrackReadListener() {
                @Override
                public void onSuccess() {
                    event.sent = 1;
                    event.save();
                }
            });
        }
    }
}
