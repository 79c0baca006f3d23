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

/**
 * Shows one database's types as a side list and a scrolling row list, plus a detail panel. It
 * returns the updated GridItem to the caller as JSON.
 */
public class DataActivity extends AppCompatActivity {

    /**
     * mTypes is keyed by type id. mTypeList holds the same ids in display order.
     */
    private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
    private CustomListView lvData;
    private CustomListView lvDataRow;
    private List<Long> mTypeList;
    float oldX;
    private DBHelper mDbHelper = null;
    private DBHelperFunction mDbHF = null;
    private GridItem mData = null;
    private DataAdapter mDataListAdapter = null;
    private DataRowAdapter mDataRowAdapter = null;
    private boolean mInitDetails = true;
    private boolean mShouldReload = true;
    private boolean mRTL = false;
    private boolean mNoFillIn = false;
    private boolean mEdit = false;
    private boolean mIsLoading = false;
    private PopulateDataDetail mLoadingTaskDetail = null;
    private PopulateDataList mLoadingTaskList = null;
    private Recorder mPlayer = null;
    int mWidth = 0;
    int mHeight = 0;
    int mMainMode = 1;
    int mViewMode = 1;

    private final static String TAG = "DataD";

    private static final int MAIN_VIEW = 1;
    private static final int MAIN_SEARCH = 2;

    private static final int VIEW_DETAIL = 1;
    private static final int VIEW_LIST = 2;

    private static final int DETAIL_MARGIN_BOTTOM = 20;

    private static final int LIST_LOAD_OFFSET = 300;
    private static final int LIST_LOAD_LIMIT = 500;

    /**
     * Detail row views get ids from ID_BASE upward, one for each visible type.
     */
    public static final int ID_BASE = 666666;
    private static final int ARROW_BASE = 6666666;

    public static final int SEARCH_MAIN = 77777;
    public static final int FILE_PICKER_ACTIVITY = 1;

    SublimePicker mSublimePicker = null;

    CircleProgressbar pb=null;

    View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no entry selected there is nothing to delete, so no dialog is shown.
            if (mDataListAdapter.getSelectedPosition() == -1) {
                return;
            }

