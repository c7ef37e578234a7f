/*
 * Shows the platform time dialog in 24-hour mode, preset to a stored hour and minute, and hands
 * the picked time to a listener as one "H:mm" text. Call setTime and setListener before the dialog
 * is shown, because onTimeSet calls the listener directly.
 */
package com.alralia.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private TimeSelectedListener listener;
    private int hour = 0, minute = 0;

    public void setListener(TimeSelectedListener listener){
        this.listener = listener;
    }

    public void setTime(int hour, int minute){
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The final true asks for a 24-hour clock, so hourOfDay in onTimeSet runs from 0 to 23.
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    public interface TimeSelectedListener {
        void onTimeChosen(String horaFormat);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the minutes are padded and the hour is not. For example, 9 and 5 become "9:05", and
        // 14 and 30 become "14:30".
        String horaString = Integer.toString(hourOfDay);
        String minutos = Integer.toString(minute);
        //Si son solo 1 mínuto anadimos un 0 adelante
        if (minutos.length() == 1){
            minutos = "0" + minutos;
        }
        listener.onTimeChosen(horaString + ":" + minutos);
    }
}
