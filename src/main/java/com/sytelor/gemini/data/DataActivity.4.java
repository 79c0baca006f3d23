package com.sytelor.gemini.data;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen for editing entries stored in table label, with one field view per visible type in
 * mTypes.
 */
public class DataActivity extends AppCompatActivity
{
    private DBHelperFunction mDbHF = null;
    private GridItem mData = null;
    private CustomListView lvData;
    private DataAdapter mDataListAdapter = null;
    private DataRowAdapter mDataRowAdapter = null;
    int mWidth = 0;
    /**
     * mTypes maps a type id to its struct, and mTypeList fixes the field order used for view ids
     * and query columns.
     */
    private Hashtable<Long,FunctionHelper.TypeStruct> mTypes;
    private List<Long> mTypeList;
    int mMainMode = 1;

    /**
     * Rebuilds the option chips of an Option Set field inside optionRelative and marks the one
     * equal to selected. If selected is null or matches nothing, no chip starts selected.
     */
    private void setupOptionRelative(View multiView, final RelativeLayout root, final RelativeLayout optionRelative, String[] options, String selected)
    {
        optionRelative.removeAllViews();
        int counter = 0;
        int firstChild = 0;
        int accumWidth = 0;
        for(String option : options)
        {
            TextView optionView = new TextView(this);
            // Ids start at 1000 and rise by one per option. The wrap rules rely on neighbouring
            // options having neighbouring ids.
            optionView.setId(counter + 1000);
            optionView.setFocusable(true);
            optionView.setClickable(true);
            optionView.setText(option);
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            if(option.equals(selected))
            {
                optionView.setBackground(getDrawable(R.drawable.rounded_option_selected));
                optionView.setSelected(true);
            }
            else
            {
                optionView.setBackground(getDrawable(R.drawable.rounded_option));
            }

            optionView.setPadding(20,0,20,0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Measuring with unspecified specs gives the text's natural width before layout, which
            // the wrap test needs.
            optionView.measure(0,0);
            // Options flow left to right and wrap to a new row when the available width is used up
            if(accumWidth == 0)
            {
                layoutParams.setMargins(0,0,0,10);
                firstChild = optionView.getId();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                accumWidth += optionView.getMeasuredWidth();
                // Right-key focus from the field goes to its first option.
                multiView.setNextFocusRightId(optionView.getId());
            }
            else if (accumWidth + optionView.getMeasuredWidth() > mWidth - lvData.getWidth() - FunctionHelper.dpToPx(150,this))
            {
                layoutParams.setMargins(0,0,0,10);
                accumWidth = optionView.getMeasuredWidth();
                // A new row sits below the first option of the previous row, and then becomes the
                // new row's anchor in firstChild.
                layoutParams.addRule(RelativeLayout.BELOW, firstChild);
                firstChild = optionView.getId();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }
            else
            {
                layoutParams.setMargins(20,0,0,10);
                layoutParams.addRule(RelativeLayout.BELOW, firstChild - 1);
                // Ids are consecutive, so id - 1 is the option added just before, and this one is
                // placed to its right.
                layoutParams.addRule(RelativeLayout.END_OF, optionView.getId() - 1);

                accumWidth += optionView.getMeasuredWidth();
            }

            optionRelative.addView(optionView, layoutParams);
            counter++;

            // When an option gains focus, every visible field label goes back to the primary text
            // colour and its indicator is cleared. Only the label of the field holding this option
            // is highlighted.
            optionView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        TypedValue backValue = new TypedValue();
                        int dummy = 0;
                        // Indexes count visible types only, because each hidden type bumps dummy.
                        // With types [A visible, B hidden, C visible], C gets index 1. The same
                        // counting must be used wherever these views are created, or a lookup hits
                        // the wrong row or returns null.
                        for (int ctr = 0; ctr < mTypeList.size(); ctr++)
                        {
                            FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(ctr));
                            if(!ts.typeVisible)
                            {
                                dummy++;
                                continue;
                            }
                            int index = ctr - dummy;

                            getTheme().resolveAttribute(R.attr.textColorPrimary, backValue, true);
                            ((TextView) root.findViewById(index + 1)).setTextColor(backValue.data);
                            ((ImageView) root.findViewById(index + 6666666 + 1)).setImageDrawable(null);

                        }
                        getTheme().resolveAttribute(R.attr.colorListSel, backValue, true);
                        ((TextView) findViewById(multiView.getId() + 1 - 666666)).setTextColor(backValue.data);
                        ((ImageView) findViewById(multiView.getId() + 6666666 + 1 - 666666)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator,DataActivity.this));
                    }
                }
            });

            optionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    multiView.requestFocusFromTouch();
                    for(int counter = 0; counter < optionRelative.getChildCount();counter++)
                    {
                        // Only TextView children are option chips; any other child is skipped.
                        if(optionRelative.getChildAt(counter) instanceof TextView)
                        {
                            TextView view = (TextView) optionRelative.getChildAt(counter);
                            view.setBackground(getDrawable(R.drawable.rounded_option));
                            view.setSelected(false);
                        }

                    }
                    // Every option was just deselected, so this toggle always selects v. Clicking
                    // the selected option keeps it selected, and exactly one option is selected
                    // after any click.
                    v.setSelected(!v.isSelected());

                    if(v.isSelected())
                    {
                        v.setBackground(getDrawable(R.drawable.rounded_option_selected));
                    }
                    else
                    {
                        v.setBackground(getDrawable(R.drawable.rounded_option));
                    }
                }
            });
        }

    }


    /**
     * Collects the visible field values into a ContentValues for table label and into a parallel
     * values list. With isPause set, it only stashes the values, the entry id and the mode in the
     * "Data" preferences, and returns without touching the database or the adapters. Otherwise it
     * inserts or updates the entry, rewrites its media rows and refreshes the shown row.
     */
    private void saveEntry(boolean isPause)
    {
        RelativeLayout root = findViewById(R.id.relativeLayoutDetail);

        if(!isPause)
        {
            TypedValue backValue = new TypedValue();
            int dummy = 0;
            for (int ctr = 0; ctr < mTypeList.size(); ctr++)
            {
                FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(ctr));
                if(!ts.typeVisible)
                {
                    dummy++;
                    continue;
                }
                int index = ctr - dummy;
                getTheme().resolveAttribute(R.attr.textColorPrimary, backValue, true);
                ((TextView) root.findViewById(index + 1)).setTextColor(backValue.data);
                ((ImageView) root.findViewById(index + 6666666 + 1)).setImageDrawable(null);

            }
        }

        ContentValues cv = new ContentValues();
        List<String> mediaList = new ArrayList<>();
        List<String> mediaLabel = new ArrayList<>();
        List<String> values = new ArrayList<>();

        DataItem di = mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition());
        // -666 marks an entry not yet in the database. For a stored entry, the selected row is
        // dropped here and re-added from a fresh query at the end.
        if(!isPause && di.getId() != -666 && mDataRowAdapter.getCount() > 0)
        {
            mDataRowAdapter.remove(mDataRowAdapter.getItem(mDataRowAdapter.getSelectedPosition()));
        }


        int dummy = 0;
        for(int ctr = 0; ctr < mTypeList.size(); ctr++)
        {
            FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(ctr));
            if(!ts.typeVisible)
            {
                dummy++;
                continue;
            }
            int index = ctr - dummy;

            if(ts.typeName.equals("Text / Memo") || ts.typeName.equals("Number"))
            {
                EditText et = (EditText) root.findViewById(index + 666666);
                if(ts.typeName.equals("Number"))
                {
                    String newText = et.getText().toString();
                    // A lone minus sign is not a number, so it is saved and shown as 0.
                    if(newText.equals("-"))
                    {
                        newText = "0";
                        et.setText("0");
                    }

                    cv.put("label_value_" + String.valueOf(ts.typeId), newText);
                }
                else
                {
                    cv.put("label_value_" + String.valueOf(ts.typeId), et.getText().toString());
                }
                values.add(et.getText().toString());
            }
            else if(ts.typeName.equals("Date"))
            {
                String sDateFormat = FunctionHelper.getDateFormat();
                String format = "MMM dd yyyy";
                // The pattern follows the user's date order: a format starting with "d" puts the
                // day first.
                if(sDateFormat.toLowerCase().startsWith("d"))
                {
                    format = "dd MMM yyyy";
                }

                try
                {
                    // A typeFilter of 0 means date and time, 1 means date only and 2 means time
                    // only. A value that is not a number is treated as date and time.
                    if(Integer.valueOf(ts.typeFilter) == 0)
                    {
                        if(android.text.format.DateFormat.is24HourFormat(this))
                        {
                            format += " HH mm";
                        }
                        else
                        {
                            format += " hh mm aa";
                        }
                    }
                    else if (Integer.valueOf(ts.typeFilter) == 2)
                    {
                        if(android.text.format.DateFormat.is24HourFormat(this))
                        {
                            format = "HH mm";
                        }
                        else
                        {
                            format = "hh mm aa";
                        }
                    }
                }
                catch(NumberFormatException nfe)
                {
                    if(android.text.format.DateFormat.is24HourFormat(this))
                    {
                        format += " HH mm";
                    }
                    else
                    {
                        format += " hh mm aa";
                    }
                }

                MultiEditText dayText = root.findViewById(R.id.editTextDay);
                MultiEditText monthText = root.findViewById(R.id.editTextMonth);
                MultiEditText yearText = root.findViewById(R.id.editTextYear);

                String dateStr = "";
                try
                {
                    Integer.valueOf(ts.typeFilter);
                }
                catch(NumberFormatException nfe)
                {
                    // A non-numeric filter is overwritten with "0" on the shared type struct, so
                    // later reads also see date and time.
                    ts.typeFilter = "0";
                }

                if(Integer.valueOf(ts.typeFilter) == 0)
                {
                    // One-digit month, hour and minute values get a leading zero, and fields are
                    // joined with single spaces to match the space-separated pattern.
                    if(monthText.getText().toString().length() == 1)
                    {
                        dateStr = dayText.getText().toString() + " 0" + monthText.getText().toString() + " " + yearText.getText().toString();
                    }
                    else
                    {
                        dateStr = dayText.getText().toString() + " " + monthText.getText().toString() + " " + yearText.getText().toString();
                    }


                    MultiEditText hourText = root.findViewById(R.id.editTextHour);
                    MultiEditText minuteText = root.findViewById(R.id.editTextMinute);
                    MultiEditText ampmText = root.findViewById(R.id.editTextAmPm);
                    if(android.text.format.DateFormat.is24HourFormat(this))
                    {
                        if(hourText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + hourText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + hourText.getText().toString();
                        }

                        if(minuteText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + minuteText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + minuteText.getText().toString();
                        }
                    }
                    else
                    {
                        if(hourText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + hourText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + hourText.getText().toString();
                        }

                        if(minuteText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + minuteText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + minuteText.getText().toString();
                        }

                        dateStr += " " + ampmText.getText().toString();
                    }
                }
                else if(Integer.valueOf(ts.typeFilter) == 1)
                {
                    if(monthText.getText().toString().length() == 1)
                    {
                        dateStr = dayText.getText().toString() + " 0" + monthText.getText().toString() + " " + yearText.getText().toString();
                    }
                    else
                    {
                        dateStr = dayText.getText().toString() + " " + monthText.getText().toString() + " " + yearText.getText().toString();
                    }
                }

                // Time-only entries reuse the day, month and year fields for hour, minute and am/pm
                if(Integer.valueOf(ts.typeFilter) == 2)
                {
                    if(android.text.format.DateFormat.is24HourFormat(this))
                    {
                        if(dayText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + dayText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + dayText.getText().toString();
                        }

                        if(monthText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + monthText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + monthText.getText().toString();
                        }
                    }
                    else
                    {
                        if(dayText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + dayText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + dayText.getText().toString();
                        }

                        if(monthText.getText().toString().length() == 1)
                        {
                            dateStr += " 0" + monthText.getText().toString();
                        }
                        else
                        {
                            dateStr += " " + monthText.getText().toString();
                        }

                        dateStr += " " + yearText.getText().toString();
                    }
                }

                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date date;
                try
                {
                    // If the text does not match the pattern, a message is shown and the method
                    // returns before any insert or update.
                    date = sdf.parse(dateStr);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content), "Error saving entry", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    return;
                }
                // The column stores the time converted by DateTimeHelper.toUTC, while values keeps
                // the epoch milliseconds returned by parse.
                cv.put("label_value_" + String.valueOf(ts.typeId), DateTimeHelper.toUTC(date.getTime(), TimeZone.getDefault()));
                values.add(String.valueOf(date.getTime()));
            }
            else if(ts.typeName.equals("Option Set"))
            {
                View multiView = root.findViewById(index + 666666);
                RelativeLayout optionRelative = multiView.findViewById(R.id.optionRelative);
                // Only the first selected option is saved. With none selected, neither the column
                // nor a value is added, so values then has fewer entries than there are visible
                // fields.
                for(int cntr1 = 0; cntr1 < optionRelative.getChildCount();cntr1++)
                {
                    if(optionRelative.getChildAt(cntr1) instanceof TextView)
                    {
                        TextView textView = (TextView) optionRelative.getChildAt(cntr1);
                        if (textView.isSelected())
                        {
                            cv.put("label_value_" + String.valueOf(ts.typeId), textView.getText().toString());
                            EditText et = multiView.findViewById(R.id.editTextOption);
                            et.setText(textView.getText().toString());
                            values.add(textView.getText().toString());
                            break;
                        }
                    }
                }
            }
            else if(ts.typeName.equals("Media"))
            {
                View view = root.findViewById(index + 666666);
                LinearLayout layout = view.findViewById(R.id.linearLayoutDataItemScroll);
                // The first child of the scroll layout is removed before the attachments are read,
                // and only ImageButton children count as attachments.
                layout.removeViewAt(0);
                int counter = 0;
                String media = "";
                String mediaValue = "";
                for(int fdx = 0; fdx < layout.getChildCount();fdx++)
                {
                    if(layout.getChildAt(fdx) instanceof ImageButton)
                    {
                        counter++;
                        ImageButton imageButton = (ImageButton)layout.getChildAt(fdx);
                        // Each attachment becomes "type|path|typeId||" for the media table and
                        // "id|type|path||" for values. The column itself stores only the
                        // attachment count.
                        media += imageButton.getTag(R.string.MEDIA_TYPE).toString() + "|" + imageButton.getTag(R.string.MEDIA_PATH).toString() + "|" + String.valueOf(ts.typeId) + "||";
                        mediaValue += imageButton.getTag(R.string.MEDIA_ID).toString() + "|" + imageButton.getTag(R.string.MEDIA_TYPE).toString() + "|" + imageButton.getTag(R.string.MEDIA_PATH).toString() + "||";
                    }
                }
                values.add(mediaValue);
                cv.put("label_value_" + String.valueOf(ts.typeId), counter);
                mediaLabel.add(String.valueOf(ts.typeId));
                // A field with no attachments adds nothing to mediaList but is still listed in
                // mediaLabel, so its old media rows are still deleted on update.
                if(!media.isEmpty())
                {
                    mediaList.add(media);
                }

            }
            else if(ts.typeName.equals("Star Rating"))
            {
                View view = root.findViewById(index + 666666);
                LinearLayout layout = (LinearLayout) view;
                RatingBar rb = (RatingBar) layout.getChildAt(0);
                cv.put("label_value_" + String.valueOf(ts.typeId), rb.getRating());
                values.add(String.valueOf(rb.getRating()));
            }
        }

        if(isPause)
        {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("id", di.getId());
            ed.putInt("mode", mMainMode);

            Gson g = new Gson();
            String json = g.toJson(values);
            ed.putString("updates", json);

            // commit writes synchronously, so the stash is stored before this method returns.
            ed.commit();
            return;
        }

        di.setValues(values);

        long id = di.getId();
        if(id == -666)
        {
            id = mDbHF.insert("label", cv);
            di.setId(id);
            // Only a newly inserted entry raises the record count.
            mData.setRecordNo(mData.getRecordNo() + 1);

            for(String media : mediaList)
            {
                // String.split drops trailing empty strings, so the final "||" yields no empty
                // entry. Each entry splits into type, path and field id.
                String[] list = media.split("\\|\\|");
                for(String mediaTable : list)
                {
                    ContentValues cvMedia = new ContentValues();
                    cvMedia.put("media_type", mediaTable.split("\\|")[0]);
                    cvMedia.put("media_path", mediaTable.split("\\|")[1]);
                    cvMedia.put("label_id_fk", id);
                    cvMedia.put("media_label", mediaTable.split("\\|")[2]);

                    mDbHF.insert("media", cvMedia);
                }
            }
        }
        else
        {
            mDbHF.update("label", di.getId(), cv);

            for(String label : mediaLabel)
            {
                // The old media rows of each media field are deleted before the current set is
                // inserted, so repeated saves leave no duplicates.
                mDbHF.execSql("DELETE FROM media WHERE label_id_fk=" + String.valueOf(id) + " AND media_label=" + label);
            }

            for(String media : mediaList)
            {
                String[] list = media.split("\\|\\|");
                for(String mediaTable : list)
                {
                    ContentValues cvMedia = new ContentValues();
                    cvMedia.put("media_type", mediaTable.split("\\|")[0]);
                    cvMedia.put("media_path", mediaTable.split("\\|")[1]);
                    cvMedia.put("label_id_fk", id);
                    cvMedia.put("media_label", mediaTable.split("\\|")[2]);

                    mDbHF.insert("media", cvMedia);
                }
            }
        }

        mDataListAdapter.notifyDataSetChanged();

        if(mDataRowAdapter.getCount() > 0)
        {
            String query = "SELECT label_id, ";

            for (int cntr = 0; cntr < mTypeList.size(); cntr++)
            {
                // Selects every type, visible or not, in mTypeList order. Reading column cntr + 1
                // below relies on this order, with label_id at column 0.
                query += "label_value_" + String.valueOf(mTypes.get(mTypeList.get(cntr)).typeId + ",");
            }

            query = query.substring(0, query.lastIndexOf(","));

            query += " FROM label WHERE label_id=" + String.valueOf(di.getId());

            Cursor cursor = mDbHF.rawQuery(query);
            if (cursor.moveToNext())
            {
                List<String> values2 = new ArrayList<>();

                for (int cntr = 0; cntr < mTypeList.size(); cntr++)
                {
                    if (mTypes.get(mTypeList.get(cntr)).typeName.equals("Media"))
                    {
                        // Media values are rebuilt from the media table in the same
                        // "id|type|path||" form used for values above, so the refreshed row
                        // carries the stored media ids.
                        Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + cursor.getString(cursor.getColumnIndex("label_id")) + " AND media_label=" + String.valueOf(mTypes.get(mTypeList.get(cntr)).typeId));
                        String media = "";
                        while (mediaCursor.moveToNext())
                        {
                            media += mediaCursor.getString(mediaCursor.getColumnIndex("media_id")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_type")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_path")) + "||";
                        }

                        values2.add(media);
                    }
                    else
                    {
                        values2.add(cursor.getString(cntr + 1));
                    }
                }

                DataRow dr = new DataRow(di.getId(), values2);
                mDataRowAdapter.add(dr);
                // Re-selects the refreshed row by entry id after it has been re-added.
                mDataRowAdapter.setCheckedPosition(mDataRowAdapter.getItemPosition(id));
                mDataRowAdapter.notifyDataSetChanged();

            }
            cursor.close();

        }

        // At least one entry now exists, so the empty-database view is hidden.
        showEmptyDatabaseView(false, "");
        mData.setModified(new Date());
    }

    /**
     * With show set, the delete button removes btn. Hiding it restores mDeleteClickListener as its
     * click handler.
     */
    public void showDeleteAttachment(boolean show, ImageButton btn)
    {
        ImageButton buttonDelete = findViewById(R.id.buttonDelete);
        if(show)
        {

            buttonDelete.setVisibility(View.VISIBLE);
            buttonDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    deleteAttachment(btn);
                }
            });
        }
        else
        {
            buttonDelete.setVisibility(View.GONE);
            buttonDelete.setOnClickListener(mDeleteClickListener);
        }

    }

    private void deleteAttachment(ImageButton btn)
    {
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
        .create();

        alertDialog.setTitle("DELETE ATTACHMENT");
        alertDialog.setMessage("ARE YOU SURE YOU WANT TO DELETE SELECTED ATTACHMENT?");

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"YES", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String filePath = btn.getTag(R.string.MEDIA_PATH).toString();
                int mediaType = Integer.valueOf(btn.getTag(R.string.MEDIA_TYPE).toString());
                File file = new File(filePath);
                if(file.exists())
                {
                    file.delete();
                }

                // Images and videos also have a thumbnail file
                if(mediaType == 1 || mediaType == 3)
                {

                    String thumbFilePath = FunctionHelper.getThumbPath(filePath, String.valueOf(mediaType));
                    file = new File(thumbFilePath);
                    if(file.exists())
                    {
                        file.delete();
                    }
                }


                // The media row is deleted only if one with this id exists; the files above are
                // deleted either way.
                Cursor cursor = mDbHF.rawQuery("SELECT media_id FROM media WHERE media_id=" + btn.getTag(R.string.MEDIA_ID).toString());
                if(cursor.moveToNext())
                {
                    String query = "DELETE FROM media WHERE media_id=" + btn.getTag(R.string.MEDIA_ID).toString();
                    mDbHF.execSql(query);
                }

                Handler handler = new Handler();
                // The button is taken off its scroll layout 100 ms later on the thread that
                // created the Handler, and the delete button is hidden at the same time.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LinearLayout scrollLayout = (LinearLayout) (btn.getParent());
                        scrollLayout.removeView(btn);
                        ImageButton buttonDelete = findViewById(R.id.buttonDelete);
                        buttonDelete.setVisibility(View.GONE);
                    }
                }, 100);



            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"CANCEL", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        alertDialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface arg0)
            {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
            }
        });
        alertDialog.show();
    }

    /**
     * Shows text in the error holder at x, y within its parent. Empty text hides the holder and
     * sets no position.
     */
    private void showError(int x, int y, String text)
    {
        FrameLayout root = findViewById(R.id.errorHolder);
        if(text.isEmpty())
        {
            if(root.getVisibility() == View.VISIBLE)
            {
                root.setVisibility(View.GONE);
            }
            return;
        }

        TextView textView = (TextView) root.findViewById(R.id.textViewError);
        textView.setText(text);
        root.setX(x);
        root.setY(y);

        root.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Only request code 1 is handled. A single pick arrives in getData with no ClipData, and a
        // multiple pick arrives as ClipData, where each item is resolved separately.
        if (resultCode == RESULT_OK && requestCode == 1)
        {
            ClipData clipData = data.getClipData();
            if(clipData == null)
            {
                ClipData.Item item = new ClipData.Item(data.getData());

                new ResolveName().execute(item, 0);
                return;
            }

            for (int ctr = 0; ctr < clipData.getItemCount(); ctr++)
            {
                ClipData.Item item = clipData.getItemAt(ctr);

                new ResolveName().execute(item, 0);
            }
        }

    }


}
