/*
 * Backs the timesheet list with two database queries, open sheets (sent = 0) and sent sheets (sent
 * = 1), shown as one list with a header before each group. Position 0 is the in-progress header,
 * positions 1 to the open count are open sheets, the next position is the completed header, and
 * the rest are sent sheets. getView, getItem and getItemId all use this same mapping.
 * updateTimesheets re-queries both lists and must run before any other method, which the
 * constructor ensures.
 */
package no.melnebex.timesheets;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.roscopeco.ormdroid.Query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.utils.AppConfiguration;

public class TimesheetsAdapter extends BaseAdapter {

	private List<Timesheet> timesheetsOpen;
	private List<Timesheet> timesheetsSent;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Two-digit day of month, used for the period start and end labels.
	 */
	private SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
	/**
	 * Full month name; getView keeps only its first three characters.
	 */
	private SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM");
	private TimesheetsListener listener;

	public TimesheetsAdapter(Context context, TimesheetsListener listener) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		updateTimesheets();
	}
	
	public void updateTimesheets() {
		timesheetsOpen = Timesheet.query(Timesheet.class).where(Query.eql("sent", 0)).executeMulti();
		timesheetsSent = Timesheet.query(Timesheet.class).where(Query.eql("sent", 1)).executeMulti();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Example: with 2 open and 3 sent sheets, positions 0 and 3 are headers, 1-2 are open
		// sheets, and 4-6 map to sent indices 0-2 through position-2-2.
		if(position == 0 || position == timesheetsOpen.size() + 1) {
			v = inflater.inflate(R.layout.timesheet_list_header, null);
			TextView titleTextView = (TextView)v.findViewById(R.id.title);
			titleTextView.setText(position == 0 ? R.string.timesheet_list_inprogress : R.string.timesheet_list_completed);
		} else {
			Timesheet timesheet = null;
			if(position <= timesheetsOpen.size()) {
				timesheet = timesheetsOpen.get(position-1);
			} else {
				timesheet = timesheetsSent.get(position-2-timesheetsOpen.size());
			}
			final Timesheet f_timesheet = timesheet;
			// convertView is never reused; each call inflates a new header row or item row.
			v = inflater.inflate(R.layout.timesheet_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.dayStartLabel = (TextView)v.findViewById(R.id.day_start);
			holder.dayEndLabel = (TextView)v.findViewById(R.id.day_end);
			holder.monthStartLabel = (TextView)v.findViewById(R.id.month_start);
			holder.monthEndLabel = (TextView)v.findViewById(R.id.month_end);
			holder.titleLabel = (TextView)v.findViewById(R.id.title);
			holder.descriptionLabel = (TextView)v.findViewById(R.id.subtitle);
			holder.icon = (ImageView)v.findViewById(R.id.icon);
			holder.removeButton = (ImageButton)v.findViewById(R.id.remove);
			holder.v_row1 = v.findViewById(R.id.v_row1);
			holder.v_row2 = v.findViewById(R.id.v_row2);
			holder.date_separator = (TextView) v.findViewById(R.id.date_separator);
			// Any failure while filling the row, such as a period timestamp that cannot be parsed,
			// is logged and leaves the remaining fields unset, but the row is still returned.
			try {
				holder.v_row1.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.v_row2.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.date_separator.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.dayStartLabel.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.dayEndLabel.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.monthStartLabel.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.monthEndLabel.setTextColor(Color.parseColor(AppConfiguration.getMainColor(context)));
				holder.titleLabel.setText(timesheet.getName());
				holder.descriptionLabel.setText(timesheet.getEmployeeNo());
				// Open sheets get a disclosure icon and sent sheets get a checkmark.
				holder.icon.setImageDrawable(context.getResources().getDrawable(position <= timesheetsOpen.size () ? R.drawable.timesheet_disclosure : R.drawable.timesheet_checkmark));
				// The remove button follows the fragment's static edit flag, so the list must be
				// bound again after that flag changes.
				holder.removeButton.setVisibility(TimesheetListFragment.isEdit ? View.VISIBLE : View.GONE);
				// Period start and end are stored as strings of epoch milliseconds.
				Date periodStart = new Date(Long.parseLong(timesheet.getPeriodStart()));
				Date periodEnd = new Date(Long.parseLong(timesheet.getPeriodEnd()));
				holder.dayStartLabel.setText(dayFormatter.format(periodStart));
				holder.dayEndLabel.setText(dayFormatter.format(periodEnd));
				String monthStartString = monthFormatter.format(periodStart);
				holder.monthStartLabel.setText(monthStartString.subSequence(0, 3));
				String monthEndString = monthFormatter.format(periodEnd);
				holder.monthEndLabel.setText(monthEndString.subSequence(0, 3));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet is deleted directly and this adapter's lists are not updated here,
					// so onDelete is what refreshes the list.
					f_timesheet.delete();
					listener.onDelete();
				}
			});
		}
		return v;
	}

	@Override
	public int getCount() {
		// Two extra rows hold the headers, so with no sheets the list still shows both headers.
		return timesheetsOpen.size() + timesheetsSent.size() + 2;
	}

	@Override
	public Object getItem(int position) {
		if(position == 0 || position == timesheetsOpen.size() + 1) {
			return null;
		} else if(position <= timesheetsOpen.size()) {
			return timesheetsOpen.get(position - 1);
		} else {
			return timesheetsSent.get(position - 2 - timesheetsOpen.size());
		}
	}

	@Override
	public long getItemId(int position) {
		Object o = getItem(position);
		if(o == null) {
			// -1 marks header rows; TimesheetListFragment ignores clicks that carry this id.
			return -1;
		} else {
			return ((Timesheet)o).getId();
		}
	}
	
	class ViewHolder {
		TextView titleLabel;
		TextView dayStartLabel, dayEndLabel, monthStartLabel, monthEndLabel;
		TextView descriptionLabel;
		TextView date_separator;
		ImageView icon;
		ImageButton removeButton;
		View v_row1, v_row2;
	}

	/**
	 * Called after a sheet has been deleted from a row's remove button.
	 */
	public interface TimesheetsListener {
		
		public void onDelete();
		
	}
}
