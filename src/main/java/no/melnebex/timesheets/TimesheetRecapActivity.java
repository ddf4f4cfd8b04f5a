/*
 * Shows the recap of a single timesheet. It loads the items whose indexOfTimesheet matches
 * TimesheetActivity's static timesheetId and passes them to a TimesheetRecapAdapter, which totals
 * them once when it is constructed.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.roscopeco.ormdroid.Query;

import java.util.List;

import no.melnebex.BaseReportActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.model.TimesheetItem;

public class TimesheetRecapActivity extends BaseReportActivity {

	private TimesheetRecapAdapter adapter;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timesheet_recap);
		setTopColor();
		// The id comes from a static field rather than from the intent, so it must already hold
		// the wanted sheet when this screen starts.
		long timesheetId = TimesheetActivity.timesheetId;
		List<TimesheetItem> items = TimesheetItem.query(TimesheetItem.class).where(
				Query.eql("indexOfTimesheet", timesheetId)).executeMulti();
		listView = (ListView)findViewById(R.id.listView);
		adapter = new TimesheetRecapAdapter(this, items);
		listView.setAdapter(adapter);
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
