/*
 * Shows a list of CSVItem rows, each with a description, an editable title, a type picker and, for
 * number or date types, a format button. getView builds every row afresh, inserts a new
 * ArrowPicker listing the six type names, selects the item's type in it and stores the picker on
 * the item. Title edits flow back into the item through a TextWatcher bound to the row's position,
 * while format button presses go to MainActivity with that position.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CSVListAdapter extends ArrayAdapter<CSVItem> {

    private static final String TAG = "DataD";

    private Context mContext;
    private final int mItemLayoutResource;

    public CSVListAdapter(Context context, int itemLayoutResource) {
        // Resource 0 is passed because getView inflates mItemLayoutResource itself instead of
        // using the base adapter's default row creation.
        super(context, 0);
        mContext = context;
        mItemLayoutResource = itemLayoutResource;
    }

    /**
     * Copies each edit of a title field into the item at the position the watcher was created
     * with.
     */
    private class CustomWatcher implements TextWatcher {
        private int mPosition;

        private CustomWatcher(int position) {
            mPosition = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            CSVItem csvItem = getItem(mPosition);
            csvItem.setTitle(editable.toString());
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CSVItem csvItem = getItem(position);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored and a new row is inflated each time, so each call also creates a
        // new ArrowPicker for the item.
        convertView = layoutInflater.inflate(mItemLayoutResource, null);
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.llCSV);

        TextView tv = (TextView) convertView.findViewById(R.id.textViewCSVDesc);
        String desc = csvItem.getMetaData();
        // Number (1) and date (2) types show their format after the metadata; for example, meta
        // Amount with format 0.00 becomes Amount (0.00). The format must be non-null.
        if ((csvItem.getType() == 1 || csvItem.getType() == 2) && !csvItem.getFormat().isEmpty()) {
            desc += " (" + csvItem.getFormat() + ")";
        }
        tv.setText(desc);

        ImageButton ib = (ImageButton) convertView.findViewById(R.id.buttonDateFormat);
        // The row position travels in the tag and is parsed back on click to tell MainActivity
        // which row the press came from.
        ib.setTag(position);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).dateFormatButtonPressed(Integer.parseInt(v.getTag().toString()));
            }
        });

        if (csvItem.getType() == 2) {
            ib.setVisibility(View.VISIBLE);
        } else {
            ib.setVisibility(View.GONE);
        }

        ib = (ImageButton) convertView.findViewById(R.id.buttonNumberFormat);
        ib.setTag(position);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).numberFormatButtonPressed(Integer.parseInt(v.getTag().toString()));
            }
        });

        if (csvItem.getType() == 1) {
            ib.setVisibility(View.VISIBLE);
        } else {
            ib.setVisibility(View.GONE);
        }

        EditText et = (EditText) convertView.findViewById(R.id.editTextCSVLabelName);
        // Any watcher on this field is removed before setText, and the new one is added only after
        // it, so filling in the title does not write into an item.
        CustomWatcher watcher = (CustomWatcher) et.getTag();
        if (watcher != null) {
            et.removeTextChangedListener(watcher);
        }
        et.setText(csvItem.getTitle());

        watcher = new CustomWatcher(position);
        et.setTag(watcher);
        et.addTextChangedListener(watcher);

        // Attach new arrow picker to the list.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("Text / Memo");
        arrayList.add("Number");
        arrayList.add("Date");
        arrayList.add("Media");
        arrayList.add("Option Set");
        arrayList.add("Star Rating");

        // Id 1 skips the NewDataActivity path; picks are reported only if the context implements
        // ArrowPickerCallback.
        ArrowPicker ap = new ArrowPicker(mContext, arrayList, 1);
        ap.setDoNotFocus(true);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        linearLayout.addView(ap.getView(), 1);
        csvItem.setAp(ap);

        // Type 0 matches the picker's initial selection, so select() returns early for it.
        ap.select(csvItem.getType());

        return convertView;
    }

    private static class ViewHolder {
        public LinearLayout linearLayout;
        public ArrowPicker apType;
        public EditText editViewTitle;
        public TextView textViewDesc;
        public ImageButton buttonDateFormat;
        public ImageButton buttonNumberFormat;
    }
}
