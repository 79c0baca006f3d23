package com.sytelor.gemini.data;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DataActivity extends AppCompatActivity {

    int mWidth = 0;

    private CustomListView lvData;

    /**
     * Ordinals of these enums are stored as the tvType tag and are used to cycle modes, so
     * reordering the constants changes both the stored values and the cycle order.
     */
    public enum SearchString {
        SEARCH_STRING_CONTAINS,
        SEARCH_STRING_EXACT
    }
    public enum SearchNumber {
        SEARCH_NUMBER_RANGE,
        SEARCH_NUMBER_CONTAINS,
        SEARCH_NUMBER_EXACT
    }

    public enum SearchDate {
        SEARCH_DATE_RANGE,
        SEARCH_DATE_EXACT
    }

    public enum SearchMedia {
        SEARCH_MEDIA_CONTAINS,
        SEARCH_MEDIA_NONE
    }

    /**
     * searchType is -1 to build the first mode of a field, otherwise the ordinal of the current
     * mode, which is advanced to the next one. -11 marks the fixed Option Set and Star Rating
     * modes, so the method returns before removeAllViews and the chosen options stay in place.
     */
    private void setupSearch(final TextView tvType, final LinearLayout llQueryList, final FunctionHelper.TypeStruct fs,
                             int searchType, boolean mode, final LinearLayout llParent) {
        if (searchType == -11) {
            return;
        }
        llQueryList.removeAllViews();
        String fType = "Text / Memo";
        // A null fs is only handled by the default "Text / Memo" branch. Every other branch reads
        // fields of fs.
        if (fs != null) {
            fType = fs.typeName;
        }

        final ImageView iv = new ImageView(this);
        // Fixed id 777 identifies the arrow inside llQueryList. Focus to its right is disabled so
        // it cannot be a focus target.
        iv.setId(777);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, this));
        iv.setNextFocusRightId(-1);
        iv.setVisibility(0);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                FunctionHelper.dpToPx(20,this), FunctionHelper.dpToPx(20,this));
        // Options can wrap onto several rows, so the arrow is pinned to the top of the row instead
        // of being centred.
        if (fType.equals("Option Set")) {
            imageViewParams.gravity = Gravity.TOP;
        } else {
            imageViewParams.gravity = Gravity.CENTER_VERTICAL;
        }
        imageViewParams.setMargins(0, 0, FunctionHelper.dpToPx(10, this), 0);
        llQueryList.addView(iv,imageViewParams);

        // The row arrow uses the bright drawable while a child has focus and the dark one
        // otherwise.
        final View.OnFocusChangeListener fcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator,
                            DataActivity.this));
                }
                else {
                    iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark,
                            DataActivity.this));
                }
            }
        };

        View buttonView = null;

        switch (fType) {
            case "Number":
                // Focus recolors the text and hint and swaps the row arrow. The keypad icon is
                // swapped only when the layout has one, which here is the range layout.
                final View.OnFocusChangeListener textFocusListener = new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        final EditText et = (EditText) v;
                        if (hasFocus) {
                            et.setTextColor(getColor(R.color.colorListSel));
                            et.setHintTextColor(getColor(R.color.colorListAct));
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator,
                                    DataActivity.this));
                            if (llQueryList.findViewById(R.id.imageViewIcon) != null) {
                                ((ImageView) llQueryList.findViewById(R.id.imageViewIcon)).
                                        setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.keypad_active, DataActivity.this));
                            }
                        } else {
                            et.setTextColor(getColor(R.color.textColorPrimary));
                            et.setHintTextColor(getColor(R.color.textColorSecondary));
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark,
                                    DataActivity.this));
                            if (llQueryList.findViewById(R.id.imageViewIcon) != null) {
                                ((ImageView) llQueryList.findViewById(R.id.imageViewIcon)).
                                        setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.keypad,DataActivity.this));
                            }
                        }
                    }
                };
                llQueryList.setTag(2);
                LayoutInflater li = LayoutInflater.from(this);
                if (searchType == -1) {
                    tvType.setText("Number Range");
                    tvType.setTag(SearchNumber.SEARCH_NUMBER_RANGE.ordinal());
                    buttonView = li.inflate(R.layout.search_type_range, null);
                    llQueryList.setNextFocusRightId(buttonView.findViewById(R.id.editTextQueryFrom).getId());
                    ((ImageView) buttonView.findViewById(R.id.imageViewIcon)).setImageDrawable(
                            FunctionHelper.getDrawableByAttribute(R.attr.keypad, this));
                } else {
                    int iUp;
                    int iNext;
                    if (mode == true) {
                        iUp = 1;
                        // mode true steps forward through SearchNumber and false steps back,
                        // wrapping at both ends. From EXACT (2) forward gives 0, RANGE. From RANGE
                        // (0) back gives -1, which becomes EXACT.
                        iNext = searchType + iUp;
                        if (iNext > SearchNumber.SEARCH_NUMBER_EXACT.ordinal()) {
                            iNext = SearchNumber.SEARCH_NUMBER_RANGE.ordinal();
                        }

                    } else {
                        iUp = -1;
                        iNext = searchType + iUp;
                        if (iNext < 0) {
                            iNext = SearchNumber.SEARCH_NUMBER_EXACT.ordinal();
                        }

                    }
                    tvType.setTag(iNext);

                    if (iNext == SearchNumber.SEARCH_NUMBER_RANGE.ordinal()) {
                        tvType.setText("Number Range");
                        buttonView = li.inflate(R.layout.search_type_range, null);
                        llQueryList.setNextFocusRightId(buttonView.findViewById(R.id.editTextQueryFrom).getId());
                        ((ImageView) buttonView.findViewById(R.id.imageViewIcon)).setImageDrawable(
                                FunctionHelper.getDrawableByAttribute(R.attr.keypad, this));
                    } else if (iNext == SearchNumber.SEARCH_NUMBER_CONTAINS.ordinal()) {
                        tvType.setText("Contains Figure");
                        buttonView = li.inflate(R.layout.search_type_simple, null);
                        llQueryList.setNextFocusRightId(buttonView.findViewById(R.id.editTextQuery).getId());
                    } else if (iNext == SearchNumber.SEARCH_NUMBER_EXACT.ordinal()) {
                        tvType.setText("Exact Match");
                        buttonView = li.inflate(R.layout.search_type_simple, null);
                        llQueryList.setNextFocusRightId(buttonView.findViewById(R.id.editTextQuery).getId());
                    }
                }
                llQueryList.addView(buttonView);

                final InputFilter filter = new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {

                        // Only insertions are checked: deletions arrive with an empty source and
                        // are always let through. The pending edit is applied to a copy of the
                        // field text and tested, so the check covers the whole resulting value.
                        // For example, with typeDecimal 2, "12.34" is accepted and "12.345" is
                        // refused.
                        if ( (fs.typeDecimal > 0) && (!source.toString().isEmpty()) ) {

                            StringBuilder stringBuilder = new StringBuilder(dest);
                            stringBuilder.replace(dstart, dend, source.subSequence(start, end).toString());
                            if (!stringBuilder.toString().matches(
                                    "^[-+]?[0-9]+(\\.[0-9]{0," + fs.typeDecimal + "})?$")) {
                                if (source.length() == 0) {
                                    return dest.subSequence(dstart, dend);
                                }
                                // Returning "" drops the typed characters, while returning null
                                // below keeps the input as typed.
                                return "";
                            }
                        }

                        return null;
                    }
                };

                EditText et;
                EditText ett;
                et = (EditText) buttonView.findViewById(R.id.editTextQuery);
                if (et != null) {
                    // Numeric keyboard with sign and decimal point. When typeDecimal is greater
                    // than 0, the filter then limits the digits after the point.
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (fs.typeDecimal > 0) {
                        et.setFilters(new InputFilter[]{filter});
                    }
                    et.setOnFocusChangeListener(textFocusListener);
                    ett = et;
                    // Focus reaching the row is passed on to its input, so moving into the row
                    // with keys lands on the editable field. requestFocusFromTouch also takes
                    // focus in touch mode.
                    llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                ett.requestFocusFromTouch();
                            }
                        }
                    });
                } else {
                    et = (EditText) buttonView.findViewById(R.id.editTextQueryFrom);
                    et.setOnFocusChangeListener(textFocusListener);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (fs.typeDecimal > 0) {
                        et.setFilters(new InputFilter[]{filter});
                    }
                    ett = et;
                    // In the range layout, focus entering the row goes to the From field. To is
                    // reached by normal traversal.
                    llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                ett.requestFocusFromTouch();
                            }
                        }
                    });
                    // The To field gets the same listener, input type and decimal filter as From,
                    // so both ends of the range follow the same rules.
                    et = (EditText) buttonView.findViewById(R.id.editTextQueryTo);
                    et.setOnFocusChangeListener(textFocusListener);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (fs.typeDecimal > 0) {
                        et.setFilters(new InputFilter[]{filter});
                    }
                }

                break;

            case "Text / Memo":
                if (searchType == -1) {
                    tvType.setText("Contains Text");
                    tvType.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                } else {
                    // Text ignores mode and flips between its two modes on each call.
                    if (searchType == SearchString.SEARCH_STRING_CONTAINS.ordinal()) {
                        tvType.setText("Exact Match");
                        tvType.setTag(SearchString.SEARCH_STRING_EXACT.ordinal());
                    } else if (searchType == SearchString.SEARCH_STRING_EXACT.ordinal()) {
                        tvType.setText("Contains Text");
                        tvType.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                    }
                }
                View button = LayoutInflater.from(this).inflate(R.layout.search_type_simple,null);
                llQueryList.addView(button);
                llQueryList.setNextFocusRightId(button.findViewById(R.id.editTextQuery).getId());
                final EditText etQuery = (EditText) button.findViewById(R.id.editTextQuery);
                etQuery.setOnFocusChangeListener(fcl);
                llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            etQuery.requestFocusFromTouch();
                        }
                    }
                });
                break;

            case "Date":
                final int guidRange = 1;
                llQueryList.setTag(guidRange);

                final View.OnKeyListener keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_SPACE:
                            case KeyEvent.KEYCODE_ENTER:
                                if (event.getAction()!=KeyEvent.ACTION_DOWN) {
                                    v.performClick();
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                return false;
                            default:
                                return true;
                        }
                    }
                };
                if (searchType == -1) {
                    tvType.setTag(SearchDate.SEARCH_DATE_RANGE.ordinal());
                    try {
                        // typeFilter 0 gives date and time, 1 gives date only, and any other
                        // number gives time only. Text that is not a number falls back to 0.
                        if (Integer.valueOf(fs.typeFilter) == 0) {
                            tvType.setText("Date/Time Range");
                        }else if (Integer.valueOf(fs.typeFilter) == 1) {
                            tvType.setText("Date Range");
                        }else {
                            tvType.setText("Time Range");
                        }
                    } catch (NumberFormatException nfe) {
                        tvType.setText("Date/Time Range");
                    }
                    try {
                        buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(),
                                Integer.valueOf(fs.typeFilter), llParent, iv,llQueryList);
                    }catch (NumberFormatException nfe) {
                        buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(), 0, llParent, iv,llQueryList);
                    }
                } else {
                    // The date modes toggle regardless of mode: EXACT switches to RANGE and RANGE
                    // switches to EXACT, and the tag always matches the layout built.
                    if (searchType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
                        try {
                            if (Integer.valueOf(fs.typeFilter) == 0) {
                                tvType.setText("Date/Time Range");
                            }else if (Integer.valueOf(fs.typeFilter) == 1) {
                                tvType.setText("Date Range");
                            }else {
                                tvType.setText("Time Range");
                            }
                        } catch (NumberFormatException nfe) {
                            tvType.setText("Date/Time Range");
                        }
                        tvType.setTag(SearchDate.SEARCH_DATE_RANGE.ordinal());
                        try {
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(),
                                    Integer.valueOf(fs.typeFilter), llParent, iv,llQueryList);
                        }catch (NumberFormatException nfe) {
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(), 0, llParent, iv,llQueryList);
                        }
                    } else if (searchType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {

                        try {
                            if (Integer.valueOf(fs.typeFilter) == 0) {
                                tvType.setText("Exact Date/Time");
                            }else if (Integer.valueOf(fs.typeFilter) == 1) {
                                tvType.setText("Exact Date");
                            }else {
                                tvType.setText("Exact Time");
                            }
                        } catch (NumberFormatException nfe) {
                            tvType.setText("Exact Date/Time");
                        }
                        tvType.setTag(SearchDate.SEARCH_DATE_EXACT.ordinal());
                        try {
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_EXACT.ordinal(),
                                    Integer.valueOf(fs.typeFilter), llParent, iv,llQueryList);
                        }catch (NumberFormatException nfe) {
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_EXACT.ordinal(), 0, llParent, iv,llQueryList);
                        }
                    }
                }
                llQueryList.addView(buttonView);
                break;

            case "Media":
                if (searchType == -1) {
                    tvType.setText("Contains Media");
                    tvType.setTag(SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal());
                } else {
                    // Media flips between its two modes on each call and has no input field.
                    if (searchType == SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal()) {
                        tvType.setText("No Media");
                        tvType.setTag(SearchMedia.SEARCH_MEDIA_NONE.ordinal());
                    } else if (searchType == SearchMedia.SEARCH_MEDIA_NONE.ordinal()) {
                        tvType.setText("Contains Media");
                        tvType.setTag(SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal());
                    }
                }
                // Media has nothing to enter, so the focus indicator is hidden.
                iv.setVisibility(View.GONE);
                break;

            case "Option Set":
                if (searchType == -11) {
                    return;
                }
                tvType.setText("Selected Options");
                // Tag -11 makes later calls return at the top, so the options are built once and
                // keep their selection.
                tvType.setTag(-11);
                final String[] aoType = fs.typeOptions.split("\\|");
                if (aoType.length == 0) {
                    return;
                }
                // Splitting an empty typeOptions gives one empty element rather than an empty
                // array. This check stops a blank option from being built, and only the indicator
                // is left in the row.
                if (aoType[0].isEmpty()) {
                    return;
                }

                int iTopMargin = 10;
                int iLeftMargin = 20;

                RelativeLayout oaFalse = new RelativeLayout(this);
                oaFalse.setId(77776);
                boolean bFirst = true;
                int iCount = 0;
                int iChild = 0;
                int iWidth = 0;
                RelativeLayout.LayoutParams layoutParams = null;
                for (final String s : aoType) {
                    final TextView ta = new TextView(this);
                    ta.setId(iCount+1000);
                    ta.setBackground(getDrawable(R.drawable.rounded_option));
                    ta.setFocusable(true);
                    ta.setClickable(true);
                    ta.setOnFocusChangeListener(fcl);
                    ta.setText(s);
                    ta.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                    ta.setPadding(20,0,20,0);
                    // The option is measured before it is added so its width can decide row
                    // wrapping.
                    ta.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The first option anchors the top-left corner, opens the first row and
                    // becomes the right-focus target of the row.
                    if (bFirst) {
                        layoutParams.setMargins(0, 0, 0, iTopMargin);
                        iChild = ta.getId();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                        iWidth = iWidth + ta.getMeasuredWidth();
                        bFirst = false;
                        llQueryList.setNextFocusRightId(ta.getId());
                    } else {
                        // Wrap to a new row when the option no longer fits beside the previous ones
                        if ((ta.getMeasuredWidth() + iWidth) > (mWidth - lvData.getWidth() - FunctionHelper.dpToPx(50, this))) {
                            layoutParams.setMargins(0, 0, 0, iTopMargin);
                            // A wrapped option starts a new row at the left edge below the first
                            // option of the previous row, and becomes that new row's first option.
                            iWidth = ta.getMeasuredWidth();
                            layoutParams.addRule(RelativeLayout.BELOW, iChild);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                            iChild = ta.getId();
                        } else {
                            layoutParams.setMargins(iLeftMargin, 0, 0, iTopMargin);
                            // iChild holds the id of the first option in the current row, so
                            // iChild - 1 is the last option of the row above. In the first row, id
                            // 999 matches no child, so only END_OF places the view.
                            layoutParams.addRule(RelativeLayout.BELOW, (iChild - 1));
                            // Option ids are consecutive from 1000, so getId() - 1 is the option
                            // just before this one.
                            layoutParams.addRule(RelativeLayout.END_OF, (ta.getId() - 1));
                            iWidth = iWidth + ta.getMeasuredWidth();
                        }
                    }
                    oaFalse.addView(ta, layoutParams);
                    // Only the first option receives focus forwarded from the row.
                    if (iCount ==0) {
                        final TextView ttt = ta;
                        llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    ttt.requestFocusFromTouch();
                                }
                            }
                        });
                    }
                    iCount = iCount + 1;
                    ta.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Selection is kept in the view's own selected flag, and the
                            // background follows it on each click.
                            v.setSelected(!v.isSelected());
                            if (v.isSelected()) {
                                v.setBackground(getDrawable(R.drawable.rounded_option_selected));
                            } else {
                                v.setBackground(getDrawable(R.drawable.rounded_option));
                            }
                        }
                    });
                }
                llQueryList.addView(oaFalse);

                break;

            case "Star Rating":
                if (searchType == -11) {
                    return;
                }
                tvType.setText("Have Rating of");
                // Tag -11 fixes this mode, so calls after the first return at the top.
                tvType.setTag(-11);
                buttonView = LayoutInflater.from(this).inflate(R.layout.search_type_simple,null);
                et = (EditText) buttonView.findViewById(R.id.editTextQuery);
                // The number class without sign or decimal flags allows only whole, unsigned
                // ratings.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setHint("Enter rating (0-" + fs.typeLimit + ")");
                et.setOnFocusChangeListener(fcl);
                llQueryList.addView(buttonView);
                final EditText ett3 = et;
                llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ett3.requestFocusFromTouch();
                        }
                    }
                });
                break;

        }
    }

}
