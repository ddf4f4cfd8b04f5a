/*
 * Shows the photos of one photogallery as a grid, reading them from the local ActiveAndroid table
 * filtered by the gallery id passed in the intent. refreshListView runs once at creation so cached
 * rows appear at once, and again when NetworkService reports a finished download, so the adapter
 * can merge any new rows. Tapping a cell opens ImageFullScreenActivity with that photo's original
 * URL and title, and a placeholder text replaces the grid whenever the query returns nothing.
 */
package com.melnebex.hseq.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Photo;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;

public class NewsGalleryActivity extends BaseHSEQActivity {
    private GridView gridView;
    private LinearLayout placeholderLayout;
    private NewsGalleryAdapter adapter;
    private String photogalleryId;
    /**
     * Replaced by every refresh; the click listener reads positions from this list, not from the
     * adapter's.
     */
    private List<Photo> photos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_gallery);
        setTopColor();

        // Both extras are read without checks, so the starting intent must carry a bundle with
        // news_title and photogallery_id.
        String title = getIntent().getExtras().getString("news_title");
        photogalleryId = getIntent().getExtras().getString("photogallery_id");

        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        placeholderLayout = (LinearLayout) findViewById(R.id.empty_placeholder_layout);
        TextView textView = (TextView) placeholderLayout.findViewById(R.id.label1);
        textView.setText(R.string.news_photos_unavailable);

        refreshListView();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
                Intent intent = new Intent(NewsGalleryActivity.this, ImageFullScreenActivity.class);
                intent.putExtra("url", photos.get(position).originalUrl);
                intent.putExtra("title", photos.get(position).title);
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.navbarTitle)).setText(title);
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Passes this activity and the gallery id; only onSuccess reacts, by re-running the local
        // query so newly stored rows appear.
        NetworkService.getInstance().downloadPhotogallery(new NetworkService.OnPhotogalleryDownloadedListener() {
            @Override
            public void onSuccess(String result) {
                refreshListView();
            }

            // Download failures are ignored, so whatever the first query showed, grid or
            // placeholder, stays on screen.
            @Override
            public void onError(String error) {

            }
        }, this, photogalleryId);
    }

    private void refreshListView() {
        photos = new Select().from(Photo.class).orderBy("creationDate DESC").where("photogalleryId = ?", photogalleryId).execute();

        // The first non-empty result builds the adapter; later ones go through updateEverything,
        // and the grid is redrawn only when it reports an addition.
        if (photos.size() > 0) {
            placeholderLayout.setVisibility(View.GONE);

            if (adapter == null) {
                adapter = new NewsGalleryAdapter(this, photos);
                gridView.setAdapter(adapter);
            } else if (adapter.updateEverything(photos)) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // An empty result only reveals the placeholder; an adapter created earlier keeps its
            // old rows in the grid.
            placeholderLayout.setVisibility(View.VISIBLE);
        }
    }
}
