/*
 * Feeds a ViewPager with one page per Infopage, in the order of the list it holds. Each page shows
 * a localized title, a thumbnail loaded through Picasso and HTML content in a WebView. The
 * language is read from preferences once, when the adapter is built. Tapping a thumbnail opens the
 * original photo full screen when the page has one. updateEverything inserts into the same list
 * the pager counts and draws from.
 */
package com.melnebex.hseq.infopages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class InfopagesAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Infopage> infopages;
    private String language;

    public InfopagesAdapter(Context context, List<Infopage> infopages) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference, not copied, so insertions from updateEverything also
        // change the caller's list.
        this.infopages = infopages;

        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
    }

    /**
     * Each incoming item not already present (by equals) is inserted at its index in the incoming
     * list, and true is returned if any item was added. Example: holding [B] and receiving [A, B]
     * inserts A at 0, giving [A, B], and skips B. The pager is not notified here.
     */
    public boolean updateEverything(List<Infopage> infopages) {
        boolean hasNewData = false;
        for(int i = 0; i < infopages.size(); i++) {
            Infopage item = infopages.get(i);
            if (!this.infopages.contains(item)) {
                hasNewData = true;
                this.infopages.add(i, item);
            }
        }

        return hasNewData;
    }

    /**
     * Positions at or past the end return null instead of throwing.
     */
    public Infopage getItem(int position) {
        if(position < infopages.size())
            return infopages.get(position);
        else
            return null;
    }

    /**
     * Linear search by id. Returns -1 when no page matches, which callers check before using the
     * result.
     */
    public int getItemPosition(String infopageId) {
        for(int i = 0; i < infopages.size(); i++) {
            if(infopages.get(i).infopageId.equals(infopageId)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getCount() {
        return infopages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so a plain equality check pairs each view
        // with its key.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent because the view is attached manually below.
        View itemView = inflater.inflate(R.layout.infopage_page, null);

        TextView title = (TextView) itemView.findViewById(R.id.tvTitle);
        FixedRatioImageView image = (FixedRatioImageView) itemView.findViewById(R.id.imageView);
        WebView content = (WebView) itemView.findViewById(R.id.webView);

        final Infopage infopage = infopages.get(position);

        title.setText(infopage.getTitle(language));
        Picasso.with(context).load(infopage.photoThumb).placeholder(R.drawable.photo_placeholder).into(image);
        // The content is wrapped in a full HTML document. The CSS forces tables to the page width
        // so wide tables do not overflow.
        content.loadDataWithBaseURL(null, "<html><head><style type='text/css'>table{width: 100% !important;}</style></head><body>"+infopage.getContent(language)+"</body></html>", "text/html", "UTF-8", null);
        // A hardware layer is used on API 19 and later, and a software layer on older versions.
        content.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        // A transparent background lets the page layout show through behind the HTML.
        content.setBackgroundColor(Color.TRANSPARENT);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pages without an original photo ignore taps on the thumbnail.
                if(infopage.photoOriginal != null) {
                    Intent intent = new Intent(context, ImageFullScreenActivity.class);
                    intent.putExtra("url", infopage.photoOriginal);
                    intent.putExtra("title", infopage.getTitle(language));
                    context.startActivity(intent);
                }
            }
        });

        container.addView(itemView, 0);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned as the page key.
        container.removeView((View)object);
    }

}
