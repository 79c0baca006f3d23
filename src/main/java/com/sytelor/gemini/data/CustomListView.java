package com.sytelor.gemini.data;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The record lists of DataActivity (listViewFirst and listViewList).
 */
public class CustomListView extends ListView {

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
