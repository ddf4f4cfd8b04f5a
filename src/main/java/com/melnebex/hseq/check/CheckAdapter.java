/*
 * Renders each stored CheckList as one row in a list owned by CheckMainFragment. Each row has a
 * status icon, a title and a subtitle, and a click hands the CheckList back to the fragment's open
 * method. With connected dropdowns the stored reference, site and builder ids are turned into
 * titles through HSEQReportsUtils. Otherwise the raw site and builder text is shown.
 */
package com.melnebex.hseq.check;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Check;
import com.melnebex.hseq.models.CheckList;
import com.melnebex.hseq.util.HSEQReportsUtils;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class CheckAdapter extends BaseAdapter<CheckList> {
    private final static String TAG = "CheckAdapter";

    private final CheckMainFragment context;

    public CheckAdapter(CheckMainFragment context) {
        super();
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row view without using convertView, and the holder is attached
        // as its tag.
        final CheckList checkList = getData(position);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_click_check, parent, false);
        ViewHolder holder = new ViewHolder(view);

        Check check = checkList.getCheck();

        // Status "out" shows the check-out icon and "out_auto" shows the auto check-out icon. Any
        // other status, including null, shows the check-in icon.
        if (check.getStatus() != null && check.getStatus().equals("out")) {
        	holder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_out);
        } else if (check.getStatus() != null && check.getStatus().equals("out_auto")) {
        	holder.iv_status.setImageResource(R.drawable.check_out_auto);
        } else {
        	holder.iv_status.setImageResource(no.melnebex.mellorautils.R.drawable.check_in);
        }
        
        if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
			// A helper is built for each row from the fragment's activity to read the stored
			// option lists.
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context.getActivity());
			String building_ref = HSEQReportsUtils.getRefByDbId(check.getProject_reference(), sph);
			String building_site = HSEQReportsUtils.getSiteByDbId(check.getProject_reference(), check.getConstruction_site(), sph);
			String building_builder = HSEQReportsUtils.getBuilderByDbId(check.getProject_reference(), check.getConstruction_site(), check.getBuilder(), sph);
			holder.tv_title.setText(building_ref);
			// Two spaces separate the site title from the builder title.
			holder.tv_subtitle.setText(building_site + "  " + building_builder);
		} else {
			holder.tv_title.setText(check.getConstruction_site());
			holder.tv_subtitle.setText(check.getBuilder());
		}

        holder.rootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { context.open(checkList);
			}
    	});
        
        view.setTag(holder);
        return view;
    }
    
	void log(String msg){
		// Concatenating with "" means a null message is logged as "null".
		Log.d(TAG,""+msg);
	}
	
	/**
	 * Looks up the three child views once within the inflated row.
	 */
	class ViewHolder{
		View rootView;
		ImageView iv_status;
		TextView tv_title;
		TextView tv_subtitle;
		public ViewHolder(View rootView) {
			this.rootView = rootView;
			this.iv_status = (ImageView) findView(R.id.iv_status);
			this.tv_title = (TextView) findView(R.id.tv_title);
			this.tv_subtitle = (TextView) findView(R.id.tv_subtitle);
		}
		public View findView(int id){
			return rootView.findViewById(id);
		}
	}
}
