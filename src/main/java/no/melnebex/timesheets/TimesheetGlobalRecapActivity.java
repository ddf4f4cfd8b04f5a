/*
 * Shows a combined recap of the items of every timesheet that is unsent or was sent after the last
 * reset, and lets the user move that reset point to now. showList reads the reset timestamp from
 * preferences, filters the timesheets, gathers their items and hands them to a
 * TimesheetRecapAdapter. It runs at creation, after a confirmed reset, and on each resume. The
 * back button is shown only when the launching intent carries a true "back" extra.
 */
package no.melnebex.timesheets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.roscopeco.ormdroid.Query;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class TimesheetGlobalRecapActivity extends BaseReportActivity {
	
	private ASImageButton backButton; 
	private TimesheetRecapAdapter adapter;
	private ListView listView;
	private Button resetButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
		}
		setContentView(R.layout.timesheet_global_recap);
		setTopColor();
		// Missing extras count as false, so launching without a bundle hides the back button.
		boolean back = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("back", false);
		listView = (ListView)findViewById(R.id.listView);
		showList();
		backButton = (ASImageButton) findViewById(R.id.buttonBack);
		backButton.setVisibility(back ? View.VISIBLE : View.INVISIBLE);
		// Making the button unclickable as well as invisible stops taps on the hidden button from
		// finishing the activity.
		backButton.setClickable(back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		resetButton = (Button) findViewById(R.id.buttonReset);
		resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.timesheets_recap_reset));
				builder.setMessage(getString(R.string.timesheets_recap_reset_message));
				builder.setNegativeButton(getString(R.string.Cancel), null);
				builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Storing the current time as the reset point hides every sheet sent up to
						// now. Only unsent sheets and sheets sent later stay in the recap.
						sph.putLong(SharedPreferencesHelper.TIMESHEETS_LAST_RESET_TIMESTAMP, System.currentTimeMillis());
						sph.commit();
						showList();
					}
				});
				AlertDialog alert = builder.create();	
				alert.show();
			}
		});
	}
	
	private void showList() {
		long lastResetTimestamp = sph.getlong(SharedPreferencesHelper.TIMESHEETS_LAST_RESET_TIMESTAMP); 
		List<Timesheet> timesheets = Timesheet.query(Timesheet.class).executeMulti();
		List<TimesheetItem> items = new ArrayList<TimesheetItem>();
		for(Timesheet timesheet : timesheets) {
			// A sent timestamp of "-1" keeps the sheet whatever the reset point is. Any other
			// value is parsed as milliseconds: a sheet sent at 5000 is kept when the last reset is
			// 4000 and dropped when it is 6000.
			if(timesheet.getSentTimestamp().equals("-1") || Long.parseLong(timesheet.getSentTimestamp()) > lastResetTimestamp) {
				// Items are linked to their sheet by the indexOfTimesheet column, which holds the
				// sheet's id.
				List<TimesheetItem> list = TimesheetItem.query(
						TimesheetItem.class).where(
						Query.eql("indexOfTimesheet", timesheet.getId())).executeMulti();
				items.addAll(list);
			}
		}
		// A new adapter is built each time because TimesheetRecapAdapter computes its totals only
		// once, in its constructor.
		adapter = new TimesheetRecapAdapter(TimesheetGlobalRecapActivity.this, items);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list on every resume, so the list reflects any reset or sheet
		// change made elsewhere.
		showList();
	}

}
