/*
 * Shows a dialog with start and end date pickers and reports the chosen range as epoch
 * milliseconds. Callers set initial dates and a listener before showing it; the positive button
 * only records the picked days, and onDismiss passes them to the listener.
 */
package com.tordabex.dashboard;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;

import com.VirtueMart.MobileAssistant.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangeDialogFragment extends DialogFragment {

    /**
     * All four are epoch milliseconds; an initial value of zero or less leaves that picker on its
     * default date, and the picked values stay zero until the positive button is pressed.
     */
    long initialStart, initialEnd, pickedStart, pickedEnd;

    private DateRangeListener listener;

    public void setInitialDates(long initialStart, long initialEnd){
        this.initialStart = initialStart;
        this.initialEnd = initialEnd;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.date_dialog_content, null);
        Calendar calendar = Calendar.getInstance();

        final DatePicker startPicker = (DatePicker) view.findViewById(R.id.start_date);
        if (initialStart > 0) {
            calendar.setTimeInMillis(initialStart);
            startPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        final DatePicker endPicker = (DatePicker) view.findViewById(R.id.end_date);
        if (initialEnd > 0) {
            calendar.setTimeInMillis(initialEnd);
            endPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getResources().getString(R.string.date_range))
                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A GregorianCalendar built from year, month and day gives local midnight
                        // in the default time zone, so the end value is the start of the end day,
                        // not its end. No ordering check is made, so a start after the end is
                        // passed on as chosen.
                        Calendar c = new GregorianCalendar(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
                        pickedStart = c.getTimeInMillis();

                        c = new GregorianCalendar(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth());
                        pickedEnd = c.getTimeInMillis();
                    }
                }).create();
    }

    /**
     * Runs on every dismissal, including cancel. The listener is told only once a range has been
     * confirmed; a cancel after an earlier confirm hands it those values again.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissAllowingStateLoss();
        if (listener != null && pickedStart > 0 && pickedEnd > 0) listener.onDateRangeSet(pickedStart, pickedEnd);
    }

    public void setDateRangeListener(DateRangeListener listener) {
        this.listener = listener;
    }

    public interface DateRangeListener {
        void onDateRangeSet(long start, long end);
    }
}
