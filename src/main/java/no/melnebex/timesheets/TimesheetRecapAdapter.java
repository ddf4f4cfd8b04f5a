/*
 * Totals timesheet items by type of work and shows one recap row per type, plus a special block
 * for absence. The constructor sums minutes per type into three SparseIntArrays (normal, 50%
 * overtime and 100% overtime). It also sums the normal time of type-3 items per time type into
 * fravarrInts, indexed by time type minus one. getView reads these totals by position. The totals
 * are fixed at construction, so callers build a new adapter when the items change, and no row is
 * selectable.
 */
package no.melnebex.timesheets;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import no.melnebex.editor.TimesheetUtils;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class TimesheetRecapAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Keys are type-of-work codes and values are total minutes; SparseIntArray.get returns 0 for a
	 * missing key, so the sums start from zero.
	 */
	private SparseIntArray normalTotal;
	private SparseIntArray overtime50Total;
	private SparseIntArray overtime100Total;
	private LayoutInflater inflater;
	private String[] typeOfWorks;
	/**
	 * Time-type titles with the first entry removed, so index i here matches time type i+1.
	 */
	private List<String> titles;
	private int[] fravarrInts;
	
	public TimesheetRecapAdapter(Context context, List<TimesheetItem> items) {
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeOfWorks = context.getResources().getStringArray(R.array.timesheet_type_of_work);
		titles = TimesheetUtils.getTitleList("time_type", new SharedPreferencesHelper(context), "-101");
		if(titles.size() > 0)
			titles.remove(0);
		normalTotal = new SparseIntArray();
		overtime50Total = new SparseIntArray();
		overtime100Total = new SparseIntArray();
		// One slot for each remaining title; time type t is stored in slot t-1.
		fravarrInts = new int[titles.size()];
		for(TimesheetItem item : items) {
			// Hours are converted to minutes and added to the minutes, so an item of 2 h 30 min
			// adds 150 to the total for its type.
			normalTotal.put(item.getTypeOfWork(), normalTotal.get(item.getTypeOfWork()) + 
					item.getNormalWorkingMinutes().intValue() + item.getNormalWorkingHours().intValue() * 60);
			overtime50Total.put(item.getTypeOfWork(), overtime50Total.get(item.getTypeOfWork()) + 
					item.getOvertime50lWorkingMinutes().intValue() + item.getOvertime50WorkingHours().intValue() * 60);
			overtime100Total.put(item.getTypeOfWork(), overtime100Total.get(item.getTypeOfWork()) + 
					item.getOvertime100WorkingMinutes().intValue() + item.getOvertime100WorkingHours().intValue() * 60);
			
			// Fravaer
			try {
			// Only items with type of work 3 count, and only for time types from 1 up to the
			// number of titles. With 4 titles, time type 4 goes to slot 3 and time type 5 is
			// skipped.
			if(item.getTypeOfWork() == 3 && item.getTimeType() <= fravarrInts.length && item.getTimeType() > 0) {
				fravarrInts[item.getTimeType() - 1] = fravarrInts[item.getTimeType() - 1] + 
				item.getNormalWorkingMinutes().intValue() + item.getNormalWorkingHours().intValue() * 60;
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		// Position p shows type of work p+1, so entry 0 of the type-of-work array is never shown;
		// an array of 5 entries gives 4 rows.
		return typeOfWorks.length - 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Check for Fravaer
		View rowView = convertView;
		// The row of type of work 3 (absence) is the absence block; it is always inflated fresh
		// because the number of sub-rows varies.
		if(position + 1 == 3) {
			rowView = inflater.inflate(R.layout.timesheet_recap_row_fravaer, null);
			LinearLayout ll_container = (LinearLayout) rowView.findViewById(R.id.ll_container);
			// Titles are laid out three per sub-row. Seven titles give sub-rows for indices 0-2,
			// 3-5 and 6, and the bounds checks below leave the last two cells of the final sub-row
			// blank.
			for(int i = 0; i < titles.size(); i += 3) {
				LinearLayout ll_per_row = (LinearLayout) inflater.inflate(R.layout.timesheet_recap_per_row_fravaer, null);
				TextView tv1 = (TextView) ll_per_row.findViewById(R.id.tv1);
				TextView tv2 = (TextView) ll_per_row.findViewById(R.id.tv2);
				TextView tv3 = (TextView) ll_per_row.findViewById(R.id.tv3);
				TextView tv1_title = (TextView) ll_per_row.findViewById(R.id.tv1_title);
				TextView tv2_title = (TextView) ll_per_row.findViewById(R.id.tv2_title);
				TextView tv3_title = (TextView) ll_per_row.findViewById(R.id.tv3_title);
				if(titles.size() > i)
					tv1_title.setText(titles.get(i));
				if(titles.size() > i+1)
					tv2_title.setText(titles.get(i+1));
				if(titles.size() > i+2)
					tv3_title.setText(titles.get(i+2));
				if(fravarrInts.length > i)
					tv1.setText(Utils.getHoursAndMinutesString(fravarrInts[i]));
				if(fravarrInts.length > i+1)
					tv2.setText(Utils.getHoursAndMinutesString(fravarrInts[i+1]));
				if(fravarrInts.length > i+2)
					tv3.setText(Utils.getHoursAndMinutesString(fravarrInts[i+2]));
				ll_container.addView(ll_per_row);
			}
		} else {
			ViewHolder holder = null;
			// A recycled absence row carries no ViewHolder and cannot be reused here
			if(convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
				rowView = inflater.inflate(R.layout.timesheet_recap_row, null);
				holder = new ViewHolder();
				holder.titleTextView = (TextView) rowView.findViewById(R.id.title);
				holder.normalTextView = (TextView) rowView.findViewById(R.id.summaryNormal);
				holder.overtime50TextView = (TextView) rowView.findViewById(R.id.summaryOvertime50);
				holder.overtime100TextView = (TextView) rowView.findViewById(R.id.summaryOvertime100);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			
			// The colour is set again on every bind, so recycled rows also get the configured main
			// colour.
			holder.normalTextView.setTextColor(Color.parseColor(AppConfiguration.getMainColor(mContext)));
			holder.overtime50TextView.setTextColor(Color.parseColor(AppConfiguration.getMainColor(mContext)));
			holder.overtime100TextView.setTextColor(Color.parseColor(AppConfiguration.getMainColor(mContext)));
			
			holder.titleTextView.setText(typeOfWorks[position + 1]);
	        // Totals are looked up by type-of-work code position+1, which matches the title taken
	        // from the same index.
	        holder.normalTextView.setText(Utils.getHoursAndMinutesString(normalTotal.get((position + 1))));
	        holder.overtime50TextView.setText(Utils.getHoursAndMinutesString(overtime50Total.get((position + 1))));
	        holder.overtime100TextView.setText(Utils.getHoursAndMinutesString(overtime100Total.get((position + 1))));
		}
        return rowView;
	}
	
	/**
	 * Holds the four text views of a normal row and is stored as that row's tag. An absence block
	 * has no such tag, which is how getView tells it apart.
	 */
	class ViewHolder {
        TextView titleTextView;
        TextView normalTextView;
        TextView overtime50TextView;
        TextView overtime100TextView;
	}
}
