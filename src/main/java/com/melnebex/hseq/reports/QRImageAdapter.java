/*
 * Shows a list of image paths as square thumbnails. An empty path marks an "add image" slot that
 * shows an image button until the list grows past the configured maximum, while a non-empty path
 * is decoded from that file into the image view. Each call inflates a new row view.
 */
package com.melnebex.hseq.reports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melnebex.hseq.BaseAdapter;

import java.io.File;
import java.io.InputStream;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;

public class QRImageAdapter extends BaseAdapter<String> {
    private static final String TAG = "QRImageAdapter";

    private final Context context;
    /**
     * The default is replaced in the constructor by a size derived from the screen width.
     */
    private int imageWidth = 100;
    public QRImageAdapter(Context context) {
        this.context = context;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int displayWidth = (displayMetrics.widthPixels);
        // three thumbnails per row, minus spacing
        imageWidth = (displayWidth/ 3) - 30;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {


    	final String imagePath = getData(position);

        // The recycled view is not reused; a fresh row is inflated on every call.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qr_image, parent, false);
		ViewHolder holder = new ViewHolder(itemView);
		itemView.setTag(holder);

        holder.iv_image.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));

        // An empty path is the "add image" slot
        if (imagePath != null && imagePath.length() == 0) {
            holder.iv_image.setVisibility(View.GONE);
            // The count includes this slot itself: with a limit of 5, five images plus the slot
            // give 6, which hides the button.
            if(getCount() > AppConfiguration.QR_MAX_ENCLOSUREIMAGE_SIZE)
                holder.ib_image.setVisibility(View.GONE);
            else
                holder.ib_image.setVisibility(View.VISIBLE);
            // Clears any bitmap left in the image view.
            holder.iv_image.setImageBitmap(null);
        } else if (imagePath != null && imagePath.length() > 0) {
            holder.iv_image.setVisibility(View.VISIBLE);
            holder.ib_image.setVisibility(View.GONE);
            File file=new File(imagePath);
            // The whole file is decoded at full resolution without sampling down.
            try (InputStream in = file.toURL().openStream()) {

                Bitmap bitmap = BitmapFactory.decodeStream(in);
                holder.iv_image.setImageBitmap(bitmap);


            } catch (Exception e) {
                // If loading fails, the image view stays visible with no bitmap.
                Log.d("getBitmap", e.getMessage());
            }



        }


        return itemView;
    }

    void log(String message) {
        Log.d(TAG, (message != null) ? message : "null");
    }

    /**
     * Looks up the row's image view and add button once per inflated row.
     */
    class ViewHolder {
    	private View rootView;

        private ImageView iv_image;
        private ImageButton ib_image;

        public ViewHolder(View rootView) {
            this.rootView = rootView;

            this.ib_image = (ImageButton) findView(R.id.ib_image);
            this.iv_image = (ImageView) findView(R.id.iv_image);

        }

        public View findView(int resId) {
            return rootView.findViewById(resId);
        }
    }

}
