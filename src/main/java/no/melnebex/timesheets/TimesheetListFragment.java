/*
 * Lists open and sent timesheets through a TimesheetsAdapter and lets the user open or create
 * sheets, or delete them in edit mode. The static isEdit flag is shared with TimesheetsAdapter,
 * which reads it to show or hide each row's remove button, so any change to it must be followed by
 * notifyDataSetChanged or a rebuilt adapter. hideRecapButton must be set before the view is
 * created; when it is true, the menu button, separator and recap button are hidden. The adapter is
 * rebuilt on each resume and after every delete, so it re-queries the database.
 */
package no.melnebex.timesheets;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.mellorautils.R;
import no.melnebex.model.Timesheet;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.views.ASImageButton;

public class TimesheetListFragment extends BaseHSEQFragment {

	private Button newTimesheetButton, editButton, recapButton;
	private ListView listView;
	private TimesheetsAdapter adapter;
	/**
	 * Static, so the edit state outlives this fragment instance and is read directly by
	 * TimesheetsAdapter.getView.
	 */
	public static boolean isEdit;
    private ASImageButton buttonMenu;
    private boolean hideRecapButton;

    public void setHideRecapButton(boolean hideRecapButton) {
        this.hideRecapButton = hideRecapButton;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.timesheet_list, container, false);
        super.setTopColor(v);
		newTimesheetButton = (Button)v.findViewById(R.id.newTimesheet);
		listView = (ListView)v.findViewById(R.id.listView);
		editButton = (Button)v.findViewById(R.id.buttonEdit);
		recapButton = (Button)v.findViewById(R.id.buttonRecap);
		v.findViewById(R.id.separator).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
        recapButton.setTextColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
        buttonMenu = (ASImageButton) v.findViewById(R.id.buttonMenu);
        // When it is not hidden, the menu button only sends a "toggle" broadcast and has no direct
        // effect on this fragment.
        if(!hideRecapButton) {
            buttonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().sendBroadcast(new Intent("toggle"));
                }
            });
        } else {
            buttonMenu.setVisibility(View.INVISIBLE);
        }
        v.findViewById(R.id.separator).setVisibility(hideRecapButton ? View.GONE : View.VISIBLE);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        recapButton.setVisibility(hideRecapButton ? View.GONE : View.VISIBLE);
        recapButton.setClickable(!hideRecapButton);
        recapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TimesheetGlobalRecapActivity.class);
                intent.putExtra("back", true);
                startActivity(intent);
            }
        });
		setupAdapter();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows report id -1 from the adapter, so tapping the "in progress" or
				// "completed" header does nothing.
				long itemId = adapter.getItemId(position);
				if(itemId != -1) {
					Intent intent = new Intent(getActivity(), TimesheetActivity.class);
		        	intent.putExtra("timesheetId", itemId);
		            startActivity(intent);
				}
			}
		});
		newTimesheetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Creating a sheet leaves edit mode and refreshes the rows, so the remove buttons
				// are hidden.
				if(isEdit) {
					isEdit = false;
					adapter.updateTimesheets();
				}
				// Until settings have been set up, a settings dialog is shown instead of creating
				// a sheet.
				if(!sph.alreadySetup()) {
					showSettingsDialog();
				} else {
					createNewTimesheet();
				}
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isEdit) {
					editButton.setText(R.string.Edit);
				} else {
					editButton.setText(R.string.Done);
				}
				// The label names the action of the next tap: "Done" while editing, "Edit"
				// otherwise.
				isEdit = !isEdit;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void setupAdapter() {
		// onDelete rebuilds the adapter, which re-runs both timesheet queries so that the deleted
		// sheet drops out of the list.
		adapter = new TimesheetsAdapter(getActivity(), new TimesheetsAdapter.TimesheetsListener() {
			@Override
			public void onDelete() {
				setupAdapter();
			}
		});
		listView.setAdapter(adapter);
	}
	
	private void createNewTimesheet() {
		Timesheet timesheet = new Timesheet();
		timesheet.init(sph);
		timesheet.save();
		// The new sheet's id is taken as the last one when all sheets are ordered by id. For
		// example, with existing ids 3 and 7 and the new sheet saved as 8, sheet 8 is opened.
		List<Timesheet> timesheets = Timesheet.query(Timesheet.class).orderBy("id").executeMulti();
		long timesheetId = timesheets.get(timesheets.size()-1).getId();
		Intent intent = new Intent(getActivity(), TimesheetActivity.class);
		intent.putExtra("timesheetId", timesheetId);
		startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupAdapter();
	}

}
