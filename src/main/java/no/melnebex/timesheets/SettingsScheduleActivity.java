/*
 * Lets the user set nine schedule times, one for each work type (regular, overtime50, overtime100)
 * on Mon–Fri, Saturday and Sunday. Each value is stored in shared preferences as minutes. Each row
 * of the three included layouts holds a stepper whose plus and minus buttons change the stored
 * value by 15 minutes, commit it at once and redraw the label. No save step exists.
 */
package no.melnebex.timesheets;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.mellorautils.R;
import no.melnebex.utils.Utils;

/**
 * Settings for schedule.
 * Updated automatically after changed (no need to save and continue or anything).
 *
 */
public class SettingsScheduleActivity extends BaseHSEQActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_schedule);
		setTopColor();

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		int[] ids = new int[] { R.id.settings_schedule_regular_layout, R.id.settings_schedule_overtime50_layout, R.id.settings_schedule_overtime100_layout };
		String[] titles = new String[] { getString(R.string.settings_schedule_regular), getString(R.string.settings_schedule_overtime50), getString(R.string.settings_schedule_overtime100) };

		for (int i=0; i<ids.length; i++) {
			LinearLayout layout = (LinearLayout) findViewById(ids[i]);

			TextView textView = (TextView) layout.findViewById(R.id.settings_schedule_type_header);
			textView.setText(titles[i]);

			// The stepper ids are looked up inside each work-type layout, so the same ids resolve
			// to different views per outer layout.
			int[] ids2 = new int[] { R.id.settings_schedule_mon_fri_stepper, R.id.settings_schedule_sat_stepper, R.id.settings_schedule_sun_stepper };

			for (int j=0; j<ids2.length; j++) {
				// Index i is the work type and j the day group, e.g. overtime50 on Sunday gives
				// "setting_schedule_12".
				final String sphKey = "setting_schedule_" + i + j;

				LinearLayout layout2 = (LinearLayout) layout.findViewById(ids2[j]);

				final TextView textView2 = (TextView) layout2.findViewById(R.id.settings_schedule_stepper_text);
				Button plus = (Button) layout2.findViewById(R.id.settings_schedule_stepper_plus);
				Button minus = (Button) layout2.findViewById(R.id.settings_schedule_stepper_minus);

				updateTimeLabel(textView2, sphKey);

				plus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = sph.getInt(sphKey);
						// Caps the value at 1425 minutes (23:45). The value is written and
						// committed even when it stays unchanged.
						if (value + 15 <= 24 * 60 - 15) {
							value += 15;
						}
						sph.putInt(sphKey, value);
						sph.commit();

						updateTimeLabel(textView2, sphKey);
					}
				});

				minus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int value = sph.getInt(sphKey);
						// Floors the value at 0, i.e. 00:00.
						if (value - 15 >= 0) {
							value -= 15;
						}
						sph.putInt(sphKey, value);
						sph.commit();

						updateTimeLabel(textView2, sphKey);
					}
				});
			}
		}
	}

	/**
	 * Reads the stored minutes and shows them in hours-and-minutes form through Utils.
	 */
	private void updateTimeLabel(TextView label, String sphKey) {
		label.setText(Utils.getHoursAndMinutesString(sph.getInt(sphKey)));
	}
}
