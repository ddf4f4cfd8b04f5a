/*
 * Backs the news ListView with a list of Event objects, drawing each row with the day, a
 * three-letter month, the title in the saved language, a thumbnail and an unread marker. The list
 * passed to the constructor is the one the adapter reads and grows. updateEverything merges new
 * events into it, and the caller must then call notifyDataSetChanged. Rows reuse recycled views
 * through ViewHolder tags.
 */
package com.melnebex.hseq.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnebex.hseq.models.Event;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class NewsAdapter extends BaseAdapter {

    private List<Event> news;

    private Context context;
    private LayoutInflater layoutInflater;
    private SimpleDateFormat dayFormatter;
    private SimpleDateFormat monthFormatter;
    private String language;

    public NewsAdapter(Context context, List<Event> news) {
        this.context = context;
        this.news = news;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayFormatter = new SimpleDateFormat("dd");
        monthFormatter = new SimpleDateFormat("MMMM");

        // The language is read once here. Rows keep using this value until a new adapter is built.
        language = new SharedPreferencesHelper(context).getValue(SharedPreferencesHelper.LANGUAGE);
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public Object getItem(int i) {
        return news.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Item ids come from the Event's own id, not from the row position.
        return news.get(i).getId();
    }

    // Inserts events not yet shown at their position in the latest list
    public boolean updateEverything(List<Event> latest) {
        boolean newsAdded = false;
        for (int i = 0; i < latest.size(); i++) {
            Event next = latest.get(i);
            // Membership uses Event.equals. For example, with news [B, C] and latest [A, B, C], A
            // is missing and is inserted at index 0, giving [A, B, C], and the method returns
            // true. Events absent from latest are never removed here.
            if (!news.contains(next)) {
                news.add(i, next);
                newsAdded = true;
            }
        }
        return newsAdded;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Event event = news.get(i);

        ViewHolder holder;
        // A null view means there is no recycled row, so a row is inflated and its child views are
        // cached in a tag; recycled rows reuse that tag instead of calling findViewById again.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.news_row, null);

            holder = new ViewHolder();
            holder.day = (TextView) view.findViewById(R.id.day);
            holder.month = (TextView) view.findViewById(R.id.month);
            holder.title = (TextView) view.findViewById(com.onesignal.R.id.title);
            holder.image = (FixedRatioImageView) view.findViewById(com.onesignal.R.id.image);
            holder.led = view.findViewById(R.id.led);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(event.getTitle(language));
        holder.day.setText(dayFormatter.format(event.startDate));
        // Formats the full month name and keeps its first three characters, e.g. "September"
        // becomes "Sep".
        holder.month.setText(monthFormatter.format(event.startDate).substring(0, 3));
        // The marker shows for any read value other than 1. NewsDetailsActivity sets read to 1
        // when the event is opened.
        holder.led.setVisibility(event.read == 1 ? View.INVISIBLE : View.VISIBLE);

        // The placeholder drawable shows while the thumbnail loads and stays if photoThumb cannot
        // be loaded.
        Picasso.with(context)
                .load(event.photoThumb)
                .placeholder(context.getResources().getDrawable(R.drawable.photo_placeholder))
                .into(holder.image);

        return view;
    }

    class ViewHolder {
        TextView day;
        TextView month;
        TextView title;
        FixedRatioImageView image;
        View led;
    }
}
