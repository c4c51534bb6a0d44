/*
 * Dialog with a 24-hour TimePicker whose starting time comes from setTime and whose choice on OK
 * goes to the callback from setCallback. hour and min hold the current choice: they are saved
 * under keys that start with the fragment's tag, read back in onCreateDialog, and kept up to date
 * by a listener that onResume adds after applying the time again.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TimePicker;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.L;

public class TimePickerDialogFragment extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    private TimePicker timePicker;
    private int hour;
    private int min;
    private OnTimeSetListener callback;

    public TimePickerDialogFragment setCallback(OnTimeSetListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Returns this so the setters can be chained. The values take effect when onCreateDialog
     * builds the picker.
     */
    public TimePickerDialogFragment setTime(int hour, int min) {
        this.hour = hour;
        this.min = min;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a 50 ms pause off the UI thread, the time is applied again on the UI thread. The
        // activity is taken now: the fragment may be detached by the time the pause ends.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timePicker.clearFocus();
                        // The picker is set to 0:00 and then to the stored time. The change
                        // listener is attached only after these calls, so they cannot overwrite
                        // hour and min. After that, every change the user makes is copied into
                        // them, and onSaveInstanceState saves those values.
                        timePicker.setCurrentHour(0);
                        timePicker.setCurrentMinute(0);
                        timePicker.setCurrentHour(hour);
                        timePicker.setCurrentMinute(min);

                        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                            @Override
                            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                                hour = h;
                                min = m;
                            }
                        });
                    }
                });

                return null;
            }
        }.execute();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The keys match those in onSaveInstanceState. A missing key reads as 0, so the picker
        // would open at 0:00.
        if (savedInstanceState != null) {
            hour = savedInstanceState.getInt(getTag() + ".hour");
            min = savedInstanceState.getInt(getTag() + ".min");
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.ly_dialog_timepicker, null);

        timePicker = (TimePicker) view.findViewById(R.id.time_picker);

        // In 24-hour view the hour ranges from 0 to 23, the same range that onTimeSet receives.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(min);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                timePicker.clearFocus();
                hideSoftKeyboard();
                // The callback gets the picker's own values rather than the fields. The focus is
                // cleared first so that a value still being edited in the picker is committed
                // before it is read.
                callback.onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(getTag() + ".hour", hour);
        outState.putInt(getTag() + ".min", min);
    }

    /**
     * Hides the keyboard only when some view in the activity has focus. Any exception is logged
     * and swallowed, so the OK handler still reaches the callback.
     */
    private void hideSoftKeyboard() {

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        0);
            }
        } catch (Exception ex) {
            L.e("TimePickerDialogFragment", "Unexpected exception when hiding soft keyboard", ex);
        }
    }
}
