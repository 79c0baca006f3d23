package com.sytelor.gemini.data;

/**
 * Mutable holder for one label row; the adapter toggles visibility on the instance it holds.
 */
public class LabelItem {
    private static final String TAG = "DateD";
    String mTitle;
    String mType;
    String mMeta;
    long mId;
    boolean mIsVisible;

    /**
     * The constructor.
     *
     * @param title Initial title for the label.
     * @param type Initial type for the label.
     * @param meta Initial metadata (for new types) for the label.
     * @param id Initial id for the label.
     * @param visible Default visibility for the label.
     */
    public LabelItem (long id, String title, String type, String meta, boolean visible) {
        mTitle = title;
        mType = type;
        mMeta = meta;
        mId = id;
        mIsVisible = visible;
    }

    //get
    public String getTitle() {
        return mTitle;
    }
    public String getType() {
        return mType;
    }
    public String getMetaData() {
        return mMeta;
    }
    public long getId() {
        return mId;
    }
    public boolean getIsVisible() {
        return mIsVisible;
    }

    //set
    public void setTitle(String title) {
        mTitle = title;
    }
    public void setType(String type) {
        mType = type;
    }
    public void setMetaData(String meta) {
        mMeta = meta;
    }
    public void setId(long id) {
        mId = id;
    }
    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }
}
