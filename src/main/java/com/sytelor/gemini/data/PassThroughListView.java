/*
 * A ListView that can hand its touches to another view and that moves the LabelListAdapter's
 * checked row with the d-pad. During a drag, LabelListAdapter calls setPassTouch(true, image) so
 * touch events reaching onTouchEvent go to the drag popup's image, and setPassTouch(false, null)
 * on release. D-pad up and down click the neighbouring row, and Enter clicks the hosting
 * NewDataActivity's buttonEdit.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class PassThroughListView extends ListView {
    private static final String TAG = "DataD";

    /**
     * passTouchV must be non-null whenever passTouch is true, because onTouchEvent dispatches to
     * it without a check.
     */
    boolean passTouch = false;
    View passTouchV = null;
    private Context mContext;
    public PassThroughListView(Context context) {
        super(context);
        mContext = context;
    }

    public PassThroughListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public PassThroughListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public PassThroughListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!passTouch) {
            return super.onTouchEvent(event);
        }
        passTouchV.dispatchTouchEvent(event);
        // The list reports a forwarded event as not handled.
        return false;
    }

    public void setPassTouch(boolean state, View v) {
        passTouch = state;
        passTouchV = v;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int kc = event.getKeyCode();
        switch(kc) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                // The check keeps the top row in place: a checked position of 0 or -1 becomes 1
                // and then steps to 0. Example: checked row 3 moves to 2.
                int position = ((LabelListAdapter)getAdapter()).getSelectedPosition();
                if(position <= 0) {
                    position = 1;
                }
                position--;
                View v = getChildAt(position);
                performItemClick(v, position, getAdapter().getItemId(position));

                setSelection(position);
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                int position = ((LabelListAdapter) getAdapter()).getSelectedPosition();
                // At or past the last row the position becomes count minus 2, so the step lands on
                // the last row. With -1 checked the step lands on row 0.
                if (position >= getAdapter().getCount() - 1) {
                    position = getAdapter().getCount() - 2;
                }
                position++;
                View v = getChildAt(position);
                performItemClick(v, position, getAdapter().getItemId(position));

                setSelection(position);
                return true;
            }
            case KeyEvent.KEYCODE_ENTER: {
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                ((NewDataActivity)mContext).findViewById(R.id.buttonEdit).performClick();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
