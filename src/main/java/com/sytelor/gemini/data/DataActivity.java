/*
 * Shows and edits the records of one database that arrives as JSON in the launching intent, and
 * returns the updated descriptor to the caller when the user leaves. It uses a detail pane with
 * one field per visible type, and a row list pane that shows whole records. onStart decodes the
 * descriptor and populateTypes loads the type table into mTypes and mTypeList. populateData then
 * fills the adapters, directly below LIST_LOAD_LIMIT records and through the PopulateDataDetail or
 * PopulateDataList tasks above it. Selecting a record calls fillInData, which queries that record
 * and passes the cursor to construct to build or refresh the field views. Each field view gets an
 * id from the type's visible index: title 1 + row, info icon ARROW_BASE + row + 1, value ID_BASE +
 * row. setupToolbar runs the add, edit, search, delete and view-switch modes through integer tags
 * on the toolbar buttons, and saveEntry writes the fields back to the label and media tables.
 */
package com.sytelor.gemini.data;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.TimeZone;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Space;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import android.database.DatabaseUtils;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.Button;
import android.view.LayoutInflater;
import java.util.Locale;
import android.app.Dialog;
import android.support.constraint.ConstraintLayout;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.os.AsyncTask;

public class DataActivity extends AppCompatActivity {

    /**
     * Type rows keyed by type_id, filled once by populateTypes. Code never iterates this table
     * directly; it walks mTypeList and looks each id up here, so the order always comes from
     * mTypeList.
     */
    private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
    /**
     * The list in the detail view. It is backed by mDataListAdapter and holds one DataItem per
     * record. Its item click listener is parked in its own tag while an entry is being added or
     * edited.
     */
    private CustomListView lvData;
    /**
     * The list in the row view. It is backed by mDataRowAdapter and holds one DataRow per record.
     * Clicks here and on lvData move the selection of both adapters together.
     */
    private CustomListView lvDataRow;
    /**
     * Type ids in the order populateTypes read them, hidden types included. Position i in this
     * list matches column i + 1 of every label SELECT built here, because each query lists
     * label_id first and then label_value_<id> for each entry in this order.
     */
    private List<Long> mTypeList;
    /**
     * The x coordinate within the handle at the last ACTION_DOWN. Each ACTION_MOVE measures its
     * drag distance from this value.
     */
    float oldX;
    /**
     * Opened in populateTypes on the database named by mData and closed in goBack.
     */
    private DBHelper mDbHelper = null;
    /**
     * The query and write helper wrapped around the writable database of mDbHelper. Every SQL
     * statement in the activity goes through it.
     */
    private DBHelperFunction mDbHF = null;
    /**
     * The database descriptor decoded from the "db" intent extra. Adds and deletes change its
     * record count and saveEntry stamps its modified date. goBack returns it as JSON.
     */
    private GridItem mData = null;
    /**
     * The adapter of lvData. Its selected position, with -1 meaning none, decides which record
     * fillInData, saveEntry and the media viewers work on.
     */
    private DataAdapter mDataListAdapter = null;
    /**
     * The adapter of lvDataRow. It is kept on the same selected position as mDataListAdapter.
     */
    private DataRowAdapter mDataRowAdapter = null;
    /**
     * When true, construct creates the value views and adds them to the detail layout. When false
     * it finds them again by id. It is set to true whenever those views are removed, and construct
     * clears it at its end.
     */
    private boolean mInitDetails = true;
    /**
     * Lets the setup in onStart run only once per activity instance, even if onStart is called
     * again after the activity returns to the foreground.
     */
    private boolean mShouldReload = true;
    /**
     * Set in onStart when the layout direction is right to left. The handle drag then subtracts
     * the movement from the column width instead of adding it.
     */
    private boolean mRTL = false;
    /**
     * Set just before switching from the row view to the detail view to start an edit. The switch
     * then skips its fillInData call once, because the edit button calls fillInData(true) itself.
     */
    private boolean mNoFillIn = false;
    /**
     * The current edit state, written by construct and fillInData. Focus highlighting, the Text /
     * Memo and Number field setup, the attachment long-press menu and the fling-to-delete gesture
     * all read it.
     */
    private boolean mEdit = false;
    /**
     * Set by the background load tasks. populateData and goBack read it to decide whether running
     * tasks must be cancelled first.
     */
    private boolean mIsLoading = false;
    /**
     * The background task of the last large load in detail mode, kept so that it can be cancelled.
     */
    private PopulateDataDetail mLoadingTaskDetail = null;
    /**
     * The background task of the last large load in list mode, kept so that it can be cancelled.
     */
    private PopulateDataList mLoadingTaskList = null;
    /**
     * The player behind every audio attachment button. The view switch and the image and video
     * viewers stop it before doing their own work.
     */
    private Recorder mPlayer = null;
    /**
     * The display width in pixels, measured in onCreate. It bounds the handle drag and sets the
     * width at which option chips wrap to a new row.
     */
    int mWidth = 0;
    /**
     * The display height in pixels, measured in onCreate. The handle drag sets the left column
     * height from it, and the image viewer receives it.
     */
    int mHeight = 0;
    /**
     * MAIN_VIEW for normal browsing, MAIN_SEARCH once the search form is open. It chooses between
     * the empty-database and no-results messages and which toolbar buttons are shown.
     */
    int mMainMode = MAIN_VIEW;
    /**
     * VIEW_DETAIL or VIEW_LIST. populateData fills mDataListAdapter in detail mode and
     * mDataRowAdapter in list mode, and the change-view button toggles between the two.
     */
    int mViewMode = VIEW_DETAIL;

    private final static String TAG = "DataD";

    private static final int MAIN_VIEW = 1;
    private static final int MAIN_SEARCH = 2;

    private static final int VIEW_DETAIL = 1;
    private static final int VIEW_LIST = 2;

    /**
     * The bottom margin, in raw pixels, below each title, info icon and value view in the detail
     * layout.
     */
    private static final int DETAIL_MARGIN_BOTTOM = 20;

    /**
     * The batch size of the background loaders: every 300 rows one batch is handed to the adapter.
     */
    private static final int LIST_LOAD_OFFSET = 300;
    /**
     * Record counts from this value up are loaded by PopulateDataDetail or PopulateDataList
     * instead of on the main thread.
     */
    private static final int LIST_LOAD_LIMIT = 500;

    /**
     * The value view of visible row r gets id ID_BASE + r. Row 2, for example, has its value view
     * at 666668, its title at 3 and its info icon at ARROW_BASE + 3, so each id can be computed
     * from another.
     */
    public static final int ID_BASE = 666666;
    /**
     * The info icon of visible row r gets id ARROW_BASE + r + 1. The offset of one matches the
     * title ids, which start at 1.
     */
    private static final int ARROW_BASE = 6666666;

    /**
     * The view id given to the inflated search form. populateData and the search button look the
     * form up by this id to tell whether it already exists.
     */
    public static final int SEARCH_MAIN = 77777;
    /**
     * The request code of the file picker started by the media add button. onActivityResult
     * handles only this code.
     */
    public static final int FILE_PICKER_ACTIVITY = 1;

    /**
     * The picker on screen. Its tag holds the icon that opened it, and the result listener reads
     * that icon to find the boxes to fill.
     */
    SublimePicker mSublimePicker = null;

    CircleProgressbar pb=null;

    /**
     * Asks for confirmation and then deletes the selected record together with its media rows and
     * files. It is the delete button's normal listener; showDeleteAttachment swaps in an
     * attachment delete and puts this one back.
     */
    View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With nothing selected the button does nothing and no dialog appears.
            if (mDataListAdapter.getSelectedPosition() == -1) {
                return;
            }

