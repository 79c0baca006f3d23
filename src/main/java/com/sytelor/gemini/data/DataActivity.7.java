package com.sytelor.gemini.data;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.Calendar;
import java.util.Locale;

public class DataActivity extends AppCompatActivity {

    /**
     * Callers pass these constants as ordinals, so reordering them changes what each int means.
     */
    public enum SearchDate {
        SEARCH_DATE_RANGE,
        SEARCH_DATE_EXACT
    }

    /**
     * Inflates and wires up the date/time input fields for a search row.
     *
     * @param searchType Search type. RANGE => FROM to TO; EXACT => only one date
     * @param overrideType 0 = date and time, 1 = date only, 2 = time only
     * @param prevLayout Previous layout to link the edit text fields
     * @param prevEditTextDate Indicator icon updated when a field gains or loses focus
     * @param layout Row layout whose focus is forwarded to the first field
     * @return The newly inflated layout, or null for an unknown search type
     */
    private View setupDateTime(final int searchType, final int overrideType, final LinearLayout prevLayout, final ImageView prevEditTextDate, final LinearLayout layout) {
        View inflatedLayout = null;

        View.OnClickListener buttonOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker(view);
            }
        };

        View.OnFocusChangeListener dateFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cast requires that this listener is attached only to EditText views; here it
                // is set only on MultiEditText fields.
                EditText editText = (EditText) v;
                ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewIcon);
                // Both icons are looked up in the row layout, not in the inflated view, and either
                // lookup may return null. The checks below allow for that.
                ImageView imageView1 = (ImageView) layout.findViewById(R.id.imageViewIcon1);
                if (hasFocus) {
                    editText.setTextColor(getColor(R.color.colorListSel));
                    editText.setHintTextColor(getColor(R.color.colorListAct));
                    // The row indicator shows the active variant while a field of this row has
                    // focus, and the dark variant once focus leaves.
                    prevEditTextDate.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                    if (imageView != null) {
                        // Tags have the form "searchType|overrideType" with an optional third
                        // part, so element 1 is always the override type. A value of 2 means time
                        // only and gets the clock icon; any other value gets the calendar icon. A
                        // tag without a '|' or with a non-numeric second part throws here.
                        if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2)
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
                        else
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
                    }
                    if (imageView1 != null) {
                        if (Integer.valueOf(imageView1.getTag().toString().split("\\|")[1]) == 2)
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
                        else
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
                    }
                } else {
                    editText.setTextColor(getColor(R.color.textColorPrimary));
                    editText.setHintTextColor(getColor(R.color.textColorSecondary));
                    prevEditTextDate.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, DataActivity.this));
                    if (imageView != null) {
                        if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2)
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
                        else
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
                    }
                    if (imageView1 != null) {
                        if (Integer.valueOf(imageView1.getTag().toString().split("\\|")[1]) == 2)
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
                        else
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
                    }
                }
            }
        };

        // This is the first locale in the user's preference list; getLocales needs API level 24.
        // The calendar holds the current date and time, which supply every field's initial value.
        Locale loc = getResources().getConfiguration().getLocales().get(0);
        Calendar c = Calendar.getInstance(loc);
        LayoutInflater inflator = LayoutInflater.from(this);

        // searchType is compared with enum ordinals. A value matching neither ordinal skips both
        // branches and returns null.
        if (searchType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {
            ImageView value = null;
            // The date format is the default. It is replaced by the date-time format for override
            // 0 and the time format for override 2. Any override other than 0 inflates the
            // date-only layout, and values other than 0, 1 or 2 leave the fields without
            // setProperties.
            String dateTimeFormat = FunctionHelper.getDateFormat();

            if (overrideType == 0) {
                inflatedLayout = inflator.inflate(R.layout.search_date_time_range, null);
                dateTimeFormat = FunctionHelper.getDateTimeFormat(this);
            } else {
                inflatedLayout = inflator.inflate(R.layout.search_date_range, null);
                if (overrideType == 2) {
                    dateTimeFormat = FunctionHelper.getTimeFormat(this);
                }
            }

            // Moving right from the row lands on the first day field.
            layout.setNextFocusRightId(inflatedLayout.findViewById(R.id.editTextDayFrom).getId());

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon);
            if (overrideType == 2)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            // The third part tells the first icon (1) from the second (2). The focus listener
            // reads only the second part.
            value.setTag(searchType + "|" + overrideType + "|1");

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon1);
            if (overrideType == 2)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            value.setTag(searchType + "|" + overrideType + "|2");

            final MultiEditText dayFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDayFrom);
            final MultiEditText monthFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonthFrom);
            final MultiEditText yearFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYearFrom);
            if (prevLayout != null) {
                // Moving left from the first field returns to the previous row. With no previous
                // row, the default focus search applies.
                dayFrom.setNextFocusLeftId(prevLayout.getId());
            }

            dayFrom.setOnFocusChangeListener(dateFocus);
            monthFrom.setOnFocusChangeListener(dateFocus);
            yearFrom.setOnFocusChangeListener(dateFocus);

            final MultiEditText dayTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDayTo);
            final MultiEditText monthTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonthTo);
            final MultiEditText yearTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYearTo);

            dayTo.setOnFocusChangeListener(dateFocus);
            monthTo.setOnFocusChangeListener(dateFocus);
            yearTo.setOnFocusChangeListener(dateFocus);

            // The time fields exist only in the date-and-time layout and stay null otherwise. They
            // are dereferenced only under override 0.
            MultiEditText hourFrom = null;
            MultiEditText minuteFrom = null;
            MultiEditText amPmFrom = null;
            MultiEditText hourTo = null;
            MultiEditText minuteTo = null;
            MultiEditText amPmTo = null;

            if (overrideType == 0) {
                hourFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHourFrom);
                minuteFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinuteFrom);
                amPmFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPmFrom);

                hourFrom.setOnFocusChangeListener(dateFocus);
                minuteFrom.setOnFocusChangeListener(dateFocus);
                amPmFrom.setOnFocusChangeListener(dateFocus);

                hourTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHourTo);
                minuteTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinuteTo);
                amPmTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPmTo);

                hourTo.setOnFocusChangeListener(dateFocus);
                minuteTo.setOnFocusChangeListener(dateFocus);
                amPmTo.setOnFocusChangeListener(dateFocus);
            }

            if (overrideType == 1) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    // Throughout this method, the third setProperties argument is 0 for the
                    // day-of-month range, 1 for month, 2 for year, 3 for hour, 4 for minute and 5
                    // for AM/PM. The fourth argument comes from the current date and time.
                    yearFrom.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayFrom);
                    dayFrom.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    monthFrom.setProperties(1, 12, 1 , c.get(Calendar.MONTH), dayFrom);
                    // These read the month and year fields' text, so they must stay after those
                    // fields' setProperties calls. Integer.valueOf throws NumberFormatException if
                    // the year text is empty or not a whole number.
                    dayFrom.setMonth(monthFrom.getText().toString());
                    dayFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayTo);
                    dayTo.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    monthTo.setProperties(1, 12, 1 , c.get(Calendar.MONTH), dayTo);
                    dayTo.setMonth(monthTo.getText().toString());
                    dayTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                } else {
                    // When the format does not start with "d", the day and month fields swap
                    // roles. The month field takes the day-of-month range 1 to 31, and the day
                    // field takes the month range 1 to 12. setMonth and setYear then go to
                    // whichever field holds the day of month.
                    yearFrom.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayFrom);
                    monthFrom.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    dayFrom.setProperties(1, 12, 1 , c.get(Calendar.MONTH), dayFrom);
                    monthFrom.setMonth(dayFrom.getText().toString());
                    monthFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayTo);
                    monthTo.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    dayTo.setProperties(1, 12, 1 , c.get(Calendar.MONTH), dayTo);
                    monthTo.setMonth(dayTo.getText().toString());
                    monthTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                }
            } else if (overrideType == 2) {
                // For time only, the date fields are reused: the day field holds the hour, the
                // month field the minute and the year field the AM/PM marker. A lower-case "a" in
                // the format means a 12-hour clock, so hours run 1 to 12 and the marker field is
                // shown; otherwise hours run 0 to 23 and the marker field is hidden.
                if (dateTimeFormat.toLowerCase().contains("a")) {
                    yearFrom.setVisibility(View.VISIBLE);
                    dayFrom.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    yearFrom.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);

                    yearTo.setVisibility(View.VISIBLE);
                    dayTo.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    yearTo.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);
                } else {
                    yearFrom.setVisibility(View.GONE);
                    dayFrom.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);

                    yearTo.setVisibility(View.GONE);
                    dayTo.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);
                }
                monthFrom.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
                monthTo.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
            } else if (overrideType == 0) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    // Here the day field holds the day of month, so the year and month fields are
                    // passed it as their last argument, while the day field itself gets null.
                    yearFrom.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayFrom);
                    dayFrom.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    monthFrom.setProperties(1, 12, 1 , c.get(Calendar.MONTH),dayFrom);
                    dayFrom.setMonth(monthFrom.getText().toString());
                    dayFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, 2, c.get(Calendar.YEAR), dayTo);
                    dayTo.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    monthTo.setProperties(1, 12, 1 , c.get(Calendar.MONTH),dayTo);
                    dayTo.setMonth(monthTo.getText().toString());
                    dayTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                } else {
                    // The same swap applies as in the date-only case. The year field and the field
                    // with the 1 to 12 range both get, as their last argument, the field holding
                    // the day of month.
                    yearFrom.setProperties(0, 9999, 2, c.get(Calendar.YEAR), monthFrom);
                    monthFrom.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    dayFrom.setProperties(1, 12, 1, c.get(Calendar.MONTH), monthFrom);
                    monthFrom.setMonth(dayFrom.getText().toString());
                    monthFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, 2, c.get(Calendar.YEAR), monthTo);
                    monthTo.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    dayTo.setProperties(1, 12, 1 , c.get(Calendar.MONTH), monthTo);
                    monthTo.setMonth(dayTo.getText().toString());
                    monthTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                }

                if (dateTimeFormat.toLowerCase().contains("a")) {
                    amPmFrom.setVisibility(View.VISIBLE);
                    hourFrom.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    amPmFrom.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);

                    amPmTo.setVisibility(View.VISIBLE);
                    hourTo.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    amPmTo.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);
                } else {
                    amPmFrom.setVisibility(View.GONE);
                    hourFrom.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);

                    amPmTo.setVisibility(View.GONE);
                    hourTo.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);
                }
                minuteFrom.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
                minuteTo.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
            }

            final LinearLayout parentLayout = layout;
            // Focus that lands on the row container is passed on to the first day field, so
            // navigation enters the input fields instead of stopping on the row.
            parentLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        dayFrom.requestFocusFromTouch();
                }
            });
        } else if (searchType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
            ImageView value = null;
            String dateTimeFormat = FunctionHelper.getDateFormat();
            if (overrideType == 0) {
                inflatedLayout = inflator.inflate(R.layout.search_date_time_exact, null);
                dateTimeFormat = FunctionHelper.getDateTimeFormat(this);
            } else {
                inflatedLayout = inflator.inflate(R.layout.search_date_exact, null);
                if (overrideType == 2) {
                    dateTimeFormat = FunctionHelper.getTimeFormat(this);
                }
            }

            layout.setNextFocusRightId(inflatedLayout.findViewById(R.id.editTextDay).getId());

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon);
            if (overrideType == 2)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            // The exact row has a single icon, so its tag carries no index. The focus listener
            // still finds the override type in element 1.
            value.setTag(searchType + "|" + overrideType);

            final MultiEditText day = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDay);
            final MultiEditText month = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonth);
            final MultiEditText year = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYear);

            day.setOnFocusChangeListener(dateFocus);
            month.setOnFocusChangeListener(dateFocus);
            year.setOnFocusChangeListener(dateFocus);

            MultiEditText hour = null;
            MultiEditText minute = null;
            MultiEditText amPm = null;

            if (overrideType == 0) {
                hour = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHour);
                minute = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinute);
                amPm = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPm);

                hour.setOnFocusChangeListener(dateFocus);
                minute.setOnFocusChangeListener(dateFocus);
                amPm.setOnFocusChangeListener(dateFocus);
            }

            if (overrideType == 1) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    year.setProperties(0, 9999, 2, c.get(Calendar.YEAR), day);
                    day.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    month.setProperties(1, 12, 1 , c.get(Calendar.MONTH), day);
                    day.setMonth(month.getText().toString());
                    day.setYear(Integer.valueOf(year.getText().toString()));
                } else {
                    year.setProperties(0, 9999, 2, c.get(Calendar.YEAR), month);
                    month.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    day.setProperties(1, 12, 1 , c.get(Calendar.MONTH), month);
                    month.setMonth(day.getText().toString());
                    month.setYear(Integer.valueOf(year.getText().toString()));
                }
            } else if (overrideType == 2) {
                if (dateTimeFormat.toLowerCase().contains("a")) {
                    year.setVisibility(View.VISIBLE);
                    day.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    year.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);
                } else {
                    year.setVisibility(View.GONE);
                    day.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);
                }
                month.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
            } else if (overrideType == 0) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    year.setProperties(0, 9999, 2, c.get(Calendar.YEAR), day);
                    day.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    month.setProperties(1, 12, 1 , c.get(Calendar.MONTH),day);
                    day.setMonth(month.getText().toString());
                    day.setYear(Integer.valueOf(year.getText().toString()));
                } else {
                    year.setProperties(0, 9999, 2, c.get(Calendar.YEAR), month);
                    month.setProperties(1, 31, 0, c.get(Calendar.DAY_OF_MONTH), null);
                    day.setProperties(1, 12, 1 , c.get(Calendar.MONTH), month);
                    month.setMonth(day.getText().toString());
                    month.setYear(Integer.valueOf(year.getText().toString()));
                }

                if (dateTimeFormat.toLowerCase().contains("a")) {
                    amPm.setVisibility(View.VISIBLE);
                    hour.setProperties(1, 12, 3, c.get(Calendar.HOUR_OF_DAY), null);
                    amPm.setProperties(0, 1, 5, c.get(Calendar.AM_PM), null);
                } else {
                    amPm.setVisibility(View.GONE);
                    hour.setProperties(0, 23, 3, c.get(Calendar.HOUR_OF_DAY), null);
                }
                minute.setProperties(0, 59, 4, c.get(Calendar.MINUTE), null);
            }

            final LinearLayout parentLayout = layout;
            parentLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        day.requestFocusFromTouch();
                }
            });
        }

        return inflatedLayout;
    }

}
