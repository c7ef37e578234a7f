/*
 * Shows the platform date dialog preset to a stored year, month and day, and passes the picked
 * date to a listener. Call setDate and setListener before the dialog is shown, because onDateSet
 * calls the listener directly.
 */
package com.alralia.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int year = 0, month=0, day = 0;
    private DateSelectedListener listener;

    public void setDate(int year, int month, int day){
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public void setListener(DateSelectedListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public interface DateSelectedListener {
        void onDateChosen(int year, int month, int day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months count from 0, so the month is raised by one here. For example, March
        // arrives as 2 and reaches onDateChosen as 3, while setDate must still be given the
        // 0-based month.
        listener.onDateChosen(year, month + 1, dayOfMonth);
    }
}