            final AlertDialog alertDialog = new AlertDialog.Builder(DataActivity.this).create();
            alertDialog.setTitle("WARNING");
            alertDialog.setMessage("ARE YOU SURE YOU WANT TO DELETE THIS ENTRY?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection is read again when the user confirms, not when the dialog
                    // opened.
                    int selectedPosition = mDataListAdapter.getSelectedPosition();
                    long labelId = ((DataItem) mDataListAdapter.getItem(selectedPosition)).getId();

                    // The label row is deleted first, but the media rows stay until the files are
                    // gone, because the loop below finds the file paths through label_id_fk.
                    mDbHF.execSql("DELETE FROM label WHERE label_id=" + String.valueOf(labelId));

                    //Remove attached media files
                    Cursor cursor = mDbHF.rawQuery("SELECT media_path, media_type FROM media WHERE label_id_fk=" + String.valueOf(labelId));
                    while (cursor.moveToNext()) {
                        File file = new File(cursor.getString(0));
                        if (file.exists()) {
                            file.delete();
                        }
                        //Media types 1 and 3 also have a thumbnail
                        if (cursor.getInt(1) == 1 || cursor.getInt(1) == 3) {
                            String thumbPath = FunctionHelper.getThumbPath(cursor.getString(0), cursor.getString(1));
                            File thumb = new File(thumbPath);
                            if (thumb.exists()) {
                                thumb.delete();
                            }
                        }
                    }

                    // This has to come after the loop; deleting these rows earlier would leave the
                    // media files on disk with nothing pointing to them.
                    mDbHF.execSql("DELETE FROM media WHERE label_id_fk=" + String.valueOf(labelId));

                    // The record count is kept in step with the deleted label, because mData is
                    // sent back as JSON when the activity finishes.
                    mData.setRecordNo(mData.getRecordNo() - 1L);
                    mDataListAdapter.remove(mDataListAdapter.getItem(selectedPosition));
                    if (mDataRowAdapter.getCount() > 0) {
                        mDataRowAdapter.remove(mDataRowAdapter.getItem(mDataRowAdapter.getSelectedPosition()));
                    }

                    // With no entries left, the detail rows are removed and mInitDetails is set,
                    // so the next fill builds them again from scratch.
                    if (mDataListAdapter.getCount() == 0) {
                        //Remove the detail rows of the visible types
                        RelativeLayout detail = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
                        int hidden = 0;
                        for (int i = 0; i < mTypeList.size(); i++) {
                            if (!mTypes.get(mTypeList.get(i)).typeVisible) {
                                hidden++;
                            } else {
                                // Detail rows are numbered only over visible types, so each hidden
                                // type before index i shifts the id down by one. With types
                                // visible, hidden, visible, the third type's row has id ID_BASE +
                                // 2 - 1 = ID_BASE + 1.
                                View row = detail.findViewById(ID_BASE + i - hidden);
                                if (row != null) {
                                    detail.removeView(row);
                                }
                            }
                        }
                        mInitDetails = true;
                    } else {
                        // Otherwise both lists move to the first entry and the detail view is
                        // refilled from it.
                        mDataListAdapter.setCheckedPosition(0);
                        fillInData(false);
                        mDataRowAdapter.setCheckedPosition(0);
                    }

                    mDataListAdapter.notifyDataSetChanged();
                    mDataRowAdapter.notifyDataSetChanged();

                    if (mDataListAdapter.getCount() == 0) {
                        showEmptyDatabaseView(true, "");
                    }
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                }
            });
            alertDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        setupToolbar();

        mTypes = new Hashtable<>();
        mTypeList = new ArrayList<>();

        mPlayer = new Recorder(this, "", true);

        Display d = getWindowManager().getDefaultDisplay();
        Rect s = new Rect();
        d.getRectSize(s);

        mWidth = s.width();
        mHeight = s.height();

        //List view
        lvData = (CustomListView) findViewById(R.id.listViewFirst);
        lvData.setClickable(true);
        lvData.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LayoutAnimationController lac = AnimationUtils.loadLayoutAnimation(this, R.anim.list_view_anim);
        lvData.setLayoutAnimation(lac);

        //List row
        lvDataRow = (CustomListView) findViewById(R.id.listViewList);
        lvDataRow.setClickable(true);
        lvDataRow.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        LayoutAnimationController lac2 = AnimationUtils.loadLayoutAnimation(this, R.anim.list_view_anim);
        lvDataRow.setLayoutAnimation(lac2);

        //Keep the row list in step with the horizontal scroll
        final HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.scrollViewDataItem);
        hsv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The row adapter is null until populateTypes has run, and scrolling can happen
                // before that.
                if (mDataRowAdapter != null) {
                    mDataRowAdapter.setHorizontalScroll(hsv.getScrollX());
                }
            }
        });

        // Handle bar
        final ImageButton handle = (ImageButton) findViewById(R.id.buttonHandleDetail);
        handle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_MOVE:

                        float diffX = event.getX() - oldX;
                        FrameLayout fh = (FrameLayout) findViewById(R.id.handleHolderDetail);
                        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutLeftColumn);

                        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();
                        if (mRTL) {
                            // In right-to-left layouts the column grows toward the left, so the
                            // drag direction is reversed.
                            layoutParams.width -= diffX;
                        } else {
                            layoutParams.width += diffX;
                        }
                        // The column's height is the screen height minus 40 dp.
                        layoutParams.height = mHeight - FunctionHelper.dpToPx(40,DataActivity.this);

                        // The column width must stay above 0 and below the screen width minus the
                        // handle width. The handle is centred on the column's edge, so a width of
                        // 300 and a handle of 40 put the handle at x = 280.
                        if (layoutParams.width > 0 && layoutParams.width < mWidth-handle.getWidth()) {
                            fh.setX(layoutParams.width - handle.getWidth() / 2);
                            ll.setLayoutParams(layoutParams);
                            ll.setVisibility(View.VISIBLE);
                        } else
                        if (layoutParams.width < 0) {
                            fh.setX(0);
                            ll.setVisibility(View.GONE);
                        }

                        break;
                    case MotionEvent.ACTION_DOWN:
                        oldX = event.getX(); // current x-coord of the item you touched
                        break;
                }
                // Every event is consumed, so the handle keeps receiving ACTION_MOVE after
                // ACTION_DOWN.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Types are loaded only on the first start; later onStart calls from returning to this
        // screen skip all of this.
        if (mShouldReload) {

            mShouldReload = false;

            Intent intent = getIntent();

            // Without a "db" extra, mData stays null and populateTypes is never scheduled.
            if (null != intent.getStringExtra("db")) {
                TypeToken<GridItem> typeToken = new TypeToken<GridItem>() {};
                mData = new Gson().fromJson(intent.getStringExtra("db"), typeToken.getType());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        populateTypes();
                    }
                }, 250);
            }

            //Right-to-left detection
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                mRTL = true;
            }

            final FrameLayout fla = (FrameLayout) findViewById(R.id.handleHolderDetail);
            fla.setVisibility(View.VISIBLE);
            final ImageButton butHandle = (ImageButton) findViewById(R.id.buttonHandleDetail);
            butHandle.setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This polls every 50 ms until the list has been laid out at least 100 px
                    // tall. Only then is the handle placed and shown.
                    if (lvData.getHeight() < 100) {
                        new Handler().postDelayed(this, 50);
                        return;
                    }

                    int[] location = new int[2];
                    RelativeLayout fl = (RelativeLayout) findViewById(R.id.relativeLayoutHeader);
                    fl.getLocationOnScreen(location);

                    fla.setX(lvData.getX() + lvData.getWidth() - fla.getWidth() / 2);
                    Rect rectgle = new Rect();
                    Window window = getWindow();
                    window.getDecorView()
                            .getWindowVisibleDisplayFrame(rectgle);
                    int statusBarHeight = rectgle.top;
                    int contentViewTop =
                            window.findViewById(Window.ID_ANDROID_CONTENT)
                                    .getTop();
                    // The gap between the content top and the status bar is treated as the title
                    // bar height. The handle is then placed just above the header.
                    int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);
                    fla.setY(location[1] - titleBarHeight - fla.getHeight());

                    butHandle.setVisibility(View.VISIBLE);
                    fla.setVisibility(View.VISIBLE);
                }
            }, 100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void processSavedInstance() {
        Log.d(TAG, "********RESTORING STATE!!!!!!");

    }

    /**
     * Running load tasks are cancelled, and there is a 500 ms wait before the result is set and
     * the database closed. The caller receives the updated mData and "exist" = true.
     */
    private void goBack() {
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
        intent.putExtra("db", new Gson().toJson(mData));
        intent.putExtra("exist", true);
        setResult(RESULT_OK, intent);
        mDbHelper.close();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the menu button's click handling rather than finishing directly.
        findViewById(R.id.buttonMenu).performClick();
    }

    private void populateTypes() {
        List<FunctionHelper.TypeStruct> items = new ArrayList<FunctionHelper.TypeStruct>();

        mDbHelper = new DBHelper(mData.getDbName(), this);
        mDbHF = new DBHelperFunction(mDbHelper.getWritableDatabase());
        // Types come ordered by type_position. mTypeList keeps that order, and both the list
        // positions and the detail row ids depend on it.
        Cursor cursor = mDbHF.query("type", -1L, "type_position");
        while (cursor.moveToNext()) {
            FunctionHelper.TypeStruct ts = new FunctionHelper.TypeStruct();
            ts.typeId = cursor.getInt(cursor.getColumnIndex("type_id"));
            ts.typeVisible = (cursor.getInt(cursor.getColumnIndex("type_visible")) != 0);
            ts.typeDecimal = cursor.getInt(cursor.getColumnIndex("type_decimal"));
            ts.typeLimit = cursor.getInt(cursor.getColumnIndex("type_limit"));
            ts.typePosition = cursor.getInt(cursor.getColumnIndex("type_position"));
            ts.typeTitle = cursor.getString(cursor.getColumnIndex("type_title"));
            ts.typeName = cursor.getString(cursor.getColumnIndex("type_name"));
            ts.typeFilter = cursor.getString(cursor.getColumnIndex("type_filter"));
            // A missing filter is stored as "0", so later code never sees null here.
            if (ts.typeFilter == null) {
                ts.typeFilter = "0";
            }
            ts.typeOptions = cursor.getString(cursor.getColumnIndex("type_options"));
            ts.typeRange = cursor.getString(cursor.getColumnIndex("type_range"));
            ts.typeUnit = cursor.getString(cursor.getColumnIndex("type_unit"));

            mTypes.put(ts.typeId, ts);
            mTypeList.add(Long.valueOf(ts.typeId));

            items.add(ts);
        }
        cursor.close();

        mDataListAdapter = new DataAdapter(this, items);
        lvData.setAdapter(mDataListAdapter);
        lvData.setOnItemClickListener(null);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping the already selected entry does nothing. Otherwise the same position is
                // selected in both lists, which share the same items.
                if (i == mDataListAdapter.getSelectedPosition()) return;
                mDataListAdapter.setCheckedPosition(i);
                mDataListAdapter.notifyDataSetChanged();
                fillInData(false);

                mDataRowAdapter.setCheckedPosition(i);
                mDataRowAdapter.notifyDataSetChanged();
                lvData.setSelection(i);
                lvData.requestFocus();
            }
        });

        lvData.setNextFocusForwardId(R.id.buttonMenu);

        //List row
        mDataRowAdapter = new DataRowAdapter(this, items);
        lvDataRow.setAdapter(mDataRowAdapter);
        lvDataRow.setOnItemClickListener(null);
        lvDataRow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, int i, long l) {
                // This mirrors the list above, so a selection made in either list shows in both.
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

        populateData("");
    }

}
