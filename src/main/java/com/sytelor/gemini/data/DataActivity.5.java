package com.sytelor.gemini.data;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The data screen shows entries in a detail or list layout and supports adding, editing, deleting
 * and searching through one shared toolbar. Its state lives in mMainMode, mViewMode and the tags
 * of the toolbar views.
 */
public class DataActivity extends AppCompatActivity {

    /**
     * Search mode changes what butMain, butAdd and butEdit do through their tags.
     */
    int mMainMode = 1; // 1 = normal view, 2 = search view
    /**
     * Kept in step with which of view_detail and view_list is visible, and changed only by the
     * butChangeView click.
     */
    int mViewMode = 1; // 1 = detail, 2 = list
    private boolean mInitDetails = true;
    private List<Long> mTypeList;
    private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
    private Recorder mPlayer = null;
    private CustomListView lvData, lvDataRow; // lvDataRow represents ListView for Row View
    private DataAdapter mDataListAdapter = null;
    private DataRowAdapter mDataRowAdapter = null;
    /**
     * Set just before a switch to detail view that should not redraw the detail fields, and
     * cleared by that switch.
     */
    private boolean mNoFillIn = false;

    /**
     * Looks up every toolbar button and sets its default visibility, text, icon, tag and click
     * listener. Leaving search calls it again to bring the toolbar back to normal mode.
     */
    private void setupToolbar() {

        final ImageButton butMain = (ImageButton) findViewById(R.id.buttonMenu);
        final ImageButton butSearch = (ImageButton) findViewById(R.id.buttonSearch);
        final ImageButton butDelete = (ImageButton) findViewById(R.id.buttonDelete);
        final ImageButton butMoveUp = (ImageButton) findViewById(R.id.buttonMoveUp);
        final ImageButton butMoveDown = (ImageButton) findViewById(R.id.buttonMoveDown);
        final ImageButton butChangeView = (ImageButton) findViewById(R.id.buttonChangeView);
        final Button butEdit = (Button) findViewById(R.id.buttonEdit);
        final Button butAdd = (Button) findViewById(R.id.buttonSave);
        final Button butSave = (Button) findViewById(R.id.buttonAdd);

        butMain.setNextFocusForwardId(butSearch.getId());
        butSearch.setNextFocusForwardId(butDelete.getId());
        butDelete.setNextFocusForwardId(butChangeView.getId());
        butChangeView.setNextFocusForwardId(butEdit.getId());
        butEdit.setNextFocusForwardId(butAdd.getId());
        butAdd.setNextFocusForwardId(R.id.listViewFirst);

        // Remove Focus
        butMain.setFocusable(false);
        // With focus removed from the toolbar buttons, D-pad navigation stays on the lists and
        // fields.
        butMain.setFocusableInTouchMode(false);

        butSearch.setFocusable(false);
        butSearch.setFocusableInTouchMode(false);

        butMoveUp.setFocusable(false);
        butMoveUp.setFocusableInTouchMode(false);

        butMoveDown.setFocusable(false);
        butMoveDown.setFocusableInTouchMode(false);

        butChangeView.setFocusable(false);
        butChangeView.setFocusableInTouchMode(false);

        butEdit.setFocusable(false);
        butEdit.setFocusableInTouchMode(false);

        butAdd.setFocusable(false);
        butAdd.setFocusableInTouchMode(false);

        butSave.setFocusable(false);
        butSave.setFocusableInTouchMode(false);

        // The search button's tag holds the current where clause, and "" means no filter.
        // populateData receives this tag when the view is switched, and rerunning setupToolbar
        // here is what clears a previous search.
        butSearch.setTag("");

        butMain.setVisibility(View.VISIBLE);

        butMain.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_return, DataActivity.this));


        // butMain's tag selects what its click does. 0 leaves the screen through goBack(). 1 ends
        // an add or edit by asking whether to discard or save. 2 leaves search mode and rebuilds
        // the toolbar. The tags are Integers and are compared through toString(), so only the
        // values 0, 1 and 2 are handled.
        butMain.setTag(0);
        butMain.setOnClickListener(null);
        butMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (v.getTag().toString().equals("0")) {
                    goBack();
                } else if (v.getTag().toString().equals("1")) {

                    butDelete.setOnClickListener(mDeleteClickListener);

                    final RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }

                    butMain.setTag(0);


                    // Title colours are reset and the per-field icons (id 6666666 + position)
                    // cleared before the prompt. This happens whichever choice is made.
                    TypedValue typedValue = new TypedValue();
                    int h = 0; // Used to correct view ids when hidden fields occur
                    // Only visible types get a field in the detail layout, so the loop counter is
                    // shifted back by the number of hidden types already skipped. With types
                    // [visible, hidden, visible], a = 2 and h = 1 give index 1. That addresses
                    // title view id 2 and icon view id 6666666 + 2.
                    for (int a = 0; a < mTypeList.size(); a++) {
                        final FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));
                        // Skip hidden types
                        if (!ts.typeVisible) {
                            h++;
                            continue;
                        }
                        int index = a - h;

                        // Make Title Dark
                        getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
                        ((TextView) rl.findViewById(index + 1)).setTextColor(typedValue.data);
                        ((ImageView) rl.findViewById(6666666 + index + 1)).setImageDrawable(null);
                    }

                    final AlertDialog alertDelete = new AlertDialog.Builder(DataActivity.this).create();
                    alertDelete.setTitle("WARNING");
                    // The dialog cannot be dismissed with back or an outside touch. One of the two
                    // buttons always runs, so the toolbar is always taken out of add or edit mode.
                    alertDelete.setCancelable(false);
                    alertDelete.setMessage("ARE YOU SURE YOU WANT TO DISCARD THIS ENTRY?");
                    alertDelete.setButton(DialogInterface.BUTTON_POSITIVE, "DISCARD", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // We are adding new entry
                            if (butAdd.getTag().toString().equals("1")) {

                                // Remove dummy Data Item
                                DataItem di = mDataListAdapter.getItem(mDataListAdapter.getItemPosition(-666L));
                                // -666L is the id the placeholder entry was added under when Add
                                // was pressed. It is looked up by that id because its position may
                                // have changed.
                                mDataListAdapter.remove(di);

                                butAdd.setTag(0);

                                butEdit.setVisibility(View.VISIBLE);
                                butAdd.setVisibility(View.VISIBLE);
                                butSave.setVisibility(View.GONE);
                                butSearch.setVisibility(View.VISIBLE);
                                butChangeView.setVisibility(View.VISIBLE);
                                butDelete.setVisibility(View.VISIBLE);

                                butAdd.setText("Add Entry");


                                // Both adapters are unchecked first. The first item is then
                                // checked only if one exists, so an empty list ends with no
                                // selection.
                                mDataListAdapter.setCheckedPosition(-1);
                                mDataRowAdapter.setCheckedPosition(-1);

                                butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);
                                butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                                // Reset to List Mode if not
                                if (butChangeView.getTag() != null) {
                                    // The list view is restored only if this screen had switched
                                    // away from it. Clearing the tag stops a later add or edit
                                    // from switching again without cause.
                                    if (mViewMode == 1) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                // Select the first item
                                if (mDataRowAdapter.getCount() > 0) {
                                    mDataRowAdapter.setCheckedPosition(0);
                                    mDataRowAdapter.notifyDataSetChanged();
                                }

                                if (mDataListAdapter.getCount() > 0) {
                                    mDataListAdapter.setCheckedPosition(0);
                                    mDataListAdapter.notifyDataSetChanged();
                                }

                                butAdd.setNextFocusForwardId(R.id.listViewFirst);

                            } else if (butEdit.getTag().toString().equals("1")) {

                                butEdit.setTag(0);

                                butEdit.setVisibility(View.VISIBLE);
                                // In search mode the Add button stays hidden after an edit is
                                // discarded.
                                if (mMainMode == 2) {
                                    butAdd.setVisibility(View.GONE);
                                } else {
                                    butAdd.setVisibility(View.VISIBLE);
                                }
                                butSave.setVisibility(View.GONE);
                                butSearch.setVisibility(View.VISIBLE);
                                butChangeView.setVisibility(View.VISIBLE);
                                butDelete.setVisibility(View.VISIBLE);

                                butEdit.setText("Edit Entry");
                                butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);
                                butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                                // Reset to List Mode if not
                                if (butChangeView.getTag() != null) {
                                    if (mViewMode == 1) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                butEdit.setNextFocusForwardId(butAdd.getId());
                            }

                            // The detail view is redrawn from stored data, so values typed during
                            // the discarded edit are dropped.
                            fillInData(false);

                            // Show No Data text in list view
                            if (mDataListAdapter.getCount() == 0) {
                                showEmptyDatabaseView(true, "");
                            }

                            butMain.setNextFocusForwardId(butSearch.getId());
                        }
                    });

                    alertDelete.setButton(DialogInterface.BUTTON_NEGATIVE, "SAVE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // We are adding new entry
                            if (butAdd.getTag().toString().equals("1")) {

                                butAdd.setTag(0);

                                butEdit.setVisibility(View.VISIBLE);
                                butAdd.setVisibility(View.VISIBLE);
                                butSave.setVisibility(View.GONE);
                                butSearch.setVisibility(View.VISIBLE);
                                butChangeView.setVisibility(View.VISIBLE);
                                butDelete.setVisibility(View.VISIBLE);

                                butAdd.setText("Add Entry");

                                butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);
                                butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                                // Reset to List Mode if not
                                if (butChangeView.getTag() != null) {
                                    if (mViewMode == 1) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                butAdd.setNextFocusForwardId(R.id.listViewFirst);

                            } else if (butEdit.getTag().toString().equals("1")) {

                                butEdit.setTag(0);

                                butEdit.setVisibility(View.VISIBLE);
                                butAdd.setVisibility(View.VISIBLE);
                                butSave.setVisibility(View.GONE);
                                butSearch.setVisibility(View.VISIBLE);
                                butChangeView.setVisibility(View.VISIBLE);
                                butDelete.setVisibility(View.VISIBLE);

                                butEdit.setText("Edit Entry");
                                butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);
                                butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                                // Reset to List Mode if not
                                if (butChangeView.getTag() != null) {
                                    if (mViewMode == 1) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                butEdit.setNextFocusForwardId(butAdd.getId());
                            }

                            // The toolbar is reset before saveEntry runs, and fillInData runs only
                            // after saveEntry returns.
                            saveEntry(false);

                            fillInData(false);

                            butMain.setNextFocusForwardId(butSearch.getId());

                            lvData.requestFocus();
                        }
                    });

                    // Dialog buttons exist only once the dialog is shown, so getButton() is called
                    // inside the show listener rather than before show().
                    alertDelete.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface arg0) {
                            alertDelete.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                            alertDelete.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                        }
                    });
                    alertDelete.show();

                    // AlertDialog.show() does not block. The saved item click listener is
                    // therefore put back on lvData as soon as the dialog appears, before either
                    // dialog button is chosen.
                    lvData.setOnItemClickListener((AdapterView.OnItemClickListener) lvData.getTag());
                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                } else if (v.getTag().toString().equals("2")) {

                    // Leaving search resets both adapters, reloads all data with an empty clause,
                    // and then calls setupToolbar() again. That reassigns every listener, tag,
                    // label and icon to the normal-mode defaults.
                    butAdd.setTag(0);
                    butMain.setTag(0);

                    // Hide the empty database view
                    showEmptyDatabaseView(false, "");

                    // The search header layout is hidden here and by setupToolbar() below, since
                    // both read mMainMode 1.
                    mMainMode = 1; // Set to normal mode 1

                    LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutSearchHeader);
                    ll.setVisibility(View.GONE);

                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                    // Clear the RowAdapter
                    mDataRowAdapter.clear();

                    // Clear the DataAdapter
                    mDataListAdapter.clear();

                    // Then fillin the data accordingly
                    populateData("");

                    // Setup the visibility of the toolbar buttons
                    setupToolbar();

                }


            }
        });


        // Delete Button

        butSearch.setVisibility(View.VISIBLE);
        butDelete.setVisibility(View.VISIBLE);

        butDelete.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.delete, getTheme()));

        butDelete.setOnClickListener(null);
        butDelete.setOnClickListener(mDeleteClickListener);

        butMoveUp.setVisibility(View.GONE);
        butMoveDown.setVisibility(View.GONE);

        // Change View Button - From Grid to List View
        butChangeView.setVisibility(View.VISIBLE);

        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutSearchHeader);

        // List view
        if (mMainMode == 1) {
            ll.setVisibility(View.GONE);

        } else {
            ll.setVisibility(View.VISIBLE);
        }

        final LinearLayout llSh = ll;

        butSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Begin Search

                if (mViewMode == 2) {
                    // The search form is placed inside layoutInsert, which is part of the detail
                    // view, so list mode is switched off first.
                    butChangeView.performClick(); // Switch to detail view
                }

                showEmptyDatabaseView(false, "");

                // Enter Search Mode 2

                butAdd.setTag(2);
                butMain.setTag(2);

                butEdit.setVisibility(View.GONE);
                butAdd.setVisibility(View.VISIBLE);
                butSave.setVisibility(View.GONE);

                butChangeView.setVisibility(View.GONE);
                butDelete.setVisibility(View.GONE);

                butAdd.setText("Search");
                butAdd.setCompoundDrawables(null, null, FunctionHelper.fitButtonIcon(R.attr.right, DataActivity.this), null);


                mMainMode = 2; // Set to search mode 2

                llSh.setVisibility(View.VISIBLE);

                TextView t = (TextView) llSh.findViewById(R.id.textViewSearchTitle);

                t.setText("Data Search");

                t = (TextView) llSh.findViewById(R.id.textViewSearchSubTitle);
                t.setText("Setup up search parameters");
                t.setVisibility(View.VISIBLE);


                // Setup search view

                ViewGroup layoutInsert = (ViewGroup) findViewById(R.id.layoutInsert);
                // hide construct view
                RelativeLayout rv = (RelativeLayout) layoutInsert.findViewById(R.id.relativeLayoutDetail);
                // The entry detail layout is hidden while the search form occupies layoutInsert.
                // Add makes it visible again.
                rv.setVisibility(View.GONE);

                // The search form is inflated once and kept under id 77777. Later searches only
                // make it visible again, so the form keeps the label and query chosen last time.
                View vi = layoutInsert.findViewById(77777);
                boolean setupLayout = false;
                if (vi == null) {
                    vi = getLayoutInflater().inflate(R.layout.search_main, null);
                    vi.setId(77777);
                    layoutInsert.addView(vi);

                    // Set background color
                    layoutInsert.setBackgroundColor(getResources().getColor(R.color.colorBodyBackground, getTheme()));

                    setupLayout = true;
                } else {
                    vi.setVisibility(View.VISIBLE);
                }

                final LinearLayout linearFirst = (LinearLayout) vi.findViewById(R.id.layoutFirst);
                final LinearLayout linearSecond = (LinearLayout) vi.findViewById(R.id.layoutSecond);
                final LinearLayout llInsert = (LinearLayout) vi.findViewById(R.id.layoutThird);
                llInsert.setFocusable(true);
                llInsert.setFocusableInTouchMode(true);


                // Indicator icons follow the focus of the query input
                llInsert.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        ImageView iv = (ImageView) llInsert.findViewById(777);
                        // The right indicator view with id 777 may not be present, depending on
                        // what setupSearch placed in the query row. Without it, nothing is
                        // updated.
                        if (iv == null) return;
                        if (hasFocus) {
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                        } else {
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, DataActivity.this));
                        }

                        // Tag "1" on the query row marks a date query and shows the calendar icon.
                        // Any other non-null tag shows the keypad icon.
                        if (llInsert.getTag() != null) {
                            ImageView indicator = (ImageView) llInsert.findViewById(R.id.imageViewIcon);

                            // Date
                            if (llInsert.getTag().toString().equals("1")) {
                                if (hasFocus) {
                                    indicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
                                } else {
                                    indicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
                                }
                            } else {
                                if (hasFocus) {
                                    indicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.keypad_active, DataActivity.this));
                                } else {
                                    indicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.keypad, DataActivity.this));
                                }
                            }
                        }

                    }
                });


                lvData.setNextFocusForwardId(linearFirst.getId());
                lvData.setNextFocusRightId(linearFirst.getId());

                // Clear data since we will repopulate
                mDataListAdapter.clear();

                // Label title textview
                final TextView textViewLabelTitle = (TextView) vi.findViewById(R.id.textViewLabelTitle);
                // Defaults are applied only when the form was just inflated. Reopening search
                // keeps the label and query tags left from the previous search.
                if (setupLayout) {
                    textViewLabelTitle.setText("All Labels");
                    textViewLabelTitle.setTag(R.string.POSITION, -1);
                    textViewLabelTitle.setTag(R.string.RECORD_ID, -1);
                }


                // Query textview
                final TextView textViewSearchQueryBy = (TextView) vi.findViewById(R.id.textViewSearchQueryBy);
                if (setupLayout) {
                    textViewSearchQueryBy.setText("Contains Text");
                    // The query tag stores an enum ordinal, and contains is ordinal 0 of
                    // SearchString. It is the default for All Labels.
                    textViewSearchQueryBy.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                    setupSearch(textViewSearchQueryBy, llInsert, null, -1, true, linearSecond);
                }


                // Assign clicks to triggers for label (left,right)
                final ImageView ivLeftLabel = (ImageView) vi.findViewById(R.id.imageViewLeftLabel);
                ivLeftLabel.setTag(textViewLabelTitle.getTag(R.string.POSITION));
                ivLeftLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // POSITION -1 means "All Labels", and 0 to size-1 index mTypeList. Going
                        // left from 0 lands on All Labels, and going left from All Labels wraps to
                        // the last type. With 3 types the left sequence is -1, 2, 1, 0, -1.
                        int pos = Integer.valueOf(textViewLabelTitle.getTag(R.string.POSITION).toString()) - 1;

                        if (pos < 0) {

                            if (pos == -1) {
                                textViewLabelTitle.setText("All Labels");
                                textViewLabelTitle.setTag(R.string.POSITION, -1);
                                textViewLabelTitle.setTag(R.string.RECORD_ID, -1);
                                setupSearch(textViewSearchQueryBy, llInsert, null, -1, true, linearSecond);
                                return;
                            }

                            // The wrap uses mTypes.size(), so hidden types are part of the cycle
                            // here, unlike in the detail layout.
                            if (pos == -2) {
                                pos = mTypes.size() - 1; // Cycle to the last label
                            }
                        }

                        FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(pos));
                        textViewLabelTitle.setText(ts.typeTitle);
                        textViewLabelTitle.setTag(R.string.POSITION, pos);
                        textViewLabelTitle.setTag(R.string.RECORD_ID, ts.typeId);

                        setupSearch(textViewSearchQueryBy, llInsert, ts, -1, true, linearSecond);
                    }
                });

                final ImageView ivRightLabel = (ImageView) vi.findViewById(R.id.imageViewRightLabel);
                ivRightLabel.setTag(textViewLabelTitle.getTag(R.string.POSITION));
                ivRightLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Going right past the last type returns to All Labels (-1), which
                        // completes the cycle in the other direction.
                        int pos = Integer.valueOf(textViewLabelTitle.getTag(R.string.POSITION).toString()) + 1;

                        if (pos > mTypes.size() - 1) {
                            textViewLabelTitle.setText("All Labels");
                            textViewLabelTitle.setTag(R.string.POSITION, -1);
                            textViewLabelTitle.setTag(R.string.RECORD_ID, -1);
                            setupSearch(textViewSearchQueryBy, llInsert, null, -1, true, linearSecond);
                            return;
                        }

                        FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(pos));
                        textViewLabelTitle.setText(ts.typeTitle);
                        textViewLabelTitle.setTag(R.string.POSITION, pos);
                        textViewLabelTitle.setTag(R.string.RECORD_ID, ts.typeId);

                        setupSearch(textViewSearchQueryBy, llInsert, ts, -1, true, linearSecond);
                    }
                });


                final ImageView ivLeftQuery = (ImageView) vi.findViewById(R.id.imageViewLeftQuery);
                ivLeftQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The query arrows keep the current label. They pass the current query tag
                        // and a direction (false = left, true = right), and setupSearch picks the
                        // next query mode from that.
                        int position = Integer.valueOf(textViewLabelTitle.getTag(R.string.POSITION).toString());
                        if (position == -1) {
                            setupSearch(textViewSearchQueryBy, llInsert, null, Integer.valueOf(textViewSearchQueryBy.getTag().toString()), false, linearSecond);
                        } else {
                            FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(position));
                            setupSearch(textViewSearchQueryBy, llInsert, ts, Integer.valueOf(textViewSearchQueryBy.getTag().toString()), false, linearSecond);
                        }
                    }
                });

                final ImageView ivRightQuery = (ImageView) vi.findViewById(R.id.imageViewRightQuery);
                ivRightQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.valueOf(textViewLabelTitle.getTag(R.string.POSITION).toString());
                        if (position == -1) {
                            setupSearch(textViewSearchQueryBy, llInsert, null, Integer.valueOf(textViewSearchQueryBy.getTag().toString()), true, linearSecond);
                        } else {
                            FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(position));
                            setupSearch(textViewSearchQueryBy, llInsert, ts, Integer.valueOf(textViewSearchQueryBy.getTag().toString()), true, linearSecond);
                        }


                    }
                });

                // Left options
                linearFirst.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ivLeftLabel.setSelected(true);
                            ivRightLabel.setSelected(true);
                        } else {
                            ivLeftLabel.setSelected(false);
                            ivRightLabel.setSelected(false);
                        }
                    }
                });

                linearFirst.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down D-pad left and right are taken to cycle the options. Other
                        // key-down events return false so normal focus movement still works.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {

                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    ivRightLabel.performClick();
                                    return true;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    ivLeftLabel.performClick();
                                    return true;
                                default:
                                    return false;
                            }
                        }

                        // Every event that is not a key-down is consumed, including key-up for
                        // keys this listener does not handle.
                        return true;
                    }
                });


                // Right options
                linearSecond.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ivLeftQuery.setSelected(true);
                            ivRightQuery.setSelected(true);
                        } else {
                            ivLeftQuery.setSelected(false);
                            ivRightQuery.setSelected(false);
                        }
                    }
                });

                linearSecond.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {

                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    ivRightQuery.performClick();
                                    return true;
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    ivLeftQuery.performClick();
                                    return true;
                                default:
                                    return false;
                            }


                        }

                        return true;
                    }
                });

                // Focus starts on the label selector so D-pad left and right cycle labels right
                // away.
                linearFirst.requestFocusFromTouch();
            }
        });


        // EDIT LINEAR LAYOUT

        butEdit.setVisibility(View.VISIBLE);
        butAdd.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.GONE);

        butEdit.setText("Edit Entry");
        butAdd.setText("Add Entry");
        butSave.setText("New Database");

        butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, this), null, null, null);
        butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, this), null, null, null);

        // Add Click
        butAdd.setOnClickListener(null);
        // butAdd's tag drives its click. 0 starts a new entry, 1 saves that entry, and 2 runs the
        // search built from the search form. Every path that finishes an add or a search must set
        // it back to 0, or the next click takes the wrong branch.
        butAdd.setTag(0);
        butAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);


                // Add mode
                if (v.getTag().toString().equals("0")) {

                    if (mViewMode == 2) {
                        butChangeView.performClick(); // Switch to detail view
                        // A tag on butChangeView records that add or edit forced a switch from
                        // list to detail. When the add or edit ends, that tag is what switches
                        // back to list.
                        butChangeView.setTag(mViewMode);
                    }


                    rl.setVisibility(View.VISIBLE);

                    LinearLayout linearLayoutInsert = (LinearLayout) findViewById(R.id.layoutInsert);
                    linearLayoutInsert.setGravity(Gravity.NO_GRAVITY);

                    // Remove No Entries sign since we will add the entry
                    if (findViewById(R.id.blankBase) != null) {
                        findViewById(R.id.blankBase).setVisibility(View.GONE);
                    }

                    butAdd.setTag(1);
                    butMain.setTag(1);

                    butEdit.setVisibility(View.GONE);
                    butAdd.setVisibility(View.VISIBLE);
                    butSave.setVisibility(View.GONE);

                    butSearch.setVisibility(View.GONE);
                    butChangeView.setVisibility(View.GONE);
                    butDelete.setVisibility(View.GONE);

                    butAdd.setText("Save Entry");


                    // Add a dummy record, and toggle
                    List<String> array = new ArrayList<>();

                    for (int a = 0; a < mTypeList.size(); a++) {
                        final FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));

                        // Skip hidden types
                        if (!ts.typeVisible) {
                            continue;
                        }

                        // One default value is added per visible type, in mTypeList order, so the
                        // list lines up with the visible fields. A type name not among these six
                        // adds nothing, and every later value moves one place left. Date defaults
                        // to the current time in milliseconds, the same unit the date search
                        // compares against.
                        switch (ts.typeName) {
                            case "Text / Memo":
                                array.add("New Entry");
                                break;
                            case "Star Rating":
                                array.add(String.valueOf("0"));
                                break;
                            case "Media":
                                array.add("||");
                                break;
                            case "Option Set":
                                array.add("New Entry");
                                break;
                            case "Number":
                                array.add("New Entry");
                                break;
                            case "Date":
                                array.add(String.valueOf(new Date().getTime()));
                                break;
                        }

                    }

                    // The placeholder uses id -666L so that Discard can later find and remove it
                    // from mDataListAdapter.
                    DataItem d = new DataItem(-666L, array);

                    mDataListAdapter.add(d);
                    mDataListAdapter.notifyDataSetInvalidated();
                    // The checked position is looked up after the add and notify, so it points at
                    // wherever the adapter placed the new item.
                    mDataListAdapter.setCheckedPosition(mDataListAdapter.getItemPosition(-666L)); // Point to newly added entry


                    // Build the detail view for the new entry
                    construct(null, true);

                    butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.save, DataActivity.this), null, null, null);
                    butMain.setNextFocusForwardId(butAdd.getId());
                    butAdd.setNextFocusForwardId(666666);


                    // Disable list item clicks while editing
                    lvData.setTag(lvData.getOnItemClickListener()); // Save On Click Listener to tag
                    // While editing, list item clicks are turned off and the listener is parked in
                    // lvData's tag. Every path that ends the edit puts it back from there.
                    lvData.setOnItemClickListener(null);
                    lvData.setNextFocusForwardId(666666);


                    // Get all active views and set them into edit mode
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }


                } else if (v.getTag().toString().equals("1")) { // Save Entry


                    // Same index shift as when leaving an add, since the title and icon ids count
                    // only visible fields.
                    TypedValue typedValue = new TypedValue();
                    int h = 0; // Used to correct view ids when hidden fields occur
                    for (int a = 0; a < mTypeList.size(); a++) {
                        final FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));
                        // Skip hidden types
                        if (!ts.typeVisible) {
                            h++;
                            continue;
                        }
                        int index = a - h;

                        // Make Title Dark
                        getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
                        ((TextView) rl.findViewById(index + 1)).setTextColor(typedValue.data);
                        ((ImageView) rl.findViewById(6666666 + index + 1)).setImageDrawable(null);
                    }


                    butDelete.setOnClickListener(mDeleteClickListener);


                    butAdd.setTag(0);
                    butMain.setTag(0);

                    saveEntry(false);


                    butEdit.setVisibility(View.VISIBLE);
                    butAdd.setVisibility(View.VISIBLE);
                    butSave.setVisibility(View.GONE);

                    butSearch.setVisibility(View.VISIBLE);
                    butChangeView.setVisibility(View.VISIBLE);
                    butDelete.setVisibility(View.VISIBLE);

                    butAdd.setText("Add Entry");
                    fillInData(false);
                    butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);

                    // Reset to List Mode if not
                    if (butChangeView.getTag() != null) {
                        if (mViewMode == 1) {
                            butChangeView.performClick(); // Activate list view
                            butChangeView.setTag(null);
                        }
                    }

                    butMain.setNextFocusForwardId(butSearch.getId());

                    butAdd.setNextFocusForwardId(R.id.listViewFirst);

                    lvData.setOnItemClickListener((AdapterView.OnItemClickListener) lvData.getTag()); // Restore On Click Listener from tag
                    lvData.setNextFocusForwardId(R.id.buttonMenu);


                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }

                    lvData.requestFocus();

                } else if (v.getTag().toString().equals("2")) { // Perform Search


                    ViewGroup layoutInsert = (ViewGroup) findViewById(R.id.layoutInsert);

                    // Get Label id
                    TextView tvLabel = (TextView) layoutInsert.findViewById(R.id.textViewLabelTitle);

                    // Get Query Type
                    TextView tvQueryBy = (TextView) layoutInsert.findViewById(R.id.textViewSearchQueryBy);

                    // The select list names every type, hidden ones too. With type ids 3 and 5
                    // this gives "SELECT label_id, label_value_3,label_value_5 FROM label WHERE ".
                    // The last comma is dropped before FROM is appended, so mTypeList must not be
                    // empty.
                    String whereClause = "SELECT label_id, ";

                    // Add all type ids to get
                    long id = 0;
                    for (int a = 0; a < mTypeList.size(); a++) {
                        FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));

                        id = ts.typeId;
                        whereClause += "label_value_" + String.valueOf(id) + ",";
                    }

                    // remove , after last id
                    whereClause = whereClause.substring(0, whereClause.lastIndexOf(","));

                    // Continue query
                    whereClause += " FROM label WHERE ";

                    // When searching all labels
                    if (Integer.valueOf(tvLabel.getTag(R.string.RECORD_ID).toString()) == -1) {
                        // Searching all labels ORs one condition per type over every column,
                        // including date, rating and media columns, each compared as text.
                        for (Long keyId : mTypeList) {

                            FunctionHelper.TypeStruct ts = mTypes.get(keyId);

                            EditText et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                            String val = et.getText().toString().toUpperCase();

                            // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                            val = DatabaseUtils.sqlEscapeString(val);
                            // sqlEscapeString doubles inner quotes and wraps the value in single
                            // quotes. Only the wrapping quotes are stripped, so the value can sit
                            // inside a LIKE pattern. O'NEIL becomes 'O''NEIL', then O''NEIL.
                            val = val.substring(1, val.length() - 1);

                            // Add criteria for all columns
                            if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchString.SEARCH_STRING_CONTAINS.ordinal()) {
                                // Both the column and the upper-cased input go through UPPER, so
                                // matching ignores case. Contains wraps the value in % on both
                                // sides. Exact uses LIKE with no wildcards, so a % or _ typed by
                                // the user still acts as a wildcard.
                                whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '%" + val + "%' OR ";
                            } else { // Exact Match
                                whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '" + val + "' OR ";
                            }
                        }

                        // remove trailing OR
                        whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                    } else { // When searching single label, we search differently

                        // RECORD_ID holds the typeId of the chosen label, which is the key into
                        // mTypes. It is not the position in mTypeList.
                        FunctionHelper.TypeStruct ts = mTypes.get(Long.valueOf(tvLabel.getTag(R.string.RECORD_ID).toString()));
                        // Add criteria
                        switch (ts.typeName) {
                            // The query is compared with the rating cast to an integer. The query
                            // tag is not checked here, so every mode is treated as an exact match.
                            case "Star Rating":
                                EditText et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                                String val = et.getText().toString().toUpperCase();

                                // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                                val = DatabaseUtils.sqlEscapeString(val);
                                val = val.substring(1, val.length() - 1);

                                // Add criteria
                                whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) ='" + val + "'"; // SEARCH_STRING_CONTAINS not accounted here
                                break;
                            case "Number":
                                // Add criteria
                                if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchNumber.SEARCH_NUMBER_RANGE.ordinal()) {
                                    EditText et1 = (EditText) layoutInsert.findViewById(R.id.editTextQueryFrom);
                                    EditText et2 = (EditText) layoutInsert.findViewById(R.id.editTextQueryTo);

                                    // Either bound may be left empty. A lower bound alone gives
                                    // >=, an upper bound alone gives <=, and both are joined with
                                    // AND.
                                    if (!et1.getText().toString().isEmpty()) {
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + DatabaseUtils.sqlEscapeString(et1.getText().toString());
                                    }

                                    if (!et2.getText().toString().isEmpty()) {
                                        if (!et1.getText().toString().isEmpty())
                                            whereClause += " AND ";
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + DatabaseUtils.sqlEscapeString(et2.getText().toString());
                                    }

                                } else {
                                    et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                                    val = et.getText().toString().toUpperCase();

                                    // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                                    val = DatabaseUtils.sqlEscapeString(val);
                                    val = val.substring(1, val.length() - 1);

                                    // Add criteria
                                    if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchNumber.SEARCH_NUMBER_CONTAINS.ordinal()) {
                                        // Number contains and exact compare the raw column text
                                        // with no UPPER, unlike the text searches.
                                        whereClause += "label_value_" + String.valueOf(ts.typeId) + " LIKE '%" + val + "%' OR ";
                                    } else { // Exact Match
                                        whereClause += "label_value_" + String.valueOf(ts.typeId) + " LIKE '" + val + "' OR ";
                                    }

                                    // remove trailing OR
                                    whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                                }
                                break;
                            case "Text / Memo":
                                et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                                val = et.getText().toString().toUpperCase();

                                // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                                val = DatabaseUtils.sqlEscapeString(val);
                                val = val.substring(1, val.length() - 1);

                                // Add criteria
                                if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchString.SEARCH_STRING_CONTAINS.ordinal()) {
                                    whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '%" + val + "%' OR ";
                                } else { // Exact Match
                                    whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '" + val + "' OR ";
                                }

                                // remove trailing OR
                                whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                                break;
                            case "Media":
                                // A media column is cast to an integer. Contains keeps rows where
                                // it is above 0, and the other mode keeps rows where it is 0. A
                                // new entry's "||" casts to 0, so it counts as having no media.
                                if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal()) {
                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) > 0";
                                } else {
                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) = 0";
                                }

                                break;
                            case "Option Set":
                                // The option set search view is found by id 77776. Each
                                // highlighted option adds an exact, case-sensitive match on the
                                // option text, and the matches are ORed together.
                                RelativeLayout rlOptions = (RelativeLayout) layoutInsert.findViewById(77776);
                                // Iterate all textview options
                                for (int a = 0; a < rlOptions.getChildCount(); a++) {
                                    if (rlOptions.getChildAt(a) instanceof TextView) {

                                        TextView tv = (TextView) rlOptions.getChildAt(a);

                                        // Options that are highlighted are searched
                                        if (tv.isSelected()) {
                                            val = tv.getText().toString();
                                            // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                                            val = DatabaseUtils.sqlEscapeString(val);
                                            val = val.substring(1, val.length() - 1);
                                            whereClause += "label_value_" + String.valueOf(ts.typeId) + "='" + val + "' OR ";
                                        }
                                    }
                                }

                                // remove trailing OR
                                if (whereClause.contains("OR")) {
                                    // If no option is highlighted, no OR is added, and the check
                                    // leaves the clause as it is.
                                    whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                                }

                                break;
                            case "Date":

                                SimpleDateFormat time;
                                String format = FunctionHelper.getDateFormat();
                                String dateTimeFormat = "MMM dd yyyy";
                                // The base pattern is picked from FunctionHelper.getDateFormat():
                                // day first when it starts with "d", month first otherwise. The
                                // type filter then extends or replaces it. For example, day-first
                                // with filter 0 on a 24-hour device gives "dd MMM yyyy HH mm".
                                if (format.toLowerCase().startsWith("d")) {
                                    dateTimeFormat = "dd MMM yyyy";
                                }

                                try {
                                    // Filter 0 is full date and time, 2 is time only, and 1 keeps
                                    // the date-only base pattern. A filter that is not a number
                                    // falls to the catch and gets the full date and time pattern.
                                    if (Integer.valueOf(ts.typeFilter) == 0) {
                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {
                                            dateTimeFormat += " HH mm";
                                        } else {
                                            dateTimeFormat += " hh mm aa";
                                        }
                                    } else if (Integer.valueOf(ts.typeFilter) == 2) {
                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {
                                            dateTimeFormat = "HH mm";
                                        } else {
                                            dateTimeFormat = "hh mm aa";
                                        }
                                    }
                                } catch (NumberFormatException e) {
                                    if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {
                                        dateTimeFormat += " HH mm";
                                    } else {
                                        dateTimeFormat += " hh mm aa";
                                    }
                                }



                                // Add criteria
                                if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchDate.SEARCH_DATE_RANGE.ordinal()) {
                                    // DAY, MONTH, YEAR

                                    MultiEditText day1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextDayFrom);
                                    MultiEditText month1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextMonthFrom);
                                    MultiEditText year1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextYearFrom);

                                    MultiEditText day2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextDayTo);
                                    MultiEditText month2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextMonthTo);
                                    MultiEditText year2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextYearTo);

                                    // Reset a filter that is not a number to full date and time
                                    try {
                                        // A non-numeric filter is written back as "0" into the
                                        // TypeStruct held in mTypes. Every later read of this type
                                        // therefore sees full date and time, not only this search.
                                        Integer.valueOf(ts.typeFilter);
                                    }
                                    catch(NumberFormatException e) { ts.typeFilter = String.valueOf(0); }
                                    String date1 = "", date2 = "";

                                    // Full Date
                                    if (Integer.valueOf(ts.typeFilter) == 0) {


                                        // The from and to strings are built in the same order as
                                        // the chosen pattern: day, month, year, hour, minute, and
                                        // on 12-hour devices also the AM/PM field. Single-digit
                                        // month, hour and minute values get a leading zero. Hour 7
                                        // and minute 9 append " 07 09".
                                        String time_1 = null;
                                        String time_2 = null;
                                        if (month1.getText().toString().length() == 1)
                                            time_1 = day1.getText().toString() + " 0" + month1.getText().toString() + " " + year1.getText().toString();
                                        else
                                            time_1 = day1.getText().toString() + " " + month1.getText().toString() + " " + year1.getText().toString();

                                        if (month2.getText().toString().length() == 1)
                                            time_2 = day2.getText().toString() + " 0" + month2.getText().toString() + " " + year2.getText().toString();
                                        else
                                            time_2 = day2.getText().toString() + " " + month2.getText().toString() + " " + year2.getText().toString();


                                        MultiEditText hour1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextHourFrom);
                                        MultiEditText minute1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextMinuteFrom);
                                        MultiEditText ap1 = (MultiEditText) layoutInsert.findViewById(R.id.editTextAmPmFrom);

                                        MultiEditText hour2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextHourTo);
                                        MultiEditText minute2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextMinuteTo);
                                        MultiEditText ap2 = (MultiEditText) layoutInsert.findViewById(R.id.editTextAmPmTo);



                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {

                                            if (hour1.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + hour1.getText().toString();
                                            else
                                                time_1 = time_1 + " " + hour1.getText().toString();


                                            if (minute1.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + minute1.getText().toString();
                                            else
                                                time_1 = time_1 + " " + minute1.getText().toString();


                                            if (hour2.getText().toString().length() == 1)
                                                time_2 = time_2 + " 0" + hour2.getText().toString();
                                            else
                                                time_2 = time_2 + " " + hour2.getText().toString();


                                            if (minute2.getText().toString().length() == 1)
                                                time_2 = time_2 + " 0" + minute2.getText().toString();
                                            else
                                                time_2 = time_2 + " " + minute2.getText().toString();


                                            date1 = time_1;
                                            date2 = time_2;

                                        } else {

                                            if (hour1.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + hour1.getText().toString();
                                            else
                                                time_1 = time_1 + " " + hour1.getText().toString();


                                            if (minute1.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + minute1.getText().toString();
                                            else
                                                time_1 = time_1 + " " + minute1.getText().toString();


                                            if (hour2.getText().toString().length() == 1)
                                                time_2 = time_2 + " 0" + hour2.getText().toString();
                                            else
                                                time_2 = time_2 + " " + hour2.getText().toString();


                                            if (minute2.getText().toString().length() == 1)
                                                time_2 = time_2 + " 0" + minute2.getText().toString();
                                            else
                                                time_2 = time_2 + " " + minute2.getText().toString();




                                            date1 = time_1 + " " + ap1.getText().toString();
                                            date2 = time_2 + " " + ap2.getText().toString();
                                        }

                                    }
                                    else if (Integer.valueOf(ts.typeFilter) == 1) {

                                        // Date Only
                                        if (month1.getText().toString().length() == 1)
                                            date1 = day1.getText().toString() + " 0" + month1.getText().toString() + " " + year1.getText().toString();
                                        else
                                            date1 = day1.getText().toString() + " " + month1.getText().toString() + " " + year1.getText().toString();

                                        if (month2.getText().toString().length() == 1)
                                            date2 = day2.getText().toString() + " 0" + month2.getText().toString() + " " + year2.getText().toString();
                                        else
                                            date2 = day2.getText().toString() + " " + month2.getText().toString() + " " + year2.getText().toString();
                                    }



                                    // Time only
                                    if (Integer.valueOf(ts.typeFilter) == 2) {


                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {

                                            // In time-only mode the day, month and year fields are
                                            // read in the order of the "HH mm" or "hh mm aa"
                                            // pattern. Day and month fill the hour and minute, and
                                            // on 12-hour devices the year field supplies the AM/PM
                                            // part.
                                            if (day1.getText().toString().length() == 1)
                                                date1 = date1 + " 0" + day1.getText().toString();
                                            else
                                                date1 = date1 + " " + day1.getText().toString();


                                            if (month1.getText().toString().length() == 1)
                                                date1 = date1 + " 0" + month1.getText().toString();
                                            else
                                                date1 = date1 + " " + month1.getText().toString();


                                            if (day2.getText().toString().length() == 1)
                                                date2 = date2 + " 0" + day2.getText().toString();
                                            else
                                                date2 = date2 + " " + day2.getText().toString();


                                            if (month2.getText().toString().length() == 1)
                                                date2 = date2 + " 0" + month2.getText().toString();
                                            else
                                                date2 = date2 + " " + month2.getText().toString();




                                        } else {

                                            if (day1.getText().toString().length() == 1)
                                                date1 = date1 + " 0" + day1.getText().toString();
                                            else
                                                date1 = date1 + " " + day1.getText().toString();


                                            if (month1.getText().toString().length() == 1)
                                                date1 = date1 + " 0" + month1.getText().toString();
                                            else
                                                date1 = date1 + " " + month1.getText().toString();


                                            if (day2.getText().toString().length() == 1)
                                                date2 = date2 + " 0" + day2.getText().toString();
                                            else
                                                date2 = date2 + " " + day2.getText().toString();


                                            if (month2.getText().toString().length() == 1)
                                                date2 = date2 + " 0" + month2.getText().toString();
                                            else
                                                date2 = date2 + " " + month2.getText().toString();



                                            date1 = date1 + " " + year1.getText().toString();
                                            date2 = date2 + " " + year2.getText().toString();
                                        }
                                    }

                                    // Both ends must parse with the same pattern. If either fails,
                                    // a snackbar is shown and the method returns before the where
                                    // clause is stored, leaving the search form open.
                                    Date startDate = null;
                                    Date endDate = null;
                                    try {
                                        time = new SimpleDateFormat(dateTimeFormat);
                                        startDate = time.parse(date1);
                                        endDate = time.parse(date2);

                                        Log.d("DataD", "Date1 " + startDate.toString());
                                        Log.d("DataD", "Date2 " + endDate.toString());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Snackbar.make(findViewById(R.id.rootView), "Invalid date!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                        return;
                                    }


                                    // Both bounds are inclusive milliseconds since the epoch,
                                    // compared against the column cast to an integer. A start
                                    // later than the end is refused before any query runs.
                                    if (startDate.getTime() > endDate.getTime()) {
                                        Snackbar.make(findViewById(R.id.rootView), "Start date cannot be greater than end date!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                                        return;
                                    } else {
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + String.valueOf(startDate.getTime());
                                        whereClause += " AND CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + String.valueOf(endDate.getTime());
                                    }
                                } else {

                                    MultiEditText day = (MultiEditText) layoutInsert.findViewById(R.id.editTextDay);
                                    MultiEditText month = (MultiEditText) layoutInsert.findViewById(R.id.editTextMonth);
                                    MultiEditText year = (MultiEditText) layoutInsert.findViewById(R.id.editTextYear);

                                    // Reset a filter that is not a number to full date and time
                                    try {
                                        Integer.valueOf(ts.typeFilter);
                                    }
                                    catch(NumberFormatException e) { ts.typeFilter = String.valueOf(0); }
                                    String date = "";

                                    // Full Date
                                    if (Integer.valueOf(ts.typeFilter) == 0) {

                                        String time_1 = null;
                                        if (month.getText().toString().length() == 1)
                                            time_1 = day.getText().toString() + " 0" + month.getText().toString() + " " + year.getText().toString();
                                        else
                                            time_1 = day.getText().toString() + " " + month.getText().toString() + " " + year.getText().toString();

                                        MultiEditText hour = (MultiEditText) layoutInsert.findViewById(R.id.editTextHour);
                                        MultiEditText minute = (MultiEditText) layoutInsert.findViewById(R.id.editTextMinute);
                                        MultiEditText ap = (MultiEditText) layoutInsert.findViewById(R.id.editTextAmPm);

                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {

                                            if (hour.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + hour.getText().toString();
                                            else
                                                time_1 = time_1 + " " + hour.getText().toString();


                                            if (minute.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + minute.getText().toString();
                                            else
                                                time_1 = time_1 + " " + minute.getText().toString();

                                            date = time_1;

                                        } else {

                                            if (hour.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + hour.getText().toString();
                                            else
                                                time_1 = time_1 + " " + hour.getText().toString();


                                            if (minute.getText().toString().length() == 1)
                                                time_1 = time_1 + " 0" + minute.getText().toString();
                                            else
                                                time_1 = time_1 + " " + minute.getText().toString();


                                            date = time_1 + " " + ap.getText().toString();
                                        }

                                    }
                                    else if (Integer.valueOf(ts.typeFilter) == 1) {

                                        // Date Only
                                        if (month.getText().toString().length() == 1)
                                            date = day.getText().toString() + " 0" + month.getText().toString() + " " + year.getText().toString();
                                        else
                                            date = day.getText().toString() + " " + month.getText().toString() + " " + year.getText().toString();
                                    }



                                    // Time only
                                    if (Integer.valueOf(ts.typeFilter) == 2) {


                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {

                                            if (day.getText().toString().length() == 1)
                                                date = date + " 0" + day.getText().toString();
                                            else
                                                date = date + " " + day.getText().toString();


                                            if (month.getText().toString().length() == 1)
                                                date = date + " 0" + month.getText().toString();
                                            else
                                                date = date + " " + month.getText().toString();

                                        } else {

                                            if (day.getText().toString().length() == 1)
                                                date = date + " 0" + day.getText().toString();
                                            else
                                                date = date + " " + day.getText().toString();


                                            if (month.getText().toString().length() == 1)
                                                date = date + " 0" + month.getText().toString();
                                            else
                                                date = date + " " + month.getText().toString();

                                            date = date + " " + year.getText().toString();
                                        }
                                    }

                                    Date startDate = null;
                                    try {
                                        time = new SimpleDateFormat(dateTimeFormat);
                                        startDate = time.parse(date);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Snackbar.make(findViewById(R.id.rootView), "Invalid date!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                        return;
                                    }

                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + String.valueOf(startDate.getTime());
                                    // An exact date matches a window of one day (86,400,000 ms)
                                    // starting at the parsed time. A date-only value at midnight
                                    // therefore covers that whole day, up to and including the
                                    // next midnight.
                                    whereClause += " AND CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + String.valueOf(startDate.getTime() + 86400000L);

                                }

                                break;
                        }


                    }

                    // Store search parameter to search button tag
                    butSearch.setTag(whereClause);

                    // The search results reuse the normal list UI. Add stays hidden, while Edit,
                    // Change View and Delete come back for the results.
                    butEdit.setVisibility(View.VISIBLE);
                    butAdd.setVisibility(View.GONE);
                    butSave.setVisibility(View.GONE);

                    butChangeView.setVisibility(View.VISIBLE);
                    butDelete.setVisibility(View.VISIBLE);

                    mMainMode = 2; // Stay in search mode


                    TextView t = (TextView) llSh.findViewById(R.id.textViewSearchTitle);

                    t.setText("Search Results");

                    t = (TextView) llSh.findViewById(R.id.textViewSearchSubTitle);
                    t.setVisibility(View.GONE);


                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                    // Clear the adapter
                    mDataListAdapter.clear();
                    mDataRowAdapter.clear();

                    // Reset selected position
                    mDataListAdapter.setCheckedPosition(-1);
                    // Both adapters are cleared and unchecked before populateData, so no old
                    // selection points past the new result set.
                    mDataRowAdapter.setCheckedPosition(-1);

                    // Populate the data
                    populateData(whereClause);


                }

            }
        });


        // EDIT BUTTON

        butEdit.setTag(0);
        // butEdit's tag is 0 when the next click starts editing. Any other value (1 in normal
        // mode, 2 in search mode) makes the next click save. The else branch below handles both
        // non-zero values the same way.
        butEdit.setOnClickListener(null);
        butEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);


                if (v.getTag().toString().equals("0")) {

                    // IF NO SELECTED ROW DONT SHOW EDIT OPTION
                    if (mDataListAdapter.getSelectedPosition() == -1) {
                        // Editing needs a selected entry. With no selection the click does nothing
                        // and the tag stays 0.
                        return;
                    }

                    if (mViewMode == 2) {
                        mNoFillIn = true; // Prevent refreshing the detail view
                        butChangeView.performClick(); // Switch to detail view
                        // This records that the edit switched from list to detail, so saving can
                        // switch back.
                        butChangeView.setTag(mViewMode);
                    }

                    butEdit.setTag(1);
                    butMain.setTag(1);
                    // In search mode both tags become 2. The main button then leaves search
                    // through its own branch, and the next Edit click still saves.
                    if (mMainMode == 2) {
                        butEdit.setTag(2);
                        butMain.setTag(2);
                    }

                    butEdit.setVisibility(View.VISIBLE);
                    butAdd.setVisibility(View.GONE);
                    butSave.setVisibility(View.GONE);

                    butSearch.setVisibility(View.GONE);
                    butChangeView.setVisibility(View.GONE);
                    butDelete.setVisibility(View.GONE);

                    butEdit.setText("Save Entry");
                    butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.save, DataActivity.this), null, null, null);


                    // The detail view is filled for editing here, so the switch above has skipped
                    // its own refresh through mNoFillIn.
                    fillInData(true);

                    butMain.setNextFocusForwardId(butEdit.getId());
                    butEdit.setNextFocusForwardId(666666);


                    // Disable list item clicks while editing
                    lvData.setTag(lvData.getOnItemClickListener()); // Save On Click Listener to tag
                    lvData.setOnItemClickListener(null);
                    lvData.setNextFocusForwardId(666666);


                    // Get all active views and set them into edit mode
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }

                } else {


                    TypedValue typedValue = new TypedValue();
                    int h = 0; // Used to correct view ids when hidden fields occur
                    for (int a = 0; a < mTypeList.size(); a++) {
                        final FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));
                        // Skip hidden types
                        if (!ts.typeVisible) {
                            h++;
                            continue;
                        }
                        int index = a - h;

                        // Make Title Dark
                        getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
                        ((TextView) rl.findViewById(index + 1)).setTextColor(typedValue.data);
                        ((ImageView) rl.findViewById(6666666 + index + 1)).setImageDrawable(null);
                    }


                    butDelete.setOnClickListener(mDeleteClickListener);


                    // The main button goes back to 2 when results are shown, so it still leaves
                    // search mode.
                    butEdit.setTag(0);
                    if (mMainMode == 2) {
                        butMain.setTag(2);
                    } else {
                        butMain.setTag(0);
                    }

                    // The title colours and icons are reset before the entry is saved, just as in
                    // the add path.
                    saveEntry(false);

                    butEdit.setVisibility(View.VISIBLE);
                    // Add is shown again only in normal mode. Search results keep it hidden.
                    if (mMainMode == 1) {
                        butAdd.setVisibility(View.VISIBLE);
                    }
                    butSave.setVisibility(View.GONE);

                    butSearch.setVisibility(View.VISIBLE);
                    butChangeView.setVisibility(View.VISIBLE);
                    butDelete.setVisibility(View.VISIBLE);

                    butEdit.setText("Edit Entry");

                    fillInData(false);
                    butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                    // Reset to List Mode if not
                    if (butChangeView.getTag() != null) {
                        if (mViewMode == 1) {
                            butChangeView.performClick(); // Activate list view
                            butChangeView.setTag(null);
                        }
                    }

                    butMain.setNextFocusForwardId(butSearch.getId());

                    butAdd.setNextFocusForwardId(R.id.listViewFirst);


                    lvData.setOnItemClickListener((AdapterView.OnItemClickListener) lvData.getTag()); // Restore On Click Listener from tag
                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                    lvData.requestFocus();


                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }

                }

            }
        });

        // LIST/GRID SWAP BUTTON

        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.list, DataActivity.this)); // detail to list icon

        butChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FrameLayout progressBar = (FrameLayout) findViewById(R.id.progressBarHolder);
                progressBar.setVisibility(View.GONE);

                // Any playing recording is stopped before the layouts change.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stopPlaying();
                        progressBar.setVisibility(View.GONE);
                    }
                }

                switch (mViewMode) {
                    case 1:
                        mViewMode = 2;

                        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.cards, DataActivity.this));

                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.view_detail);
                        linearLayout.setVisibility(View.GONE);

                        linearLayout = (LinearLayout) findViewById(R.id.view_list);
                        linearLayout.setVisibility(View.VISIBLE);


                        // The target adapter is filled only when empty. It uses the where clause
                        // kept in the search button's tag, so search results survive a switch.
                        if (mDataRowAdapter.getCount() == 0) {

                            ImageButton ib = (ImageButton) findViewById(R.id.buttonSearch);
                            populateData(ib.getTag().toString());
                        }

                        // The selection is copied between the two adapters so both views point at
                        // the same entry.
                        mDataRowAdapter.setCheckedPosition(mDataListAdapter.getSelectedPosition());
                        mDataRowAdapter.notifyDataSetChanged();
                        mDataRowAdapter.setHandles(true);

                        FrameLayout handleHolder = (FrameLayout) findViewById(R.id.handleHolderDetail);
                        handleHolder.setVisibility(View.GONE);
                        break;
                    case 2:
                        mViewMode = 1;

                        linearLayout = (LinearLayout) findViewById(R.id.view_detail);
                        linearLayout.setVisibility(View.VISIBLE);

                        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.list, DataActivity.this));

                        linearLayout = (LinearLayout) findViewById(R.id.view_list);
                        linearLayout.setVisibility(View.GONE);

                        // mInitDetails is set before repopulating the empty detail list.
                        if (mDataListAdapter.getCount() == 0) {
                            mInitDetails = true;
                            ImageButton ib = (ImageButton) findViewById(R.id.buttonSearch);
                            populateData(ib.getTag().toString());
                        }

                        mDataListAdapter.setCheckedPosition(mDataRowAdapter.getSelectedPosition());
                        mDataListAdapter.notifyDataSetChanged();

                        // The list view is scrolled to the row adapter's selection.
                        lvDataRow.setSelection(mDataRowAdapter.getSelectedPosition());

                        // Skip refreshing the detail view once when requested
                        if (!mNoFillIn) {
                            if (mDataListAdapter.getSelectedPosition() != -1) {
                                fillInData(false);
                            }
                        }
                        // The flag is cleared after every switch to detail, so it never carries
                        // over to a later switch.
                        mNoFillIn = false;
                        mDataRowAdapter.setHandles(false);

                        handleHolder = (FrameLayout) findViewById(R.id.handleHolderDetail);
                        handleHolder.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });


    }

    /**
     * Ordinals of these constants are stored in the query view's tag and compared as integers.
     * Reordering them changes what a stored tag means.
     */
    public enum SearchString {
        SEARCH_STRING_CONTAINS,
        SEARCH_STRING_EXACT
    }

    /**
     * A stored ordinal of 0 means a range search for numbers.
     */
    public enum SearchNumber {
        SEARCH_NUMBER_RANGE,
        SEARCH_NUMBER_CONTAINS,
        SEARCH_NUMBER_EXACT
    }

    /**
     * A stored ordinal of 0 means a range search for dates, read from the From/To fields. Any
     * other value reads the single-date fields.
     */
    public enum SearchDate {
        SEARCH_DATE_RANGE,
        SEARCH_DATE_EXACT
    }

    /**
     * A stored ordinal of 0 keeps entries with media, and 1 keeps entries without.
     */
    public enum SearchMedia {
        SEARCH_MEDIA_CONTAINS,
        SEARCH_MEDIA_NONE
    }

}
