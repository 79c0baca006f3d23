// Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry
// here serves: the platform's DatePicker and TimePicker, as the options ask, with Cancel and OK.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

public class SublimePicker extends LinearLayout {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;
    private final Button mCancel;
    private final Button mOk;

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDatePicker = new DatePicker(context);
        mTimePicker = new TimePicker(context);
        mCancel = new Button(context);
        mCancel.setText(android.R.string.cancel);
        mOk = new Button(context);
        mOk.setText(android.R.string.ok);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(mCancel);
        buttons.addView(mOk);
        addView(mDatePicker);
        addView(mTimePicker);
        addView(buttons);
    }

    public void initializePicker(SublimeOptions options, final SublimeListenerAdapter listener) {
        mDatePicker.setVisibility(options.isActive(SublimeOptions.ACTIVATE_DATE_PICKER) ? VISIBLE : GONE);
        mTimePicker.setVisibility(options.isActive(SublimeOptions.ACTIVATE_TIME_PICKER) ? VISIBLE : GONE);
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        mOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                date.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
                // Always reports DOES_NOT_REPEAT with a null rule, whatever the options say, while
                // the library's own picker can return a recurrence the user picked.
                listener.onDateTimeRecurrenceSet(SublimePicker.this, new SelectedDate(date),
                        mTimePicker.getHour(), mTimePicker.getMinute(),
                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
    }
}
