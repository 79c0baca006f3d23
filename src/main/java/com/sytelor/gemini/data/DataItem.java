/*
 * Holds one record as an id and a list of string values, one per column, read by position. The
 * constructor keeps the given list itself, so setValue changes are visible to any other holder of
 * that list.
 */
package com.sytelor.gemini.data;

import java.util.ArrayList;
import java.util.List;

public class DataItem {
    private static final String TAG = "DateD";
    private List<String> mValues;
    boolean mIsVisible;
    long mId;
    public DataItem(long id, List<String> values) {
        mValues = values;
        mId = id;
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
    public DataItem clone() {
        // The copy gets its own list of the same strings, so editing it leaves this item
        // unchanged.
        return new DataItem(mId, new ArrayList<>(mValues));
    }
}
