/*
 * Stand-in for PickerView's TimePickerView (not served by a registry here): a dialog with Android's
 * date picker (and a time picker when hours or minutes are asked for), within the builder's range;
 * the submit button reports the picked date.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import java.util.Calendar;

public class TimePickerView {
    private final TimePickerBuilder options;

    public TimePickerView(TimePickerBuilder options) {
        this.options = options;
    }

    public void show() {
        LinearLayout box = new LinearLayout(options.context);
        box.setOrientation(LinearLayout.VERTICAL);
        Calendar initial = options.date != null ? options.date : Calendar.getInstance();
        DatePicker datePicker = new DatePicker(options.context);
        datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        if (options.startDate != null) datePicker.setMinDate(options.startDate.getTimeInMillis());
        if (options.endDate != null) datePicker.setMaxDate(options.endDate.getTimeInMillis());
        box.addView(datePicker);
        // A time picker is added only for the hour and minute flags, so a seconds flag shows
        // nothing and the picked seconds are always zero after clear(), unlike PickerView, which
        // shows a seconds wheel.
        boolean withTime = options.type.length > 4 && (options.type[3] || options.type[4]);
        TimePicker timePicker = withTime ? new TimePicker(options.context) : null;
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initial.get(Calendar.MINUTE));
            box.addView(timePicker);
        }
        new AlertDialog.Builder(options.context)
                .setTitle(options.titleText)
                .setView(box)
                .setCancelable(options.outSideCancelable)
                .setNegativeButton(options.cancelText, null)
                .setPositiveButton(options.submitText, (d, w) -> {
                    Calendar picked = Calendar.getInstance();
                    picked.clear();
                    picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    if (timePicker != null) {
                        picked.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        picked.set(Calendar.MINUTE, timePicker.getMinute());
                    }
                    // The listener gets the date picker as its view here, while PickerView passes
                    // the view given to show(View), or null after plain show().
                    if (options.listener != null) options.listener.onTimeSelect(picked.getTime(), datePicker);
                })
                .show();
    }
}
