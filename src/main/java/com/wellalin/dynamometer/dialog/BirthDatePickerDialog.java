/*
 * Date picker for a birth date, titled with a fixed string and limited to dates from 130 years ago
 * up to now.
 */
package com.wellalin.dynamometer.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import com.wellalin.dynamometer.R;
import com.sydalio.android.Sydalio;

import java.util.Calendar;

public class BirthDatePickerDialog extends DatePickerDialog {

    private CharSequence title;
    private static final int PATIENT_BIRTH_DATE_MIN_YEAR_OFFSET = 130;

    public BirthDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, themeResId, listener, year, monthOfYear, dayOfMonth);

        // Kept in a field so onDateChanged can put the same title back.
        title = Sydalio.getStringNoDefaultValue(context, R.string.birth_date_picker_dialog_title);
        setTitle(title);

        // Set max date to today
        getDatePicker().setMaxDate(System.currentTimeMillis());

        Calendar minCal = Calendar.getInstance();

        // If the current year is Y, the minimum becomes year Y-130, keeping today's month, day and
        // time.
        int minYear = minCal.get(Calendar.YEAR) - PATIENT_BIRTH_DATE_MIN_YEAR_OFFSET;
        minCal.set(Calendar.YEAR, minYear);

        getDatePicker().setMinDate(minCal.getTimeInMillis());
    }

    @Override
    public void onDateChanged(@NonNull DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        // Re-applied after each change so the title stays the fixed text instead of any title the
        // superclass sets.
        setTitle(title);
    }
}
