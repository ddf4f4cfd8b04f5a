/*
 * A thin subclass that passes its arguments straight to DatePickerDialog and changes nothing else.
 */
package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A DatePickerDialog whose listener runs only when a date is confirmed with OK. From Android 5 (the
 * app's minimum) the platform dialog already does so, so nothing is overridden.
 */
public class FixDatePickerDialog extends DatePickerDialog {

    public FixDatePickerDialog(Context context, OnDateSetListener listener, int year,
                               int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based as in the platform dialog, so January is 0.
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
