/*
 * A thin subclass that passes its arguments straight to TimePickerDialog and changes nothing else.
 */
package no.melnebex.expenses.widgets;

import android.app.TimePickerDialog;
import android.content.Context;

/**
 * A TimePickerDialog whose listener runs only when a time is confirmed with OK. From Android 5 (the
 * app's minimum) the platform dialog already does so, so nothing is overridden.
 */
public class FixTimePickerDialog extends TimePickerDialog {

    public FixTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
                               int minute, boolean is24HourView) {
        // hourOfDay is 0 to 23 whatever is24HourView is; the flag only changes how the picker
        // shows it.
        super(context, listener, hourOfDay, minute, is24HourView);
    }
}
