/*
 * Holds the display data of one grid entry: title, cover image path, category, modification date,
 * id, record number, pinned flag, owning database name and a visibility flag. The constructor sets
 * every field and starts the item visible. Getters expose each field, and setters cover every
 * field except the database name, with no checks.
 */
package com.sytelor.gemini.data;

import java.util.Date;

public class GridItem {

    private static final String TAG = "DateD";

    String mTitle;
    String mCover;
    String mCategory;
    /**
     * Kept by reference, so changing the passed Date later also moves this item in
     * GridItemAdapter's newest-first order.
     */
    Date mModified;
    /**
     * GridItemAdapter treats id -1 as its create-new placeholder cell and disables any id below
     * -1.
     */
    long mId;
    long mRecordNo;
    boolean mIsPinned;
    boolean mIsVisible;
    String mDbName;

    public GridItem(long id, String title, String cover, String category, Date modified, long recordNo, boolean isPinned, String dbname) {
        mTitle = title;
        mCover = cover;
        mCategory = category;
        mModified = modified;
        mIsPinned = isPinned;
        mId = id;
        mRecordNo = recordNo;
        mDbName = dbname;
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

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setCover(String cover) {
        mCover = cover;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setModified(Date modified) {
        mModified = modified;
    }

    public void setId(long id) {
        mId = id;
    }
    public void setRecordNo(long recordNo) { mRecordNo = recordNo; }

    public void setPinned(boolean isPinned) {
        mIsPinned = isPinned;
    }

    public void setIsVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

}
