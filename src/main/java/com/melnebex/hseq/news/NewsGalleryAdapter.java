/*
 * Feeds the gallery grid: each cell shows a photo's title and loads its device-side image with
 * Picasso, hiding a progress spinner once loading succeeds. The adapter keeps the list it was
 * built with by reference and grows it in place through updateEverything, after which the caller
 * must call notifyDataSetChanged for the grid to redraw.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnebex.hseq.models.Photo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.steconfer.R;

public class NewsGalleryAdapter extends BaseAdapter {
    private LinearLayout[] sharePanels;
    private Bitmap[] originalBitmaps;

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Photo> photos;

    public NewsGalleryAdapter(Context context, List<Photo> photos) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.photos = photos;

        originalBitmaps = new Bitmap[photos.size()];
        sharePanels = new LinearLayout[photos.size()];
    }
    /**
     * Merges by photoId only: each incoming photo not already present is inserted at its own index
     * in the incoming list, and existing entries are never removed or updated. For example,
     * current [B, C] and incoming [A, B, C] inserts A at 0 and returns true; a second call with
     * the same list returns false. Every incoming photoId must be non-null, since equals is called
     * on it.
     */
    public boolean updateEverything(List<Photo> newPhotos) {
        boolean dirty = false;
        for (int i = 0; i < newPhotos.size(); i++) {
            Photo newPhoto = newPhotos.get(i);

            boolean found = false;
            for (Photo photo: this.photos) {
                if (newPhoto.photoId.equals(photo.photoId)) {
                    found = true;
                }
            }

            if (!found) {
                this.photos.add(i, newPhoto);
                dirty = true;
            }
        }

        return dirty;
    }
    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int i) {
        return photos.get(i);
    }

    @Override
    public long getItemId(int i) {
        Photo photo = photos.get(i);
        // Uses the model's database id, so item ids follow rows rather than grid positions.
        return photo.getId();
    }

    @Override
    public View getView(final int position, View cell, ViewGroup parent) {
        ViewHolder holder;

        // Cells are inflated only when the grid has none to recycle; the holder saved in the tag
        // avoids repeated findViewById lookups.
        if (cell == null) {
            cell = layoutInflater.inflate(R.layout.news_gallery_cell, null);

            holder = new ViewHolder();
            holder.progressBar = (ProgressBar) cell.findViewById(R.id.progress);
            holder.imageView = (ImageView) cell.findViewById(R.id.imageView);
            holder.title = (TextView) cell.findViewById(R.id.title);

            cell.setTag(holder);
        } else {
            holder = (ViewHolder) cell.getTag();
        }

        final Photo photo = photos.get(position);
        final ProgressBar finalProgressbar = holder.progressBar;

        // Clears the recycled cell's previous picture before Picasso starts the load for this
        // position.
        holder.imageView.setImageDrawable(null);
        Picasso.with(context).load(photo.deviceUrl).into(holder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                finalProgressbar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {

            }
        });

        holder.title.setText(photo.title);

        return cell;
    }

    class ViewHolder {
        ImageView imageView;
        TextView title;
        ProgressBar progressBar;
    }

}
