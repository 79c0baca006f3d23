/*
 * An EditText that holds one part of a date or time, shown as a plain number, a zero-padded
 * minute, a short month name or AM/PM, and corrects the typing as it happens. setProperties sets
 * the bounds, mode and starting value and installs a TextWatcher. The watcher rewrites the text
 * into a value within mMin..mMax and keeps mValue in step. In a month box it also passes the new
 * month name to a linked day box, and in a year box the new year; the day box's setMonth and
 * setYear then recompute its maximum day. D-pad up and down step mValue and wrap at the bounds.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MultiEditText extends AppCompatEditText {
    private static final String TAG = "DataD";

    //set value
    Long mMin = null;
    /**
     * Together with mMin, an inclusive bound where null means no limit on that side; in a day box
     * setMonth replaces it with 28 to 31.
     */
    Long mMax = null;

    //local values
    boolean mIsLeap = false;
    /**
     * Last accepted value; for months it is 1-based, so January is 1, while setProperties receives
     * January as 0.
     */
    Long mValue = 0L;
    int mYear = 0;
    /**
     * Month number 1 to 12 of the linked month box, or 0 when the name did not parse.
     */
    int mMonth = 0;
    int mMode;
    /**
     * Day box to update when this box is a month or year box.
     */
    MultiEditText mDayBox = null;
    /**
     * Kept so the watcher can detach itself around its own setText calls, which would otherwise
     * run onTextChanged again.
     */
    TextWatcher mTw;


    public MultiEditText(Context context) {
        super(context);
    }

    public MultiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gets the row and metadata and sets the internal values.
     *
     * @param min Minimum value.
     * @param max Maximum value.
     * @param mode MODE_MONTH, MODE_YEAR, MODE_MINUTE (zero-padded), MODE_AM_PM, otherwise plain
     *             number.
     * @param value Value to place in the box.
     * @param dayBox The day text box (used to reference the number of days in that month).
     */
    public void setProperties(long min, long max, int mode, long value, MultiEditText dayBox) {
        mMin = min;
        mMax = max;
        mMode = mode;
        mDayBox = dayBox;

        if(mMode == FunctionHelper.MODE_MONTH) {
            // Month mode shows the short name of the 1-based month, so value 0 shows January.
            setText(getMonthName((int) value + 1));
        }
        else if(mMode == FunctionHelper.MODE_AM_PM) {
            setText(getSelectorName((int) value));
        }
        else if(mMode == FunctionHelper.MODE_MINUTE && value < 10) {
            // Minutes below 10 get a leading zero, so 5 shows as 05.
            setText("0" + value);
        }
        else {
            setText(String.valueOf(value));
        }

        if(mMode == FunctionHelper.MODE_MONTH) {
            //January is 0 and calendar is 1
            mValue = value + 1;
        }
        else {
            mValue = value;
        }

        mTw = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String current = s.toString();
                    // Every return path below adds the watcher back, so its own rewrites never
                    // trigger it again.
                    removeTextChangedListener(mTw);

                    //stop months
                    if(mMode == FunctionHelper.MODE_MONTH) {
                        // In month mode a later keystroke lands after the displayed name. The text
                        // minus its last character is parsed back to a month number and the typed
                        // character is appended. Example: "Jan" plus "2" gives "12", which is
                        // month 12 if the bounds allow it.
                        if (start > 0) {
                            String substr = String.valueOf(getMonthNo(current.substring(0, current.length() - 1)));

                            // getMonthNo gives 0 when the remaining text is no month name, and the
                            // box is then cleared.
                            if (substr.equals("0")) {
                                setText("");
                                addTextChangedListener(mTw);
                                return;
                            }

                            //appending new string to last character
                            current = substr + s.toString().substring(s.toString().length() - 1, s.toString().length());
                        }
                    }
                    //this is only for the first time, so make sure it's minimum
                    else if(start == 0 && current.equals("-")) {
                        // A leading minus with mMin null is kept and mValue reset to 0. With a
                        // negative mMin, mValue is reset and the text left as typed. With mMin at
                        // 0 or above, nothing is changed.
                        if(mMin != null) {
                            if(mMin >= 0) {
                                addTextChangedListener(mTw);
                                return;
                            }
                        }
                        else {
                            setText("-");
                        }
                        mValue = 0L;
                        addTextChangedListener(mTw);
                        return;
                    }
                    else if(start == 1 && current.equals("-")) { //if not first time and trying to put a minus sign
                        // A minus typed at index 1 replaces the text with a lone "-", starting a
                        // negative entry with mValue 0.
                        setText("-");
                        mValue = 0L;
                        addTextChangedListener(mTw);
                        return;
                    }

                    try {
                        if(!current.isEmpty()) {
                            //special case for AM/PM
                            if(mMode == FunctionHelper.MODE_AM_PM) {
                                // Text containing a or 0 becomes AM and text containing p or 1
                                // becomes PM, AM being tested first; anything else shows the
                                // previous choice again. Example: "Pa" contains "a" and becomes
                                // AM.
                                if (current.toLowerCase().contains("a") || current.toLowerCase().contains("0")) {
                                    setText("AM");
                                    mValue = 0L;
                                }
                                else if (current.toLowerCase().contains("p") || current.toLowerCase().contains("1")) {
                                    setText("PM");
                                    mValue = 1L;
                                }
                                else {
                                    setText(getSelectorName(mValue.intValue()));
                                }
                            }
                            else {
                                //put the text in
                                Long val = Long.valueOf(current);

                                // Out-of-range input keeps only the last typed digit, so typing
                                // over a full number starts over. Example: with max 12, "15"
                                // becomes 5. That digit is not checked against the bounds again.
                                if (mMin != null && val < mMin) {
                                    val = Long.valueOf(current.substring(current.length() - 1, current.length()));
                                }
                                if (mMax != null && val > mMax) {
                                    val = Long.valueOf(current.substring(current.length() - 1, current.length()));
                                }

                                if (mMode == FunctionHelper.MODE_MONTH) {
                                    setText(getMonthName(val.intValue()));
                                } else if (mMode == FunctionHelper.MODE_MINUTE && val < 10) {
                                    setText("0" + val);
                                } else {
                                    setText(String.valueOf(val));
                                }
                                mValue = val;
                            }
                        }
                    }
                    catch (NumberFormatException e) {
                        // Unparseable text is cleared when the change began at the start or right
                        // after a leading minus. Otherwise mValue is shown again, as a name in
                        // month mode.
                        if(start == 0 || (start == 1 && current.charAt(0) == '-')) {
                            setText("");
                        }
                        else {
                            if(mMode == FunctionHelper.MODE_MONTH) {
                                setText(getMonthName(mValue.intValue()));
                            }
                            else {
                                setText(String.valueOf(mValue));
                            }
                        }
                    }
                    addTextChangedListener(mTw);

                    //calculate new day limit if same as day listener:
                    if(mDayBox != null && !getText().toString().isEmpty()) {
                        if (mMode == FunctionHelper.MODE_MONTH) {
                            mDayBox.setMonth(getText().toString());
                        }
                        else if(mMode == FunctionHelper.MODE_YEAR) {
                            mDayBox.setYear(Integer.parseInt(getText().toString()));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps the cursor at the end after every change.
                    setSelection(getText().toString().length());
                }
            };

            addTextChangedListener(mTw);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Steps a copy of mValue on key down and consumes the matching key up, so one press steps
        // once. The setText calls here go through the watcher, which shows months as names, pads
        // minutes and maps 0 and 1 to AM and PM.
        Long operate = mValue;

        switch ( event.getKeyCode() ) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if(event.getAction() == KeyEvent.ACTION_UP)
                {
                    return true;
                }
                operate++;
                //see if out of bounds, if so loop around
                if(mMax != null && operate > mMax) {
                    if(mMin == null) {
                        operate = mMax;
                    }
                    else {
                        operate = mMin;
                    }
                }
                setText(String.valueOf(operate));
                mValue = operate;

                return true; //overriding keyup

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(event.getAction() == KeyEvent.ACTION_UP)
                {
                    return true;
                }
                operate--;
                //see if out of bounds, if so loop around
                if(mMin != null && operate < mMin) {
                    if(mMax == null) {
                        operate = mMin;
                    }
                    else {
                        operate = mMax;
                    }
                }
                setText(String.valueOf(operate));
                mValue = operate;

                return true; //overriding keyup
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets day 1 first so that moving to a shorter month cannot roll over, as the 31st would into
     * March when set to February. Formats with the default locale's MMM abbreviation.
     */
    private static String getMonthName(int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, month - 1);

        return new SimpleDateFormat("MMM").format(cal.getTime());
    }

    /**
     * Reverse of getMonthName: parses an MMM abbreviation into 1 to 12, and returns 0 when it does
     * not parse.
     */
    private static int getMonthNo(String month) {
        try {
            Date date = new SimpleDateFormat("MMM").parse(month);
            Calendar cal = Calendar .getInstance();
            cal.setTime(date);
            return cal.get(Calendar.MONTH) + 1;
        }
        catch(ParseException exc)
        {
            return 0;
        }
    }

    /**
     * Records whether year is a Gregorian leap year; the February limit in setMonth(String) reads
     * this flag.
     */
    public void setYear(int year) {
        //figure out if new year is leap year
        mIsLeap = new GregorianCalendar().isLeapYear(year);

        setMonth(mMonth);
    }

    /**
     * Day-box side of the link: turns the month name into 1 to 12 and sets mMax to that month's
     * day count. A value that no longer fits is clamped and written back with the watcher
     * detached, so it is not checked again.
     */
    public void setMonth(String monthName) { //for another monthBox
        mMonth = getMonthNo(monthName);

        // February drops a day above 28 to 28 in a non-leap year, and above 29 to 29 in a leap
        // year.
        if(mMonth == 2) {
            // && binds before ||, so the test reads (above 28 and not a leap year) or above 29.
            if(mValue > 28 && !mIsLeap || mValue > 29) {
                mValue = mIsLeap ? 29L : 28L;
                mMax = mValue;
                removeTextChangedListener(mTw);
                setText(String.valueOf(mValue));
                addTextChangedListener(mTw);
            }
            else if(mIsLeap) {
                mMax = 29L;
            }
            else {
                mMax = 28L;
            }
        }
        else if(mMonth == 4 || mMonth == 6 || mMonth == 9 || mMonth == 11) {
            // April, June, September and November allow 30, and a day of 31 becomes 30; any other
            // month number, including 0 from an unparsed name, allows 31.
            mMax = 30L;
            if(mValue == 31) {
                mValue = 30L;
                removeTextChangedListener(mTw);
                setText(String.valueOf(mValue));
                addTextChangedListener(mTw);
            }
        }
        else {
            mMax = 31L;
        }
    }

    /**
     * 0 maps to AM; any other value, negatives included, maps to PM.
     */
    private String getSelectorName(int val) {
        if(val == 0) {
            return "AM";
        }
        return "PM";
    }

    public void setMonth(int month) {
    }
}
