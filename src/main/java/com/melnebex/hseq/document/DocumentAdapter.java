/*
 * Binds Document items to list rows for a DocumentMainFragment. Each row shows the title with its
 * resolved category and type names, the formatted update time, an icon chosen first by the star
 * flag and then by document type, and a yellow background for unread documents. Tapping a row
 * passes the document to the fragment's open method. Category and type ids are resolved through
 * HSEQReportsUtils lookups via a SharedPreferencesHelper built from the fragment's activity.
 */
package com.melnebex.hseq.document;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Document;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class DocumentAdapter extends BaseAdapter<Document> {
    private static final String TAG = "DocumentAdapter";
    protected SharedPreferencesHelper sph;
    private final DocumentMainFragment context;

    /**
     * The fragment must be attached when the adapter is built, because the preferences helper is
     * created from getActivity().
     */
    public DocumentAdapter(DocumentMainFragment context) {
        this.context = context;
        sph = new SharedPreferencesHelper(context.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Document document = getData(position);
        // A new row is inflated on every call and convertView is not used, so each row gets a
        // fresh ViewHolder.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_broadcasting, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        StringBuffer sb = new StringBuffer();
        // Produces the same "Title(Category - Type)" text as DocumentActivity, with "" standing in
        // for empty ids.
        sb.append(document.getTitle() != null ? document.getTitle(): "")
                .append("(")
                .append(getCategory(document.getCategory()))
                .append(" - ")
                .append(getType(document.getDocument_type()))
                .append(")");
        viewHolder.tv_title.setText(sb.toString());

        if (!StringUtils.isEmpty(document.getUpdate_date())) {
            String format = AppConfiguration.USA_DATEFORMAT ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            try {
                // update_date is epoch seconds scaled to milliseconds; a non-numeric value is
                // printed and leaves the subtitle unset.
                Date date = new Date(Long.parseLong(document.getUpdate_date()) * 1000);
                viewHolder.tv_subtitle.setText(simpleDateFormat.format(date));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        String icon = "{fa-file-text-o}";
        // The star takes precedence: a starred document shows the star icon whatever its type, and
        // getType() is read only for unstarred ones.
        if(document.isStar()){
            icon = "{fa-star-o}";
        }
        else if(document.getType().equals("Link")){
            icon = "{fa-chain}";
        }else if(document.getType().equals("Upload")) {
            icon = "{fa-file-pdf-o}";
        }
        viewHolder.iv_status.setText(icon);
        // The icon is tinted with the configured main color, which Color.parseColor must be able
        // to parse.
        viewHolder.iv_status.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context.getActivity())));

        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.open(document);
            }
        });

        // A row counts as unread only when has_read is non-null and not "yes"; a null value is
        // drawn as read with a transparent background.
        if (document.getHas_read() != null && !document.getHas_read().equals("yes")) {
            viewHolder.ll_root.setBackgroundColor(context.getResources().getColor(no.melnebex.mellorautils.R.color.light_yellow));
        } else {
            viewHolder.ll_root.setBackgroundColor(context.getResources().getColor(no.melnebex.mellorautils.R.color.transparent));
        }

        return view;
    }

    void log(String text) {
        Log.d(TAG, "" + text);
    }

    class ViewHolder {
        View rootView;
        IconTextView iv_status;
        TextView tv_title;
        TextView tv_subtitle;
        LinearLayout ll_root;
        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.iv_status = (IconTextView) findView(R.id.itv_status);
            this.tv_title = (TextView) findView(R.id.tv_title);
            this.tv_subtitle = (TextView) findView(R.id.tv_subtitle);
            this.ll_root = (LinearLayout) findView(R.id.ll_root);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }

    /**
     * Empty ids resolve to "" without a lookup; otherwise the "category" table is queried through
     * sph.
     */
    private String getCategory(String id){
        if(StringUtils.isEmpty(id)){
            return "";
        }else
            return HSEQReportsUtils.getValueByDbId("category", id, sph);
    }

    /**
     * Same as getCategory, but it queries the "document_type" table.
     */
    private String getType(String id){
        if(StringUtils.isEmpty(id)){
            return "";
        }else
            return HSEQReportsUtils.getValueByDbId("document_type", id, sph);
    }


}
