// Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry
// here serves: this app picks no recurrence, so the picker always reports none.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }
}
