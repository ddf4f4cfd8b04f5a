/*
 * Backs the SHA list. Each row shows the record's project reference with its design-planning and
 * execution values, the record's date and a status icon. Tapping a row calls back into the owning
 * SHAMainFragment's open method.
 */
package com.melnebex.hseq.sha;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.SHA;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SHAAdapter extends BaseAdapter<SHA> {

    private static final String TAG = "SHAAdapter";
    private SHAMainFragment context;
    protected SharedPreferencesHelper sph;

    public SHAAdapter(SHAMainFragment context) {
        super();
        this.context = context;
        // Needs the fragment attached to its activity at construction time.
        sph = new SharedPreferencesHelper(context.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SHA sha = getData(position);

        // A new row is inflated on every call; convertView is never reused.
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_sha, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        //Display content
        StringBuffer sb = new StringBuffer()
                .append(sha.getProject_reference() != null? sha.getProject_reference():"")
                .append("(")
                .append(sha.getDesign_planning() != null? sha.getDesign_planning():"")
                .append(" - ")
                .append(sha.getExecution() != null? sha.getExecution():"")
                .append(")");

        viewHolder.tv_title.setText(sb.toString());

        if(!StringUtils.isEmpty(sha.getSha_date())) {
            try {
                viewHolder.tv_subtitle.setText(sha.getSha_date());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // A starred record gets a star outline; any other gets a PDF icon, tinted with the app's
        // main color.
        viewHolder.iv_status.setText(!sha.isStar() ? "{fa-file-pdf-o}" : "{fa-star-o}");
        viewHolder.iv_status.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context.getActivity())));
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.open(sha);
            }
        });

        return convertView;
    }

    void log(String msg){
        Log.d(TAG, ""+msg);
    }

    /**
     * An empty id gives "" without a lookup; otherwise the value is resolved from stored settings
     * under the "category" key.
     */
    private String getCategory(String cm){
        if (StringUtils.isEmpty(cm)) return "";
        return HSEQReportsUtils.getValueByDbId("category", cm, sph);
    }

    /**
     * Same as getCategory but looks up the "document_type" key.
     */
    private String getType(String cm){
        if (StringUtils.isEmpty(cm)) return "";
        return HSEQReportsUtils.getValueByDbId("document_type", cm, sph);
    }



    /**
     * Caches the row's views, all found under rootView.
     */
    class ViewHolder{
        View rootView;
        IconTextView iv_status;
        TextView tv_title, tv_subtitle;
        LinearLayout ll_root;

        public ViewHolder(View rootView){
            this.rootView = rootView;
            this.iv_status = (IconTextView) findView(R.id.itv_status);
            this.tv_title = (TextView) findView(R.id.tv_title);
            this.tv_subtitle = (TextView) findView(R.id.tv_subtitle);
            this.ll_root = (LinearLayout) findView(R.id.ll_root);
        }

        public View findView(int id){
            return rootView.findViewById(id);
        }
    }
}
