package com.sytelor.gemini.data;

import java.util.Date;

/**
 * One grid tile. The adapter treats id -1 as the "Create New Data" tile and disables ids below -1.
 * Items are sorted by mModified and then by mTitle, so both must be non-null.
 */
public class GridItem {

    private static final String TAG = "DateD";

    String mTitle;
    String mCover;
    String mCategory;
    Date mModified;
    long mId;
    long mRecordNo;
    boolean mIsPinned;
    boolean mIsVisible;
    String mDbName;

    public GridItem(long id, String mtitle, String mcover, String mcategory, Date mmodified, long mrecordno, boolean mispinned, String dbname) {
        mTitle = mtitle;
        mCover = mcover;
        mCategory = mcategory;
        mModified = mmodified;
        mIsPinned = mispinned;
        mId = id;
        mRecordNo = mrecordno;
        mDbName = dbname;
        // New items always start visible. The adapter collapses a tile to GONE when this is false.
        mIsVisible = true;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCover() {
        return mCover;
    }

    public String getCategory() {
        return mCategory;
    }

    public Date getModifiedDT() {
        return mModified;
    }

    public long getId() {
        return mId;
    }

    public long getRecordNo() {
        return mRecordNo;
    }

    public boolean getIsPinned() {
        return mIsPinned;
    }

    public String getDbName() {
        return mDbName;
    }

    public boolean getIsVisible() {
        return mIsVisible;
    }

    public void setTitle(String mtitle) {
        mTitle = mtitle;
    }

    public void setCover(String mcover) {
        mCover = mcover;
    }

    public void setCategory(String mcategory) {
        mCategory = mcategory;
    }

    public void setModified(Date mmodified) {
        mModified = mmodified;
    }

    public void setId(long mid) {
        mId = mid;
    }
    public void setRecordNo(long mrecordno) { mRecordNo = mrecordno; }

    public void setPinned(boolean mispinned) {
        mIsPinned = mispinned;
    }

    public void setIsVisible(boolean misvisible) {
        mIsVisible = misvisible;
    }

}
