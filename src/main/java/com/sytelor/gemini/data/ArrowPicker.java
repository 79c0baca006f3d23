/*
 * Builds a horizontal value selector from the arrow_picker layout: a drop-down spinner of the
 * given strings, with left and right arrow images that step through the list and wrap around at
 * both ends. The current index is mirrored in the root view's tag so the arrows can step from it,
 * and every selection path updates both the spinner and that tag. Selection changes go to the host
 * context, through ArrowPickerCallback when the context implements it and through
 * NewDataActivity.setDataType when the id is 0. The spinner's item-selected listener is installed
 * by a task delayed 100 ms, so select()'s suppression flag and disconnect() only have a listener
 * to act on after that task has run.
 */
package com.sytelor.gemini.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class ArrowPicker {
    private static final String TAG = "DataD";

    private Context mContext;
    private ArrayList<String> mValues;

    private View mView = null;

    private Spinner mSpinner = null;
    /**
     * Cleared by select() to mark the next spinner selection event as programmatic; the listener
     * consumes the mark by setting it back to true instead of reporting.
     */
    private boolean mRefresh = true;
    /**
     * When false, focus landing on the spinner and arrow clicks both pull focus onto the body
     * layout; the default true leaves focus where it is.
     */
    private boolean mDoNotFocus = true;

    /**
     * Set only when the context implements ArrowPickerCallback and null otherwise; every place
     * that notifies checks for null first.
     */
    private ArrowPickerCallback mCallback = null;
    /**
     * Id 0 selects the mode that also forwards positions to NewDataActivity.setDataType; any other
     * id only uses the callback.
     */
    private int mId;
    /**
     * Screen width in pixels, used to keep the spinner from extending past the right edge.
     */
    private final int mWidth;

    @SuppressWarnings("ConstantConditions")
    public ArrowPicker(Context context, ArrayList<String> values, int id) {
        mContext = context;
        mValues = values;
        mId = id;

        // A context that does not implement the callback interface is accepted; the failed cast
        // just leaves the picker without callback notifications.
        try {
            mCallback = (ArrowPickerCallback) mContext;
        } catch (ClassCastException e) {
            mCallback = null;
        }

        // Get display width.
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
        // The cast above requires the context to be an Activity; getRectSize fills the rect with
        // the display size in pixels.
        Rect rect = new Rect();
        display.getRectSize(rect);
        mWidth = rect.width();

        mView = LayoutInflater.from(mContext).inflate(R.layout.arrow_picker, null);
        // The root view's tag holds the current index as an Integer, starting at 0 to match the
        // initial spinner selection; the arrow handlers parse it back with
        // Integer.valueOf(toString()).
        mView.setTag(0);

        // Get title required width.
        final LinearLayout layout = (LinearLayout) mView.findViewById(R.id.layoutPickerBody);
        TextPaint tp = new TextPaint();
        // The widest entry is measured with a fresh TextPaint at its default size, not with the
        // spinner text's own style.
        float width = 0f;
        for (String value : mValues) {
            float valueWidth = tp.measureText(value);
            if (valueWidth > width) {
                width = valueWidth;
            }
        }

        // Create array adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                R.layout.arrow_spinner_text, mValues);

        // Create spinner.
        mSpinner = (Spinner) mView.findViewById(R.id.spinnerValue);

        // Adds 250 px of room beyond the text; for example, a widest entry of 120 px gives a
        // spinner and drop-down width of 370.
        final int spinnerWidth = (int) (width + 250f);
        // The delayed task reads this width back as the drop-down width, since disconnect() may
        // reuse the spinner tag for the listener before it runs.
        mSpinner.setTag(spinnerWidth);
        mSpinner.setAdapter(adapter);
        mSpinner.setDropDownWidth(spinnerWidth);

        // Set initial value.
        if (mValues != null) {
            mSpinner.setSelection(0);
        }

        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(spinnerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        mSpinner.setLayoutParams(layoutParams);

        // The delay lets the view be attached and laid out before its on-screen position is read;
        // the task then clamps the width and installs the selection listener.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                int spinnerWidth = mSpinner.getDropDownWidth();

                // Make sure the spinner would not be expanded beyond the screen.
                int[] location = new int[2];
                mSpinner.getLocationOnScreen(location);
                // Example: a 1080 px screen with the spinner starting at x = 800 leaves 280 px, so
                // a 370 px width shrinks to 280.
                int availWidth = mWidth - location[0];
                if (spinnerWidth > availWidth) {
                    spinnerWidth = availWidth;
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        spinnerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                mSpinner.setLayoutParams(layoutParams);

                // Id 0 always gets a listener because it must call setDataType; any other id gets
                // one only if a callback exists, so without a callback its drop-down picks go
                // unreported.
                if (mId == 0) {
                    // Set callback.
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> pa, View v, int i, long l) {
                            // A programmatic select() skips only setDataType here; the callback
                            // below is still notified.
                            if (mRefresh) {
                                ((NewDataActivity) mContext).setDataType(i, mId);
                            } else {
                                mRefresh = true;
                            }

                            mSpinner.setSelection(i);
                            // Keeps the arrow handlers' starting index in step with choices made
                            // through the drop-down.
                            mView.setTag(i);

                            if (mCallback != null) {
                                mCallback.arrowPickerCallback(ArrowPicker.this, getValue(), getTitle());
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> pa) {
                        }
                    });
                } else if (mCallback != null) {
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> pa, View v, int i, long l) {
                            mSpinner.setSelection(i);
                            mView.setTag(i);
                            if (mCallback != null) {
                                // In this mode a programmatic select() suppresses the callback
                                // itself, one event at a time.
                                if (mRefresh) {
                                    mCallback.arrowPickerCallback(ArrowPicker.this, getValue(), getTitle());
                                } else {
                                    mRefresh = true;
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> pa) {
                        }
                    });
                }
            }
        }, 100);

        // Unless focus is frozen, the spinner does not keep focus itself: it hands focus to the
        // body layout, whose listener highlights the arrows.
        mSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !mDoNotFocus) {
                    layout.requestFocus();
                    layout.requestFocusFromTouch();
                }
            }
        });

        // Left arrow label.
        final ImageView ivLeftLabel = (ImageView) mView.findViewById(R.id.imageViewLeftArrow);
        ivLeftLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back from the tagged index and wraps from the first entry to the last;
                // with three values, index 0 becomes 2.
                int pos = Integer.valueOf(mView.getTag().toString()) - 1;
                if (pos < 0) {
                    pos = mValues.size() - 1;
                }

                mSpinner.setSelection(pos);
                mView.setTag(pos);

                if (!mDoNotFocus) {
                    layout.requestFocus();
                    layout.requestFocusFromTouch();
                }

                // Arrow clicks notify directly here instead of going through the spinner listener
                // and its mRefresh check.
                if (mId == 0) {
                    ((NewDataActivity) mContext).setDataType(pos, mId);
                }

                if (mCallback != null) {
                    mCallback.arrowPickerCallback(ArrowPicker.this, getValue(), getTitle());
                }
            }
        });

        // Right arrow label.
        final ImageView ivRightLabel = (ImageView) mView.findViewById(R.id.imageViewRightArrow);
        ivRightLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward and wraps past the last entry to 0; with three values, index 2
                // becomes 0.
                int pos = Integer.valueOf(mView.getTag().toString()) + 1;
                if (pos > mValues.size() - 1) {
                    pos = 0;
                }

                mSpinner.setSelection(pos);
                mView.setTag(pos);

                if (!mDoNotFocus) {
                    layout.requestFocus();
                    layout.requestFocusFromTouch();
                }

                if (mId == 0) {
                    ((NewDataActivity) mContext).setDataType(pos, mId);
                }

                if (mCallback != null) {
                    mCallback.arrowPickerCallback(ArrowPicker.this, getValue(), getTitle());
                }
            }
        });

        // Focus on the body is passed to the left arrow, and both arrows are shown selected while
        // the body has focus.
        layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ivLeftLabel.requestFocus();
                    ivLeftLabel.setSelected(true);
                    ivRightLabel.setSelected(true);
                } else {
                    ivLeftLabel.setSelected(false);
                    ivRightLabel.setSelected(false);
                }
            }
        });

        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every event that is not a key press, such as a key release, is consumed without
                // action, so only the press does anything.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }

                int code = event.getKeyCode();
                switch (code) {
                    // Tab moves focus out of the picker: with Fn, Shift or Ctrl held it goes left,
                    // or up if nothing is to the left; otherwise it goes right, or down. The case
                    // then breaks to return false, so the Tab event itself is not consumed.
                    case KeyEvent.KEYCODE_TAB:
                        if (event.isFunctionPressed() || event.isShiftPressed() || event.isCtrlPressed()) {
                            if (mView.focusSearch(View.FOCUS_LEFT) != null) {
                                mView.focusSearch(View.FOCUS_LEFT).requestFocus();
                            } else if (mView.focusSearch(View.FOCUS_UP) != null) {
                                mView.focusSearch(View.FOCUS_UP).requestFocus();
                            }
                        } else {
                            if (mView.focusSearch(View.FOCUS_RIGHT) != null) {
                                mView.focusSearch(View.FOCUS_RIGHT).requestFocus();
                            } else if (mView.focusSearch(View.FOCUS_DOWN) != null) {
                                mView.focusSearch(View.FOCUS_DOWN).requestFocus();
                            }
                        }

                        break;
                    // A plain left or right press steps the value as the arrows do; with a
                    // modifier held, focus moves out of the picker instead. Both cases consume the
                    // key.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (event.isFunctionPressed() || event.isShiftPressed() || event.isCtrlPressed()) {
                            if (mView.focusSearch(View.FOCUS_LEFT) != null) {
                                mView.focusSearch(View.FOCUS_LEFT).requestFocus();
                            } else if (mView.focusSearch(View.FOCUS_UP) != null) {
                                mView.focusSearch(View.FOCUS_UP).requestFocus();
                            }
                        } else {
                            ivLeftLabel.performClick();
                        }

                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (event.isFunctionPressed() || event.isShiftPressed() || event.isCtrlPressed()) {
                            if (mView.focusSearch(View.FOCUS_RIGHT) != null) {
                                mView.focusSearch(View.FOCUS_RIGHT).requestFocus();
                            } else if (mView.focusSearch(View.FOCUS_DOWN) != null) {
                                mView.focusSearch(View.FOCUS_DOWN).requestFocus();
                            }
                        } else {
                            ivRightLabel.performClick();
                        }

                        return true;
                }

                // Other keys are left unhandled so default processing applies.
                return false;
            }
        });
    }

    public void setDoNotFocus(boolean freezeFocus) {
        mDoNotFocus = freezeFocus;
    }

    public View getView() {
        return mView;
    }

    public List<String> getValues() {
        return mValues;
    }

    /**
     * Position of the spinner's selected entry, which is also its index in the values list.
     */
    public int getValue() {
        return mSpinner.getSelectedItemPosition();
    }

    public String getTitle() {
        return mSpinner.getSelectedItem().toString();
    }

    /**
     * Moves focus to the body layout; its focus listener then forwards focus to the left arrow and
     * highlights both arrows.
     */
    public void setFocused(boolean focused) {
        LinearLayout layout = (LinearLayout) mView.findViewById(R.id.layoutPickerBody);
        layout.requestFocus();
        layout.requestFocusFromTouch();
    }

    /**
     * Selects an entry from code. If that position is already selected the method returns early,
     * so there is no event and the flag is not changed.
     */
    public void select(int value) {
        if (mSpinner.getSelectedItemPosition() == value) {
            return;
        }

        // Suppress the callback for this programmatic selection.
        if (mSpinner.getOnItemSelectedListener() != null) {
            mRefresh = false;
        }

        mSpinner.setSelection(value, true);
        // Keeps the arrow index in step with the programmatic choice.
        mView.setTag(value);
    }

    /**
     * Parks the current listener in the spinner's tag, replacing the stored width, so selection
     * events are ignored until connect() puts it back. connect() must follow disconnect():
     * otherwise the tag holds the Integer width and the cast fails, or it holds null and no
     * listener is installed.
     */
    public void disconnect() {
        mSpinner.setTag(mSpinner.getOnItemSelectedListener());
        mSpinner.setOnItemSelectedListener(null);
    }

    public void connect() {
        mSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) mSpinner.getTag());
        mSpinner.setTag(null);
    }

    public void setFocusId(int nextId, int prevId) {
    }

    public void setEnabled(boolean enable) {
        mSpinner.setEnabled(enable);

        ImageView ivLeftArrow = (ImageView) mView.findViewById(R.id.imageViewLeftArrow);
        ImageView ivRightArrow = (ImageView) mView.findViewById(R.id.imageViewRightArrow);
        ivLeftArrow.setEnabled(enable);
        ivRightArrow.setEnabled(enable);
    }
}
