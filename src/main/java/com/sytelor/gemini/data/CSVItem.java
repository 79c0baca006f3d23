/*
 * Holds the editable settings of one CSV list row: a title, a type code, metadata text, a format
 * string, a time zone offset, and flags for milliseconds and unit placement. CSVListAdapter uses
 * the type as an index into its picker list, where 1 shows the number format button and 2 the date
 * format button. For those two types it appends a non-empty format to the metadata, and it stores
 * the row's ArrowPicker here.
 */
package com.sytelor.gemini.data;

public class CSVItem {

    private static final String TAG = "DateD";

    String mTitle;
    int mType;
    String mMeta;
    ArrowPicker mAp;
    String mFormat;
    int mTZOffset;
    boolean mMilliseconds;
    boolean mUnitInFront;

    public CSVItem(String title, int type, String meta, String format, int tzOffset, boolean milliseconds) {
        mTitle = title;
        mType = type;
        mMeta = meta;
        mFormat = format;
        mMilliseconds = milliseconds;
        mTZOffset = tzOffset;
        // Unit placement is not a constructor argument and starts false; the picker reference
        // stays null until the adapter builds the row.
        mUnitInFront = false;
    }


    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public String getMetaData() {
        return mMeta;
    }

    public String getFormat() {
        return mFormat;
    }

    public ArrowPicker getAp() {
        return mAp;
    }

    public int getTZOffset() {
        return mTZOffset;
    }

    public boolean getIsMilliseconds() {
        return mMilliseconds;
    }

    public boolean getUnitInFront() {
        return mUnitInFront;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setMetaData(String meta) {
        mMeta = meta;
    }

    public void setAp(ArrowPicker ap) {
        mAp = ap;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setTZOffset(int tzOffset) {
        mTZOffset = tzOffset;
    }

    public void setIsMilliseconds(boolean milliseconds) {
        mMilliseconds = milliseconds;
    }

    public void setUnitInFront(boolean unitInFront) {
        mUnitInFront = unitInFront;
    }
}
