// Stand-in for the SublimePicker library (com.appeaser.sublimepickerlibrary), which no registry
// here serves: which pickers SublimePicker shows.
package com.appeaser.sublimepickerlibrary.helpers;

public class SublimeOptions {

    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x04;

    private int mDisplayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;

    public SublimeOptions setDisplayOptions(int displayOptions) {
        mDisplayOptions = displayOptions;
        return this;
    }

    public boolean isActive(int picker) {
        return (mDisplayOptions & picker) != 0;
    }
}
