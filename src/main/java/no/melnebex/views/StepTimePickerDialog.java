/*
 * Wraps the platform time picker dialog so both the starting time and the listener's result pass
 * through roundToStep. Rounding happens only at these two points.
 */
package no.melnebex.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog in 15-minute steps: the time it opens on and the time it hands to the
 * listener are rounded to the nearest quarter hour (8:07 gives 8:00, 8:53 gives 9:00,
 * 23:55 gives 0:00).
 */
public class StepTimePickerDialog extends TimePickerDialog {

    private static final int STEP = 15;

    public StepTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
                                int minute, boolean is24HourView) {
        // The rounded total is split back into hour and minute: 8:53 gives 540, so hour 9 and
        // minute 0.
        super(context, stepped(listener), roundToStep(hourOfDay, minute) / 60,
                roundToStep(hourOfDay, minute) % 60, is24HourView);
    }

    /** Minutes since midnight rounded to the step, wrapping past midnight. */
    private static int roundToStep(int hourOfDay, int minute) {
        // Minutes are rounded to the nearest multiple of 15: 8:07 gives round(0.47) = 0, while
        // 8:08 gives round(0.53) = 1, so 8:15.
        int total = hourOfDay * 60 + Math.round(minute / (float) STEP) * STEP;
        return total % (24 * 60);
    }

    private static OnTimeSetListener stepped(final OnTimeSetListener listener) {
        // A null listener is passed on as null, with no wrapper.
        if (listener == null) {
            return null;
        }
        return new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                int total = roundToStep(hourOfDay, minute);
                listener.onTimeSet(view, total / 60, total % 60);
            }
        };
    }
}
