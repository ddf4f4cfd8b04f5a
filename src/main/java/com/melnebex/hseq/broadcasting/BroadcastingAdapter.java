/*
 * Builds the list rows for BroadcastingMainFragment. Each row shows the title, a formatted date, a
 * star or bell icon, and a yellow background while the broadcast is unread. A row click goes back
 * to the owning fragment's open method, which starts BroadcastingActivity. The fragment is held to
 * reach its activity, its resources and that open method.
 */
package com.melnebex.hseq.broadcasting;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.StringUtils;

public class BroadcastingAdapter extends BaseAdapter<Broadcasting> {
    private static final String TAG = "DocumentAdapter";
    /**
     * The owning fragment, used for click handling, resources and the activity needed by
     * getMainColor.
     */
    private final BroadcastingMainFragment context;

    public BroadcastingAdapter(BroadcastingMainFragment context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row and holder are inflated on every call, so each row is built fresh from its
        // broadcast.
        final Broadcasting broadcasting = getData(position);

        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View v = mInflater.inflate(R.layout.list_item_click_broadcasting, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);

        holder.tv_title.setText(broadcasting.getTitle());
        if (!StringUtils.isEmpty(broadcasting.getDate())) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm");
            try {
                // Epoch seconds are turned into milliseconds, so "1700000000" is formatted as
                // 1700000000000 ms; a value that fails to parse leaves the subtitle as it was
                // inflated.
                holder.tv_subtitle.setText(dateFormatter.format(new Date(Long.parseLong(broadcasting.getDate()) * 1000L)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        holder.iv_status.setText(broadcasting.isStar() ? "{fa-star-o}":"{fa-bell-o}");
        holder.iv_status.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context.getActivity())));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.open(broadcasting);
            }
        });

        // Only a non-null value other than "yes" counts as unread; a null has_read is treated like
        // a read item and stays transparent.
        if (broadcasting.getHas_read() != null && !broadcasting.getHas_read().equals("yes")) {
            holder.ll_root.setBackgroundColor(context.getResources().getColor(no.melnebex.mellorautils.R.color.light_yellow));
        }else{
            holder.ll_root.setBackgroundColor(context.getResources().getColor(no.melnebex.mellorautils.R.color.transparent));
        }

        return v;
    }

    void log(String msg) {
        Log.d(TAG, msg + "");
    }

    /**
     * Holds the row's views, found once from the inflated root when the holder is built.
     */
    class ViewHolder {
        View rootView;
        IconTextView iv_status;
        TextView tv_title;
        TextView tv_subtitle;
        LinearLayout ll_root;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            iv_status = (IconTextView) findView(R.id.itv_status);
            tv_title = (TextView) findView(R.id.tv_title);
            tv_subtitle = (TextView) findView(R.id.tv_subtitle);
            ll_root = (LinearLayout) findView(R.id.ll_root);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }
}
