/*
 * Holds a row as an id and string values addressed by position, in the same shape as DataItem. The
 * constructor stores the given list by reference, and clone puts the strings into a new list so
 * the copy can be edited on its own.
 */
package com.sytelor.gemini.data;

import java.util.ArrayList;
import java.util.List;

public class DataRow {
    private static final String TAG = "DateD";
    private List<String> mValues;
    private long mId;
    public DataRow(long id, List<String> values) {
        mId = id;
        mValues = values;
    }
    public List<String> getValues() {
        return mValues;
    }
    public String getValue(int position) {
        return mValues.get(position);
    }
    public long getId() {
        return mId;
    }
    public void setValues(List<String> list) {
        mValues = list;
    }
    public void setValue(int position, String value) {
        mValues.set(position, value);
    }
    public void setId(long id) {
        mId = id;
    }
    @Override
    public DataRow clone() {
        return new DataRow(mId, new ArrayList<>(mValues));
    }
}