            // The buttons are added with setButton before show, and their colours are changed in
            // the show listener, because the button views exist only once the dialog is showing.
            final AlertDialog alertDialog = new AlertDialog.Builder(DataActivity.this).create();
            alertDialog.setTitle("WARNING");
            alertDialog.setMessage("ARE YOU SURE YOU WANT TO DELETE THIS ENTRY?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selected position is read again when YES is pressed, not when the dialog
                    // was opened.
                    int selectedPosition = mDataListAdapter.getSelectedPosition();
                    long labelId = mDataListAdapter.getItem(selectedPosition).getId();

                    // The label row is deleted first. The media rows are still there afterwards,
                    // so their file paths can be read before they are deleted too.
                    mDbHF.execSql("DELETE FROM label WHERE label_id=" + String.valueOf(labelId));

                    //Remove attached media files
                    Cursor cursor = mDbHF.rawQuery("SELECT media_path, media_type FROM media WHERE label_id_fk=" + String.valueOf(labelId));
                    // Each media row of the record leads to deleting its file, if it exists, and
                    // for images and videos its thumbnail as well.
                    while (cursor.moveToNext()) {
                        File file = new File(cursor.getString(0));
                        if (file.exists()) {
                            file.delete();
                        }
                        //Images and videos also have a thumbnail
                        if (cursor.getInt(1) == FunctionHelper.MEDIA_TYPE_IMAGE || cursor.getInt(1) == FunctionHelper.MEDIA_TYPE_VIDEO) {
                            // The thumbnail path is derived by FunctionHelper from the media path
                            // and the media type, passed as a string.
                            String thumbPath = FunctionHelper.getThumbPath(cursor.getString(0), cursor.getString(1));
                            File thumb = new File(thumbPath);
                            if (thumb.exists()) {
                                thumb.delete();
                            }
                        }
                    }

                    // The media rows are removed only after their files have been deleted.
                    mDbHF.execSql("DELETE FROM media WHERE label_id_fk=" + String.valueOf(labelId));

                    // The record count is lowered so that the descriptor returned by goBack stays
                    // in step with the table.
                    mData.setRecordNo(mData.getRecordNo() - 1L);
                    // The record is removed from the detail list at the position read above.
                    mDataListAdapter.remove(mDataListAdapter.getItem(selectedPosition));
                    // The row adapter holds rows only once the row view has been loaded, so
                    // removal there is guarded. It removes the row at its own selected position,
                    // which the click handlers keep equal to the detail list's position.
                    if (mDataRowAdapter.getCount() > 0) {
                        mDataRowAdapter.remove(mDataRowAdapter.getItem(mDataRowAdapter.getSelectedPosition()));
                    }

                    // Once the last record is gone there is nothing to show. The value views of
                    // the visible types are removed, so construct has to rebuild them later.
                    if (mDataListAdapter.getCount() == 0) {
                        //Remove the detail rows of the visible types
                        RelativeLayout detail = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
                        // This counts the hidden types passed so far, so that i - hidden is the
                        // visible index construct used for the value view id.
                        int hidden = 0;
                        for (int i = 0; i < mTypeList.size(); i++) {
                            if (!mTypes.get(mTypeList.get(i)).typeVisible) {
                                hidden++;
                            } else {
                                // With types visible, hidden, visible, for example, i = 2 and
                                // hidden = 1 give id ID_BASE + 1.
                                View row = detail.findViewById(ID_BASE + i - hidden);
                                if (row != null) {
                                    detail.removeView(row);
                                }
                            }
                        }
                        // This makes the next construct call create the value views again instead
                        // of looking for the ones just removed.
                        mInitDetails = true;
                    } else {
                        // Otherwise the first remaining record is selected in both adapters and
                        // its values are filled into the detail view.
                        mDataListAdapter.setCheckedPosition(0);
                        fillInData(false);
                        mDataRowAdapter.setCheckedPosition(0);
                    }

                    // Both lists are redrawn after the removal and the change of selection.
                    mDataListAdapter.notifyDataSetChanged();
                    mDataRowAdapter.notifyDataSetChanged();

                    // An empty database shows the blank view with its default message and add
                    // button.
                    if (mDataListAdapter.getCount() == 0) {
                        showEmptyDatabaseView(true, "");
                    }
                }
            });
            // CANCEL only closes the dialog.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Both dialog buttons take the list selection colour once the dialog is on screen.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                }
            });
            // The delete itself happens in the YES handler, after the dialog has been shown.
            alertDialog.show();
        }
    };

    /**
     * Sets the content view, wires the toolbar, creates the audio player, measures the display and
     * configures both lists and the drag handle. No data is loaded here; onStart does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        // Runs before the data is loaded, so the toolbar listeners exist by the time the first
        // record is shown.
        setupToolbar();

        mTypes = new Hashtable<>();
        mTypeList = new ArrayList<>();

        // The player is created here with an empty path and reused for every audio attachment.
        mPlayer = new Recorder(this, "", true);

        // The size of the default display in pixels goes into mWidth and mHeight for later layout
        // calculations.
        Display d = getWindowManager().getDefaultDisplay();
        Rect s = new Rect();
        d.getRectSize(s);

        mWidth = s.width();
        mHeight = s.height();

        //List view
        lvData = (CustomListView) findViewById(R.id.listViewFirst);
        // Both lists allow one selection at a time and play the same layout animation when they
        // are filled.
        lvData.setClickable(true);
        lvData.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The animation defined in list_view_anim runs as lvData's items are laid out.
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(this, R.anim.list_view_anim);
        lvData.setLayoutAnimation(lac);

        //List row
        lvDataRow = (CustomListView) findViewById(R.id.listViewList);
        lvDataRow.setClickable(true);
        lvDataRow.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The row list gets its own controller, loaded from the same animation resource.
        LayoutAnimationController lac2 = AnimationUtils.loadLayoutAnimation(this, R.anim.list_view_anim);
        lvDataRow.setLayoutAnimation(lac2);

        //Keep the row list in step with the horizontal scroll
        final HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.scrollViewDataItem);
        // When the header scroll view moves, the row adapter receives its scroll x so the rows can
        // scroll sideways with it.
        hsv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The adapter is created later, in populateTypes, so scrolls before then are
                // ignored.
                if (mDataRowAdapter != null) {
                    mDataRowAdapter.setHorizontalScroll(hsv.getScrollX());
                }
            }
        });

        // Handle bar
        final ImageButton handle = (ImageButton) findViewById(R.id.buttonHandleDetail);
        // Dragging the handle resizes the left column that holds lvData.
        handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    // On each move the x offset from the touch-down point is added to the column
                    // width, or subtracted in right-to-left layouts. With width 300, oldX 10 and
                    // event x 25, for example, the new width is 315.
                    case MotionEvent.ACTION_MOVE:

                        float diffX = event.getX() - oldX;
                        // The holder and the column are looked up again on every move event.
                        FrameLayout handleHolder = (FrameLayout) findViewById(R.id.handleHolderDetail);
                        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutLeftColumn);

                        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
                        if (mRTL) {
                            layoutParams.width -= diffX;
                        } else {
                            layoutParams.width += diffX;
                        }
                        // The column height is pinned to the display height minus 40 dp on every
                        // move.
                        layoutParams.height = mHeight - FunctionHelper.dpToPx(40,DataActivity.this);

                        // A width between 0 and the display width less the handle width is
                        // applied, and the handle is centred on the new edge. A width below 0
                        // hides the column and puts the handle at the left. A width at or past the
                        // upper bound changes nothing.
                        if (layoutParams.width > 0 && layoutParams.width < mWidth-handle.getWidth()) {
                            handleHolder.setX(layoutParams.width - handle.getWidth() / 2);
                            ll.setLayoutParams(layoutParams);
                            ll.setVisibility(View.VISIBLE);
                        } else
                        if (layoutParams.width < 0) {
                            handleHolder.setX(0);
                            ll.setVisibility(View.GONE);
                        }

                        break;
                    case MotionEvent.ACTION_DOWN:
                        // This is the reference point for the move events that follow.
                        oldX = event.getX(); // current x-coord of the item you touched
                        break;
                }
                // Every event on the handle is consumed, so the handle never passes a touch on to
                // its parents.
                return true;
            }
        });
    }

    /**
     * Performs the one-time load and handle placement guarded by mShouldReload.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mShouldReload) {

            // The flag is cleared before anything else, so the block never runs twice on the same
            // instance.
            mShouldReload = false;

            Intent intent = getIntent();

            // Without the "db" extra no database is opened and nothing is loaded, but the handle
            // is still placed.
            if (null != intent.getStringExtra("db")) {
                TypeToken<GridItem> typeToken = new TypeToken<GridItem>() {};
                // The JSON is decoded into a GridItem through a Gson type token.
                mData = new Gson().fromJson(intent.getStringExtra("db"), typeToken.getType());

                // populateTypes runs 250 ms later, on the main thread, through a Handler created
                // here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateTypes();
                    }
                }, 250);
            }

            //Right-to-left detection
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // In right-to-left layouts the handle drag works the other way.
                mRTL = true;
            }

            // The holder is made visible while the handle button stays hidden, so nothing shows
            // until the handle has been positioned.
            final FrameLayout handleHolderDetail = (FrameLayout) findViewById(R.id.handleHolderDetail);
            handleHolderDetail.setVisibility(View.VISIBLE);
            final ImageButton butHandle = (ImageButton) findViewById(R.id.buttonHandleDetail);
            butHandle.setVisibility(View.GONE);

            // This task re-posts itself every 50 ms until lvData is at least 100 px tall. Only
            // then are the handle's coordinates taken from lvData and the header.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lvData.getHeight() < 100) {
                        new Handler().postDelayed(this, 50);
                        return;
                    }

                    int[] location = new int[2];
                    RelativeLayout fl = (RelativeLayout) findViewById(R.id.relativeLayoutHeader);
                    fl.getLocationOnScreen(location);

                    // The handle is centred on the right edge of lvData.
                    handleHolderDetail.setX(lvData.getX() + lvData.getWidth() - handleHolderDetail.getWidth() / 2);
                    Rect visibleFrame = new Rect();
                    Window window = getWindow();
                    window.getDecorView()
                            .getWindowVisibleDisplayFrame(visibleFrame);
                    // The title bar height is the absolute difference between the content view's
                    // top and the bottom of the status bar, the top of the visible frame.
                    int statusBarHeight = visibleFrame.top;
                    int contentViewTop =
                            window.findViewById(Window.ID_ANDROID_CONTENT)
                                    .getTop();
                    int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);
                    // The handle sits just above the header: the header's screen y minus the title
                    // bar height minus the holder's height.
                    handleHolderDetail.setY(location[1] - titleBarHeight - handleHolderDetail.getHeight());

                    // Both views are shown once their position is set.
                    butHandle.setVisibility(View.VISIBLE);
                    handleHolderDetail.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
    }

    @Override
    protected void onStop() {
        // No extra work is done when the activity stops.
        super.onStop();
    }

    private void processSavedInstance() {
        Log.d(TAG, "********RESTORING STATE!!!!!!");

    }

    /**
     * Ends the activity with the current descriptor as its result. The caller receives the
     * descriptor as JSON under "db", with "exist" set to true.
     */
    private void goBack() {
        // Loads still running are cancelled first, and the main thread then sleeps for 500 ms
        // before the result is built.
        if (mIsLoading) {
            Log.d(TAG,"STOPPING BACK");
            if (mLoadingTaskDetail != null) mLoadingTaskDetail.cancel(true);
            if (mLoadingTaskList != null) mLoadingTaskList.cancel(true);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        Intent intent = new Intent();
        // The descriptor carries the record count and modified date updated by saves and deletes.
        intent.putExtra("db", new Gson().toJson(mData));
        intent.putExtra("exist", true);
        setResult(RESULT_OK, intent);
        // The helper opened in populateTypes is closed just before the activity finishes.
        mDbHelper.close();
        finish();
    }

    /**
     * Back does the same as the return button, whose action depends on its tag. Tag 0 leaves the
     * activity, 1 asks whether to discard or save the entry being edited, and 2 leaves search
     * mode.
     */
    @Override
    public void onBackPressed() {
        findViewById(R.id.buttonMenu).performClick();
    }

    /**
     * Opens the database named by mData and reads every type row into mTypes and mTypeList. It
     * then gives the type list to both adapters, wires the two lists so that their selections move
     * together, and loads all records.
     */
    private void populateTypes() {
        List<FunctionHelper.TypeStruct> items = new ArrayList<FunctionHelper.TypeStruct>();

        // The helper opened here stays open until goBack.
        mDbHelper = new DBHelper(mData.getDbName(), this);
        mDbHF = new DBHelperFunction(mDbHelper.getWritableDatabase());
        Cursor cursor = mDbHF.query("type", -1L, "type_position");
        while (cursor.moveToNext()) {
            // Columns are read by name, so their order in the type table does not matter.
            FunctionHelper.TypeStruct ts = new FunctionHelper.TypeStruct();
            ts.typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
            // Any non-zero type_visible makes the type visible.
            ts.typeVisible = (cursor.getInt(cursor.getColumnIndex("type_visible")) != 0);
            ts.typeDecimal = cursor.getInt(cursor.getColumnIndex("type_decimal"));
            ts.typeLimit = cursor.getInt(cursor.getColumnIndex("type_limit"));
            ts.typePosition = cursor.getInt(cursor.getColumnIndex("type_position"));
            ts.typeTitle = cursor.getString(cursor.getColumnIndex("type_title"));
            ts.typeName = cursor.getString(cursor.getColumnIndex("type_name"));
            ts.typeFilter = cursor.getString(cursor.getColumnIndex("type_filter"));
            // A null filter becomes "0". The string comparisons and Integer parsing later on then
            // always have a value, and a Text / Memo field with filter "0" is shown on one line.
            if (ts.typeFilter == null) {
                ts.typeFilter = "0";
            }
            ts.typeOptions = cursor.getString(cursor.getColumnIndex("type_options"));
            ts.typeRange = cursor.getString(cursor.getColumnIndex("type_range"));
            ts.typeUnit = cursor.getString(cursor.getColumnIndex("type_unit"));

            // Both structures are filled in the same pass, so mTypeList holds exactly the keys of
            // mTypes, in cursor order.
            mTypes.put(ts.typeId, ts);
            mTypeList.add(Long.valueOf(ts.typeId));

            items.add(ts);
        }
        cursor.close();

        // Each adapter is created with the list of type rows, not with records; records are added
        // later with add.
        mDataListAdapter = new DataAdapter(this, items);
        lvData.setAdapter(mDataListAdapter);
        // The listener is cleared first so that a repeated call never leaves an old one in place.
        lvData.setOnItemClickListener(null);
        // A click on a new item selects it in both adapters and refills the detail view. A click
        // on the item already selected does nothing.
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
                if (i == mDataListAdapter.getSelectedPosition()) return;
                mDataListAdapter.setCheckedPosition(i);
                mDataListAdapter.notifyDataSetChanged();
                fillInData(false);

                // The row adapter is updated after fillInData, on the same position.
                mDataRowAdapter.setCheckedPosition(i);
                mDataRowAdapter.notifyDataSetChanged();
                lvData.setSelection(i);
                lvData.requestFocus();
            }
        });

        // Forward focus from the list goes to the return button.
        lvData.setNextFocusForwardId(R.id.buttonMenu);

        //List row
        mDataRowAdapter = new DataRowAdapter(this, items);
        lvDataRow.setAdapter(mDataRowAdapter);
        lvDataRow.setOnItemClickListener(null);
        // This mirrors the lvData handler for the row list: the click is ignored if unchanged,
        // otherwise the selection is copied to both adapters and the detail view is refilled.
        lvDataRow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
                if (i == mDataRowAdapter.getSelectedPosition()) return;
                mDataRowAdapter.setCheckedPosition(i);
                mDataRowAdapter.notifyDataSetChanged();
                mDataListAdapter.setCheckedPosition(i);
                mDataListAdapter.notifyDataSetChanged();
                fillInData(false);
                lvDataRow.setSelection(i);
                lvDataRow.requestFocus();
            }
        });

        // An empty argument means all records with the stored sort order.
        populateData("");
    }

	/**
	 * Loads records into the adapter of the current view mode. An empty argument selects every
	 * record and first reloads the stored sort order. Any other argument is used as the SELECT
	 * itself; this is how search results come in.
	 */
	private void populateData(final String pSqlSelectCommand) {
		int i;

		// Loads already running are cancelled and the main thread waits 200 ms before starting
		// again.
		if (mIsLoading) {
			Log.d("DataD", "STOPPING");
			if (mLoadingTaskDetail != null)
				mLoadingTaskDetail.cancel(true);
			if (mLoadingTaskList != null)
				mLoadingTaskList.cancel(true);

			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {
			}
		}

		// get sort order
		if (pSqlSelectCommand.isEmpty()) {
			// Enabled sort entries are read in sort_position order, one per type.
			Cursor cursor = mDbHF.rawQuery("SELECT type_id_fk, sort_type FROM sort WHERE sort_enabled=1 ORDER BY sort_position");
			final List<FunctionHelper.SortStruct> tmpSorting = new ArrayList<>();
			while (cursor.moveToNext()) {
				// A sort entry whose type is not among the loaded types is skipped.
				if (!mTypes.containsKey(cursor.getLong(0)))
					continue;
				FunctionHelper.SortStruct tmp = new FunctionHelper.SortStruct();
				tmp.type_id = cursor.getLong(0);
				tmp.sort_type = cursor.getInt(1);
				tmpSorting.add(tmp);
			}

			// default sort order if none is stored
			if (tmpSorting.isEmpty()) {
				FunctionHelper.SortStruct tmp = new FunctionHelper.SortStruct();
				tmp.type_id = mTypes.get(mTypeList.get(0)).typeId;
				tmp.sort_type = FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal();
				if (mTypes.get(mTypeList.get(0)).typeName.equals("Media"))
					tmp.sort_type = FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal();
				tmpSorting.add(tmp);
			}

			// Both adapters receive the same sort list.
			mDataListAdapter.setSortFlag(tmpSorting);
			mDataRowAdapter.setSortFlag(tmpSorting);
			cursor.close();
		}

		if (mViewMode == VIEW_DETAIL) {
			// The detail frame lives inside layoutInsert, which also hosts the search form and the
			// blank view.
			final LinearLayout layoutInsert = (LinearLayout) findViewById(R.id.layoutInsert);

			// If a view with id SEARCH_MAIN exists, the detail layout is kept and only shown again
			// rather than rebuilt.
			final View tmpView = layoutInsert.findViewById(SEARCH_MAIN);
			if (tmpView != null) {
				tmpView.setVisibility(View.GONE);
				((RelativeLayout) layoutInsert.findViewById(R.id.relativeLayoutDetail)).setVisibility(View.VISIBLE);
			} else {

				// Otherwise the frame is rebuilt from data_view_detail, which drops whatever
				// layoutInsert held before. Only the titles and info icons are added here;
				// construct adds the value views next to them.
				layoutInsert.removeAllViews();
				layoutInsert.addView(getLayoutInflater().inflate(R.layout.data_view_detail, null));
				layoutInsert.setBackgroundColor(getResources().getColor(R.color.colorBodyBackground, getTheme()));

				final RelativeLayout detailLayout = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);

				int hidden = 0;
				// hidden counts the hidden types so far, so row is the row index among visible types
				// only. For example, with types visible, hidden, visible, the rows get 0, 1.
				for (i = 0; i < mTypeList.size(); i++) {
					// A hidden type gets no title, no icon and no value view.
					final FunctionHelper.TypeStruct type = mTypes.get(mTypeList.get(i));

					if (!type.typeVisible) {
						hidden++;
					} else {
						final int row = i - hidden;

						// set text view
						final TextView tmpEditTextView = new TextView(this);
						// Each title is 16 sp bold text in the secondary colour, aligned to its
						// end and to the top.
						tmpEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						tmpEditTextView.setGravity(Gravity.TOP);
						tmpEditTextView.setPadding(0, 0, 0, 0);
						tmpEditTextView.setIncludeFontPadding(false);
						tmpEditTextView.setTextColor(getResources().getColor(R.color.textColorSecondary, getTheme()));
						tmpEditTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
						tmpEditTextView.setText(type.typeTitle);
						tmpEditTextView.setTypeface(tmpEditTextView.getTypeface(), Typeface.BOLD);
						// Title ids are 1 + row, so each row sits BELOW id row, which is the previous
						// row's title. Id 0 is never used, because the first row is pinned to the
						// parent instead.
						tmpEditTextView.setId(1 + row);

						// Titles are 100 dp by 40 dp. Their height is later matched to the height
						// of the value view beside them.
						RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(FunctionHelper.dpToPx(100, this), FunctionHelper.dpToPx(40, this));
						textLayoutParams.setMargins(0, 0, 0, DETAIL_MARGIN_BOTTOM);
						// The first title is pinned to the top left of the frame; later titles
						// stack below the one before.
						if (row == 0) {
							textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						} else
							textLayoutParams.addRule(RelativeLayout.BELOW, row);

						detailLayout.addView(tmpEditTextView, textLayoutParams);

						// set image view
						ImageView fieldInfo = new ImageView(this);
						// Info icon ids are ARROW_BASE + row + 1, so each icon sits below the previous
						// row's icon at ARROW_BASE + row.
						fieldInfo.setId(ARROW_BASE + row + 1);
						// The icon is empty until its row gets focus in edit mode, when it shows
						// the right indicator.
						fieldInfo.setScaleType(ImageView.ScaleType.FIT_START);

						// Icons are 20 dp square with a left margin of 10 px.
						RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(FunctionHelper.dpToPx(20, this), FunctionHelper.dpToPx(20, this));
						infoLayoutParams.setMargins(10, 0, 0, DETAIL_MARGIN_BOTTOM);

						// Each icon sits to the right of its own title. Icons after the first also
						// sit below the previous row's icon.
						if (row == 0)
							infoLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1 + row);
						else {
							infoLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1 + row);
							infoLayoutParams.addRule(RelativeLayout.BELOW, ARROW_BASE + row);
						}
						detailLayout.addView(fieldInfo, infoLayoutParams);
					}
				}
			}
			// Forward focus from the list goes back to the return button.
			lvData.setNextFocusForwardId(R.id.buttonMenu);

			Cursor cursor = null;
			String select;
			if (pSqlSelectCommand.isEmpty()) {
				// The query lists every type, hidden ones included. Types 4 and 7, for example,
				// give "SELECT label_id, label_value_4,label_value_7 FROM label".
				StringBuilder sql = new StringBuilder("SELECT label_id, ");
				for (i = 0; i < mTypeList.size(); i++)
					sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
				// The text up to the last comma is kept, which drops the trailing comma.
				select = sql.substring(0, sql.lastIndexOf(","));
				sql.setLength(0);
				sql.append(select).append(" FROM label");

				// From 500 records up, a background task loads the rows and cursor stays null.
				// The return below keeps the loop from using it.
				if (mData.getRecordNo() < LIST_LOAD_LIMIT)
					cursor = mDbHF.rawQuery(sql.toString());
				else {
					mLoadingTaskDetail = new PopulateDataDetail(sql.toString());
					mLoadingTaskDetail.execute();
				}
			} else {
				// A search SELECT is run the same way, directly or in the background depending on
				// the record count.
				if (mData.getRecordNo() < LIST_LOAD_LIMIT)
					cursor = mDbHF.rawQuery(pSqlSelectCommand);
				else {
					mLoadingTaskDetail = new PopulateDataDetail(pSqlSelectCommand);
					mLoadingTaskDetail.execute();
				}
			}
			// large data sets are loaded by the background task
			if (mData.getRecordNo() >= LIST_LOAD_LIMIT)
				return;

			// add items
			while (cursor.moveToNext()) {
				List<String> tmpFields = new ArrayList<>();

				for (i = 0; i < mTypeList.size(); i++) {

					// add media items
					if (mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
						// Attachments are matched by record id and by media_label, which holds the
						// type id.
						Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + cursor.getString(cursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId);
						String tmp = "";
						while (mediaCursor.moveToNext()) {
							String mediaId = mediaCursor.getString(mediaCursor.getColumnIndex("media_id"));
							String mediaType = mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
							String mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_path"));

							// Each attachment adds "id|type|path||". Two attachments give, for
							// example, "5|1|/a.jpg||6|0|/b.3gp||".
							tmp = tmp + mediaId + '|' + mediaType + '|' + mediaPath + "||";
						}
						mediaCursor.close();
						tmpFields.add(tmp);
					} else if (mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
						// A missing or empty date is shown as the local time of epoch 0.
						if (cursor.getString(i + 1) != null && !cursor.getString(i + 1).isEmpty())
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i + 1)), TimeZone.getDefault())));
						else
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
					} else {
						// Column i + 1 belongs to mTypeList entry i, because column 0 is label_id.
						if (cursor.getString(i + 1) == null)
							tmpFields.add("");
						else
							tmpFields.add(cursor.getString(i + 1));
					}
				}
				// Each item is keyed by its label_id, which fillInData, saveEntry and delete use
				// later.
				DataItem tmpDataItem = new DataItem(cursor.getInt(cursor.getColumnIndex("label_id")), tmpFields);
				mDataListAdapter.add(tmpDataItem);
			}
			// The cursor is closed only after every record has been added.
			cursor.close();

			// The first item is selected and its details are filled in right away. An empty result
			// shows the blank view instead: the empty-database text in MAIN_VIEW, or a no-results
			// text in MAIN_SEARCH, where delete and edit are also hidden.
			if (mDataListAdapter.getCount() > 0) {
				mDataListAdapter.setCheckedPosition(0);
				fillInData(false);
				mDataListAdapter.notifyDataSetChanged();
				if (mDataRowAdapter != null)  {
					mDataRowAdapter.setCheckedPosition(0);
					mDataRowAdapter.notifyDataSetChanged();
				}
			} else {
				if (mMainMode == MAIN_VIEW)
					showEmptyDatabaseView(true, "");
				else if (mMainMode == MAIN_SEARCH) {
					showEmptyDatabaseView(true, "Your search yielded no results. Try again.");
					findViewById(R.id.buttonDelete).setVisibility(View.GONE);
					findViewById(R.id.buttonEdit).setVisibility(View.GONE);
				}
			}
		} else if (mViewMode == VIEW_LIST) {
			// List mode fills the row adapter with the same values, but sets no selection and
			// shows no empty view here.
			Cursor cursor = null;
			String select;
			if (pSqlSelectCommand.isEmpty()) {
				// This builds the same SELECT of label_id and every type column as detail mode.
				StringBuilder sql = new StringBuilder("SELECT label_id, ");
				for (i = 0; i < mTypeList.size(); i++)
					sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
				select = sql.substring(0, sql.lastIndexOf(","));
				sql.setLength(0);
				sql.append(select).append(" FROM label");

				// From LIST_LOAD_LIMIT records on, PopulateDataList loads the rows and cursor
				// stays null.
				if (mData.getRecordNo() < LIST_LOAD_LIMIT)
					cursor = mDbHF.rawQuery(sql.toString());
				else {
					mLoadingTaskList = new PopulateDataList(sql.toString());
					mLoadingTaskList.execute();
				}
			} else {
				if (mData.getRecordNo() < LIST_LOAD_LIMIT)
					cursor = mDbHF.rawQuery(pSqlSelectCommand);
				else {
					mLoadingTaskList = new PopulateDataList(pSqlSelectCommand);
					mLoadingTaskList.execute();
				}
			}
			// large data sets are loaded by the background task
			if (mData.getRecordNo() >= LIST_LOAD_LIMIT)
				return;

			// add items
			while (cursor.moveToNext()) {
				List<String> tmpFields = new ArrayList<>();

				for (i = 0; i < mTypeList.size(); i++) {
					// add media items
					if (mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
						String tmp = "SELECT * FROM media WHERE label_id_fk=" + cursor.getString(cursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId;
						Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + cursor.getString(cursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId);
						tmp = "";
						while (mediaCursor.moveToNext()) {
							String mediaId = mediaCursor.getString(mediaCursor.getColumnIndex("media_id"));
							String mediaType = mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
							String mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_path"));

							tmp = tmp + mediaId + '|' + mediaType + '|' + mediaPath + "||";
						}
						mediaCursor.close();
						tmpFields.add(tmp);
					} else if (mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
						// A missing or empty date becomes the local time of epoch 0, as in detail
						// mode.
						if (cursor.getString(i + 1) != null && !cursor.getString(i + 1).isEmpty())
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i + 1)), TimeZone.getDefault())));
						else
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
					} else {
						if (cursor.getString(i + 1) == null)
							tmpFields.add("");
						else
							tmpFields.add(cursor.getString(i + 1));
					}
				}
				// Each row is keyed by its label_id.
				DataRow tmpDataItem = new DataRow(cursor.getInt(cursor.getColumnIndex("label_id")), tmpFields);
				mDataRowAdapter.add(tmpDataItem);
			}
			cursor.close();
		}
	}


	/**
	 * Shows or hides the blank view. It is inflated from database_blank and placed at the top of
	 * layoutInsert. An empty message means an empty database: the default text, an add icon, and a
	 * click that presses buttonSave. Any other message means an empty search: that text, a search
	 * icon, and a click that presses buttonSearch.
	 */
	private void showEmptyDatabaseView(boolean show, String message) {
		boolean search = false;
		if (message.isEmpty()) {
			message = "Database is empty. Enter your first entry";
			search = false;
		} else
			search = true;

		// layoutInsert is centred while the blank view shows; its gravity is reset when the view
		// is hidden.
		final LinearLayout main = (LinearLayout) findViewById(R.id.layoutInsert);
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
		// The mode is copied into a final local so that the click listeners below can capture it.
		final boolean switchClick = search;

		if (show) {
			main.setGravity(Gravity.CENTER);
			// The blank layout is inflated and inserted at index 0 only once. Later calls reuse it
			// and replace its message, picture and click listener, so it follows the latest mode.
			if (findViewById(R.id.blankBase) == null) {
				// Inflated without a parent; main.addView below attaches it.
				View blank = getLayoutInflater().inflate(R.layout.database_blank, null);
				TextView tv = (TextView) blank.findViewById(R.id.textViewBlankDb);
				tv.setText(message);
				if (switchClick)
					((ImageButton) blank.findViewById(R.id.imageButtonBlankDb)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_search, this));
				else
					((ImageButton) blank.findViewById(R.id.imageButtonBlankDb)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.add_entry, this));
				blank.findViewById(R.id.imageButtonBlankDb).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click hides the blank view, shows the detail frame again and then
						// presses the button that matches the message.
						rl.setVisibility(View.VISIBLE);
						main.setGravity(Gravity.NO_GRAVITY);
						findViewById(R.id.blankBase).setVisibility(View.GONE);

						if (switchClick)
							findViewById(R.id.buttonSearch).performClick();
						else
							findViewById(R.id.buttonSave).performClick();
					}
				});

				main.addView(blank, 0);
			} else {
				((TextView) main.findViewById(R.id.textViewBlankDb)).setText(message);
				((ImageButton) main.findViewById(R.id.imageButtonBlankDb)).setImageDrawable(FunctionHelper.getDrawableByAttribute(switchClick ? R.attr.ic_action_search : R.attr.add_entry, this));
				main.findViewById(R.id.imageButtonBlankDb).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rl.setVisibility(View.VISIBLE);
						main.setGravity(Gravity.NO_GRAVITY);
						findViewById(R.id.blankBase).setVisibility(View.GONE);

						if (switchClick)
							findViewById(R.id.buttonSearch).performClick();
						else
							findViewById(R.id.buttonSave).performClick();
					}
				});
			}

			// The blank view is shown on top and the detail frame hidden, so only the message is
			// visible.
			findViewById(R.id.blankBase).setVisibility(View.VISIBLE);
			findViewById(R.id.blankBase).bringToFront();
			rl.setVisibility(View.GONE);
		} else {
			// The blank view may never have been inflated, so the lookup is checked before it is
			// hidden.
			if (findViewById(R.id.blankBase) != null)
				findViewById(R.id.blankBase).setVisibility(View.GONE);

			rl.setVisibility(View.VISIBLE);
			main.setGravity(Gravity.NO_GRAVITY);
		}
	}


	/**
	 * Fill in the corresponding fields for the selected item of the list.
	 *
	 * @param pEdit sets a flag for detail edit if Edit item is selected, otherwise false
	 */
	private void fillInData(boolean pEdit) {
		// Counters for the loop that removes field views when nothing is selected.
		int i, hidden;
		// With no selection (-1), the field views of the visible types are removed. Their ids are
		// ID_BASE plus the visible index. mInitDetails is set so the next fill lays them out again.
		if (mDataListAdapter.getSelectedPosition() == -1) {
			// nothing selected: remove the field views of the visible types
			RelativeLayout detailLayout = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);

			for (i = hidden = 0; i < mTypeList.size(); i++) {
				if (!mTypes.get(mTypeList.get(i)).typeVisible) {
					hidden++;
				} else {
					View tmpTextView = detailLayout.findViewById(i - hidden + ID_BASE);
					if (tmpTextView != null)
						detailLayout.removeView(tmpTextView);
				}
			}

			mInitDetails = true;
			return;
		}

		// Only detail mode builds field views; in list mode the call does nothing once a record is
		// selected.
		if (mViewMode == VIEW_DETAIL) {
			// The flag is stored before construct runs, because the focus listeners created there
			// read it later.
			mEdit = pEdit;

			// prepare SQL query
			StringBuilder sql = new StringBuilder("SELECT label_id, ");
			for (i = 0; i < mTypeList.size(); i++)
				sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
			String select = sql.substring(0, sql.lastIndexOf(","));
			sql.setLength(0);
			sql.append(select).append(" FROM label WHERE label_id=").append(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId());

			Cursor cursor = mDbHF.rawQuery(sql.toString());
			// If the record is not in the table, the fields keep whatever they showed before.
			if (!cursor.moveToNext())
				return;

			// construct layout according to value
			construct(cursor, pEdit);

			// construct reads the cursor only while it runs, so the cursor can be closed right
			// after.
			cursor.close();
		}
	}

	/**
	 * One attachment row from the media table. An id of -1 and an empty path mark a struct that
	 * has not been filled yet.
	 */
	private class MediaStruct
	{
		public int mediaId = -1;
		public int mediaType;
		public String mediaPath;

		public MediaStruct()
		{
			mediaId = -1;
			mediaType = -1;
			mediaPath = "";
		}
	}

	/**
	 * Builds or refreshes one value view per visible type from the cursor row, or blank fields
	 * when the cursor is null, and switches each between display and edit look. Text / Memo,
	 * Number, Option Set, Star Rating and Media views are created only when mInitDetails is set
	 * and found by ID_BASE + row otherwise. Date views are rebuilt on every call. A pass 200 ms
	 * later sets each title and icon height to the height of its value view.
	 */
	private void construct(final Cursor cursor, boolean editMode)
	{
        // The mode is stored before the views are built, since the focus and gesture listeners
        // read mEdit when they fire.
        mEdit = editMode;

		boolean empty = false;

		// A null cursor, as passed when a new entry is added, leaves every field empty.
		if (cursor == null) empty = true;

		final RelativeLayout detailHolder = findViewById(R.id.relativeLayoutDetail);

		// Highlighting happens only in edit mode. Every visible label is first reset to the
		// primary colour and its indicator cleared, then the focused row is marked. From a value
		// id the row's ids follow: for index2 = 2 the value id ID_BASE + 2 gives label 3
		// and indicator ARROW_BASE + 3.
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Outside edit mode, focus changes do not alter the labels.
				if (!mEdit) return;

				TypedValue typedValue = new TypedValue();
				int index2;
				for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
				{
					if (!mTypes.get(mTypeList.get(index)).typeVisible)
					{
						typeIndex++;
						continue;
					}
					index2 = index - typeIndex;

					getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
					((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
					((ImageView) detailHolder.findViewById(index2 + ARROW_BASE + 1)).setImageDrawable(null);
				}

				// Losing focus only resets the labels; gaining it then marks the row of the view
				// that received focus.
				if (hasFocus)
				{
					getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
					((TextView) detailHolder.findViewById(v.getId() + 1 - ID_BASE)).setTextColor(typedValue.data);
					((ImageView) detailHolder.findViewById(v.getId() + ARROW_BASE + 1 - ID_BASE)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
				}
			}
		};

		int index2 = 0;
        boolean focus = false;
		// typeIndex counts the hidden types seen so far, so index2 is the visible row, while
		// cursor column index + 1 stays aligned with mTypeList.
		for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
		{
			if (!mTypes.get(mTypeList.get(index)).typeVisible)
			{
				typeIndex++;
				continue;
			}
			index2 = index - typeIndex;
			FunctionHelper.TypeStruct type = mTypes.get(mTypeList.get(index));

			// Cases are chosen by type name; a type with any other name gets no value view.
			switch (type.typeName)
			{
				case "Text / Memo":
				case "Number":
				{
					EditText edit = null;

					if (mInitDetails)
					{
						// Text / Memo and Number share one EditText setup and differ only in input
						// type and filters.
						edit = new EditText(DataActivity.this);

						// set text attributes
						edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						// The field starts one line high, about nine ems wide, and at least 20 dp
						// tall and 80 dp wide.
						edit.setMinLines(1);
						edit.setEms(9);
						edit.setMinHeight(FunctionHelper.dpToPx(20, DataActivity.this));
						edit.setMinWidth(FunctionHelper.dpToPx(80, DataActivity.this));
						// Value id for this row: index2 = 0 gives ID_BASE and index2 = 3 gives
						// ID_BASE + 3. The focus and resize code relies on this offset.
						edit.setId(index2 + ID_BASE);
						edit.setTextColor(getResources().getColor(R.color.textColorPrimary, getTheme()));
						// IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen
						// editor, so the field stays visible while typing.
						edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						edit.setGravity(Gravity.TOP);
						edit.setIncludeFontPadding(false);
						edit.setPadding(0, 0, 0, 6);

						// The shared listener highlights the row's title and icon when this field
						// gets focus in edit mode.
						edit.setOnFocusChangeListener(focusChangeListener);

						// Forward focus goes to the next value id, or to the return button from
						// the last position. The test compares the visible row with the size of
						// mTypeList, which includes hidden types.
						if (index2 < mTypeList.size() - 1)
						{
							edit.setNextFocusForwardId(edit.getId() + 1);
						}
						else
						{
							edit.setNextFocusForwardId(R.id.buttonMenu);
						}

						// The first row's up target is ID_BASE, its own id, so up focus stays on
						// the first field.
						if (index2 == 0) {
							edit.setNextFocusUpId(ID_BASE);
						}
						else
						{
							edit.setNextFocusUpId(edit.getId() - 1);
						}

						// Down focus follows the same rule as forward focus.
						if (index2 == mTypeList.size() - 1) {
							edit.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							edit.setNextFocusDownId(edit.getId() + 1);
						}

						// A positive type_limit caps the number of characters. Number fields
						// replace these filters below with the number checks or an empty list.
						if (type.typeLimit > 0)
						{
                            edit.setFilters(new InputFilter[]
									{new InputFilter.LengthFilter(type.typeLimit)});
                        }

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Every value view is right aligned and to the right of its row's info
						// icon. Rows after the first are also placed below the previous row's
						// value view, ID_BASE + index2 - 1.
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.setMargins(30, 0, 0, DETAIL_MARGIN_BOTTOM);

						if (index2 == 0) {
							layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
						}
						else
						{
							layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
							layoutParams.addRule(RelativeLayout.BELOW, index2 + ID_BASE - 1);
						}

						detailHolder.addView(edit, layoutParams);
					}
					else
					{
						// The existing field is reused by its value id. It must still be in the
						// layout, which holds while mInitDetails is false.
						edit = detailHolder.findViewById(ID_BASE + index2);
					}

					if (empty)
					{
						// clear the field
						edit.setText("");
					}
					else
					{
						// In edit mode the stored text is shown raw so that it can be changed. In
						// display mode a Number gets its unit and optional currency formatting.
						if (cursor.getString(index + 1) != null)
						{
							if (mEdit)
							{
								edit.setText(cursor.getString(index + 1));
							}
							else
							{
								if (!cursor.getString(index + 1).isEmpty())
								{
									// The raw input type is switched so that no suggestions appear
									// while the value is being displayed.
									edit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

									if (type.typeName.equals("Number"))
									{
										// The input filters are removed so that the formatted
										// text, with its unit and separators, can be set without
										// being rejected.
										edit.setFilters(new InputFilter[] { });

                                        if (type.typeFilter.equals("$"))
                                        {
                                            DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();

											// The pattern takes ',' and '.' whatever the locale and
											// shows the locale's separators: with ',' and '.', the
											// stored value 1234567.5 shows as "1,234,567.50".
											DecimalFormat df = new DecimalFormat("###,###,##0.00", dfs);

                                            String temp = df.format(Double.parseDouble(cursor.getString(index + 1)));

                                            // typeOptions "1" puts the unit in front of the value;
                                            // any other value appends it after a space. Unit "kg"
                                            // and value 12 give "12 kg", unit "$" with option "1"
                                            // and value 1234.5 gives "$1,234.50".
                                            if (type.typeOptions.equals("1"))
                                            {
                                                edit.setText(type.typeUnit + temp);
                                            }
                                            else
                                            {
                                                edit.setText(temp + " " + type.typeUnit);
                                            }
                                        }
                                        else
                                        {
                                            // Without the "$" filter the stored number is shown as
                                            // stored, with the unit placed the same way.
                                            if (type.typeOptions.equals("1"))
                                            {
                                                edit.setText(type.typeUnit + cursor.getString(index + 1));
                                            }
                                            else
                                            {
                                                edit.setText(cursor.getString(index + 1) + " " + type.typeUnit);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        edit.setText(cursor.getString(index + 1));
                                    }
                                }
                                else
                                {
									// An empty stored value shows an empty field.
									edit.setText("");
								}
                            }
                        }
                        else
                        {

							// A null column shows an empty field.
							edit.setText("");
						}
					}

					if (mEdit)
					{
						// manage edit
						// change to edit background
						edit.setBackgroundResource(R.drawable.edit_text_selector_edit);

						// edit specific settings
						if (type.typeName.equals("Text / Memo"))
						{
							// Text / Memo fields accept multi-line text with autocorrect and
							// completion while editing.
							edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							edit.setSingleLine(false);
						}
						else if (type.typeName.equals("Number"))
						{
							// Number fields accept signed decimal input on one line.
							edit.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
							edit.setSingleLine(true);

							// A positive decimal count allows that many digits after the point;
							// otherwise only whole numbers pass.
							if (type.typeDecimal > 0)
                            {
                                // Number is decimal
								edit.setFilters(new InputFilter[]{new InputFilter()
									{
										@Override
										public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
										{
											// Deletions come in with an empty source and are
											// always let through. Each insertion is applied to a
											// copy of the text and the whole result is tested.
											if (!source.toString().isEmpty())
											{
												StringBuilder builder = new StringBuilder(dest);
												builder.replace(dstart, dend, source.subSequence(start, end).toString());

												// With typeDecimal = 2, "-", "12", "12." and "-12.34"
												// pass, while "12.345" and "1a" are rejected.
												if (!builder.toString().matches("^[-+]?([0-9]+(\\.[0-9]{0," + type.typeDecimal + "})?)?$"))
												{
													// Returning "" refuses the insertion, so the field
													// keeps its previous text.
													if (source.length() == 0)
													{
														return dest.subSequence(dstart, dend);
													}
													return "";
												}
											}
											// Returning null accepts the change as typed.
											return null;
										}
									}});
							}
							else
							{
								// Whole numbers only: the test allows "", "-", "-12" and "7", and
								// refuses "1.5" and "+3".
								edit.setFilters(new InputFilter[]{new InputFilter() {
									@Override
									public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
										if (!source.toString().isEmpty())
										{
											StringBuilder builder = new StringBuilder(dest);
											builder.replace(dstart, dend, source.subSequence(start, end).toString());

											if (!builder.toString().matches("^-?[0-9]*$"))
											{
												if (source.length() == 0)
												{
													return dest.subSequence(dstart, dend);
												}
												return "";
											}
										}
										return null;
									}
								}});
							}
						}

						// The key listener stored in the tag when display mode cleared it is
						// restored, so the field accepts typing again.
						if (edit.getTag() != null) {
							edit.setKeyListener((KeyListener) edit.getTag());
						}

						// resize label and indicator to the field height after text changes
						final int id2 = edit.getId();
						edit.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(final CharSequence s, int start, int before, int count) {
								// Each text change posts a task 200 ms later that gives the title
								// and the icon the field's current height, as long as that height
								// is not zero.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										final TextView view = detailHolder.findViewById(id2 - ID_BASE + 1);
										final View temp = detailHolder.findViewById(id2);

										// Once the views have been removed from the layout, the
										// task does nothing.
										if (temp == null || view == null) return;

										ViewGroup.LayoutParams params = view.getLayoutParams();

										if (temp.getHeight() != 0)
										{
											params.height = temp.getHeight();
										}

										view.setLayoutParams(params);

										// The icon's id follows from the value id: ID_BASE + r
										// gives icon ARROW_BASE + r + 1.
										final ImageView imageView = detailHolder.findViewById(id2 - ID_BASE + ARROW_BASE + 1);
										params = imageView.getLayoutParams();

										if (temp.getHeight() != 0)
										{
											params.height = temp.getHeight();
										}

										imageView.setLayoutParams(params);
									}
								}, 200);
							}

							@Override
							public void afterTextChanged(Editable s) {

							}
						});

						// set input focus
                        if (!focus)
                        {
                            // Only the first editable field, in row order, takes focus.
                            edit.requestFocus();
                            focus = true;
                        }
                    }
					else
					{
                        // change to normal background
						edit.setBackgroundResource(R.drawable.edit_text_selector_normal);

						// edit specific settings
                        if (type.typeName.equals("Text / Memo"))
                        {
                            // In display mode text fields have no suggestions. A filter of "0"
                            // keeps them on one line, any other filter allows several lines.
                            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            if (type.typeFilter.equals("0"))
                            {
                                edit.setSingleLine(true);
                            }
                        }
                        else if (type.typeName.equals("Number"))
                        {
                            // Display-mode Number fields lose their input filters, matching the
                            // formatted text set above.
                            edit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							edit.setFilters(new InputFilter[] { });
                        }

						// remove keyboard
						if (edit.getKeyListener() != null)
							edit.setTag(edit.getKeyListener());
						// The key listener is saved in the tag before being cleared, so edit mode
						// can restore it; a field already cleared keeps the saved one. With no key
						// listener, no keyboard appears and the text cannot be typed over.
						edit.setKeyListener(null);
					}
					// Without a break the Number case would fall into the Date case.
					break;
				}

				case "Date":
				{
					// 666666 is the value of ID_BASE, so id2 is the same value id the other cases
					// use. The old Date view is removed first because this case builds its view
					// again on every call.
					int id2 = index2 + 666666;
					View view = detailHolder.findViewById(id2);
					if (view != null)
					{
						detailHolder.removeView(view);
					}

					// get date mode from type filter
                    int dateMode = 0;
					// A filter that is not a number leaves the mode at 0.
					try
					{
						dateMode = Integer.parseInt(type.typeFilter);
					}
					catch (NumberFormatException ex)
					{

					}

					// A placeholder view holds either the date and time boxes in edit mode or a
					// single text in display mode.
					view = getLayoutInflater().inflate(R.layout.vertical_layout_placeholder, null);

					// The placeholder itself takes part in the focus chain, like the other value
					// views.
					view.setFocusable(true);
					view.setOnFocusChangeListener(focusChangeListener);

					// The focus links use the same rules as the text fields: next id, or the
					// return button at the end.
					if (index2 < (mTypeList.size() - 1))
					{
						view.setNextFocusForwardId(id2 + 1);
					}
					else
					{
						view.setNextFocusForwardId(R.id.buttonMenu);
					}

					if (index2 == 0) {
						view.setNextFocusUpId(ID_BASE);
					}
					else
					{
						view.setNextFocusUpId(id2 - 1);
					}

					if (index2 == mTypeList.size() - 1) {
						view.setNextFocusDownId(R.id.buttonMenu);
					}
					else
					{
						view.setNextFocusDownId(id2 + 1);
					}

					RelativeLayout.LayoutParams layoutParams =
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The placement rules match the other value views: right aligned, right of the
					// icon, and below the previous row's value view.
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
					layoutParams.addRule(RelativeLayout.BELOW, id2 - 1);

					layoutParams.setMargins(30, 0, 0, DETAIL_MARGIN_BOTTOM);

					// The id is set before the view is added, so later lookups by ID_BASE + row
					// find this placeholder.
					view.setId(id2);

					detailHolder.addView(view, layoutParams);

					LinearLayout dateInsert = view.findViewById(R.id.layoutDateInsert);

					// The date defaults to now. A stored value is converted from UTC to local
					// time; a null or non-numeric value becomes epoch 0.
					Date date = new Date();
					if (!empty)
					{
						if (cursor.getString(index + 1) != null)
						{
							try
							{
								long time = DateTimeHelper.toLocalTime(
										Long.valueOf(cursor.getString(index + 1)),
										TimeZone.getDefault());
								date = new Date(time);
							}
							catch (NumberFormatException e)
							{
								date = new Date(0);
							}
						}
						else
						{
							date = new Date(0);
						}

					}

					if (mEdit)
					{
						// In edit mode the boxes link left focus to the previous row's value view
						// and forward focus to the next row, or to the return button on the last
						// row.
						View beforeView = null;
						if (index2 > 0)
							beforeView = detailHolder.findViewById(id2 - 1);

						int afterId = R.id.buttonMenu;
						if (index2 < (mTypeList.size() - 1))
							afterId = id2 + 1;

						// The calendar uses the first configured locale and starts at now unless a
						// record is loaded.
						Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
						if (!empty)
							cal.setTime(date);

						dateInsert.setGravity(Gravity.TOP);
						// setupDateTime inflates the day, month and year boxes, and for date and
						// time also hour, minute and AM/PM, filled from cal.
						dateInsert.addView(setupDateTime(dateMode, beforeView, afterId, view, dateInsert, cal));

						EditText editText = dateInsert.findViewById(R.id.editTextDay);

						// Right focus from the placeholder goes into its first box.
						view.setNextFocusRightId(dateInsert.findViewById(R.id.editTextDay).getId());

                        if (!focus)
                        {
                            // As with text fields, only the first editable row takes focus.
                            editText.requestFocus();
                            focus = true;
                        }
                    }
					else
					{
						// In display mode the date is written as one string in the format that
						// matches the filter.
						String finalDate = "";
						try
                        {
                            // Filter values other than the three date types leave the text empty;
                            // a non-numeric filter uses the date and time format.
                            switch (Integer.valueOf(type.typeFilter))
                            {
                                case FunctionHelper.DATE_TYPE_DATE_TIME:
                                    finalDate = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                                    break;
                                case FunctionHelper.DATE_TYPE_DATE:
                                    finalDate = DateFormat.format(FunctionHelper.getDateFormat(), date).toString();
                                    break;
                                case FunctionHelper.DATE_TYPE_TIME:
                                    finalDate = DateFormat.format(FunctionHelper.getTimeFormat(this), date).toString();
                                    break;
                            }
                        }
						catch (NumberFormatException e)
                        {
                            finalDate = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                        }

                        // show date edit text
						EditText edit = new EditText(DataActivity.this);

						// set text attributes
						edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						edit.setMinLines(1);
						edit.setEms(9);
						edit.setMinHeight(FunctionHelper.dpToPx(20, DataActivity.this));
						edit.setMinWidth(FunctionHelper.dpToPx(80, DataActivity.this));
						edit.setId(id2);
						edit.setTextColor(getResources().getColor(R.color.textColorPrimary, getTheme()));
						edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
						edit.setGravity(Gravity.TOP);
						edit.setIncludeFontPadding(false);
						edit.setPadding(0, 0, 0,0);

						edit.setKeyListener(null);

						// The id set above is replaced by 600000. ID_BASE + row therefore still
						// belongs to the placeholder, which is what saveEntry and the focus chain
						// look up.
						edit.setId(600000);
						edit.setText(finalDate);
						edit.setBackgroundResource(R.drawable.edit_text_selector_normal);

						// The date layout's margins are cleared so that the text lines up with the
						// other fields.
						LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) dateInsert.getLayoutParams();

						lParams.setMargins(0, 0, 0, 0);

						dateInsert.setLayoutParams(lParams);

						dateInsert.addView(edit);
					}
					break;
				}

				case "Option Set":
				{
					// split on |
					String[] options = type.typeOptions.split("\\|");

					// check if type options are initialized
					if (options[0].isEmpty()) continue;

					View view = null;
					if (mInitDetails)
					{
						// The option layout holds a read-only text for display and a chip area for
						// editing.
						view = getLayoutInflater().inflate(R.layout.detail_option_relative, null);
						int id2 = index2 + 666666;
						view.setId(id2);

						view.setFocusable(true);
						view.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							view.setNextFocusForwardId(id2 + 1);
						}
						else
						{
							view.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							view.setNextFocusUpId(ID_BASE);
						}
						else
						{
							view.setNextFocusUpId(id2 - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							view.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							view.setNextFocusDownId(id2 + 1);
						}

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
						layoutParams.addRule(RelativeLayout.BELOW, index2 + ID_BASE - 1);
						layoutParams.setMargins(30, 0, 0, DETAIL_MARGIN_BOTTOM);

						detailHolder.addView(view, layoutParams);
					}
					else
					{
						view = detailHolder.findViewById(index2 + ID_BASE);
					}

					// get edit text to show selected option
					EditText edit = view.findViewById(R.id.editTextOption);
					edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					// The text can be looked at but never typed into. Its key listener is kept in
					// the tag, and the edit path leaves it cleared.
					edit.setTag(edit.getKeyListener());
					edit.setKeyListener(null);

					// get relative layout to hold the options
					RelativeLayout layout2 = view.findViewById(R.id.optionRelative);

                    // Edit mode shows the chips with the stored value selected; an empty entry
                    // starts with none selected.
                    if (mEdit)
                    {
                        // hide edit text and show option layout
                        edit.setVisibility(View.GONE);
                        layout2.setVisibility(View.VISIBLE);

						if (empty)
						{
							setupOptionRelative(view, detailHolder, layout2, options, "");
						}
						else
						{
							setupOptionRelative(view, detailHolder, layout2, options, cursor.getString(index + 1));
						}
                    }
                    else
                    {
                        // show edit text and hide option layout
						edit.setVisibility(View.VISIBLE);
						layout2.setVisibility(View.GONE);

						// A missing or empty value is shown as a dash padded with spaces.
						if (empty)
						{
							edit.setText("       -       ");
						}
						else
						{
							if (cursor.getString(index + 1) == null)
							{
								edit.setText("       -       ");
							}
							else
							{
								if (cursor.getString(index + 1).isEmpty())
								{
									edit.setText("       -       ");
								}
								else
								{
									edit.setText(cursor.getString(index + 1));
								}
							}
						}

						// The chips are rebuilt in display mode too, hidden, with the stored value
						// selected, or none when the value is missing or empty.
						setupOptionRelative(view, detailHolder, layout2, options, !empty ? cursor.getString(index + 1) != null ?
								!cursor.getString(index + 1).isEmpty() ?
										cursor.getString(index + 1) : "" : "" : "");
                    }

					break;
				}

				case "Star Rating":
				{
					RatingBar rating = null;
					if (mInitDetails)
					{
						// get layout
						View temp = getLayoutInflater().inflate(R.layout.data_item_rating, null);

						// The container takes focus, and its key listener changes the rating with
						// the arrow keys.
						temp.setFocusable(true);
						temp.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							temp.setNextFocusForwardId(index2 + ID_BASE + 1);
						}
						else
						{
							temp.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							temp.setNextFocusUpId(ID_BASE);
						}
						else
						{
							temp.setNextFocusUpId(index2 + ID_BASE - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							temp.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							temp.setNextFocusDownId(index2 + ID_BASE + 1);
						}

						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
						layoutParams.addRule(RelativeLayout.BELOW, ID_BASE + index2 - 1);
						layoutParams.setMargins(0, 0, 0, DETAIL_MARGIN_BOTTOM);

						// set rating layout parameters
						rating = temp.findViewById(R.id.ratingBarStars);
						temp.setId(ID_BASE + index2);
						rating.setPadding(0, 0, 0, 0);

						// set number of stars for rating
						rating.setNumStars(type.typeLimit);
						// set step size for rating
						rating.setStepSize(1);

                        // highlight the label on focus
                        rating.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus)
                                {
									TypedValue typedValue = new TypedValue();
                                    int index2;
									for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++)
									{
										if (!mTypes.get(mTypeList.get(index)).typeVisible)
										{
											typeIndex++;
											continue;
										}
										index2 = index - typeIndex;

										getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
										((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
										((ImageView) detailHolder.findViewById(index2 + ARROW_BASE + 1)).setImageDrawable(null);
                                    }
									getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
                                    ((TextView) findViewById(temp.getId() + 1 - ID_BASE)).setTextColor(typedValue.data);
									((ImageView) findViewById(temp.getId() + ARROW_BASE + 1 - ID_BASE)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                                }
                            }
                        });

                        // A touch moves focus to the container. Returning false leaves the touch
                        // to the bar, so stars can still be tapped.
                        rating.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								temp.requestFocusFromTouch();
								return false;
							}
						});

						// add layout to view
						detailHolder.addView(temp, layoutParams);

						// While lvData has an item click listener, that is outside add and edit,
						// keys are passed on. In edit mode only key-down events are handled and
						// every other action is consumed.
						temp.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if (lvData.getOnItemClickListener() != null)
								{
									return false;
								}

								if (event.getAction() != KeyEvent.ACTION_DOWN)
								{
									return true;
								}

								// manage rating change
								RatingBar rb = temp.findViewById(R.id.ratingBarStars);

								switch (event.getKeyCode()) {
									case KeyEvent.KEYCODE_DPAD_LEFT: {
										// manage left key
										if (rb.getRating() > 0)
											rb.setRating(rb.getRating() - 1);
										return true;
									}
									case KeyEvent.KEYCODE_DPAD_RIGHT: {
										// manage right key
										if (rb.getRating() < type.typeLimit)
											rb.setRating(rb.getRating() + 1);
										return true;
									}
									default: {
										return false;
									}
								}
							}
						});

					}
					else
					{
						rating = detailHolder.findViewById(ID_BASE + index2).findViewById(R.id.ratingBarStars);
					}

					// set default rating
					if (empty)
						rating.setRating(0);
					else
					{
						if (cursor.getString(index + 1) != null)
						{
							try
							{
								// A null or non-numeric value shows 0.
								rating.setRating(Float.valueOf(cursor.getString(index + 1)));
							}
							catch (NumberFormatException e)
							{
								rating.setRating(0);
							}
						}
						else
							rating.setRating(0);
					}

					// An indicator bar shows the rating but cannot be changed by touch.
					if (mEdit)
					{
						// enable clicking and touching on the stars
						rating.setIsIndicator(false);
					}
					else
					{
						// disable clicking and touching on the stars
						rating.setIsIndicator(true);
					}
					break;
				}

				case "Media":
				{
					int id2;
					LinearLayout linearLayout2 = null;
					View view = null;

					if (mInitDetails)
					{
						// A horizontal scroll layout holds the attachment buttons of this type.
						view = getLayoutInflater().inflate(R.layout.data_item_hscroll, null);
						id2 = index2 + 666666;
						view.setId(id2);

						view.setFocusable(true);
						view.setOnFocusChangeListener(focusChangeListener);

						if (index2 < mTypeList.size() - 1)
						{
							view.setNextFocusForwardId(id2 + 1);
						}
						else
						{
							view.setNextFocusForwardId(R.id.buttonMenu);
						}

						if (index2 == 0) {
							view.setNextFocusUpId(ID_BASE);
						}
						else
						{
							view.setNextFocusUpId(id2 - 1);
						}

						if (index2 == mTypeList.size() - 1) {
							view.setNextFocusDownId(R.id.buttonMenu);
						}
						else
						{
							view.setNextFocusDownId(id2 + 1);
						}

						// The view was inflated without a parent, so getRootView returns the view
						// itself, which is switched to scroll layout mode.
						ViewContainer container = (ViewContainer) view.getRootView();
						container.setMode(FunctionHelper.TYPE_SCROLL_LAYOUT);

						// set layout parameters
						RelativeLayout.LayoutParams layoutParams =
								new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, index2 + ARROW_BASE + 1);
						layoutParams.addRule(RelativeLayout.BELOW, index2 + ID_BASE - 1);
						// Media rows get 20 px on the left and 10 px above and below, unlike the
						// other value views.
						layoutParams.setMargins(20, 10, 0, 10);

						linearLayout2 = view.findViewById(R.id.linearLayoutDataItemScroll);

						detailHolder.addView(view, layoutParams);
					}
					else
					{
						id2 = index2 + 666666;
						view = detailHolder.findViewById(id2);
						linearLayout2 = view.findViewById(R.id.linearLayoutDataItemScroll);
					}

					// clear view
					linearLayout2.removeAllViews();

					// add button to pick media items
                    if (mEdit)
					{
						// In edit mode the first child is an add button. saveEntry counts
						// attachments from index 1 on, so this button must stay first.
						ImageButton button = new ImageButton(DataActivity.this);

						button.setId(666665);
						getResources().getDisplayMetrics();
						// The add button is 80 dp square, like the attachment buttons created by
						// the private createMediaButton.
						int imageSize = FunctionHelper.dpToPx(80, DataActivity.this);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
						params.setMargins(0, 0, 10, 0);
						button.setLayoutParams(params);
						button.setPadding(0, 0, 0, 0);
						button.setScaleType(ImageView.ScaleType.FIT_CENTER);
						button.setAdjustViewBounds(true);
						button.setBackground(getDrawable(R.drawable.border_selected));
						button.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.add_file_grey, DataActivity.this));

						final View viewMedia = view;

						// Focus on the add button highlights the media row's title and icon.
						button.setOnFocusChangeListener(
                                new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    TypedValue typedValue = new TypedValue();
                                    int index2;
                                    for (int index = 0, typeIndex = 0; index < mTypeList.size(); index++) {
                                        if (!mTypes.get(mTypeList.get(index)).typeVisible) {
                                            typeIndex++;
                                        } else {
                                            index2 = index - typeIndex;

                                            getTheme().resolveAttribute(R.attr.textColorPrimary, typedValue, true);
                                            ((TextView) detailHolder.findViewById(index2 + 1)).setTextColor(typedValue.data);
                                            ((ImageView) detailHolder.findViewById(index2 + ARROW_BASE + 1)).setImageDrawable(null);
                                        }
                                    }

                                    getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
                                    ((TextView) findViewById(viewMedia.getId() + 1 - ID_BASE)).setTextColor(typedValue.data);
                                    ((ImageView) findViewById(viewMedia.getId() + ARROW_BASE + 1 - ID_BASE)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                                }
                            }
                        });

                        linearLayout2.addView(button);

						final LinearLayout mediaLayout = linearLayout2;

						// The click counts ImageButton children, the add button included, so index
						// - 1 is the number of attachments. With a limit of 3 and three
						// attachments, index is 4 and no new file is accepted.
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								viewMedia.requestFocusFromTouch();
								int index = 0;
								for (int currentIndex = 0; currentIndex < mediaLayout.getChildCount(); currentIndex++)
								{
									if (mediaLayout.getChildAt(currentIndex) instanceof ImageButton)
									{
										index++;
									}
								}

								if ((type.typeLimit > 0) && (index - 1 == type.typeLimit))
								{
									Snackbar.make(detailHolder, "Maximum number of media items reached", Snackbar.LENGTH_LONG).show();
									return;
								}

								// The move-up button carries the type id and the target layout as
								// tags. ResolveName reads both when the picked file comes back.
								ImageButton moveUpButton = findViewById(R.id.buttonMoveUp);
								moveUpButton.setTag(R.string.MEDIA_ID, String.valueOf(type.typeId));
								moveUpButton.setTag(R.string.POSITION, mediaLayout);

								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("*/*");

								// The filter narrows the picker: "1" to images, "3" to video, "2"
								// to audio. Any other filter keeps all types.
								if (!type.typeFilter.isEmpty())
								{
									switch (type.typeFilter)
									{
										case "1": // Image Files
										{
											intent.setType("image/*");
											break;
										}

										case "3": // Video Files
										{
											intent.setType("video/*");
											break;
										}

										case "2": // Audio Files
										{
											intent.setType("audio/*");
											break;
										}
									}
								}

								// Several files may be picked at once; onActivityResult handles
								// each one.
								intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

								Intent chooser = Intent.createChooser(intent, "Choose file(s)");
								startActivityForResult(chooser, FILE_PICKER_ACTIVITY);
							}
						});
					}


					// For a stored record, a button is created for each attachment of this type.
					if (!empty)
					{

						// iterate through media items
						List<MediaStruct> list = fetchMedia(
								mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(),
								type.typeId);

						int mediaCounter = 0;
						for (MediaStruct item : list)
						{
							// add item to layout
							createMediaButton(item.mediaId, item.mediaType, item.mediaPath, FunctionHelper.getThumbPath(item.mediaPath, String.valueOf(item.mediaType)), mediaCounter, linearLayout2, type.typeId);
							// The first button gets no left margin, the later ones 20 px.
							if (mediaCounter == 0) mediaCounter = 20;
						}

						// update number of media items database field
						boolean update = true;
						try
						{
							if (cursor.getString(index + 1) == null)
							{
								update = true;
							} else
							{
								update = Integer.valueOf(cursor.getString(index + 1)) != list.size();
							}
						} catch (NumberFormatException e)
						{

						}

						if (update)
						{
							// The column name is taken from the cursor, and the record id comes
							// from column 0, label_id.
							String sql = "UPDATE label SET " + cursor.getColumnName(index + 1) + "='" + String.valueOf(list.size()) + "' WHERE label_id=" + cursor.getString(0);
							mDbHF.execSql(sql);
						}

						// add a trailing space once
						if (linearLayout2.findViewById(666664) == null)
						{
							Space space = new Space(DataActivity.this);
							space.setId(666664);
							space.setLayoutParams(new LinearLayout.LayoutParams(1, FunctionHelper.dpToPx(80, DataActivity.this)));
							linearLayout2.addView(space);
						}
					}

					final HorizontalScrollView scrollView = view.findViewById(R.id.scrollViewDataItem);

					// While the audio progress overlay is visible, it is moved against the scroll.
					// A scroll from 0 to 30 moves it 30 px to the left.
					scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener()
					{
						@Override
						public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
						{
							FrameLayout holder = findViewById(R.id.progressBarHolder);

							if (holder.getVisibility() == View.VISIBLE)
							{
								holder.setX(holder.getX() + oldScrollX - scrollX);
							}
						}
					});

					break;
				}


			}

		}

		// 200 ms after construct, each title and icon takes the height of its value view if that
		// height is not zero. Rows without a value view are skipped.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int typeCount = 0;

				for (int index = 0; index < mTypeList.size(); index++)
				{
					if (!mTypes.get(mTypeList.get(index)).typeVisible)
					{
						typeCount++;
					}
					else
					{
						int index2 = index - typeCount;
						detailHolder.getChildAt(index2);

						final TextView textView1 = detailHolder.findViewById(index2 + 1);
						final View temp = detailHolder.findViewById(ID_BASE + index2);

						if (temp != null )
						{
							ViewGroup.LayoutParams params = textView1.getLayoutParams();
							if (temp.getHeight() != 0)
							{
								params.height = temp.getHeight();
							}
							textView1.setLayoutParams(params);

							final ImageView imageView = detailHolder.findViewById(index2 + ARROW_BASE + 1);
							params = imageView.getLayoutParams();
							if (temp.getHeight() != 0)
							{
								params.height = temp.getHeight();
							}

							imageView.setLayoutParams(params);
						}
					}
				}
			}
		}, 200);

		// Later calls reuse the views just created instead of adding new ones.
		if (mInitDetails) mInitDetails = false;
	}

    /**
     * Rebuilds the option chips of one Option Set row. Chips get ids 1000 + position, flow left to
     * right, and start a new row when the next chip would pass the display width less lvData's
     * width and 150 dp. The chip equal to selected is marked. Clicks select exactly one chip, and
     * focus highlights the row's title and icon.
     */
    private void setupOptionRelative(View multiView, final RelativeLayout root, final RelativeLayout optionRelative, String[] options, String selected)
    {
        // Existing chips are removed first, so a repeated call never duplicates them.
        optionRelative.removeAllViews();
        int counter = 0;
        int firstChild = 0;
        int accumWidth = 0;
        for(String option : options)
        {
            TextView optionView = new TextView(this);
            optionView.setId(counter + 1000);
            optionView.setFocusable(true);
            optionView.setClickable(true);
            optionView.setText(option);
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            // Only an exact match with the stored value is marked; an empty value marks no chip.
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

            // Measuring with spec 0, which is UNSPECIFIED, gives the chip's natural width for the
            // wrap test.
            optionView.measure(0,0);
            // Options flow left to right and wrap to a new row when the available width is used up
            if(accumWidth == 0)
            {
                layoutParams.setMargins(0,0,0,10);
                firstChild = optionView.getId();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                accumWidth += optionView.getMeasuredWidth();
                multiView.setNextFocusRightId(optionView.getId());
            }
            else if (accumWidth + optionView.getMeasuredWidth() > mWidth - lvData.getWidth() - FunctionHelper.dpToPx(150,this))
            {
                // A new row is placed below the first chip of the row above and starts at the left
                // edge.
                layoutParams.setMargins(0,0,0,10);
                accumWidth = optionView.getMeasuredWidth();
                layoutParams.addRule(RelativeLayout.BELOW, firstChild);
                firstChild = optionView.getId();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }
            else
            {
                // On the same row the chip gets a 20 px left margin and is placed after the chip
                // with the previous id.
                layoutParams.setMargins(20,0,0,10);
                layoutParams.addRule(RelativeLayout.BELOW, firstChild - 1);
                layoutParams.addRule(RelativeLayout.END_OF, optionView.getId() - 1);

                accumWidth += optionView.getMeasuredWidth();
            }

            optionRelative.addView(optionView, layoutParams);
            counter++;

            // Focus on a chip resets every visible title and icon, then marks the row that owns
            // these chips.
            optionView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {

                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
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
                            ((ImageView) root.findViewById(index + ARROW_BASE + 1)).setImageDrawable(null);

                        }
                        getTheme().resolveAttribute(R.attr.colorListSel, backValue, true);
                        ((TextView) findViewById(multiView.getId() + 1 - ID_BASE)).setTextColor(backValue.data);
                        ((ImageView) findViewById(multiView.getId() + ARROW_BASE + 1 - ID_BASE)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator,DataActivity.this));
                    }
                }
            });

            // A click moves focus to the row first. Every chip, the clicked one included, is then
            // cleared, so the toggle that follows always ends selected: each click leaves exactly
            // one chip selected.
            optionView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    multiView.requestFocusFromTouch();
                    for(int counter = 0; counter < optionRelative.getChildCount();counter++)
                    {
                        if(optionRelative.getChildAt(counter) instanceof TextView)
                        {
                            TextView view = (TextView) optionRelative.getChildAt(counter);
                            view.setBackground(getDrawable(R.drawable.rounded_option));
                            view.setSelected(false);
                        }

                    }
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
     * Reads every visible field from the detail layout and stores the values. With isPause true
     * the values are written to shared preferences and the database is not touched. Otherwise a
     * record with id -666 is inserted and any other record updated, its media rows are replaced
     * and its row in the row adapter rebuilt.
     */
    private void saveEntry(boolean isPause)
    {
        RelativeLayout root = findViewById(R.id.relativeLayoutDetail);

        // A real save resets every visible title and icon to the unfocused look.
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
                ((ImageView) root.findViewById(index + ARROW_BASE + 1)).setImageDrawable(null);

            }
        }

        ContentValues cv = new ContentValues();
        List<String> mediaList = new ArrayList<>();
        List<String> mediaLabel = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // The selected item must exist; it is either the -666 placeholder added by the add button
        // or a stored record.
        DataItem di = mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition());
        boolean hasRows = mDataRowAdapter.getCount() > 0;
        // For a stored record the old row is removed from the row adapter; it is added again from
        // the database at the end.
        if(!isPause && di.getId() != -666 && hasRows)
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
                // Text and Number values are read from the value view by ID_BASE + row.
                EditText et = (EditText) root.findViewById(index + ID_BASE);
                if(ts.typeName.equals("Number"))
                {
                    String newText = et.getText().toString();
                    // A lone minus sign is saved and shown as 0.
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
                // The display list receives the text now in the field.
                values.add(et.getText().toString());
            }
            else if(ts.typeName.equals("Date"))
            {
                // The parse pattern follows the device date order: "dd MMM yyyy" when the date
                // format starts with d, "MMM dd yyyy" otherwise. Time parts are added as " HH mm"
                // for a 24-hour clock or " hh mm aa" for a 12-hour clock.
                String sDateFormat = FunctionHelper.getDateFormat();
                String format = "MMM dd yyyy";
                if(sDateFormat.toLowerCase().startsWith("d"))
                {
                    format = "dd MMM yyyy";
                }

                try
                {
                    if(Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME)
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
                    else if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_TIME)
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

                // The boxes are found inside the Date placeholder, which keeps the value id.
                MultiEditText dayText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextDay);
                MultiEditText monthText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextMonth);
                MultiEditText yearText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextYear);

                String dateStr = "";
                try
                {
                    // A filter that is not a number is set to "0" on the shared type, so the
                    // change stays in mTypes.
                    Integer.valueOf(ts.typeFilter);
                }
                catch(NumberFormatException nfe)
                {
                    ts.typeFilter = "0";
                }

                if(Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME)
                {
                    // Single-digit months get a leading zero, so day 5, month 3 and year 2021
                    // become "5 03 2021".
                    if(monthText.getText().toString().length() == 1)
                    {
                        dateStr = dayText.getText().toString() + " 0" + monthText.getText().toString() + " " + yearText.getText().toString();
                    }
                    else
                    {
                        dateStr = dayText.getText().toString() + " " + monthText.getText().toString() + " " + yearText.getText().toString();
                    }


                    MultiEditText hourText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextHour);
                    MultiEditText minuteText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextMinute);
                    MultiEditText ampmText = root.findViewById(index + ID_BASE).findViewById(R.id.editTextAmPm);
                    if(android.text.format.DateFormat.is24HourFormat(this))
                    {
                        if(hourText.getText().toString().length() == 1)
                        {
                            // Hours and minutes get a leading zero too, so 9 and 7 add " 09 07".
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

                        // On a 12-hour clock the text of the AM/PM box is appended last.
                        dateStr += " " + ampmText.getText().toString();
                    }
                }
                else if(Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE)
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
                if(Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_TIME)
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

                // The pattern uses the default locale of the JVM.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date date;
                try
                {
                    date = sdf.parse(dateStr);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                    Snackbar.make(findViewById(android.R.id.content), "Error saving entry", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                    return;
                }
                // The database receives the time converted to UTC, the display list the local time
                // in milliseconds.
                cv.put("label_value_" + String.valueOf(ts.typeId), DateTimeHelper.toUTC(date.getTime(), TimeZone.getDefault()));
                values.add(String.valueOf(date.getTime()));
            }
            else if(ts.typeName.equals("Option Set"))
            {
                View multiView = root.findViewById(index + ID_BASE);
                RelativeLayout optionRelative = multiView.findViewById(R.id.optionRelative);
                // Only the first selected option is saved. With none selected, the column is left
                // as it is and values gets an empty entry, so it keeps one entry per visible field.
                String selected = "";
                for(int cntr1 = 0; cntr1 < optionRelative.getChildCount();cntr1++)
                {
                    if(optionRelative.getChildAt(cntr1) instanceof TextView)
                    {
                        TextView textView = (TextView) optionRelative.getChildAt(cntr1);
                        if (textView.isSelected())
                        {
                            // The first selected chip is written to the column and also shown in
                            // the display text.
                            cv.put("label_value_" + String.valueOf(ts.typeId), textView.getText().toString());
                            EditText et = multiView.findViewById(R.id.editTextOption);
                            et.setText(textView.getText().toString());
                            selected = textView.getText().toString();
                            break;
                        }
                    }
                }
                values.add(selected);
            }
            else if(ts.typeName.equals("Media"))
            {
                View view = root.findViewById(index + ID_BASE);
                LinearLayout layout = view.findViewById(R.id.linearLayoutDataItemScroll);
                // The first child of the scroll layout, the add button, is skipped, and only
                // ImageButton children count as attachments.
                int counter = 0;
                String media = "";
                String mediaValue = "";
                for(int fdx = 1; fdx < layout.getChildCount();fdx++)
                {
                    if(layout.getChildAt(fdx) instanceof ImageButton)
                    {
                        counter++;
                        ImageButton imageButton = (ImageButton)layout.getChildAt(fdx);
                        // Each attachment adds "type|path|typeId||" for the media table, and
                        // "id|type|path||" to the display value.
                        media += imageButton.getTag(R.string.MEDIA_TYPE).toString() + "|" + imageButton.getTag(R.string.MEDIA_PATH).toString() + "|" + String.valueOf(ts.typeId) + "||";
                        mediaValue += imageButton.getTag(R.string.MEDIA_ID).toString() + "|" + imageButton.getTag(R.string.MEDIA_TYPE).toString() + "|" + imageButton.getTag(R.string.MEDIA_PATH).toString() + "||";
                    }
                }
                values.add(mediaValue);
                // The column stores the number of attachments, and the type id is recorded so that
                // the type's old media rows can be replaced.
                cv.put("label_value_" + String.valueOf(ts.typeId), counter);
                mediaLabel.add(String.valueOf(ts.typeId));
                if(!media.isEmpty())
                {
                    // A type with no attachments adds no media string.
                    mediaList.add(media);
                }

            }
            else if(ts.typeName.equals("Star Rating"))
            {
                View view = root.findViewById(index + ID_BASE);
                // The rating container is a LinearLayout whose first child is the RatingBar.
                LinearLayout layout = (LinearLayout) view;
                RatingBar rb = (RatingBar) layout.getChildAt(0);
                cv.put("label_value_" + String.valueOf(ts.typeId), rb.getRating());
                values.add(String.valueOf(rb.getRating()));
            }
        }

        if(isPause)
        {
            // A pause save keeps the record id, the main mode and the display values as JSON under
            // "Data", written with commit.
            SharedPreferences sp = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putLong("id", di.getId());
            ed.putInt("mode", mMainMode);

            Gson g = new Gson();
            String json = g.toJson(values);
            ed.putString("updates", json);

            ed.commit();
            return;
        }

        // The detail list item shows the new values.
        di.setValues(values);

        long id = di.getId();
        // -666 is the id of the placeholder item added by the add button, so this is a new record.
        // The insert returns the real id, which replaces the placeholder's, and the record count
        // goes up by one.
        if(id == -666)
        {
            id = mDbHF.insert("label", cv);
            di.setId(id);
            mData.setRecordNo(mData.getRecordNo() + 1);

            for(String media : mediaList)
            {
                // Each media string is split first on "||" and then on "|".
                // "1|/x.jpg|4||0|/y.3gp|4||" gives two rows for type 4; split drops the trailing
                // empty piece.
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
            // An existing record is updated in place.
            mDbHF.update("label", di.getId(), cv);

            // All media rows of each Media type are deleted first, then every attachment still on
            // screen is inserted again. A type whose attachments were all removed keeps no rows.
            for(String label : mediaLabel)
            {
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

        // The detail list is redrawn with the values set above.
        mDataListAdapter.notifyDataSetChanged();

        // The row adapter is refreshed only if it had rows; otherwise it is filled the next time
        // the row view loads.
        if(hasRows)
        {
            // The record is read back from the database, with every type column, so that the row
            // shows the stored form.
            String query = "SELECT label_id, ";

            for (int cntr = 0; cntr < mTypeList.size(); cntr++)
            {
                query += "label_value_" + String.valueOf(mTypes.get(mTypeList.get(cntr)).typeId + ",");
            }

            // The trailing comma is cut off before FROM is appended.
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
                        Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + cursor.getString(cursor.getColumnIndex("label_id")) + " AND media_label=" + String.valueOf(mTypes.get(mTypeList.get(cntr)).typeId));
                        String media = "";
                        while (mediaCursor.moveToNext())
                        {
                            // Attachments are joined as "id|type|path||", as populateData does.
                            media += mediaCursor.getString(mediaCursor.getColumnIndex("media_id")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_type")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_path")) + "||";
                        }
                        mediaCursor.close();

                        values2.add(media);
                    }
                    else if (mTypes.get(mTypeList.get(cntr)).typeName.equals("Date"))
                    {
                        // Dates are shown in local time, as populateData loads them; a missing
                        // or empty date is the local time of epoch 0.
                        if (cursor.getString(cntr + 1) != null && !cursor.getString(cntr + 1).isEmpty())
                            values2.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(cntr + 1)), TimeZone.getDefault())));
                        else
                            values2.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
                    }
                    else
                    {
                        // A missing value is empty, as populateData loads it.
                        values2.add(cursor.getString(cntr + 1) == null ? "" : cursor.getString(cntr + 1));
                    }
                }

                DataRow dr = new DataRow(di.getId(), values2);
                mDataRowAdapter.add(dr);
                // The new or updated row is found by the record id and selected.
                mDataRowAdapter.setCheckedPosition(mDataRowAdapter.getItemPosition(id));
                mDataRowAdapter.notifyDataSetChanged();

            }
            cursor.close();

        }

        // A saved record means the database is no longer empty, so the blank view is hidden and
        // the descriptor's modified date set.
        showEmptyDatabaseView(false, "");
        mData.setModified(new Date());
    }

    /**
     * Switches the delete button between deleting one attachment and deleting the whole record.
     * show = true points it at btn; show = false hides it and restores mDeleteClickListener.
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

    /**
     * Asks for confirmation, then deletes the attachment's file, its thumbnail for images and
     * videos, and its media row if one exists. The button is removed from its layout 100 ms later.
     * The count column in label is corrected the next time construct loads the record.
     */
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
                // Path, type and id come from the tags the button was given when it was created.
                String filePath = btn.getTag(R.string.MEDIA_PATH).toString();
                int mediaType = Integer.valueOf(btn.getTag(R.string.MEDIA_TYPE).toString());
                File file = new File(filePath);
                if(file.exists())
                {
                    file.delete();
                }

                // Images and videos also have a thumbnail file
                if(mediaType == FunctionHelper.MEDIA_TYPE_IMAGE || mediaType == FunctionHelper.MEDIA_TYPE_VIDEO)
                {

                    String thumbFilePath = FunctionHelper.getThumbPath(filePath, String.valueOf(mediaType));
                    file = new File(thumbFilePath);
                    if(file.exists())
                    {
                        file.delete();
                    }
                }


                // The row is looked up first. A button added from the picker but not yet saved may
                // have no matching row, and then nothing is deleted from the table.
                Cursor cursor = mDbHF.rawQuery("SELECT media_id FROM media WHERE media_id=" + btn.getTag(R.string.MEDIA_ID).toString());
                if(cursor.moveToNext())
                {
                    String query = "DELETE FROM media WHERE media_id=" + btn.getTag(R.string.MEDIA_ID).toString();
                    mDbHF.execSql(query);
                }

                // The button is removed 100 ms later, and the delete button is hidden again.
                Handler handler = new Handler();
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
     * Shows text in the error holder at screen position x, y. Empty text hides the holder instead.
     */
    private void showError(int x, int y, String text)
    {
        FrameLayout root = findViewById(R.id.errorHolder);
        if(text.isEmpty())
        {
            // Hiding happens only when the holder is visible; the call then returns without
            // touching the text.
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

        // Only FILE_PICKER_ACTIVITY is handled. A single pick arrives in getData with no ClipData, and a
        // multiple pick arrives as ClipData, where each item is resolved separately.
        if (resultCode == RESULT_OK && requestCode == FILE_PICKER_ACTIVITY)
        {
            // With a multiple selection the URIs arrive as ClipData; a single pick arrives only
            // through getData.
            ClipData clipData = data.getClipData();
            if(clipData == null)
            {
                ClipData.Item item = new ClipData.Item(data.getData());

                // Each item is resolved in its own ResolveName task, which asks for a thumbnail to
                // be extracted and adds the button when done.
                new ResolveName().execute(item, FunctionHelper.EXTRACT_THUMB);
                return;
            }

            for (int ctr = 0; ctr < clipData.getItemCount(); ctr++)
            {
                ClipData.Item item = clipData.getItemAt(ctr);

                new ResolveName().execute(item, FunctionHelper.EXTRACT_THUMB);
            }
        }

    }

    /**
     * Wires every toolbar button. The buttons keep their state in integer tags. Return button: 0
     * leave, 1 ask to discard or save, 2 leave search. Add button: 0 start adding, 1 save the new
     * entry, 2 run the search. Edit button: 0 start editing, non-zero save. The change-view tag is
     * non-null when add or edit switched from the row view. Leaving search calls this method again
     * to reset everything.
     */
    private void setupToolbar() {

        final ImageButton butMain = (ImageButton) findViewById(R.id.buttonMenu);
        final ImageButton butSearch = (ImageButton) findViewById(R.id.buttonSearch);
        final ImageButton butDelete = (ImageButton) findViewById(R.id.buttonDelete);
        final ImageButton butMoveUp = (ImageButton) findViewById(R.id.buttonMoveUp);
        final ImageButton butMoveDown = (ImageButton) findViewById(R.id.buttonMoveDown);
        final ImageButton butChangeView = (ImageButton) findViewById(R.id.buttonChangeView);
        final Button butEdit = (Button) findViewById(R.id.buttonEdit);
        // The layout id buttonSave belongs to the add button and buttonAdd to the hidden button,
        // whose text is set to "New Database" below.
        final Button butAdd = (Button) findViewById(R.id.buttonSave);
        final Button butSave = (Button) findViewById(R.id.buttonAdd);

        // The forward focus chain runs return, search, delete, change view, edit, add, and back to
        // the list.
        butMain.setNextFocusForwardId(butSearch.getId());
        butSearch.setNextFocusForwardId(butDelete.getId());
        butDelete.setNextFocusForwardId(butChangeView.getId());
        butChangeView.setNextFocusForwardId(butEdit.getId());
        butEdit.setNextFocusForwardId(butAdd.getId());
        butAdd.setNextFocusForwardId(R.id.listViewFirst);

        // Remove Focus
        butMain.setFocusable(false);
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

        // "" means no search filter. The view switch reloads with this tag, and the search button
        // stores its WHERE query here.
        butSearch.setTag("");

        butMain.setVisibility(View.VISIBLE);

        butMain.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_return, DataActivity.this));


        // The return button starts in its leave state.
        butMain.setTag(0);
        butMain.setOnClickListener(null);
        butMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Tags are set as Integer, so they are compared as strings.
                if (v.getTag().toString().equals("0")) {
                    goBack();
                } else if (v.getTag().toString().equals("1")) {

                    // Leaving add or edit restores the record delete action on the delete button.
                    butDelete.setOnClickListener(mDeleteClickListener);

                    final RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
                    // Every ViewContainer in the detail frame leaves edit mode.
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(false);
                        }
                    }

                    butMain.setTag(0);


                    // Title colours are reset and the per-field icons (id ARROW_BASE + position)
                    // cleared before the prompt. This happens whichever choice is made.
                    TypedValue typedValue = new TypedValue();
                    int h = 0; // Used to correct view ids when hidden fields occur
                    // Only visible types get a field in the detail layout, so the loop counter is
                    // shifted back by the number of hidden types already skipped. With types
                    // [visible, hidden, visible], a = 2 and h = 1 give index 1. That addresses
                    // title view id 2 and icon view id ARROW_BASE + 2.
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
                        ((ImageView) rl.findViewById(ARROW_BASE + index + 1)).setImageDrawable(null);
                    }

                    // The dialog cannot be cancelled, so one of its two choices must be made.
                    final AlertDialog alertDelete = new AlertDialog.Builder(DataActivity.this).create();
                    alertDelete.setTitle("WARNING");
                    alertDelete.setCancelable(false);
                    alertDelete.setMessage("ARE YOU SURE YOU WANT TO DISCARD THIS ENTRY?");
                    alertDelete.setButton(DialogInterface.BUTTON_POSITIVE, "DISCARD", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // We are adding new entry
                            if (butAdd.getTag().toString().equals("1")) {

                                // Remove dummy Data Item
                                DataItem di = mDataListAdapter.getItem(mDataListAdapter.getItemPosition(-666L));
                                mDataListAdapter.remove(di);

                                butAdd.setTag(0);

                                butEdit.setVisibility(View.VISIBLE);
                                butAdd.setVisibility(View.VISIBLE);
                                butSave.setVisibility(View.GONE);
                                butSearch.setVisibility(View.VISIBLE);
                                butChangeView.setVisibility(View.VISIBLE);
                                butDelete.setVisibility(View.VISIBLE);

                                butAdd.setText("Add Entry");


                                // The selection is cleared and then set to the first item of each
                                // list that has one.
                                mDataListAdapter.setCheckedPosition(-1);
                                mDataRowAdapter.setCheckedPosition(-1);

                                butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);
                                butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, DataActivity.this), null, null, null);

                                // Reset to List Mode if not
                                if (butChangeView.getTag() != null) {
                                    if (mViewMode == VIEW_DETAIL) {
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
                                if (mMainMode == MAIN_SEARCH) {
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
                                    if (mViewMode == VIEW_DETAIL) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                butEdit.setNextFocusForwardId(butAdd.getId());
                            }

                            // The fields are refilled from the database, so discarded changes
                            // vanish.
                            fillInData(false);

                            // Show No Data text in list view
                            if (mDataListAdapter.getCount() == 0) {
                                showEmptyDatabaseView(true, "");
                            }

                            butMain.setNextFocusForwardId(butSearch.getId());
                        }
                    });

                    alertDelete.setButton(DialogInterface.BUTTON_NEGATIVE, "SAVE", new DialogInterface.OnClickListener() {
                        // SAVE resets the toolbar in the same way and then stores the entry.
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
                                    if (mViewMode == VIEW_DETAIL) {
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
                                    if (mViewMode == VIEW_DETAIL) {
                                        butChangeView.performClick(); // Activate list view
                                        butChangeView.setTag(null);
                                    }
                                }

                                butEdit.setNextFocusForwardId(butAdd.getId());
                            }

                            // The entry is saved after the toolbar has been reset and before the
                            // fields are refilled with the stored values.
                            saveEntry(false);

                            fillInData(false);

                            butMain.setNextFocusForwardId(butSearch.getId());

                            lvData.requestFocus();
                        }
                    });

                    alertDelete.setOnShowListener(new DialogInterface.OnShowListener() {
                        public void onShow(DialogInterface arg0) {
                            alertDelete.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                            alertDelete.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                        }
                    });
                    alertDelete.show();

                    // The item click listener parked in lvData's tag when add or edit started is
                    // put back, while the dialog is still open.
                    lvData.setOnItemClickListener((AdapterView.OnItemClickListener) lvData.getTag());
                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                } else if (v.getTag().toString().equals("2")) {

                    // Leaving search resets the tags, hides the header and blank view and loads
                    // every record again.
                    butAdd.setTag(0);
                    butMain.setTag(0);

                    // Hide the empty database view
                    showEmptyDatabaseView(false, "");

                    // The search header layout is hidden here and by setupToolbar() below, since
                    // both read MAIN_VIEW.
                    mMainMode = MAIN_VIEW;

                    LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutSearchHeader);
                    ll.setVisibility(View.GONE);

                    // Forward focus from the list goes back to the return button.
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

        // The record delete icon is loaded through ResourcesCompat with the current theme.
        butDelete.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.delete, getTheme()));

        butDelete.setOnClickListener(null);
        // The delete button starts with the record delete action.
        butDelete.setOnClickListener(mDeleteClickListener);

        // The move buttons are never shown; the move-up button is only used to carry tags for
        // picked media.
        butMoveUp.setVisibility(View.GONE);
        butMoveDown.setVisibility(View.GONE);

        // Change View Button - From Grid to List View
        butChangeView.setVisibility(View.VISIBLE);

        // The search header is visible only in search mode.
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutSearchHeader);

        // List view
        if (mMainMode == MAIN_VIEW) {
            ll.setVisibility(View.GONE);

        } else {
            ll.setVisibility(View.VISIBLE);
        }

        // Opens the search form in the detail view and switches the add button into its "Search"
        // role.
        butSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Begin Search

                if (mViewMode == VIEW_LIST) {
                    // The form lives in the detail view, so the row view is left first.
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
                // The search icon goes on the right side of the text, unlike the left-side icons
                // of add and edit.
                butAdd.setCompoundDrawables(null, null, FunctionHelper.fitButtonIcon(R.attr.right, DataActivity.this), null);


                mMainMode = MAIN_SEARCH;

                ll.setVisibility(View.VISIBLE);

                TextView t = (TextView) ll.findViewById(R.id.textViewSearchTitle);

                t.setText("Data Search");

                t = (TextView) ll.findViewById(R.id.textViewSearchSubTitle);
                t.setText("Setup up search parameters");
                t.setVisibility(View.VISIBLE);


                // Setup search view

                ViewGroup layoutInsert = (ViewGroup) findViewById(R.id.layoutInsert);
                // hide construct view
                RelativeLayout rv = (RelativeLayout) layoutInsert.findViewById(R.id.relativeLayoutDetail);
                // The field layout stays in place but hidden while the form is shown.
                rv.setVisibility(View.GONE);

                // The search form is inflated once and kept under id SEARCH_MAIN. Later searches only
                // make it visible again, so the form keeps the label and query chosen last time.
                View vi = layoutInsert.findViewById(SEARCH_MAIN);
                boolean setupLayout = false;
                if (vi == null) {
                    vi = getLayoutInflater().inflate(R.layout.search_main, null);
                    vi.setId(SEARCH_MAIN);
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
                // The query row can hold focus, so arrow keys can reach it and pass focus on to
                // its first input.
                llInsert.setFocusable(true);
                llInsert.setFocusableInTouchMode(true);


                // Indicator icons follow the focus of the query input
                llInsert.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        ImageView iv = (ImageView) llInsert.findViewById(777);
                        if (iv == null) return;
                        if (hasFocus) {
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                        } else {
                            iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, DataActivity.this));
                        }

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


                // Focus leaves the list for the label selector.
                lvData.setNextFocusForwardId(linearFirst.getId());
                lvData.setNextFocusRightId(linearFirst.getId());

                // Clear data since we will repopulate
                mDataListAdapter.clear();

                // Label title textview
                final TextView textViewLabelTitle = (TextView) vi.findViewById(R.id.textViewLabelTitle);
                // On first use the form targets all labels (position and record id -1) with a
                // contains-text query.
                if (setupLayout) {
                    textViewLabelTitle.setText("All Labels");
                    textViewLabelTitle.setTag(R.string.POSITION, -1);
                    textViewLabelTitle.setTag(R.string.RECORD_ID, -1);
                }


                // Query textview
                final TextView textViewSearchQueryBy = (TextView) vi.findViewById(R.id.textViewSearchQueryBy);
                if (setupLayout) {
                    textViewSearchQueryBy.setText("Contains Text");
                    textViewSearchQueryBy.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                    setupSearch(textViewSearchQueryBy, llInsert, null, -1, true, linearSecond);
                }


                // Assign clicks to triggers for label (left,right)
                final ImageView ivLeftLabel = (ImageView) vi.findViewById(R.id.imageViewLeftLabel);
                ivLeftLabel.setTag(textViewLabelTitle.getTag(R.string.POSITION));
                ivLeftLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = Integer.valueOf(textViewLabelTitle.getTag(R.string.POSITION).toString()) - 1;

                        if (pos < 0) {

                            if (pos == -1) {
                                textViewLabelTitle.setText("All Labels");
                                textViewLabelTitle.setTag(R.string.POSITION, -1);
                                textViewLabelTitle.setTag(R.string.RECORD_ID, -1);
                                setupSearch(textViewSearchQueryBy, llInsert, null, -1, true, linearSecond);
                                return;
                            }

                            if (pos == -2) {
                                // The last index is counted over all types, hidden ones included.
                                pos = mTypes.size() - 1; // Cycle to the last label
                            }
                        }

                        FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(pos));
                        textViewLabelTitle.setText(ts.typeTitle);
                        textViewLabelTitle.setTag(R.string.POSITION, pos);
                        textViewLabelTitle.setTag(R.string.RECORD_ID, ts.typeId);

                        // Changing the label rebuilds the query input for that type with its
                        // default query kind.
                        setupSearch(textViewSearchQueryBy, llInsert, ts, -1, true, linearSecond);
                    }
                });

                final ImageView ivRightLabel = (ImageView) vi.findViewById(R.id.imageViewRightLabel);
                ivRightLabel.setTag(textViewLabelTitle.getTag(R.string.POSITION));
                // The right arrow goes to the next label, and past the last type back to All
                // Labels. With three types, 2 goes to All Labels and -1 to 0.
                ivRightLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
                // The left query arrow moves the query kind back through setupSearch; the right
                // one moves it forward.
                ivLeftQuery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

                // Left and right keys press the label arrows. Other key-down events are passed on,
                // and non-down events are consumed.
                linearFirst.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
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

                // The query row handles the same keys with the query arrows.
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

                // The label row takes focus as soon as the form opens.
                linearFirst.requestFocusFromTouch();
            }
        });


        // EDIT LINEAR LAYOUT

        butEdit.setVisibility(View.VISIBLE);
        // The default toolbar: edit and add shown, the hidden button kept hidden.
        butAdd.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.GONE);

        butEdit.setText("Edit Entry");
        butAdd.setText("Add Entry");
        butSave.setText("New Database");

        butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, this), null, null, null);
        butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, this), null, null, null);

        // Add Click
        butAdd.setOnClickListener(null);
        butAdd.setTag(0);
        // One listener serves all three roles of the add button, chosen by its tag.
        butAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);


                // Add mode
                if (v.getTag().toString().equals("0")) {

                    // Starting from the row view switches to the detail view and stores the view
                    // mode as a marker for returning later.
                    if (mViewMode == VIEW_LIST) {
                        butChangeView.performClick(); // Switch to detail view
                        butChangeView.setTag(mViewMode);
                    }


                    rl.setVisibility(View.VISIBLE);

                    LinearLayout linearLayoutInsert = (LinearLayout) findViewById(R.id.layoutInsert);
                    linearLayoutInsert.setGravity(Gravity.NO_GRAVITY);

                    // Remove No Entries sign since we will add the entry
                    if (findViewById(R.id.blankBase) != null) {
                        findViewById(R.id.blankBase).setVisibility(View.GONE);
                    }

                    // Both tags become 1, so the add button saves and the return button asks to
                    // discard or save.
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

                    // A placeholder record is built with one display value for each visible type:
                    // "New Entry" for text, number and option types, "0" for ratings, "||" for
                    // media and the current time for dates.
                    for (int a = 0; a < mTypeList.size(); a++) {
                        final FunctionHelper.TypeStruct ts = mTypes.get(mTypeList.get(a));

                        // Skip hidden types
                        if (!ts.typeVisible) {
                            continue;
                        }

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

                    // The id -666 marks the placeholder; saveEntry inserts a row when it sees this
                    // id.
                    DataItem d = new DataItem(-666L, array);

                    mDataListAdapter.add(d);
                    mDataListAdapter.notifyDataSetInvalidated();
                    // The placeholder is selected, which saveEntry needs to find it.
                    mDataListAdapter.setCheckedPosition(mDataListAdapter.getItemPosition(-666L)); // Point to newly added entry


                    // Build the detail view for the new entry
                    construct(null, true);

                    butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.save, DataActivity.this), null, null, null);
                    butMain.setNextFocusForwardId(butAdd.getId());
                    // Forward focus goes to the first value view, ID_BASE.
                    butAdd.setNextFocusForwardId(ID_BASE);


                    // Disable list item clicks while editing
                    lvData.setTag(lvData.getOnItemClickListener()); // Save On Click Listener to tag
                    lvData.setOnItemClickListener(null);
                    lvData.setNextFocusForwardId(ID_BASE);


                    // Get all active views and set them into edit mode
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        // Every ViewContainer in the detail frame enters edit mode.
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }


                } else if (v.getTag().toString().equals("1")) { // Save Entry


                    // Saving resets every title and icon before the entry is written.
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
                        ((ImageView) rl.findViewById(ARROW_BASE + index + 1)).setImageDrawable(null);
                    }


                    butDelete.setOnClickListener(mDeleteClickListener);


                    butAdd.setTag(0);
                    butMain.setTag(0);

                    // The new entry is saved while the placeholder is still selected.
                    saveEntry(false);


                    butEdit.setVisibility(View.VISIBLE);
                    butAdd.setVisibility(View.VISIBLE);
                    butSave.setVisibility(View.GONE);

                    butSearch.setVisibility(View.VISIBLE);
                    butChangeView.setVisibility(View.VISIBLE);
                    butDelete.setVisibility(View.VISIBLE);

                    butAdd.setText("Add Entry");
                    // The fields are refilled in display mode from the saved record.
                    fillInData(false);
                    butAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, DataActivity.this), null, null, null);

                    // Reset to List Mode if not
                    if (butChangeView.getTag() != null) {
                        if (mViewMode == VIEW_DETAIL) {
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
                            ((ViewContainer) rl.getChildAt(a)).setEdit(false);
                        }
                    }

                    lvData.requestFocus();

                } else if (v.getTag().toString().equals("2")) { // Perform Search


                    ViewGroup layoutInsert = (ViewGroup) findViewById(R.id.layoutInsert);

                    // Get Label id
                    TextView tvLabel = (TextView) layoutInsert.findViewById(R.id.textViewLabelTitle);

                    // Get Query Type
                    TextView tvQueryBy = (TextView) layoutInsert.findViewById(R.id.textViewSearchQueryBy);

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
                        for (Long keyId : mTypeList) {

                            FunctionHelper.TypeStruct ts = mTypes.get(keyId);

                            EditText et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                            String val = et.getText().toString().toUpperCase();

                            // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                            val = DatabaseUtils.sqlEscapeString(val);
                            // sqlEscapeString doubles quotes inside the text and wraps it in
                            // quotes; the wrapping quotes are then cut off. "O'NE" becomes O''NE,
                            // so a contains query gives '%O''NE%'.
                            val = val.substring(1, val.length() - 1);

                            // Add criteria for all columns
                            if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchString.SEARCH_STRING_CONTAINS.ordinal()) {
                                whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '%" + val + "%' OR ";
                            } else { // Exact Match
                                whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '" + val + "' OR ";
                            }
                        }

                        // remove trailing OR
                        whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                    } else { // When searching single label, we search differently

                        // A single label is found by the type id stored in the title's tag.
                        FunctionHelper.TypeStruct ts = mTypes.get(Long.valueOf(tvLabel.getTag(R.string.RECORD_ID).toString()));
                        // Add criteria
                        switch (ts.typeName) {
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
                                    // AND. With neither, every record matches.
                                    if (!et1.getText().toString().isEmpty()) {
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + DatabaseUtils.sqlEscapeString(et1.getText().toString());
                                    }

                                    if (!et2.getText().toString().isEmpty()) {
                                        if (!et1.getText().toString().isEmpty())
                                            whereClause += " AND ";
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + DatabaseUtils.sqlEscapeString(et2.getText().toString());
                                    } else if (et1.getText().toString().isEmpty()) {
                                        whereClause += "1";
                                    }

                                } else {
                                    // The other number queries compare the stored text with LIKE,
                                    // with % on both sides for contains.
                                    et = (EditText) layoutInsert.findViewById(R.id.editTextQuery);
                                    val = et.getText().toString().toUpperCase();

                                    // Remove ' at the beginning and end caused by DatabaseUtils.sqlEscapeString
                                    val = DatabaseUtils.sqlEscapeString(val);
                                    val = val.substring(1, val.length() - 1);

                                    // Add criteria
                                    if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchNumber.SEARCH_NUMBER_CONTAINS.ordinal()) {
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
                                    // Text is compared upper-cased, with % on both sides for
                                    // contains and without them for an exact match.
                                    whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '%" + val + "%' OR ";
                                } else { // Exact Match
                                    whereClause += "UPPER(label_value_" + String.valueOf(ts.typeId) + ") LIKE '" + val + "' OR ";
                                }

                                // remove trailing OR
                                whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                                break;
                            case "Media":
                                // A Media query compares the stored attachment count with zero.
                                if (Integer.valueOf(tvQueryBy.getTag().toString()) == SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal()) {
                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) > 0";
                                } else {
                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) = 0";
                                }

                                break;
                            case "Option Set":
                                // Chips are found in the option layout with id 77776 that
                                // setupSearch created, and every selected one adds an equality
                                // test.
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
                                    whereClause = whereClause.substring(0, whereClause.lastIndexOf("OR"));
                                } else {
                                    // No option is highlighted: like an empty text query, every
                                    // record matches.
                                    whereClause += "1";
                                }

                                break;
                            case "Date":

                                SimpleDateFormat time;
                                // The pattern follows the same rules as saveEntry: device date
                                // order, then a 24-hour or 12-hour time part, or a time part alone
                                // for time-only types.
                                String format = FunctionHelper.getDateFormat();
                                String dateTimeFormat = "MMM dd yyyy";
                                if (format.toLowerCase().startsWith("d")) {
                                    dateTimeFormat = "dd MMM yyyy";
                                }

                                try {
                                    if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {
                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {
                                            dateTimeFormat += " HH mm";
                                        } else {
                                            dateTimeFormat += " hh mm aa";
                                        }
                                    } else if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_TIME) {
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
                                        Integer.valueOf(ts.typeFilter);
                                    }
                                    catch(NumberFormatException e) { ts.typeFilter = String.valueOf(FunctionHelper.DATE_TYPE_DATE_TIME); }
                                    String date1 = "", date2 = "";

                                    // Full Date
                                    if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {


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
                                    else if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE) {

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
                                    if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_TIME) {


                                        if (android.text.format.DateFormat.is24HourFormat(DataActivity.this)) {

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

                                    Date startDate = null;
                                    Date endDate = null;
                                    try {
                                        time = new SimpleDateFormat(dateTimeFormat);
                                        // Both ends are parsed with the same pattern, and an
                                        // unparsable text ends the search with a message.
                                        startDate = time.parse(date1);
                                        endDate = time.parse(date2);

                                        Log.d("DataD", "Date1 " + startDate.toString());
                                        Log.d("DataD", "Date2 " + endDate.toString());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        Snackbar.make(findViewById(R.id.rootView), "Invalid date!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                                        return;
                                    }


                                    // A start after the end ends the search with a message.
                                    // Otherwise both ends are converted to UTC and the column,
                                    // cast to an integer, is tested against them.
                                    if (startDate.getTime() > endDate.getTime()) {
                                        Snackbar.make(findViewById(R.id.rootView), "Start date cannot be greater than end date!", Snackbar.LENGTH_SHORT).setAction("Action", null).show();

                                        return;
                                    } else {
                                        whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + String.valueOf(DateTimeHelper.toUTC(startDate.getTime(), TimeZone.getDefault()));
                                        whereClause += " AND CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + String.valueOf(DateTimeHelper.toUTC(endDate.getTime(), TimeZone.getDefault()));
                                    }
                                } else {

                                    // An exact date is read from the single set of boxes, built
                                    // into one text like the range ends.
                                    MultiEditText day = (MultiEditText) layoutInsert.findViewById(R.id.editTextDay);
                                    MultiEditText month = (MultiEditText) layoutInsert.findViewById(R.id.editTextMonth);
                                    MultiEditText year = (MultiEditText) layoutInsert.findViewById(R.id.editTextYear);

                                    // Reset a filter that is not a number to full date and time
                                    try {
                                        Integer.valueOf(ts.typeFilter);
                                    }
                                    catch(NumberFormatException e) { ts.typeFilter = String.valueOf(FunctionHelper.DATE_TYPE_DATE_TIME); }
                                    String date = "";

                                    // Full Date
                                    if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {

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
                                    else if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_DATE) {

                                        // Date Only
                                        if (month.getText().toString().length() == 1)
                                            date = day.getText().toString() + " 0" + month.getText().toString() + " " + year.getText().toString();
                                        else
                                            date = day.getText().toString() + " " + month.getText().toString() + " " + year.getText().toString();
                                    }



                                    // Time only
                                    if (Integer.valueOf(ts.typeFilter) == FunctionHelper.DATE_TYPE_TIME) {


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

                                    // An exact date matches the 86400000 ms, one day, from the
                                    // parsed moment. A date-only value parsed as midnight covers
                                    // that whole day.
                                    whereClause += "CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) >= " + String.valueOf(DateTimeHelper.toUTC(startDate.getTime(), TimeZone.getDefault()));
                                    whereClause += " AND CAST(label_value_" + String.valueOf(ts.typeId) + " AS INTEGER) <= " + String.valueOf(DateTimeHelper.toUTC(startDate.getTime(), TimeZone.getDefault()) + 86400000L);

                                }

                                break;
                        }


                    }

                    // Store search parameter to search button tag
                    butSearch.setTag(whereClause);

                    // Results are shown with edit, delete and change view available and the add
                    // button hidden.
                    butEdit.setVisibility(View.VISIBLE);
                    butAdd.setVisibility(View.GONE);
                    butSave.setVisibility(View.GONE);

                    butChangeView.setVisibility(View.VISIBLE);
                    butDelete.setVisibility(View.VISIBLE);

                    mMainMode = MAIN_SEARCH; // Stay in search mode


                    TextView t = (TextView) ll.findViewById(R.id.textViewSearchTitle);

                    t.setText("Search Results");

                    t = (TextView) ll.findViewById(R.id.textViewSearchSubTitle);
                    t.setVisibility(View.GONE);


                    lvData.setNextFocusForwardId(R.id.buttonMenu);

                    // Clear the adapter
                    mDataListAdapter.clear();
                    mDataRowAdapter.clear();

                    // Reset selected position
                    mDataListAdapter.setCheckedPosition(-1);
                    mDataRowAdapter.setCheckedPosition(-1);

                    // Populate the data
                    populateData(whereClause);


                }

            }
        });


        // EDIT BUTTON

        butEdit.setTag(0);
        butEdit.setOnClickListener(null);
        // Tag 0 starts an edit of the selected record; any other tag saves it.
        butEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);


                if (v.getTag().toString().equals("0")) {

                    // IF NO SELECTED ROW DONT SHOW EDIT OPTION
                    if (mDataListAdapter.getSelectedPosition() == -1) {
                        return;
                    }

                    if (mViewMode == VIEW_LIST) {
                        // mNoFillIn keeps the view switch from refilling the fields, because
                        // fillInData(true) below builds them in edit mode.
                        mNoFillIn = true; // Prevent refreshing the detail view
                        butChangeView.performClick(); // Switch to detail view
                        butChangeView.setTag(mViewMode);
                    }

                    butEdit.setTag(1);
                    butMain.setTag(1);
                    // In search mode the tags are 2, so the return button leaves search.
                    if (mMainMode == MAIN_SEARCH) {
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


                    // The fields are rebuilt in edit mode from the stored values.
                    fillInData(true);

                    butMain.setNextFocusForwardId(butEdit.getId());
                    butEdit.setNextFocusForwardId(ID_BASE);


                    // Disable list item clicks while editing
                    lvData.setTag(lvData.getOnItemClickListener()); // Save On Click Listener to tag
                    lvData.setOnItemClickListener(null);
                    lvData.setNextFocusForwardId(ID_BASE);


                    // Get all active views and set them into edit mode
                    for (int a = 0; a < rl.getChildCount(); a++) {
                        if (rl.getChildAt(a) instanceof ViewContainer) {
                            ((ViewContainer) rl.getChildAt(a)).setEdit(true);
                        }
                    }

                } else {


                    // Saving resets every title and icon before the values are written.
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
                        ((ImageView) rl.findViewById(ARROW_BASE + index + 1)).setImageDrawable(null);
                    }


                    butDelete.setOnClickListener(mDeleteClickListener);


                    butEdit.setTag(0);
                    // In search mode the return button keeps its leave-search role.
                    if (mMainMode == MAIN_SEARCH) {
                        butMain.setTag(2);
                    } else {
                        butMain.setTag(0);
                    }

                    // The edited record is written with its own id.
                    saveEntry(false);

                    butEdit.setVisibility(View.VISIBLE);
                    // The add button comes back only in the main view.
                    if (mMainMode == MAIN_VIEW) {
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
                        if (mViewMode == VIEW_DETAIL) {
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
                            ((ViewContainer) rl.getChildAt(a)).setEdit(false);
                        }
                    }

                }

            }
        });

        // LIST/GRID SWAP BUTTON

        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.list, DataActivity.this)); // detail to list icon

        // Switches between the detail and row views. Audio playback is stopped and its overlay
        // hidden first, and the selection is copied from the view being left.
        butChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FrameLayout progressBar = (FrameLayout) findViewById(R.id.progressBarHolder);
                progressBar.setVisibility(View.GONE);

                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stopPlaying();
                        progressBar.setVisibility(View.GONE);
                    }
                }

                switch (mViewMode) {
                    case VIEW_DETAIL:
                        mViewMode = VIEW_LIST;

                        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.cards, DataActivity.this));

                        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.view_detail);
                        linearLayout.setVisibility(View.GONE);

                        linearLayout = (LinearLayout) findViewById(R.id.view_list);
                        linearLayout.setVisibility(View.VISIBLE);


                        // An empty row adapter is filled with the current filter from the search
                        // tag. mViewMode is already VIEW_LIST, so populateData fills the rows.
                        if (mDataRowAdapter.getCount() == 0) {

                            ImageButton ib = (ImageButton) findViewById(R.id.buttonSearch);
                            populateData(ib.getTag().toString());
                        }

                        mDataRowAdapter.setCheckedPosition(mDataListAdapter.getSelectedPosition());
                        mDataRowAdapter.notifyDataSetChanged();
                        // Handles are shown on the rows, and the detail drag handle is hidden.
                        mDataRowAdapter.setHandles(true);

                        FrameLayout handleHolder = (FrameLayout) findViewById(R.id.handleHolderDetail);
                        handleHolder.setVisibility(View.GONE);
                        break;
                    case VIEW_LIST:
                        mViewMode = VIEW_DETAIL;

                        linearLayout = (LinearLayout) findViewById(R.id.view_detail);
                        linearLayout.setVisibility(View.VISIBLE);

                        butChangeView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.list, DataActivity.this));

                        linearLayout = (LinearLayout) findViewById(R.id.view_list);
                        linearLayout.setVisibility(View.GONE);

                        // An empty detail list is loaded again with mInitDetails set, so construct
                        // rebuilds the value views.
                        if (mDataListAdapter.getCount() == 0) {
                            mInitDetails = true;
                            ImageButton ib = (ImageButton) findViewById(R.id.buttonSearch);
                            populateData(ib.getTag().toString());
                        }

                        mDataListAdapter.setCheckedPosition(mDataRowAdapter.getSelectedPosition());
                        mDataListAdapter.notifyDataSetChanged();

                        // The row list keeps its scroll position on the selected row.
                        lvDataRow.setSelection(mDataRowAdapter.getSelectedPosition());

                        // Skip refreshing the detail view once when requested
                        if (!mNoFillIn) {
                            if (mDataListAdapter.getSelectedPosition() != -1) {
                                fillInData(false);
                            }
                        }
                        // The skip applies to one switch only.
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
     * Rebuilds the query input row for type fs, or for all labels when fs is null (treated as
     * text). searchType -1 sets the type's default query kind; any other value is the current
     * kind, moved on by one. -11 marks types with a single query kind; the call then returns and
     * leaves the row unchanged.
     */
    private void setupSearch(final TextView tvType, final LinearLayout llQueryList, final FunctionHelper.TypeStruct fs,
                             int searchType, boolean mode, final LinearLayout llParent) {
        if (searchType == -11) {
            return;
        }
        // The row is emptied before the indicator and inputs are added.
        llQueryList.removeAllViews();
        String fType = "Text / Memo";
        if (fs != null) {
            fType = fs.typeName;
        }

        // The indicator with id 777 is the view the form's focus listener looks up.
        final ImageView iv = new ImageView(this);
        iv.setId(777);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, this));
        iv.setNextFocusRightId(-1);
        iv.setVisibility(0);
        LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
                FunctionHelper.dpToPx(20,this), FunctionHelper.dpToPx(20,this));
        if (fType.equals("Option Set")) {
            imageViewParams.gravity = Gravity.TOP;
        } else {
            imageViewParams.gravity = Gravity.CENTER_VERTICAL;
        }
        imageViewParams.setMargins(0, 0, FunctionHelper.dpToPx(10, this), 0);
        llQueryList.addView(iv,imageViewParams);

        // The shared listener lights the indicator while an input has focus.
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
            // Number queries colour their field and indicator on focus; tag 2 tells the row's
            // focus listener to use keypad icons.
            case "Number":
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
                // The default number query is a range with from and to fields.
                if (searchType == -1) {
                    tvType.setText("Number Range");
                    tvType.setTag(SearchNumber.SEARCH_NUMBER_RANGE.ordinal());
                    buttonView = li.inflate(R.layout.search_type_range, null);
                    llQueryList.setNextFocusRightId(buttonView.findViewById(R.id.editTextQueryFrom).getId());
                    ((ImageView) buttonView.findViewById(R.id.imageViewIcon)).setImageDrawable(
                            FunctionHelper.getDrawableByAttribute(R.attr.keypad, this));
                } else {
                    // Kinds cycle RANGE (0), CONTAINS (1), EXACT (2). Forward from 2 goes to 0,
                    // backward from 0 to 2.
                    int iUp;
                    int iNext;
                    if (mode == true) {
                        iUp = 1;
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
                // The inflated layout is added after the indicator.
                llQueryList.addView(buttonView);

                final InputFilter filter = new InputFilter() {

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                               int dstart, int dend) {

                        // Only insertions are checked: deletions arrive with an empty source and
                        // are always let through. The pending edit is applied to a copy of the
                        // field text and tested, so the check covers the whole resulting value.
                        // For example, with typeDecimal 2, "-" and "12.34" are accepted and
                        // "12.345" is refused.
                        if ( (fs.typeDecimal > 0) && (!source.toString().isEmpty()) ) {

                            StringBuilder stringBuilder = new StringBuilder(dest);
                            stringBuilder.replace(dstart, dend, source.subSequence(start, end).toString());
                            if (!stringBuilder.toString().matches(
                                    "^[-+]?([0-9]+(\\.[0-9]{0," + fs.typeDecimal + "})?)?$")) {
                                if (source.length() == 0) {
                                    return dest.subSequence(dstart, dend);
                                }
                                return "";
                            }
                        }

                        return null;
                    }
                };

                // The simple layout has one query field; the range layout has from and to fields,
                // each getting the same filter and listener.
                EditText et;
                EditText ett;
                et = (EditText) buttonView.findViewById(R.id.editTextQuery);
                if (et != null) {
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (fs.typeDecimal > 0) {
                        et.setFilters(new InputFilter[]{filter});
                    }
                    et.setOnFocusChangeListener(textFocusListener);
                    ett = et;
                    // Focus on the row moves on into the query field.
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
                    llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                ett.requestFocusFromTouch();
                            }
                        }
                    });
                    et = (EditText) buttonView.findViewById(R.id.editTextQueryTo);
                    et.setOnFocusChangeListener(textFocusListener);
                    et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (fs.typeDecimal > 0) {
                        et.setFilters(new InputFilter[]{filter});
                    }
                }

                break;

            // Text queries switch between contains and exact whatever the direction, because there
            // are only two kinds.
            case "Text / Memo":
                if (searchType == -1) {
                    tvType.setText("Contains Text");
                    tvType.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                } else {
                    if (searchType == SearchString.SEARCH_STRING_CONTAINS.ordinal()) {
                        tvType.setText("Exact Match");
                        tvType.setTag(SearchString.SEARCH_STRING_EXACT.ordinal());
                    } else if (searchType == SearchString.SEARCH_STRING_EXACT.ordinal()) {
                        tvType.setText("Contains Text");
                        tvType.setTag(SearchString.SEARCH_STRING_CONTAINS.ordinal());
                    }
                }
                // The query field gets the shared indicator listener, and focus on the row is
                // passed to it.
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
                // Tag 1 tells the row's focus listener to use calendar icons.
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
                // The default date query is a range. Its label follows the type's filter, and a
                // non-numeric filter counts as date and time.
                if (searchType == -1) {
                    tvType.setTag(SearchDate.SEARCH_DATE_RANGE.ordinal());
                    try {
                        if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {
                            tvType.setText("Date/Time Range");
                        }else if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE) {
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
                        buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(), FunctionHelper.DATE_TYPE_DATE_TIME, llParent, iv,llQueryList);
                    }
                } else {
                    // Date queries switch between range and exact, again independent of direction.
                    if (searchType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
                        try {
                            if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {
                                tvType.setText("Date/Time Range");
                            }else if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE) {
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
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_RANGE.ordinal(), FunctionHelper.DATE_TYPE_DATE_TIME, llParent, iv,llQueryList);
                        }
                    } else if (searchType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {

                        try {
                            if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE_TIME) {
                                tvType.setText("Exact Date/Time");
                            }else if (Integer.valueOf(fs.typeFilter) == FunctionHelper.DATE_TYPE_DATE) {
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
                            buttonView = setupDateTime(SearchDate.SEARCH_DATE_EXACT.ordinal(), FunctionHelper.DATE_TYPE_DATE_TIME, llParent, iv,llQueryList);
                        }
                    }
                }
                llQueryList.addView(buttonView);
                break;

            // Media queries switch between contains and none, have no input field, and hide the
            // indicator.
            case "Media":
                if (searchType == -1) {
                    tvType.setText("Contains Media");
                    tvType.setTag(SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal());
                } else {
                    if (searchType == SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal()) {
                        tvType.setText("No Media");
                        tvType.setTag(SearchMedia.SEARCH_MEDIA_NONE.ordinal());
                    } else if (searchType == SearchMedia.SEARCH_MEDIA_NONE.ordinal()) {
                        tvType.setText("Contains Media");
                        tvType.setTag(SearchMedia.SEARCH_MEDIA_CONTAINS.ordinal());
                    }
                }
                iv.setVisibility(View.GONE);
                break;

            case "Option Set":
                if (searchType == -11) {
                    return;
                }
                // Option sets offer one query kind, and the tag -11 makes later arrow presses
                // return early.
                tvType.setText("Selected Options");
                tvType.setTag(-11);
                final String[] aoType = fs.typeOptions.split("\\|");
                if (aoType.length == 0) {
                    return;
                }
                if (aoType[0].isEmpty()) {
                    return;
                }

                int iTopMargin = 10;
                int iLeftMargin = 20;

                // The chips go into a layout with id 77776, which the search reads.
                RelativeLayout optionLayout = new RelativeLayout(this);
                optionLayout.setId(77776);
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
                    // Chips wrap when their total width would pass the display width less lvData's
                    // width and 50 dp.
                    ta.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    if (bFirst) {
                        layoutParams.setMargins(0, 0, 0, iTopMargin);
                        iChild = ta.getId();
                        // -1 is the value of RelativeLayout.TRUE.
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                        iWidth = iWidth + ta.getMeasuredWidth();
                        bFirst = false;
                        llQueryList.setNextFocusRightId(ta.getId());
                    } else {
                        // Wrap to a new row when the option no longer fits beside the previous ones
                        if ((ta.getMeasuredWidth() + iWidth) > (mWidth - lvData.getWidth() - FunctionHelper.dpToPx(50, this))) {
                            layoutParams.setMargins(0, 0, 0, iTopMargin);
                            iWidth = ta.getMeasuredWidth();
                            layoutParams.addRule(RelativeLayout.BELOW, iChild);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                            iChild = ta.getId();
                        } else {
                            layoutParams.setMargins(iLeftMargin, 0, 0, iTopMargin);
                            layoutParams.addRule(RelativeLayout.BELOW, (iChild - 1));
                            layoutParams.addRule(RelativeLayout.END_OF, (ta.getId() - 1));
                            iWidth = iWidth + ta.getMeasuredWidth();
                        }
                    }
                    optionLayout.addView(ta, layoutParams);
                    // Focus on the row is passed to the first chip.
                    if (iCount ==0) {
                        llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    ta.requestFocusFromTouch();
                                }
                            }
                        });
                    }
                    iCount = iCount + 1;
                    // Here each click toggles its own chip, so any number of options may be
                    // selected.
                    ta.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            v.setSelected(!v.isSelected());
                            if (v.isSelected()) {
                                v.setBackground(getDrawable(R.drawable.rounded_option_selected));
                            } else {
                                v.setBackground(getDrawable(R.drawable.rounded_option));
                            }
                        }
                    });
                }
                llQueryList.addView(optionLayout);

                break;

            case "Star Rating":
                if (searchType == -11) {
                    return;
                }
                // A rating query is a single whole number, with the type's limit shown in the
                // hint.
                tvType.setText("Have Rating of");
                tvType.setTag(-11);
                buttonView = LayoutInflater.from(this).inflate(R.layout.search_type_simple,null);
                et = (EditText) buttonView.findViewById(R.id.editTextQuery);
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setHint("Enter rating (0-" + fs.typeLimit + ")");
                et.setOnFocusChangeListener(fcl);
                llQueryList.addView(buttonView);
                final EditText ratingQuery = et;
                llQueryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ratingQuery.requestFocusFromTouch();
                        }
                    }
                });
                break;

        }
    }

    /**
     * Inflates and wires up the date/time input fields for a search row.
     *
     * @param searchType Search type. RANGE => FROM to TO; EXACT => only one date
     * @param overrideType 0 = date and time, 1 = date only, 2 = time only
     * @param prevLayout Previous layout to link the edit text fields
     * @param prevEditTextDate Indicator icon updated when a field gains or loses focus
     * @param layout Row layout whose focus is forwarded to the first field
     * @return The newly inflated layout, or null for an unknown search type
     */
    private View setupDateTime(final int searchType, final int overrideType, final LinearLayout prevLayout, final ImageView prevEditTextDate, final LinearLayout layout) {
        View inflatedLayout = null;

        // A click on a calendar or clock icon opens the picker for the fields next to it.
        View.OnClickListener buttonOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker(view);
            }
        };

        // Focus colours the field and lights the indicator and both icons. Field 1 of an icon tag
        // holds the date mode, and 2 (time only, per the javadoc) gets the clock icons.
        View.OnFocusChangeListener dateFocus = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                ImageView imageView = (ImageView) layout.findViewById(R.id.imageViewIcon);
                ImageView imageView1 = (ImageView) layout.findViewById(R.id.imageViewIcon1);
                if (hasFocus) {
                    editText.setTextColor(getColor(R.color.colorListSel));
                    editText.setHintTextColor(getColor(R.color.colorListAct));
                    prevEditTextDate.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));
                    if (imageView != null) {
                        if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2)
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
                        else
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
                    }
                    if (imageView1 != null) {
                        if (Integer.valueOf(imageView1.getTag().toString().split("\\|")[1]) == 2)
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
                        else
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
                    }
                } else {
                    editText.setTextColor(getColor(R.color.textColorPrimary));
                    editText.setHintTextColor(getColor(R.color.textColorSecondary));
                    prevEditTextDate.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator_dark, DataActivity.this));
                    if (imageView != null) {
                        if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2)
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
                        else
                            imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
                    }
                    if (imageView1 != null) {
                        if (Integer.valueOf(imageView1.getTag().toString().split("\\|")[1]) == 2)
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
                        else
                            imageView1.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
                    }
                }
            }
        };

        // The boxes start at the current time, in the first configured locale.
        Locale loc = getResources().getConfiguration().getLocales().get(0);
        Calendar c = Calendar.getInstance(loc);
        LayoutInflater inflator = LayoutInflater.from(this);

        if (searchType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {
            ImageView value = null;
            String dateTimeFormat = FunctionHelper.getDateFormat();

            // Date and time uses the date-time layout; the other modes share the date layout.
            if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                inflatedLayout = inflator.inflate(R.layout.search_date_time_range, null);
                dateTimeFormat = FunctionHelper.getDateTimeFormat(this);
            } else {
                inflatedLayout = inflator.inflate(R.layout.search_date_range, null);
                if (overrideType == FunctionHelper.DATE_TYPE_TIME) {
                    dateTimeFormat = FunctionHelper.getTimeFormat(this);
                }
            }

            layout.setNextFocusRightId(inflatedLayout.findViewById(R.id.editTextDayFrom).getId());

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon);
            if (overrideType == FunctionHelper.DATE_TYPE_TIME)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            // Icon tags are "searchType|overrideType|1" for the from icon and "...|2" for the to
            // icon. showPicker reads the mode from field 1 and the side from field 2.
            value.setTag(searchType + "|" + overrideType + "|1");

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon1);
            if (overrideType == FunctionHelper.DATE_TYPE_TIME)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            value.setTag(searchType + "|" + overrideType + "|2");

            final MultiEditText dayFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDayFrom);
            final MultiEditText monthFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonthFrom);
            final MultiEditText yearFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYearFrom);
            // Left focus from the first from box goes back to the previous layout.
            if (prevLayout != null) {
                dayFrom.setNextFocusLeftId(prevLayout.getId());
            }

            dayFrom.setOnFocusChangeListener(dateFocus);
            monthFrom.setOnFocusChangeListener(dateFocus);
            yearFrom.setOnFocusChangeListener(dateFocus);

            final MultiEditText dayTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDayTo);
            final MultiEditText monthTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonthTo);
            final MultiEditText yearTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYearTo);

            dayTo.setOnFocusChangeListener(dateFocus);
            monthTo.setOnFocusChangeListener(dateFocus);
            yearTo.setOnFocusChangeListener(dateFocus);

            MultiEditText hourFrom = null;
            MultiEditText minuteFrom = null;
            MultiEditText amPmFrom = null;
            MultiEditText hourTo = null;
            MultiEditText minuteTo = null;
            MultiEditText amPmTo = null;

            if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                hourFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHourFrom);
                minuteFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinuteFrom);
                amPmFrom = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPmFrom);

                hourFrom.setOnFocusChangeListener(dateFocus);
                minuteFrom.setOnFocusChangeListener(dateFocus);
                amPmFrom.setOnFocusChangeListener(dateFocus);

                hourTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHourTo);
                minuteTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinuteTo);
                amPmTo = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPmTo);

                hourTo.setOnFocusChangeListener(dateFocus);
                minuteTo.setOnFocusChangeListener(dateFocus);
                amPmTo.setOnFocusChangeListener(dateFocus);
            }

            // When the date format starts with d, the day box holds the day (1-31) and the month
            // box the month. Otherwise the day box holds the month (1-12) and the month box the
            // day. In both cases the box holding the day gets the month and year through setMonth
            // and setYear.
            if (overrideType == FunctionHelper.DATE_TYPE_DATE) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    yearFrom.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), dayFrom);
                    dayFrom.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    monthFrom.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), dayFrom);
                    dayFrom.setMonth(monthFrom.getText().toString());
                    dayFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), dayTo);
                    dayTo.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    monthTo.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), dayTo);
                    dayTo.setMonth(monthTo.getText().toString());
                    dayTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                } else {
                    yearFrom.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), monthFrom);
                    monthFrom.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    dayFrom.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), monthFrom);
                    monthFrom.setMonth(dayFrom.getText().toString());
                    monthFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), monthTo);
                    monthTo.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    dayTo.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), monthTo);
                    monthTo.setMonth(dayTo.getText().toString());
                    monthTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                }
            } else if (overrideType == FunctionHelper.DATE_TYPE_TIME) {
                if (dateTimeFormat.toLowerCase().contains("a")) {
                    yearFrom.setVisibility(View.VISIBLE);
                    dayFrom.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    yearFrom.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);

                    yearTo.setVisibility(View.VISIBLE);
                    dayTo.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    yearTo.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);
                } else {
                    yearFrom.setVisibility(View.GONE);
                    dayFrom.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);

                    yearTo.setVisibility(View.GONE);
                    dayTo.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);
                }
                monthFrom.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
                monthTo.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
            } else if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    yearFrom.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), dayFrom);
                    dayFrom.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    monthFrom.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH),dayFrom);
                    dayFrom.setMonth(monthFrom.getText().toString());
                    dayFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), dayTo);
                    dayTo.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    monthTo.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH),dayTo);
                    dayTo.setMonth(monthTo.getText().toString());
                    dayTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                } else {
                    yearFrom.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), monthFrom);
                    monthFrom.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    dayFrom.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), monthFrom);
                    monthFrom.setMonth(dayFrom.getText().toString());
                    monthFrom.setYear(Integer.valueOf(yearFrom.getText().toString()));

                    yearTo.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), monthTo);
                    monthTo.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    dayTo.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), monthTo);
                    monthTo.setMonth(dayTo.getText().toString());
                    monthTo.setYear(Integer.valueOf(yearTo.getText().toString()));
                }

                // Date and time shows AM/PM with hours 1-12 when the format contains "a", and
                // hours 0-23 without it.
                if (dateTimeFormat.toLowerCase().contains("a")) {
                    amPmFrom.setVisibility(View.VISIBLE);
                    hourFrom.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    amPmFrom.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);

                    amPmTo.setVisibility(View.VISIBLE);
                    hourTo.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    amPmTo.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);
                } else {
                    amPmFrom.setVisibility(View.GONE);
                    hourFrom.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);

                    amPmTo.setVisibility(View.GONE);
                    hourTo.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);
                }
                minuteFrom.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
                minuteTo.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
            }

            // Focus on the row is passed to its first box.
            layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        dayFrom.requestFocusFromTouch();
                }
            });
        } else if (searchType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
            ImageView value = null;
            String dateTimeFormat = FunctionHelper.getDateFormat();
            if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                inflatedLayout = inflator.inflate(R.layout.search_date_time_exact, null);
                dateTimeFormat = FunctionHelper.getDateTimeFormat(this);
            } else {
                inflatedLayout = inflator.inflate(R.layout.search_date_exact, null);
                if (overrideType == FunctionHelper.DATE_TYPE_TIME) {
                    dateTimeFormat = FunctionHelper.getTimeFormat(this);
                }
            }

            // Right focus from the row goes into the first box.
            layout.setNextFocusRightId(inflatedLayout.findViewById(R.id.editTextDay).getId());

            value = (ImageView) inflatedLayout.findViewById(R.id.imageViewIcon);
            if (overrideType == FunctionHelper.DATE_TYPE_TIME)
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
            else
                value.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
            value.setOnClickListener(buttonOnClick);
            // An exact icon's tag has two fields; showPicker then fills the boxes of the icon's
            // own row.
            value.setTag(searchType + "|" + overrideType);

            final MultiEditText day = (MultiEditText) inflatedLayout.findViewById(R.id.editTextDay);
            final MultiEditText month = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMonth);
            final MultiEditText year = (MultiEditText) inflatedLayout.findViewById(R.id.editTextYear);

            day.setOnFocusChangeListener(dateFocus);
            month.setOnFocusChangeListener(dateFocus);
            year.setOnFocusChangeListener(dateFocus);

            MultiEditText hour = null;
            MultiEditText minute = null;
            MultiEditText amPm = null;

            if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                hour = (MultiEditText) inflatedLayout.findViewById(R.id.editTextHour);
                minute = (MultiEditText) inflatedLayout.findViewById(R.id.editTextMinute);
                amPm = (MultiEditText) inflatedLayout.findViewById(R.id.editTextAmPm);

                hour.setOnFocusChangeListener(dateFocus);
                minute.setOnFocusChangeListener(dateFocus);
                amPm.setOnFocusChangeListener(dateFocus);
            }

            // The boxes are set up by the same rules as the range case, once.
            if (overrideType == FunctionHelper.DATE_TYPE_DATE) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    year.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), day);
                    day.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    month.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), day);
                    day.setMonth(month.getText().toString());
                    day.setYear(Integer.valueOf(year.getText().toString()));
                } else {
                    year.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), month);
                    month.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    day.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), month);
                    month.setMonth(day.getText().toString());
                    month.setYear(Integer.valueOf(year.getText().toString()));
                }
            } else if (overrideType == FunctionHelper.DATE_TYPE_TIME) {
                if (dateTimeFormat.toLowerCase().contains("a")) {
                    year.setVisibility(View.VISIBLE);
                    day.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    year.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);
                } else {
                    year.setVisibility(View.GONE);
                    day.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);
                }
                month.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
            } else if (overrideType == FunctionHelper.DATE_TYPE_DATE_TIME) {
                if (dateTimeFormat.toLowerCase().startsWith("d")) {
                    year.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), day);
                    day.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    month.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH),day);
                    day.setMonth(month.getText().toString());
                    day.setYear(Integer.valueOf(year.getText().toString()));
                } else {
                    year.setProperties(0, 9999, FunctionHelper.MODE_YEAR, c.get(Calendar.YEAR), month);
                    month.setProperties(1, 31, FunctionHelper.MODE_DAY, c.get(Calendar.DAY_OF_MONTH), null);
                    day.setProperties(1, 12, FunctionHelper.MODE_MONTH, c.get(Calendar.MONTH), month);
                    month.setMonth(day.getText().toString());
                    month.setYear(Integer.valueOf(year.getText().toString()));
                }

                if (dateTimeFormat.toLowerCase().contains("a")) {
                    amPm.setVisibility(View.VISIBLE);
                    hour.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(c), null);
                    amPm.setProperties(0, 1, FunctionHelper.MODE_AM_PM, c.get(Calendar.AM_PM), null);
                } else {
                    amPm.setVisibility(View.GONE);
                    hour.setProperties(0, 23, FunctionHelper.MODE_HOUR, c.get(Calendar.HOUR_OF_DAY), null);
                }
                minute.setProperties(0, 59, FunctionHelper.MODE_MINUTE, c.get(Calendar.MINUTE), null);
            }

            layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        day.requestFocusFromTouch();
                }
            });
        }

        // Unknown search types return null.
        return inflatedLayout;
    }

	// dateTime: 0 = date and time, 1 = date only, 2 = time only
	private View setupDateTime(int dateTime, View left, int focusDown, View clickable, LinearLayout layout, Calendar calendar) {

		/**************************************************************************************************************/
		// On touch listener
		/**************************************************************************************************************/
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the icon moves focus to the placeholder before the picker opens.
				clickable.requestFocus();

				showPicker(v);
			}
		};

		/**************************************************************************************************************/
		// Focus change (animation) listener
		/**************************************************************************************************************/
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Focus marks the row's title and icon from the placeholder's id: 666668 gives
				// title 3 and icon ARROW_BASE + 3. Losing focus resets only the box and icon
				// colours.
				EditText editText = (EditText)view;
				ImageView imageView = layout.findViewById(R.id.imageViewIcon);

				if(hasFocus) {
					// Indicator - change color
					RelativeLayout relativeLayout = findViewById(R.id.relativeLayoutDetail);
					TypedValue typedValue = new TypedValue();
					getTheme().resolveAttribute(R.attr.colorListSel, typedValue, true);
					((TextView)relativeLayout.findViewById(clickable.getId() + 1 - ID_BASE)).setTextColor(typedValue.data);

					ImageView imageViewIndicator = relativeLayout.findViewById(clickable.getId() + ARROW_BASE + 1 - ID_BASE);
					imageViewIndicator.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.right_indicator, DataActivity.this));

					editText.setTextColor(DataActivity.this.getColor(R.color.colorListSel));
					editText.setHintTextColor(DataActivity.this.getColor(R.color.colorListAct));

					if(imageView != null) {
						if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2) {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock_active, DataActivity.this));
						} else {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar_active, DataActivity.this));
						}
					}
				} else {
					editText.setTextColor(DataActivity.this.getColor(R.color.textColorPrimary));
					editText.setHintTextColor(DataActivity.this.getColor(R.color.textColorSecondary));
					if(imageView != null) {
						if (Integer.valueOf(imageView.getTag().toString().split("\\|")[1]) == 2) {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, DataActivity.this));
						} else {
							imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, DataActivity.this));
						}
					}
				}
			}
		};

		Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
		if(calendar != null) {
			cal = calendar;
		}
		LayoutInflater mInflater = LayoutInflater.from(this);
		View view;
		String format = FunctionHelper.getDateFormat();
		if(dateTime == FunctionHelper.DATE_TYPE_DATE_TIME) {
			format = FunctionHelper.getDateTimeFormat(this);
			view = mInflater.inflate(R.layout.search_date_time_exact, null);
			// The date layout's margin wrapper is set to fill with no margins, so the boxes line
			// up with the other fields.
			LinearLayout linearLayout = view.findViewById(R.id.linearLayoutDateMargin);
			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			linearLayout.setLayoutParams(layoutParams);
		} else {
			view = mInflater.inflate(R.layout.search_date_exact, null);
			if(dateTime == FunctionHelper.DATE_TYPE_TIME) {
				format = FunctionHelper.getTimeFormat(this);
			}
			LinearLayout linearLayout = view.findViewById(R.id.linearLayoutDateMargin);

			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			linearLayout.setLayoutParams(layoutParams);
		}
		// Move focus right from the root layout to the first input field
		layout.setNextFocusRightId(view.findViewById(R.id.editTextDay).getId());
		// Get ImageView and add proper icons
		ImageView imageView = view.findViewById(R.id.imageViewIcon);
		if(dateTime == FunctionHelper.DATE_TYPE_TIME) {
			imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.clock, this));
		} else {
			imageView.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.calendar, this));
		}
		imageView.setOnClickListener(onClickListener);
		// Tag is: Search type | Internal mode
		imageView.setTag(String.valueOf(SearchDate.SEARCH_DATE_EXACT.ordinal()) + "|" + String.valueOf(dateTime));

		MultiEditText dayNumberEditText = view.findViewById(R.id.editTextDay);
		MultiEditText monthNumberEditText = view.findViewById(R.id.editTextMonth);
		MultiEditText yearNumberEditText = view.findViewById(R.id.editTextYear);

		if(left != null) {
			dayNumberEditText.setNextFocusLeftId(left.getId());
		}
		// Every box moves forward focus to the next row or the return button.
		dayNumberEditText.setNextFocusForwardId(focusDown);
		monthNumberEditText.setNextFocusForwardId(focusDown);
		yearNumberEditText.setNextFocusForwardId(focusDown);

		// The boxes are aligned to the top like the text fields.
		dayNumberEditText.setGravity(Gravity.TOP);
		monthNumberEditText.setGravity(Gravity.TOP);
		yearNumberEditText.setGravity(Gravity.TOP);

		dayNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
		monthNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
		yearNumberEditText.setOnFocusChangeListener(onFocusChangeListener);

		MultiEditText hourNumberEditText = null; MultiEditText minuteNumberEditText = null; MultiEditText amPmEditText = null;
		if(dateTime == FunctionHelper.DATE_TYPE_DATE_TIME) {
			hourNumberEditText = view.findViewById(R.id.editTextHour);
			minuteNumberEditText = view.findViewById(R.id.editTextMinute);
			amPmEditText = view.findViewById(R.id.editTextAmPm);
			hourNumberEditText.setNextFocusForwardId(focusDown);
			minuteNumberEditText.setNextFocusForwardId(focusDown);
			amPmEditText.setNextFocusForwardId(focusDown);
			hourNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
			minuteNumberEditText.setOnFocusChangeListener(onFocusChangeListener);
			amPmEditText.setOnFocusChangeListener(onFocusChangeListener);
		}

		// The boxes are set up by the same rules as the search version, starting from cal instead
		// of now.
		if(dateTime == FunctionHelper.DATE_TYPE_DATE) {
			if (format.toLowerCase().startsWith("d")) {
				yearNumberEditText.setProperties(0, 9999, FunctionHelper.MODE_YEAR, cal.get(Calendar.YEAR), dayNumberEditText);
				dayNumberEditText.setProperties(1, 31, FunctionHelper.MODE_DAY, cal.get(Calendar.DAY_OF_MONTH), null);
				monthNumberEditText.setProperties(1, 12, FunctionHelper.MODE_MONTH, cal.get(Calendar.MONTH), dayNumberEditText);
				dayNumberEditText.setMonth(monthNumberEditText.getText().toString());
				dayNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			} else {
				yearNumberEditText.setProperties(0, 9999, FunctionHelper.MODE_YEAR, cal.get(Calendar.YEAR), monthNumberEditText);
				monthNumberEditText.setProperties(1, 31, FunctionHelper.MODE_DAY, cal.get(Calendar.DAY_OF_MONTH), null);
				dayNumberEditText.setProperties(1, 12, FunctionHelper.MODE_MONTH, cal.get(Calendar.MONTH), monthNumberEditText);
				monthNumberEditText.setMonth(dayNumberEditText.getText().toString());
				monthNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			}
		} else if(dateTime == FunctionHelper.DATE_TYPE_TIME) {
			if(format.toLowerCase().contains("a")) {
				yearNumberEditText.setVisibility(View.VISIBLE);
				dayNumberEditText.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(cal), null);
				yearNumberEditText.setProperties(0, 1, FunctionHelper.MODE_AM_PM, cal.get(Calendar.AM_PM), null);
			} else {
				yearNumberEditText.setVisibility(View.GONE);
				dayNumberEditText.setProperties(0, 23, FunctionHelper.MODE_HOUR, cal.get(Calendar.HOUR_OF_DAY), null);
			}
			monthNumberEditText.setProperties(0, 59, FunctionHelper.MODE_MINUTE, cal.get(Calendar.MINUTE), null);
		} else if(dateTime == FunctionHelper.DATE_TYPE_DATE_TIME) {
			if (format.toLowerCase().startsWith("d")) {
				yearNumberEditText.setProperties(0, 9999, FunctionHelper.MODE_YEAR, cal.get(Calendar.YEAR), dayNumberEditText);
				dayNumberEditText.setProperties(1, 31, FunctionHelper.MODE_DAY, cal.get(Calendar.DAY_OF_MONTH), null);
				monthNumberEditText.setProperties(1, 12, FunctionHelper.MODE_MONTH, cal.get(Calendar.MONTH), dayNumberEditText);
				dayNumberEditText.setMonth(monthNumberEditText.getText().toString());
				dayNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			} else {
				yearNumberEditText.setProperties(0, 9999, FunctionHelper.MODE_YEAR, cal.get(Calendar.YEAR), monthNumberEditText);
				monthNumberEditText.setProperties(1, 31, FunctionHelper.MODE_DAY, cal.get(Calendar.DAY_OF_MONTH), null);
				dayNumberEditText.setProperties(1, 12, FunctionHelper.MODE_MONTH, cal.get(Calendar.MONTH), monthNumberEditText);
				monthNumberEditText.setMonth(dayNumberEditText.getText().toString());
				monthNumberEditText.setYear(Integer.valueOf(yearNumberEditText.getText().toString()));
			}

			if(format.toLowerCase().contains("a")) {
				amPmEditText.setVisibility(View.VISIBLE);
				hourNumberEditText.setProperties(1, 12, FunctionHelper.MODE_HOUR, DateTimeHelper.toHour12(cal), null);
				amPmEditText.setProperties(0, 1, FunctionHelper.MODE_AM_PM, cal.get(Calendar.AM_PM), null);
			} else {
				amPmEditText.setVisibility(View.GONE);
				hourNumberEditText.setProperties(0, 23, FunctionHelper.MODE_HOUR, cal.get(Calendar.HOUR_OF_DAY), null);
			}
			minuteNumberEditText.setProperties(0, 59, FunctionHelper.MODE_MINUTE, cal.get(Calendar.MINUTE), null);
		}

		// Set focus listener on (root view) layout
		// Focus that reaches the row container is passed on to its first input field.
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dayNumberEditText.requestFocusFromTouch();
				}
			}
		});

		return view;
	}

	/**
	 * *************************************************************************************************************
	 * Sets up the Sublime picker and shows it
	 * ************************************************************************************************************
	 */
	private void showPicker(final View view) {

		// Shows the picker in a dialog without a title. The result is written into the boxes of
		// the row whose icon was clicked.
		LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.date_time_picker, null);
		final Dialog popupWindow = new Dialog(this);
		popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupWindow.setContentView(dialogView);
		// The picker is kept in a field so that its tag, the clicked icon, can be read in the
		// result callback.
		mSublimePicker = dialogView.findViewById(R.id.sublime_picker);

		SublimeListenerAdapter listener = new SublimeListenerAdapter() {
			@Override
			public void onCancelled() {
				popupWindow.dismiss();
			}

			@Override
			public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
												SelectedDate selectedDate,
												int hourOfDay, int minute,
												SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
												String recurrenceRule) {
				popupWindow.dismiss();
				ViewGroup layoutMainRows = findViewById(R.id.layoutInsert);
				// The clicked icon's tag gives the search type in field 0 and the date mode in
				// field 1.
				String tag = ((View)mSublimePicker.getTag()).getTag().toString();
				// The boxes of the field that opened the picker sit beside its icon.
				View row = (View) ((View) mSublimePicker.getTag()).getParent();
				int searchDateType = Integer.valueOf(tag.split("\\|")[0]);
				int dateTimeType = Integer.valueOf(tag.split("\\|")[1]);

				Calendar cal = Calendar.getInstance(getResources().getConfiguration().getLocales().get(0));
				// The picked start date is loaded into a calendar in the device locale.
				cal.setTime(selectedDate.getStartDate().getTime());
				if(searchDateType == SearchDate.SEARCH_DATE_EXACT.ordinal()) {
					MultiEditText dayNumberEditText, monthNumberEditText, yearNumberEditText, hourNumberEditText, minuteNumberEditText, amPmEditText;
					// For exact dates the boxes are found inside the icon's own parent layout.
					dayNumberEditText = row.findViewById(R.id.editTextDay);
					monthNumberEditText = row.findViewById(R.id.editTextMonth);
					yearNumberEditText = row.findViewById(R.id.editTextYear);
					if(dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME || dateTimeType == FunctionHelper.DATE_TYPE_DATE) {
						String format = FunctionHelper.getDateTimeFormat(DataActivity.this);
						// Day-first formats put the day in the first box and the month in the
						// second. Calendar months start at 0, so March 5 gives 5 and 3.
						if (format.toLowerCase().startsWith("d")) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
						} else {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
						}
						yearNumberEditText.setText(String.valueOf(cal.get(Calendar.YEAR)));

						if(dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME) {
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);
							hourNumberEditText = row.findViewById(R.id.editTextHour);
							minuteNumberEditText = row.findViewById(R.id.editTextMinute);
							amPmEditText = row.findViewById(R.id.editTextAmPm);
							// A shown AM/PM field means a 12-hour display. Calendar.HOUR runs
							// 0-11, shown 1-12, so 15:30 shows hour 3, minute 30 and AM_PM 1.
							if(amPmEditText.getVisibility() == View.GONE) {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
							} else {
								hourNumberEditText.setText(String.valueOf(DateTimeHelper.toHour12(cal)));
							}
							minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
							if(amPmEditText.getVisibility() != View.GONE) {
								amPmEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
							}
						}
					} else {
						// Time-only fields use the day box for the hour, the month box for the
						// minute and the year box for AM/PM.
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);
						if(yearNumberEditText.getVisibility() == View.GONE) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
						} else {
							dayNumberEditText.setText(String.valueOf(DateTimeHelper.toHour12(cal)));
						}

						monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
						if(yearNumberEditText.getVisibility() != View.GONE) {
							yearNumberEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
						}
					}
				} else if(searchDateType == SearchDate.SEARCH_DATE_RANGE.ordinal()) {
					// Field 2 chooses the from boxes (1) or the to boxes; they are found by id
					// across the whole activity.
					int whichDateTime = Integer.valueOf(tag.split("\\|")[2]);
					MultiEditText dayNumberEditText, monthNumberEditText, yearNumberEditText, hourNumberEditText, minuteNumberEditText, amPmEditText;
					if (whichDateTime == 1) {
						dayNumberEditText = findViewById(R.id.editTextDayFrom);
						monthNumberEditText = findViewById(R.id.editTextMonthFrom);
						yearNumberEditText = findViewById(R.id.editTextYearFrom);
					} else {
						dayNumberEditText = findViewById(R.id.editTextDayTo);
						monthNumberEditText = findViewById(R.id.editTextMonthTo);
						yearNumberEditText = findViewById(R.id.editTextYearTo);
					}

					if (dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME || dateTimeType == FunctionHelper.DATE_TYPE_DATE) {
						String format = FunctionHelper.getDateTimeFormat(DataActivity.this);
						if (format.toLowerCase().startsWith("d")) {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
						} else {
							dayNumberEditText.setText(String.valueOf(cal.get(Calendar.MONTH) + 1));
							monthNumberEditText.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
						}
						yearNumberEditText.setText(String.valueOf(cal.get(Calendar.YEAR)));

						if (dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME) {
							cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							cal.set(Calendar.MINUTE, minute);

							if (whichDateTime == 1) {
								hourNumberEditText = findViewById(R.id.editTextHourFrom);
								minuteNumberEditText = findViewById(R.id.editTextMinuteFrom);
								amPmEditText = findViewById(R.id.editTextAmPmFrom);
							} else {
								hourNumberEditText = findViewById(R.id.editTextHourTo);
								minuteNumberEditText = findViewById(R.id.editTextMinuteTo);
								amPmEditText = findViewById(R.id.editTextAmPmTo);
							}

							if (amPmEditText.getVisibility() == View.GONE) {
								hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
							} else {
								hourNumberEditText.setText(String.valueOf(DateTimeHelper.toHour12(cal)));
							}
							minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
							if (amPmEditText.getVisibility() != View.GONE) {
								amPmEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
							}
						}
					} else {
						cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
						cal.set(Calendar.MINUTE, minute);

						// Time-only ranges fill the from or to boxes with hour, minute and AM/PM
						// in the same way.
						if (whichDateTime == 1) {
							hourNumberEditText = findViewById(R.id.editTextDayFrom);
							minuteNumberEditText = findViewById(R.id.editTextMonthFrom);
							yearNumberEditText = findViewById(R.id.editTextYearFrom);
						} else {
							hourNumberEditText = findViewById(R.id.editTextDayTo);
							minuteNumberEditText = findViewById(R.id.editTextMonthTo);
							yearNumberEditText = findViewById(R.id.editTextYearTo);
						}
						if (yearNumberEditText.getVisibility() == View.GONE) {
							hourNumberEditText.setText(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
						} else {
							hourNumberEditText.setText(String.valueOf(DateTimeHelper.toHour12(cal)));
						}

						minuteNumberEditText.setText(String.valueOf(cal.get(Calendar.MINUTE)));
						if (yearNumberEditText.getVisibility() != View.GONE) {
							yearNumberEditText.setText(String.valueOf(cal.get(Calendar.AM_PM)));
						}
					}
				}
			}
		};

		int dateTimeType = 0;
		// The clicked view's tag gives the date mode that decides which pickers are active.
		dateTimeType = Integer.valueOf(view.getTag().toString().split("\\|")[1]);

		SublimeOptions options = new SublimeOptions();
		int displayDate = 0;
		// Date and date-only modes show the date picker, date-and-time and time-only modes the
		// time picker.
		if(dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME || dateTimeType == FunctionHelper.DATE_TYPE_DATE) {
			displayDate+= SublimeOptions.ACTIVATE_DATE_PICKER;
		}
		if(dateTimeType == FunctionHelper.DATE_TYPE_DATE_TIME || dateTimeType == FunctionHelper.DATE_TYPE_TIME) {
			displayDate+= SublimeOptions.ACTIVATE_TIME_PICKER;
		}
		options.setDisplayOptions(displayDate);

		mSublimePicker.initializePicker(options, listener);
		// The clicked view is stored on the picker for the result callback.
		mSublimePicker.setTag(view);

		popupWindow.show();
	}

	/**
	 * Adds a batch from PopulateDataDetail. The first item is selected and shown only when
	 * addToEmpty is true. The task clears that flag before its first progress batch, so this
	 * happens only when every item arrives at the end. A null batch means no results and shows the
	 * empty view of the current mode.
	 */
	private void addToDetailList(List<DataItem> array, boolean addToEmpty) {
		if(array != null) {
			mDataListAdapter.addAll(array);
		}
		if(array != null) {
			// Make first one selected
			if (addToEmpty) {
				mDataListAdapter.setCheckedPosition(0);
				fillInData(false);
				mDataListAdapter.notifyDataSetChanged();

				// Tell row adapter too. Content changed and selection changed too
				if (mDataRowAdapter != null) {
					mDataRowAdapter.setCheckedPosition(0);
					mDataRowAdapter.notifyDataSetChanged();
				}
			} else {
				mDataRowAdapter.notifyDataSetChanged();
			}
		} else {
			// MAIN_VIEW shows the empty view with no message. MAIN_SEARCH shows a no-results message and
			// hides delete and edit, since nothing is selected. Any other mode leaves the screen
			// unchanged.
			if(mMainMode == MAIN_VIEW) {
				showEmptyDatabaseView(true, "");
			} else if(mMainMode == MAIN_SEARCH) {
				showEmptyDatabaseView(true, "Your search yielded no results. Try again.");
				findViewById(R.id.buttonDelete).setVisibility(View.GONE);
				findViewById(R.id.buttonEdit).setVisibility(View.GONE);
			}
		}
	}

	// Adds rows in bulk
	private void addToRowList(List<DataRow> rows, boolean addToEmpty) {
		if(rows != null) {
			mDataRowAdapter.addAll(rows);
			mDataRowAdapter.notifyDataSetChanged();
		}
	}

    // media types: 0 = audio, 1 = image, 2 = file, 3 = video
    private ImageButton createMediaButton(final int id, final int type, final String path, String icon, int topMargin,final LinearLayout container, final long tagId) {

        File f = new File(path);
        if (!f.exists()) {
            return null;
        } else {

            final ImageButton newBtn = new ImageButton(this);

            // saveEntry and deleteAttachment read these three tags back.
            newBtn.setTag(R.string.MEDIA_ID,id);
            newBtn.setTag(R.string.MEDIA_TYPE,type);
            newBtn.setTag(R.string.MEDIA_PATH,path);

            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            int dp = 80;
            int fpixels = FunctionHelper.dpToPx(dp,this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fpixels, fpixels);
            layoutParams.setMargins(topMargin, 0, 0, 0);
            newBtn.setLayoutParams(layoutParams);

            newBtn.setPadding(0, 0, 0, 0);
            newBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            newBtn.setAdjustViewBounds(true);
            newBtn.setBackground(getDrawable(R.drawable.border_selected));

            Bitmap bitmap = null;
            if (type == FunctionHelper.MEDIA_TYPE_IMAGE || type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                bitmap = BitmapFactory.decodeFile(icon);
            }

            // Audio and file buttons need no thumbnail; images and videos show theirs.
            if (bitmap != null || (type != FunctionHelper.MEDIA_TYPE_IMAGE && type != FunctionHelper.MEDIA_TYPE_VIDEO)) {
                if (type == FunctionHelper.MEDIA_TYPE_IMAGE) {
                    newBtn.setImageBitmap(bitmap);
                } else if (type == FunctionHelper.MEDIA_TYPE_AUDIO) {
                    // Audio and file buttons drop the border and show a theme icon.
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for audio buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_audio, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == FunctionHelper.MEDIA_TYPE_FILE) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for file buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_file, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                    newBtn.setImageBitmap(bitmap);
                }

                Handler uiHandler = new Handler();
                // The button is added 100 ms later inside a slide-left fade-in transition of its
                // container.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Transition slideLeftFadeIn = TransitionInflater.from(DataActivity.this).inflateTransition(R.transition.slide_left_fade_in);
                        TransitionManager.beginDelayedTransition(container,slideLeftFadeIn);

                        container.addView(newBtn);
                    }
                }, 100);

                // A click plays or stops audio, opens a file in another app, shows images in a
                // full-screen pager, or plays videos.
                newBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final CircleProgressbar pb = findViewById(R.id.progressBarAudio);
                        final FrameLayout pbHolder = findViewById(R.id.progressBarHolder);
                        pbHolder.setVisibility(View.GONE);

                        if (type == FunctionHelper.MEDIA_TYPE_AUDIO) {
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    // Clicking the file that is playing stops it. Clicking another
                                    // audio stops the current one and starts the new one.
                                    if (mPlayer.getFilePath().equals(path)) {
                                        mPlayer.stopPlaying();

                                        pbHolder.setVisibility(View.GONE);
                                        return;
                                    } else {
                                        mPlayer.stopPlaying();
                                    }
                                }

                                // The progress overlay is placed 10 dp inside the button: its
                                // screen position less the title bar height, and from API 26 less
                                // the visible frame's left edge.
                                int[] location = new int[2];
                                newBtn.getLocationOnScreen(location);

                                Rect rect = new Rect();
                                Window window = DataActivity.this.getWindow();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                int statusBarHeight = rect.top;
                                int contentViewTop =
                                        window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                                int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);

                                int offset = 0;
                                if(Build.VERSION.SDK_INT>=26){
                                    offset = rect.left;
                                }

                                pbHolder.setX((location[0]+FunctionHelper.dpToPx(10,DataActivity.this))-offset);
                                pbHolder.setY((location[1]-titleBarHeight)+FunctionHelper.dpToPx(10,DataActivity.this));

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FunctionHelper.dpToPx(60,DataActivity.this), FunctionHelper.dpToPx(60,DataActivity.this));
                                pb.setLayoutParams(params);

                                pb.setForegroundProgressWidth(FunctionHelper.dpToPx(5,DataActivity.this));

                                mPlayer.playRecording(path);

                                //simulate progress bar
                                final Handler h = new Handler(Looper.getMainLooper());
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        pb.setProgress(0f);
                                        pb.setProgress(mPlayer.getPosition());

                                        if(mPlayer.isPlaying()) {
                                            h.postDelayed(this, 100);
                                        }else{
                                            pb.setProgress(pb.getMaxProgress());

                                            h.removeCallbacks(this);

                                            pbHolder.setVisibility(View.GONE);
                                        }
                                    }
                                };
                                h.postDelayed(r, 100);

                                Handler progressBarSetupHandler = new Handler();
                                // After 50 ms the bar's maximum is set to the track duration and
                                // the overlay shown.
                                progressBarSetupHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb.setMaxProgress((float)mPlayer.getDuration());
                                        pb.setProgress(0f);

                                        pbHolder.setVisibility(View.VISIBLE);
                                    }
                                }, 50);
                            }
                        } else if (type == FunctionHelper.MEDIA_TYPE_FILE) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The MIME type is "application/" plus the extension, so
                            // "/x/report.pdf" gives "application/pdf".
                            String extType = "application/";
                            if (path.contains(".")) {
                                extType += path.substring(path.lastIndexOf(".") + 1);
                            }
                            intent.setDataAndType(Uri.parse("file://" + path), extType);
                            startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                        } else if (type == FunctionHelper.MEDIA_TYPE_IMAGE) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            LayoutInflater inflater = LayoutInflater.from(DataActivity.this);
                            View view = inflater.inflate(R.layout.image_view,null);

                            DataActivity context = DataActivity.this;
                            final Dialog nagDialog =  new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            nagDialog.setContentView(view);

                            // The pager lists every image of this record and type, with the
                            // clicked one first. With no stored rows, an unsaved pick for example,
                            // only the clicked path is shown.
                            List<String> filePaths = new ArrayList<String>();

                            List<MediaStruct> reps = fetchMedia(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(),tagId);

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == FunctionHelper.MEDIA_TYPE_IMAGE) {
                                    if(path.equals(rep1.mediaPath)){
                                        filePaths.add(0, rep1.mediaPath);
                                    }else{
                                        filePaths.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                filePaths.add(path);
                            }

                            FloatingActionButton close = (FloatingActionButton) view.findViewById(R.id.fabClose);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nagDialog.dismiss();
                                }
                            });
                            // The close button starts fully transparent; the slider adapter
                            // receives it.
                            close.setAlpha(0.0f);

                            ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(context,filePaths,mWidth,mHeight,close);
                            ViewPager viewPager =  (ViewPager)view.findViewById(R.id.pagerImages);

                            viewPager.setAdapter(imageSliderAdapter);
                            nagDialog.show();
                        } else if (type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            // Videos are listed the same way, with the clicked one first.
                            List<String> videos = new ArrayList<String>();

                            List<MediaStruct> reps = fetchMedia(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(), tagId);

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == FunctionHelper.MEDIA_TYPE_VIDEO) {
                                    if (path.equals(rep1.mediaPath)) {
                                        videos.add(0, rep1.mediaPath);
                                    } else {
                                        videos.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                videos.add(path);
                            }

                            VideoViewC videoViewC = new VideoViewC(DataActivity.this,videos);
                        }
                    }
                });

                // A long press opens a menu to share or delete the attachment; delete is hidden
                // outside edit mode.
                class MyListener extends GestureDetector.SimpleOnGestureListener {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        PopupMenu pm = new PopupMenu(DataActivity.this, newBtn);
                        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_attachment_delete: {
                                        deleteAttachment(newBtn);
                                        break;
                                    }
                                    case R.id.menu_attachment_share: {

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);

                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        // Sharing uses ACTION_VIEW with a file URI and a MIME type
                                        // chosen by media type.
                                        switch (type) {
                                            case FunctionHelper.MEDIA_TYPE_IMAGE:
                                                intent.setDataAndType(Uri.parse("file://" + path), "image/jpg");
                                                break;
                                            case FunctionHelper.MEDIA_TYPE_AUDIO:
                                                intent.setDataAndType(Uri.parse("file://" + path), "audio/*");
                                                break;
                                            case FunctionHelper.MEDIA_TYPE_VIDEO:
                                                intent.setDataAndType(Uri.parse("file://" + path), "video/*");
                                                break;
                                            case FunctionHelper.MEDIA_TYPE_FILE:
                                                String mimeType = "application/";
                                                if (path.contains(".")) {
                                                    mimeType += path.substring(path.lastIndexOf(".") + 1);
                                                }
                                                intent.setDataAndType(Uri.parse("file://" + path), mimeType);
                                                break;
                                        }

                                        startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                                        break;
                                    }
                                }
                                return true;
                            }
                        });

                        MenuInflater inflater = pm.getMenuInflater();
                        inflater.inflate(R.menu.menu_attachment, pm.getMenu());

                        if(!mEdit) {
                            MenuItem mi = pm.getMenu().findItem(R.id.menu_attachment_delete);
                            mi.setVisible(false);
                        }

                        pm.show();
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        boolean result = false;
                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        // The 250 threshold is in raw pixels, not dp, and either axis is enough. As
                        // with the menu's delete, a fling deletes the attachment only in edit mode.
                        if (mEdit && (Math.abs(diffX) > 250 || Math.abs(diffY) > 250)) {
                            deleteAttachment(newBtn);
                            result = true;
                        }

                        return result;
                    }
                }

                // Touches go to the gesture detector first. Events it does not consume fall
                // through to the normal click handling.
                final GestureDetector gd = new GestureDetector(DataActivity.this, new MyListener());
                newBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (gd.onTouchEvent(event)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            return newBtn;
        }
    }

    /**
     * A smaller variant: a 30 dp button with no border, added at once, with no long-press or fling
     * handling. When nothing is selected in the detail list, the image and video lists are read
     * for dataItemId instead.
     */
    public void createMediaButton(final int id, final int type, final String path, String icon, int topMargin, final LinearLayout container, final long dataItemId, final long tagId) {

        File f = new File(path);
        if (!f.exists()) {
            return;
        } else {

            final ImageButton newBtn = new ImageButton(this);

            newBtn.setTag(R.string.MEDIA_ID,id);
            newBtn.setTag(R.string.MEDIA_TYPE,type);
            newBtn.setTag(R.string.MEDIA_PATH,path);

            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            int dp = 30;
            int fpixels = FunctionHelper.dpToPx(dp,this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fpixels, fpixels);
            layoutParams.setMargins(topMargin, 0, 0, 0);
            newBtn.setLayoutParams(layoutParams);

            newBtn.setPadding(0, 0, 0, 0);
            newBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            newBtn.setAdjustViewBounds(true);

            Bitmap bitmap = null;
            if (type == FunctionHelper.MEDIA_TYPE_IMAGE || type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                bitmap = BitmapFactory.decodeFile(icon);
            }

            if (bitmap != null || (type != FunctionHelper.MEDIA_TYPE_IMAGE && type != FunctionHelper.MEDIA_TYPE_VIDEO)) {
                if (type == FunctionHelper.MEDIA_TYPE_IMAGE) {
                    newBtn.setImageBitmap(bitmap);
                } else if (type == FunctionHelper.MEDIA_TYPE_AUDIO) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for audio buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_audio, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == FunctionHelper.MEDIA_TYPE_FILE) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for file buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_file, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                    newBtn.setImageBitmap(bitmap);
                }

                container.addView(newBtn);

                newBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final CircleProgressbar pb = findViewById(R.id.progressBarAudio);
                        final FrameLayout pbHolder = findViewById(R.id.progressBarHolder);
                        pbHolder.setVisibility(View.GONE);

                        if (type == FunctionHelper.MEDIA_TYPE_AUDIO) {
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    if (mPlayer.getFilePath().equals(path)) {
                                        mPlayer.stopPlaying();

                                        pbHolder.setVisibility(View.GONE);
                                        return;
                                    } else {
                                        mPlayer.stopPlaying();
                                    }
                                }

                                int[] location = new int[2];
                                newBtn.getLocationOnScreen(location);

                                Rect rect = new Rect();
                                Window window = DataActivity.this.getWindow();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                int statusBarHeight = rect.top;
                                int contentViewTop =
                                        window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                                int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);

                                int offset = 0;
                                if(Build.VERSION.SDK_INT>=26){
                                    offset = rect.left;
                                }

                                // The overlay sits 3 dp inside the button and is 25 dp square with
                                // a 3 dp stroke.
                                pbHolder.setX((location[0]+FunctionHelper.dpToPx(3,DataActivity.this))-offset);
                                pbHolder.setY((location[1]-titleBarHeight)+FunctionHelper.dpToPx(3,DataActivity.this));

                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FunctionHelper.dpToPx(25,DataActivity.this), FunctionHelper.dpToPx(25,DataActivity.this));
                                pb.setLayoutParams(params);

                                pb.setForegroundProgressWidth(FunctionHelper.dpToPx(3,DataActivity.this));

                                mPlayer.playRecording(path);

                                //simulate progress bar
                                final Handler h = new Handler(Looper.getMainLooper());
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        pb.setProgress(0f);
                                        pb.setProgress(mPlayer.getPosition());

                                        if(mPlayer.isPlaying()) {
                                            h.postDelayed(this, 100);
                                        }else{
                                            pb.setProgress(pb.getMaxProgress());

                                            h.removeCallbacks(this);

                                            pbHolder.setVisibility(View.GONE);
                                        }
                                    }
                                };
                                h.postDelayed(r, 100);

                                Handler progressBarSetupHandler = new Handler();
                                progressBarSetupHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb.setMaxProgress((float)mPlayer.getDuration());
                                        pb.setProgress(0f);

                                        pbHolder.setVisibility(View.VISIBLE);
                                    }
                                }, 50);
                            }
                        } else if (type == FunctionHelper.MEDIA_TYPE_FILE) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String extType = "application/";
                            if (path.contains(".")) {
                                extType += path.substring(path.lastIndexOf(".") + 1);
                            }
                            intent.setDataAndType(Uri.parse("file://" + path), extType);
                            startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                        } else if (type == FunctionHelper.MEDIA_TYPE_IMAGE) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            LayoutInflater inflater = LayoutInflater.from(DataActivity.this);
                            View view = inflater.inflate(R.layout.image_view,null);

                            DataActivity context = DataActivity.this;
                            final Dialog nagDialog =  new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            nagDialog.setContentView(view);

                            List<String> filePaths = new ArrayList<String>();

                            // without a selected list item, fall back to the given row id
                            List<MediaStruct> reps;
                            // With no selected record, dataItemId is used to list this button's
                            // siblings.
                            if(mDataListAdapter.getSelectedPosition() == -1) {
                                reps = fetchMedia(dataItemId, tagId);
                            }else{
                                reps = fetchMedia(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(),tagId);
                            }

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == FunctionHelper.MEDIA_TYPE_IMAGE) {
                                    if(path.equals(rep1.mediaPath)){
                                        filePaths.add(0, rep1.mediaPath);
                                    }else{
                                        filePaths.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                filePaths.add(path);
                            }

                            FloatingActionButton close = (FloatingActionButton) view.findViewById(R.id.fabClose);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nagDialog.dismiss();
                                }
                            });
                            close.setAlpha(0.0f);

                            ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(context,filePaths,mWidth,mHeight,close);
                            ViewPager viewPager =  (ViewPager)view.findViewById(R.id.pagerImages);

                            viewPager.setAdapter(imageSliderAdapter);
                            nagDialog.show();
                        } else if (type == FunctionHelper.MEDIA_TYPE_VIDEO) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            List<String> videos = new ArrayList<String>();

                            List<MediaStruct> reps;
                            if(mDataListAdapter.getSelectedPosition() == -1) {
                                reps = fetchMedia(dataItemId, tagId);
                            }else{
                                reps = fetchMedia(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId(), tagId);
                            }

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == FunctionHelper.MEDIA_TYPE_VIDEO) {
                                    if (path.equals(rep1.mediaPath)) {
                                        videos.add(0, rep1.mediaPath);
                                    } else {
                                        videos.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                videos.add(path);
                            }

                            VideoViewC videoViewC = new VideoViewC(DataActivity.this,videos);
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the progress overlay sideways by deltaX, only while it is visible.
     */
    public void moveProgressOverlay(int deltaX){
        FrameLayout progOverlay =  findViewById(R.id.progressBarHolder);
        if(progOverlay.getVisibility() == View.VISIBLE){
            progOverlay.setX(progOverlay.getX()+deltaX);
        }
    }

    /**
     * Returns the media rows of one record and one Media type, as MediaStruct objects in cursor
     * order.
     */
    private List<MediaStruct> fetchMedia(long labelId, long mediaLabelFk) {
        List<MediaStruct> mediaStructList = new ArrayList<>();
        Cursor mediaCursor = mDbHF.query("media", "label_id_fk="+String.valueOf(labelId)+" AND media_label="+String.valueOf(mediaLabelFk), "");
        while(mediaCursor.moveToNext()) {
            MediaStruct mediaStruct = new MediaStruct();
            mediaStruct.mediaId = mediaCursor.getInt(mediaCursor.getColumnIndex("media_id"));
            mediaStruct.mediaType = mediaCursor.getInt(mediaCursor.getColumnIndex("media_type"));
            mediaStruct.mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_path"));

            mediaStructList.add(mediaStruct);
        }
        return mediaStructList;
    }

    /**
     * Loads rows for the row view off the main thread. Each record becomes a DataRow built like
     * populateData's. Every 300 rows a batch is handed to the row adapter, and onPostExecute adds
     * the rest. Cancelling stops the loop, and the batch methods check for cancellation before
     * touching the adapter.
     */
    private class PopulateDataList extends AsyncTask<Void, Void, Void> {
        private List<DataRow> mList = new ArrayList<>();
        private boolean mFirstPass = true;
        private int mPos = 0;
        private String mSql;

        PopulateDataList(String sql) {
            super();
            mSql = sql;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The loading flag tells populateData and goBack that this task may need cancelling.
            mIsLoading = true;
            if(isCancelled()) {
                mIsLoading = false;
                return null;
            }
            Cursor cursor = mDbHF.rawQuery(mSql);
            if(isCancelled()) {
                mIsLoading = false;
                return null;
            }
            int countRow = 0;
            while(cursor.moveToNext()) {
                if(isCancelled()) {
                    mIsLoading = false;
                    return null;
                }
                countRow += 1;
                List<String> data = new ArrayList<>();
                for(int i = 0; i < mTypeList.size(); i++) {
                    // Attachments are joined as "id|type|path||", as in populateData.
                    if(mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
                        String rawMediaStatement = "SELECT * FROM media WHERE label_id_fk="+cursor.getString(cursor.getColumnIndex("label_id"))+" AND media_label="+String.valueOf(mTypes.get(mTypeList.get(i)).typeId);
                        Cursor mediaCursor = mDbHF.rawQuery(rawMediaStatement);
                        String mediaText = "";
                        while(mediaCursor.moveToNext()) {
                            mediaText = mediaText + mediaCursor.getString(mediaCursor.getColumnIndex("media_id")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_type")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_path")) + "||";
                        }
                        mediaCursor.close();
                        data.add(mediaText);
                    } else if(mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
                        if(cursor.getString(i+1) != null && !cursor.getString(i+1).isEmpty()) {
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i+1)).longValue(), TimeZone.getDefault())));
                        } else {
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
                        }
                    } else {
                        if(cursor.getString(i+1) == null) {
                            data.add("");
                        } else {
                            data.add(cursor.getString(i+1));
                        }
                    }
                }
                DataRow dataRow = new DataRow(cursor.getInt(cursor.getColumnIndex("label_id")), data);
                mList.add(dataRow);
                // hand rows over to the UI in batches of 300
                if(countRow % LIST_LOAD_OFFSET == 0) {
                    publishProgress();
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            // Clearing the flag before the first batch means rows arriving in batches are never
            // treated as the first fill.
            if(mFirstPass) {
                mFirstPass = false;
            }
            List<DataRow> tempList = new ArrayList<>();
            for(int i = mPos; i < mPos + LIST_LOAD_OFFSET; i++) {
                // The UI receives clones, so the adapter never shares objects with the list the
                // background thread builds.
                tempList.add(mList.get(i).clone());
            }
            addToRowList(tempList, mFirstPass);
            mPos = mPos + LIST_LOAD_OFFSET;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            // Rows after the last full batch are added here. An empty result passes null.
            if(mPos < mList.size()) {
                List<DataRow> tempList = new ArrayList<>();
                for(int i = mPos; i < mList.size(); i++) {
                    tempList.add(mList.get(i).clone());
                }
                addToRowList(tempList, mFirstPass);
            } else {
                if(mList.isEmpty()) addToRowList(null, mFirstPass);
            }
        }
    }

    /**
     * The detail-view counterpart of PopulateDataList. It builds DataItems, hands them over in
     * batches of 300 through addToDetailList, and sends null for an empty result so that the empty
     * view appears.
     */
    private class PopulateDataDetail extends AsyncTask<Void, Void, Void> {
        private List<DataItem> mList = new ArrayList<>();
        private boolean mFirstPass = true;
        private int mPos = 0;
        private String mSql;

        PopulateDataDetail(String sql) {
            super();
            mSql = sql;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The loading flag is set before the query runs.
            mIsLoading = true;
            if(isCancelled()) {
                mIsLoading = false;
                return null;
            }
            Cursor cursor = mDbHF.rawQuery(mSql);
            if(isCancelled()) {
                mIsLoading = false;
                return null;
            }
            int countRow = 0;
            while(cursor.moveToNext()) {
                if(isCancelled()) {
                    mIsLoading = false;
                    return null;
                }
                countRow += 1;
                List<String> data = new ArrayList<>();
                for(int i = 0; i < mTypeList.size(); i++) {
                    if(mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
                        String rawMediaStatement = "SELECT * FROM media WHERE label_id_fk="+cursor.getString(cursor.getColumnIndex("label_id"))+" AND media_label="+String.valueOf(mTypes.get(mTypeList.get(i)).typeId);
                        Cursor mediaCursor = mDbHF.rawQuery(rawMediaStatement);
                        String mediaText = "";
                        while(mediaCursor.moveToNext()) {
                            mediaText = mediaText + mediaCursor.getString(mediaCursor.getColumnIndex("media_id")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_type")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_path")) + "||";
                        }
                        mediaCursor.close();
                        data.add(mediaText);
                    } else if(mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
                        if(cursor.getString(i+1) != null && !cursor.getString(i+1).isEmpty()) {
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i+1)).longValue(), TimeZone.getDefault())));
                        } else {
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
                        }
                    } else {
                        if(cursor.getString(i+1) == null) {
                            data.add("");
                        } else {
                            data.add(cursor.getString(i+1));
                        }
                    }
                }
                DataItem dataItem = new DataItem(cursor.getInt(cursor.getColumnIndex("label_id")), data);
                mList.add(dataItem);
                // hand items over to the UI in batches of 300
                if(countRow % LIST_LOAD_OFFSET == 0) {
                    publishProgress();
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            if(mFirstPass) {
                mFirstPass = false;
            }
            List<DataItem> tempList = new ArrayList<>();
            // Each batch covers exactly the 300 items from mPos on.
            for(int i = mPos; i < mPos + LIST_LOAD_OFFSET; i++) {
                tempList.add(mList.get(i).clone());
            }
            addToDetailList(tempList, mFirstPass);
            mPos = mPos + LIST_LOAD_OFFSET;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            // The remainder after the last full batch is added, with the first item selected only
            // if no batch came earlier.
            if(mPos < mList.size()) {
                List<DataItem> tempList = new ArrayList<>();
                for(int i = mPos; i < mList.size(); i++) {
                    tempList.add(mList.get(i).clone());
                }
                addToDetailList(tempList, mFirstPass);
            } else {
                if(mList.isEmpty()) addToDetailList(null, mFirstPass);
            }
        }
    }

    /**
     * Resolves one picked item into a local path, type and thumbnail in the background, then adds
     * an attachment button to the layout the add button chose.
     */
    private class ResolveName extends AsyncTask<Object, Void, Void> {
        private String path;
        private String thumb;
        private int id;
        private int type;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // resolved value has the form "path|type[|thumb]"
                path = new ContentResolveHelper(DataActivity.this, (Integer)params[1]).resolver((ClipData.Item)params[0]);
                // An empty result leaves path empty, and onPostExecute then adds nothing.
                if (!path.isEmpty()) {
                    type = Integer.parseInt(path.split("\\|")[1]);
                    if (path.split("\\|").length > 2) {
                        thumb = path.split("\\|")[2];
                    } else {
                        thumb = "";
                    }
                    this.path = path.split("\\|")[0];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                path = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!path.isEmpty()) {
                // The target layout and the type id come from the tags the media add button put on
                // the move-up button.
                ImageButton buttonMoveUp = (ImageButton) findViewById(R.id.buttonMoveUp);
                LinearLayout addBefore = (LinearLayout) buttonMoveUp.getTag(R.string.POSITION);
                long tagName = Long.valueOf(buttonMoveUp.getTag(R.string.MEDIA_ID).toString());
                // New buttons get a 20 px left margin, like every attachment after the first.
                createMediaButton(id, type, path, thumb, 20, addBefore, tagName);
            }
        }
    }

    /**
     * The search enums are stored by ordinal in view tags, so the order of their constants is
     * relied on.
     */
    public enum SearchOptions {
        SEARCH_OPTIONS_SELECTED
    }

    /**
     * The text query tag holds CONTAINS (0) or EXACT (1), and the search compares it with these
     * ordinals.
     */
    public enum SearchString {
        SEARCH_STRING_CONTAINS,
        SEARCH_STRING_EXACT
    }

    /**
     * setupSearch cycles through these ordinals in order and wraps at both ends, so RANGE must
     * stay 0 and EXACT last.
     */
    public enum SearchNumber {
        SEARCH_NUMBER_RANGE,
        SEARCH_NUMBER_CONTAINS,
        SEARCH_NUMBER_EXACT
    }

    /**
     * These ordinals are written as the first field of date icon tags, which showPicker reads to
     * pick the exact or range boxes.
     */
    public enum SearchDate {
        SEARCH_DATE_RANGE,
        SEARCH_DATE_EXACT
    }

    public enum SearchTime {
        SEARCH_TIME_RANGE,
        SEARCH_TIME_EXACT
    }

    /**
     * The Media query tag holds one of these ordinals, and the search compares the count column
     * with zero accordingly.
     */
    public enum SearchMedia {
        SEARCH_MEDIA_CONTAINS,
        SEARCH_MEDIA_NONE
    }

    public enum SearchRating {
        SEARCH_RATING_EXACT
    }
}
