/*
 * Hosts a TimesheetListFragment in container c with the recap button and menu hidden, so the list
 * opens as a standalone screen.
 */
package no.melnebex.timesheets;

import android.os.Bundle;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;

public class TimesheetListActivity extends BaseHSEQActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timesheet_list_activity);
        setTopColor();
        TimesheetListFragment timesheetListFragment = new TimesheetListFragment();
        // The flag is set before the transaction so that the fragment's onCreateView already sees
        // it.
        timesheetListFragment.setHideRecapButton(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.c, timesheetListFragment).commitAllowingStateLoss();
    }
}
