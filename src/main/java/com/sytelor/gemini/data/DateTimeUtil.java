package com.sytelor.gemini.data;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Guesses the SimpleDateFormat pattern of a date or time value, for the CSV import.
 */
public class DateTimeUtil {

    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "MM/dd/yyyy",
            "dd-MM-yyyy HH:mm", "dd-MM-yyyy", "dd.MM.yyyy HH:mm", "dd.MM.yyyy",
            "dd MMM yyyy HH:mm", "dd MMM yyyy", "MMM dd, yyyy", "dd MMMM yyyy", "MMMM dd, yyyy",
            "HH:mm:ss", "HH:mm", "hh:mm a"};

    // A pattern that parses the whole value, or "" when the value is no date
    public String detectDateTimeFormat(String value) {
        String text = value.trim();
        for (String format : FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
            sdf.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            if (sdf.parse(text, position) != null && position.getIndex() == text.length()) {
                return format;
            }
        }
        return "";
    }
}
