/*
 * Drives a screen that creates or edits one SQLite-backed data collection: its title and cover,
 * its labels (typed columns), its sort filters, its password and its export. onStart decodes a
 * GridItem from the "db" extra. For an existing collection, populateStructures then loads the type
 * and sort tables into mTypes, the label list and the sort panel; a new collection starts empty.
 * Edits change only these in-memory structures and the mShouldSave and mShouldSaveSort flags until
 * saveClick or goBack calls createSaveDatabaseActual. That call writes the data row, the type
 * rows, a rebuilt label table and the sort rows, and the GridItem then goes back to the caller as
 * JSON. setupToolbar rebinds the toolbar buttons each time a panel is chosen, so the same buttons
 * act differently per panel.
 */
package com.sytelor.gemini.data;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.q42.qlassified.Qlassified;
import com.q42.qlassified.Storage.QlassifiedSharedPreferencesService;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * Much of the screen's model lives in views rather than fields. Sort filter rows are children of
 * layoutSortContent with ids from 666 up, and that layout's tag counts them. The label dialog
 * keeps its pickers as view tags. createSaveDatabaseActual reads all of these back at save time.
 */
public class NewDataActivity extends AppCompatActivity{
    private final static String TAG = "DataD";
    private LabelListAdapter labelListAdapter;
    private PassThroughListView lvLabels;
    private NewLabelDialog mNewLabelDialog;
    private View mNewLabelView;
    /**
     * True only until the first onStart runs the load. The cover pickers also clear it before
     * leaving for the chooser, so returning from the picker does not decode the intent and reload
     * the labels a second time.
     */
    private boolean mShouldReload = true;
    /**
     * Set by title edits, cover changes, label add, edit, delete and moves. It gates writing the
     * data, type and label tables and, together with mShouldSaveSort, decides whether goBack asks
     * about unsaved changes.
     */
    private boolean mShouldSave = false;
    /**
     * Set by changes on the sort panel. When it is the only flag set, createSaveDatabaseActual
     * rewrites just the sort table and leaves the data, type and label tables alone.
     */
    private boolean mShouldSaveSort = false;
    /**
     * Raised when a label is edited or deleted. If filter rows exist at save time, the user is
     * first warned that the stored sort filters may no longer match the labels and can go back to
     * review them.
     */
    private boolean mSortFilterCompromised = false;
    /**
     * True once an existing collection has been loaded. The result intent then carries the extra
     * exist=true alongside the GridItem JSON.
     */
    private boolean mExisting = false;
    /**
     * Mirrors whether a non-empty password is stored for this collection. It decides which of the
     * activate, change and disable actions respond, both by click and by shortcut, and which icons
     * setPrefs shows.
     */
    private boolean mPasswordSet = false;

    /**
     * Label settings keyed by the LabelItem id. New labels use a zero or negative temporary id
     * until saved. After a save the struct stays under that temporary key while its typeId holds
     * the real row id. Sort filter lookups, the save loop and repositionLabelHash all go through
     * this table.
     */
    private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
    /**
     * Null until populateStructures opens an existing file or the first save creates a new one.
     * Each finishing path of goBack closes it.
     */
    private DBHelper mDbHelper = null;
    private DBHelperFunction mDbHF = null;
    /**
     * Null for a new collection until the first save builds it. showPasswordDialog and exportDb do
     * nothing while it is null, because both key their work on its database name.
     */
    private GridItem mData = null;
    /**
     * Source of the temporary label ids and of the numeric suffix in a new database file name.
     */
    private Random mRng;

    /**
     * Ids of labels deleted this session. On save their type rows are deleted and their
     * label_value columns are left out of the rebuilt label table.
     */
    private List<Long> mDeletedTypes = new ArrayList<>();

    /**
     * Panel ids that setupToolbar switches on to decide which toolbar buttons show and what each
     * one does.
     */
    public static final int COVER_PANEL = 0;
    public static final int LABEL_PANEL = 1;
    public static final int SORT_PANEL = 2;
    public static final int PREF_PANEL = 3;
    public static final int EXPORT_PANEL = 4;

    /**
     * Request code for the cover image chooser, matched in onActivityResult.
     */
    public static final int FILE_PICKER_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_data);

        //fire up new rng
        mRng = new Random();
        // Seeding from the clock makes temporary ids and file suffixes differ between runs.
        mRng.setSeed(System.currentTimeMillis());

        //init type struct
        mTypes = new Hashtable<>();

        // Wires the side menu, the cover views and the password controls, and highlights the cover
        // entry. setupToolbar then binds the cover panel's buttons, so the cover panel is the
        // starting panel.
        setupMainMenuListener();
        //set default panel as cover panel
        setupToolbar(COVER_PANEL);
        lvLabels = (PassThroughListView) findViewById(R.id.listViewLabels);
        lvLabels.setClickable(true);
        // Single choice gives one selected label at a time. The edit, delete and move buttons act
        // on the adapter's getSelectedPosition.
        lvLabels.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);

        labelListAdapter = new LabelListAdapter(this, R.layout.label_item);
        lvLabels.setAdapter(labelListAdapter);

        final LayoutAnimationController controller = AnimationUtils
                .loadLayoutAnimation(this, R.anim.list_view_anim);
        lvLabels.setLayoutAnimation(controller);

        lvLabels.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View listCellView,
                                    final int position, final long id) {

                // The adapter keeps its own checked position, separate from the list view's. Both
                // are set here, and notifyDataSetChanged redraws the rows so the highlight moves
                // to the tapped label.
                lvLabels.setItemChecked(position, true);
                labelListAdapter.setCheckedPosition(position);
                labelListAdapter.notifyDataSetChanged();
            }

        });

        ((EditText)findViewById(R.id.editTextNewDataTitle)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }



            // Any title change marks the collection dirty, including the setText done by
            // populateStructures. That is why populateStructures clears mShouldSave after loading.
            @Override
            public void afterTextChanged(Editable s) {
                mShouldSave = true;
            }
        });

        // Starts the Qlassified key-value service on a SharedPreferences store named by a string
        // resource. Passwords are kept there under each collection's database name: onStart reads
        // them and showPasswordDialog writes them.
        Qlassified.Service.start(this);
        Qlassified.Service.setStorageService(new QlassifiedSharedPreferencesService(this,
                getResources().getString(R.string.storage_name)));



        //long press shall not pass.
        ((TextView)findViewById(R.id.textViewCustomiseTitle)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the customise title shows a one-button informational alert.
                final AlertDialog alertDialog = new AlertDialog.Builder(NewDataActivity.this).create();
                alertDialog.setTitle("ORIN KNOWS");
                alertDialog.setMessage("THERE CAN ONLY BE ONE DATA! (v0.775)");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"YUP",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Button colours can only be set once the dialog is shown, because
                        // getButton returns the created buttons only then. The same pattern recurs
                        // in every alert in this class.
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                    }
                });
                alertDialog.show();
                // Returning false reports the long click as not handled.
                return false;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();



        // onStart runs again after every return from another activity, including the cover
        // chooser, so the load is guarded to run once.
        if(mShouldReload){

            mShouldReload = false;

            ((EditText)findViewById(R.id.editTextNewDataTitle)).clearFocus();
            ((LinearLayout)findViewById(R.id.layoutNameCover)).requestFocus();

            //deserialise data item
            Intent i = getIntent();
            // Without a "db" extra the screen starts as a new collection: mData stays null and
            // nothing is loaded.
            if(i.getStringExtra("db") != null) {
                // Gson needs the reflected type to rebuild the GridItem from the JSON string the
                // caller placed in the extra.
                Type type = new TypeToken<GridItem>() {
                }.getType();
                mData = new Gson().fromJson(i.getStringExtra("db"), type);
                // An empty stored value counts as no password. This matches the disable action,
                // which stores an empty string instead of removing the entry.
                if(Qlassified.Service.getString(mData.getDbName())!=null && !Qlassified.Service.getString(mData.getDbName()).isEmpty()){
                    mPasswordSet = true;
                }
                // The load is posted to run 250 ms later on the main thread, after onStart
                // returns. mExisting is set only at that point, just before populateStructures.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mExisting = true;
                        populateStructures(mData.getDbName());
                        findViewById(R.id.editTextNewDataTitle).requestFocus();
                    }
                },250);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hides the add-cover placeholder, shows the decoded image and keeps the file path as a view
     * tag. createSaveDatabaseActual reads the cover path back from that tag rather than from a
     * field. Any cover change marks the collection dirty.
     */
    private void setCover(String uri){
        ((LinearLayout)findViewById(R.id.layoutNewCover)).setVisibility(View.GONE);
        ImageView iv = ((ImageView)findViewById(R.id.imageViewCover));
        iv.setVisibility(View.VISIBLE);
        iv.setImageBitmap(BitmapFactory.decodeFile(uri));
        iv.setTag(R.string.NEW_COVER_PATH,uri);
        mShouldSave = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful chooser results are handled; a cancelled chooser leaves the cover
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case FILE_PICKER_ACTIVITY:
                    ClipData c = data.getClipData();

                    // A single pick arrives through getData with no ClipData. It is wrapped in an
                    // item so it goes through the same resolver as multi-select results.
                    if(c == null){
                        ClipData.Item item = new ClipData.Item(data.getData());

                        new ResolveName().execute(item, FunctionHelper.EXTRACT_COVER);
                    }
                    else {
                        // Each item starts its own ResolveName task, and each one that resolves
                        // calls setCover. With several items, the cover shown is whichever path
                        // finished resolving last.
                        for (int i = 0; i < c.getItemCount(); i++) {
                            ClipData.Item item = c.getItemAt(i);

                            new ResolveName().execute(item, FunctionHelper.EXTRACT_COVER);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * With no pending changes the activity finishes with RESULT_OK and no data. Otherwise the user
     * chooses between saving, which returns the GridItem JSON, and discarding, which returns
     * nothing.
     */
    private void goBack(){

        //figure out if anything has changed. if data has changed then alert user
        if(mShouldSave || mShouldSaveSort) {
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("SAVE DATA");
            alertDialog.setMessage("YOU'VE MADE SOME CHANGES TO DATA,\nDO YOU WANT TO SAVE THEM?");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // On failed validation the save is skipped and the activity stays
                            // open. checkDatabase has already switched to the panel that needs
                            // fixing.
                            if(!checkDatabase()){
                                return;
                            }

                            final LinearLayout ll = (LinearLayout) findViewById(R.id.layoutSortContent);

                            // When labels were edited or deleted and filter rows exist, a second
                            // alert lets the user either save anyway or return to the sort panel.
                            if (mSortFilterCompromised && ll.getChildCount() > 0) {

                                final AlertDialog alertDialog = new AlertDialog.Builder(NewDataActivity.this).create();
                                alertDialog.setTitle("WARNING");
                                alertDialog.setMessage("CHANGES TO DATABASE STRUCTURE MAY INFLUENCE YOUR SORT FILTER.");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SAVE", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        createSaveDatabaseActual();

                                        Intent data = new Intent();
                                        // The caller receives the saved GridItem as JSON. For a
                                        // new collection this includes the row id set during the
                                        // insert.
                                        data.putExtra("db", new Gson().toJson(mData));
                                        if (mExisting) {
                                            data.putExtra("exist", true);
                                        }
                                        setResult(RESULT_OK, data);
                                        if (mDbHelper != null) {
                                            mDbHelper.close();
                                        }

                                        finish();
                                    }
                                });

                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "REVIEW SORT FILTERS", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Review discards the on-screen filter rows and their
                                        // count tag, then rebuilds them from the sort table as
                                        // last saved. createSortFilter drops any stored filter
                                        // whose label no longer has an entry in mTypes. This reads
                                        // through mDbHF, so it needs a file already opened by
                                        // populateStructures or an earlier save.
                                        ll.removeAllViews();
                                        ll.setTag(null);
                                        Cursor tmpCursor = mDbHF.rawQuery("SELECT * FROM sort ORDER BY sort_position");
                                        if (tmpCursor != null) {
                                            while(tmpCursor.moveToNext()){
                                                // Sort columns 0, 1 and 3 are passed as the record
                                                // id, the order and the enabled flag.
                                                createSortFilter(tmpCursor.getLong(0),tmpCursor.getInt(1),tmpCursor.getInt(3));
                                            }
                                            tmpCursor.close();
                                        }
                                        ((LinearLayout)findViewById(R.id.layoutNameSort)).performClick();
                                    }
                                });

                                alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                    }
                                });
                                alertDialog.show();
                            } else {

                                createSaveDatabaseActual();

                                Intent data = new Intent();
                                data.putExtra("db", new Gson().toJson(mData));
                                if (mExisting) {
                                    data.putExtra("exist", true);
                                }
                                setResult(RESULT_OK, data);
                                if (mDbHelper != null) {
                                    mDbHelper.close();
                                }

                                finish();
                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    "NO",
                    new DialogInterface.OnClickListener() {
                        // Discarding closes the database helper if one was opened, and finishes
                        // without calling setResult.
                        public void onClick(DialogInterface dialog, int which) {
                            if (mDbHelper != null) {
                                mDbHelper.close();
                            }
                            finish();
                        }
                    });
            alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                }
            });
            alertDialog.show();
        }
        else{
            setResult(RESULT_OK,null);
            if(mDbHelper != null) {
                mDbHelper.close();
            }
            finish();
        }
    }

    /**
     * Builds the add or edit label dialog. The category picker is kept as the tag of layoutNewBase
     * and the per-category picker as the tag of labelNewInsertPoint. The save handler and
     * checkLabelData read both from those tags, and setDataType swaps the insert point's content
     * when a category is set.
     */
    private void newLabelDialog(final boolean existing){

        mNewLabelView = LayoutInflater.from(this).inflate(R.layout.label_new, null);
        mNewLabelDialog = new NewLabelDialog(this);
        mNewLabelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mNewLabelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mNewLabelDialog.setContentView(mNewLabelView);
        mNewLabelDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mNewLabelDialog.setCancelable(true);

        ((TextView)mNewLabelView.findViewById(R.id.textViewLabelNewTitle)).setText("New Label");

        Display display = this.getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        display.getRectSize(size);
        // The dialog takes 95% of the display width and 75% of its height. On a 1080 by 1920
        // display that is 1026 by 1440 pixels.
        mNewLabelDialog.getWindow().setLayout((int) (size.width() * 0.95), (int) (size.height() * 0.75));

        mNewLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on dismiss records that no label dialog is open.
                mNewLabelDialog = null;

            }
        });

        final LinearLayout ll = (LinearLayout)mNewLabelView.findViewById(R.id.layoutNewBase);

        // The order here is the category index: setDataType's cases 0 to 5 and categoryNames below
        // must follow it.
        ArrayList<String> category = new ArrayList<>();
        category.add("Text / Memo");
        category.add("Number");
        category.add("Date");
        category.add("Media");
        category.add("Option Set");
        category.add("Star Rating");
        final ArrowPicker apm = new ArrowPicker(NewDataActivity.this,category,0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity= Gravity.CENTER_VERTICAL;
        lp.setMargins(55, 0, 0, 0);
        ll.setTag(apm);
        ll.addView(apm.getView(),lp);

        Button btn = (Button)mNewLabelView.findViewById(R.id.buttonCancel);
        btn.setText(Html.fromHtml("Cancel<br><small><i>Escape</i></small>",0));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNewLabelDialog.dismiss();
            }
        });
        btn = (Button)mNewLabelView.findViewById(R.id.buttonSave);
        btn.setText(Html.fromHtml("Save<br><small><i>Enter</i></small>",0));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkLabelData shows its own message and leaves the dialog open on invalid
                // input.
                if(!checkLabelData()) return;

                FunctionHelper.TypeStruct ts = new FunctionHelper.TypeStruct();

                if(existing){
                    // Editing may change a label's type, so the saved sort filters are flagged as
                    // possibly stale.
                    mSortFilterCompromised = true;

                    // The edited label is the list's selected row, the same one whose settings
                    // filled the dialog when it opened.
                    int pos = labelListAdapter.getSelectedPosition();
                    LabelItem li = labelListAdapter.getItem(pos);
                    li.setTitle(((EditText)mNewLabelView.findViewById(R.id.editTextLabelNewName)).getText().toString());
                    li.setType(apm.getTitle());

                    //have to insert default variables to EXISTING
                    FunctionHelper.TypeStruct tmpTs = mTypes.get(li.getId());
                    // Position and id come from the stored struct. The edited label therefore
                    // keeps its place and, if already saved, its row id, so the save updates its
                    // row rather than inserting one.
                    ts.typePosition = tmpTs.typePosition;
                    ts.typeId = tmpTs.typeId;
                }
                else{
                    // Math.abs followed by negation gives a zero or negative int. The save treats
                    // any id that is not positive as a new type row.
                    LabelItem li = new LabelItem(Math.abs(mRng.nextInt())*-1,
                            ((EditText)mNewLabelView.findViewById(R.id.editTextLabelNewName)).getText().toString(),
                            apm.getTitle(),"",true);
                    labelListAdapter.add(li);

                    // Positions are 1-based: with three labels already listed, the new one becomes
                    // the fourth row and gets typePosition 4.
                    ts.typePosition = labelListAdapter.getCount();
                    ts.typeId = li.getId();
                }
                //insert default variables (apply to both EXISTING and NEW)
                ts.typeTitle = ((EditText)mNewLabelView.findViewById(R.id.editTextLabelNewName)).getText().toString();
                ts.typeName = apm.getTitle();

                mShouldSave = true;
                ViewGroup vg =  (ViewGroup)mNewLabelView.findViewById(R.id.labelNewInsertPoint);
                // Each case fills only the fields its category uses. The category title from the
                // picker is stored as typeName, and every later switch on type, in the sort panel,
                // the edit path and the export, compares against these same titles.
                switch (apm.getTitle()){
                    case "Text / Memo":
                        ts.typeLimit = 0;
                        Switch sw = (Switch)mNewLabelView.findViewById(R.id.switchLabelNewTextCharLimit);
                        // With the limit switch off typeLimit stays 0, which the edit path reads
                        // back as no character limit. When the switch is on, checkLabelData has
                        // already required digits in the field.
                        if(((Switch)mNewLabelView.findViewById(R.id.switchLabelNewTextCharLimit)).isChecked()){
                            ts.typeLimit = Integer.parseInt(
                                    ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewTextCharLimit)).getText().toString());
                        }
                        // The sub-picker's value is stored as a string and later passed to select
                        // when editing. It therefore acts as the picker's index: 0 for
                        // Single-line, 1 for Multi-line.
                        ts.typeFilter = String.valueOf(((ArrowPicker)vg.getTag()).getValue());
                        break;
                    case "Number":
                        ts.typeDecimal = 0;
                        ts.typeRange = "";
                        ts.typeUnit = "";
                        ts.typeFilter = "";
                        ts.typeOptions = "";
                        // Formatting fields are saved only when the switch is on. Otherwise
                        // decimals stay 0 and the rest stay empty, which the edit path reads as
                        // formatting switched off.
                        if(((Switch)mNewLabelView.findViewById(R.id.switchLabelNewNumberFormat)).isChecked()){
                            String tmp = ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewNumberDP)).getText().toString();
                            if(!tmp.isEmpty()) ts.typeDecimal = Integer.parseInt(tmp);

                            ts.typeUnit = ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewNumberUnit)).getText().toString();
                            // A ticked currency box is stored as typeFilter "$" and a ticked
                            // unit-position box as typeOptions "1". The edit path restores both by
                            // comparing against these exact values.
                            if(((CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxIsCurrency)).isChecked()) ts.typeFilter = "$";
                            if(((CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxUnitPosition)).isChecked()) ts.typeOptions = "1";
                        }
                        break;
                    case "Date":
                        ts.typeFilter = String.valueOf(((ArrowPicker)vg.getTag()).getValue());
                        break;
                    case "Media":
                        ts.typeLimit = 0;
                        ts.typeFilter = "";
                        // Limit and file-type filter are kept only with the switch on. An empty
                        // max-files field leaves typeLimit 0.
                        if(((Switch)mNewLabelView.findViewById(R.id.switchLabelNewMediaFormat)).isChecked()){

                            String tmp = ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewMediaMaxFiles)).getText().toString();
                            if(!tmp.isEmpty()) ts.typeLimit = Integer.parseInt(tmp);

                            ts.typeFilter = String.valueOf(((ArrowPicker)vg.getTag()).getValue());
                        }
                        break;
                    case "Option Set":
                        // Non-empty options are joined with a trailing bar, so Red, a blank field
                        // and Blue give "Red|Blue|". The edit path splits on the bar, which drops
                        // the trailing empty piece and yields two options.
                        String options = "";
                        GridLayout gl = (GridLayout)mNewLabelView.findViewById(R.id.optionGrid);
                        for(int i=0;i<gl.getChildCount();i++){
                            EditText et = (EditText)gl.getChildAt(i);
                            if(!et.getText().toString().isEmpty()){
                                options = options + et.getText().toString() + "|";
                            }
                        }
                        ts.typeOptions = options;
                        break;
                    case "Star Rating":
                        String val = ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewStarNo)).getText().toString();
                        // typeLimit is set only when the star count field has text.
                        if(!val.isEmpty()) ts.typeLimit = Integer.parseInt(val);

                        break;
                }

                //now, in TYPES, update or add to list
                mTypes.put(ts.typeId,ts);

                //update label display
                labelListAdapter.notifyDataSetChanged();

                // The put above either adds a new label under its temporary id or replaces an
                // edited one under its stored typeId. notifyDataSetChanged then shows the new
                // title and type before the dialog closes.
                mNewLabelDialog.dismiss();
            }
        });

        LayoutInflater inflater = getLayoutInflater();

        // Before any category is chosen, the insert point gets the Text layout with a
        // Single-line/Multi-line picker. For a new label, setDataType(0, 0) below rebuilds this
        // same content; for an edit it is removed and replaced.
        View v = inflater.inflate(R.layout.label_new_text, null);
        ViewGroup vg =  (ViewGroup)mNewLabelView.findViewById(R.id.labelNewInsertPoint);
        vg.addView(v,0);
        Switch sw = (Switch)mNewLabelView.findViewById(R.id.switchLabelNewTextCharLimit);

        ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(false);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(isChecked);
                if (!isChecked) {
                    ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewTextCharLimit)).setText("");
                }
            }
        });

        LinearLayout ll1 = (LinearLayout) v.findViewById(R.id.llMemoLayout);
        ArrayList<String> mediaTypes = new ArrayList<>();
        mediaTypes.add("Single-line");
        mediaTypes.add("Multi-line");
        ArrowPicker apm1 = new ArrowPicker(NewDataActivity.this, mediaTypes, 1);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(55, 0, 0, 0);
        vg.setTag(apm1);
        ll1.addView(apm1.getView(), lp1);

        EditText et = (EditText)mNewLabelDialog.findViewById(R.id.editTextLabelNewName);

        // A new label starts on category 0, Text / Memo, which is the category picker's initial
        // item.
        if(!existing){
            setDataType(0,0);
        }

        if(existing){

            // Editing rebuilds the insert point for the label's own category and fills it from the
            // stored TypeStruct.
            vg.removeAllViews();

            ((TextView)mNewLabelView.findViewById(R.id.textViewLabelNewTitle)).setText("Edit Label");

            int pos = labelListAdapter.getSelectedPosition();
            LabelItem li = labelListAdapter.getItem(pos);

            //select right one here.
            ArrayList<String> categoryNames = new ArrayList<>();
            categoryNames.add("Text / Memo");
            categoryNames.add("Number");
            categoryNames.add("Date");
            categoryNames.add("Media");
            categoryNames.add("Option Set");
            categoryNames.add("Star Rating");
            // indexOf turns the stored type title into the index passed to the category picker.
            apm.select(categoryNames.indexOf(li.getType()));

            ((EditText)mNewLabelView.findViewById(R.id.editTextLabelNewName)).setText(li.getTitle());

            FunctionHelper.TypeStruct it = mTypes.get(li.getId());

            switch (li.getType()){
                case "Text / Memo":
                    v = inflater.inflate(R.layout.label_new_text, null);
                    final View finalText = v;
                    sw = (Switch)v.findViewById(R.id.switchLabelNewTextCharLimit);
                    ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusable(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusableInTouchMode(false);

                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(isChecked);
                            ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusable(isChecked);
                            ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusableInTouchMode(isChecked);
                            if (!isChecked) {
                                ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setText("");
                            }
                        }
                    });
                    vg.addView(v,0);

                    // A limit of 0 means no character limit, so the switch stays off and the field
                    // stays empty.
                    if(it.typeLimit ==0){
                        sw.setChecked(false);
                    }
                    else{
                        sw.setChecked(true);
                        ((EditText)v.findViewById(R.id.editTextLabelNewTextCharLimit)).setText(String.valueOf(it.typeLimit));
                    }

                    ll1 = (LinearLayout) v.findViewById(R.id.llMemoLayout);
                    mediaTypes = new ArrayList<>();
                    mediaTypes.add("Single-line");
                    mediaTypes.add("Multi-line");
                    apm1 = new ArrowPicker(NewDataActivity.this, mediaTypes, 1);
                    lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp1.gravity = Gravity.CENTER_VERTICAL;
                    lp1.setMargins(55, 0, 0, 0);
                    vg.setTag(apm1);
                    ll1.addView(apm1.getView(), lp1);
                    // An empty filter keeps the sub-picker at its default; otherwise the stored
                    // index is selected.
                    if(!it.typeFilter.isEmpty()){
                        apm1.select(Integer.parseInt(it.typeFilter));
                    }

                    // Setting the category picker as the layoutNewBase tag again keeps it where
                    // the save handler and checkLabelData look for it.
                    ll.setTag(apm);

                    break;
                case "Number":
                    v = inflater.inflate(R.layout.label_new_number, null);
                    final View finalNumber = v;
                    sw = (Switch)v.findViewById(R.id.switchLabelNewNumberFormat);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setEnabled(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusable(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusableInTouchMode(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxIsCurrency)).setEnabled(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxIsCurrency)).setFocusable(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxIsCurrency)).setFocusableInTouchMode(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxUnitPosition)).setEnabled(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxUnitPosition)).setFocusable(false);
                    ((CheckBox) v.findViewById(R.id.checkBoxUnitPosition)).setFocusableInTouchMode(false);

                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(isChecked);
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(isChecked);
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(isChecked);
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setEnabled(isChecked);
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusable(isChecked);
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusableInTouchMode(isChecked);
                            ((CheckBox) finalNumber.findViewById(R.id.checkBoxIsCurrency)).setEnabled(isChecked);
                            ((CheckBox) finalNumber.findViewById(R.id.checkBoxUnitPosition)).setEnabled(isChecked);
                            if (!isChecked) {
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("");
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setText("");
                                ((CheckBox) finalNumber.findViewById(R.id.checkBoxIsCurrency)).setChecked(false);
                            }

                        }
                    });
                    vg.addView(v,0);

                    CheckBox cb = (CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxIsCurrency);

                    // Formatting counts as off only when decimals is 0 and unit, range and filter
                    // are all empty. Any one of them set turns the switch on.
                    if(it.typeDecimal==0 && it.typeUnit.isEmpty() && it.typeRange.isEmpty() && it.typeFilter.isEmpty()){
                        sw.setChecked(false);
                    }
                    else{
                        sw.setChecked(true);
                        if(it.typeDecimal>0) ((EditText)v.findViewById(R.id.editTextLabelNewNumberDP)).setText(String.valueOf(it.typeDecimal));
                        if(!it.typeUnit.isEmpty()) ((EditText)v.findViewById(R.id.editTextLabelNewNumberUnit)).setText(it.typeUnit);
                        // Currency fixes the decimal places at 2 and locks the field, which is
                        // what the currency checkbox listener below also does when the box is
                        // ticked.
                        if(it.typeFilter.equals("$")){
                            cb.setChecked(true);
                            ((EditText)v.findViewById(R.id.editTextLabelNewNumberDP)).setText("2");
                            ((EditText)v.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(false);
                            ((EditText)v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(false);
                            ((EditText)v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(false);
                        }
                    }

                    // Ticking currency writes 2 into the decimals field and disables it. Unticking
                    // clears the field and enables it again.
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("2");
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(!isChecked);
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(!isChecked);
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(!isChecked);
                            }
                            else{
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("");
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(!isChecked);
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(!isChecked);
                                ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(!isChecked);
                            }
                        }
                    });

                    // typeOptions "1" is the stored form of a ticked unit-position checkbox.
                    if(it.typeOptions.equals("1"))
                        ((CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxUnitPosition)).setChecked(true);
                    else
                        ((CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxUnitPosition)).setChecked(false);
                    break;
                case "Date":
                    v = inflater.inflate(R.layout.label_new_date, null);
                    LinearLayout ll2 = (LinearLayout) v.findViewById(R.id.llDateLayout);
                    ArrayList<String> dateType = new ArrayList<>();
                    dateType.add("Date / Time");
                    dateType.add("Date Only");
                    dateType.add("Time Only");
                    ArrowPicker apm2 = new ArrowPicker(NewDataActivity.this, dateType, 2);
                    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp2.gravity = Gravity.CENTER_VERTICAL;
                    lp2.setMargins(55, 0, 0, 0);
                    ll2.addView(apm2.getView(), lp2);
                    vg.setTag(apm2);

                    vg.addView(v,0);

                    // A filter that does not parse as a number falls back to index 0, the first
                    // date mode.
                    if(!it.typeFilter.isEmpty()){
                        int fil =0;
                        try{
                            fil = Integer.parseInt(it.typeFilter);
                        }
                        catch (NumberFormatException nfe){}
                        apm2.select(fil);
                    }

                    ll.setTag(apm);

                    break;
                case "Media":
                    v = inflater.inflate(R.layout.label_new_media, null);
                    final View finalMedia = v;
                    LinearLayout ll3 = (LinearLayout) v.findViewById(R.id.llMediaLayout);
                    ArrayList<String> fileTypes = new ArrayList<>();
                    fileTypes.add("All Files");
                    fileTypes.add("Image Files");
                    fileTypes.add("Audio Files");
                    fileTypes.add("Video Files");

                    final ArrowPicker apm3 = new ArrowPicker(NewDataActivity.this, fileTypes, 3);
                    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp3.gravity = Gravity.CENTER_VERTICAL;
                    lp3.setMargins(55, 0, 0, 0);
                    vg.setTag(apm3);
                    ll3.addView(apm3.getView(), lp3);
                    sw = (Switch)v.findViewById(R.id.switchLabelNewMediaFormat);
                    apm3.setEnabled(false);
                    apm3.getView().setFocusable(false);
                    apm3.getView().setFocusableInTouchMode(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setEnabled(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusable(false);
                    ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusableInTouchMode(false);
                    sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            apm3.setEnabled(isChecked);
                            apm3.getView().setFocusable(isChecked);
                            apm3.getView().setFocusableInTouchMode(isChecked);
                            ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setEnabled(isChecked);
                            ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusable(isChecked);
                            ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusableInTouchMode(isChecked);
                            if (!isChecked) {
                                ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setText("");
                            }
                        }
                    });

                    // Media formatting counts as off only when the limit is 0 and the filter is
                    // empty.
                    if(it.typeLimit == 0 && it.typeFilter.isEmpty()){
                        sw.setChecked(false);
                    }
                    else{
                        sw.setChecked(true);
                        if(!it.typeFilter.isEmpty()) {
                            apm3.select(Integer.valueOf(it.typeFilter));
                        }
                        ((EditText)v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setText(String.valueOf(it.typeLimit));
                    }

                    vg.addView(v,0);

                    ll.setTag(apm);

                    break;
                case "Option Set":
                    v = inflater.inflate(R.layout.label_new_option, null);
                    vg.addView(v,0);
                    // Stored options are bar-separated with a trailing bar. split drops trailing
                    // empty strings, so "A|B|C|" gives three items and the count field is set to
                    // 3. An empty typeOptions still gives one empty item, so the count becomes 1.
                    String[] items = it.typeOptions.split("\\|");
                    int val = items.length;

                    ((EditText) v.findViewById(R.id.editTextLabelNewOptionNo)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {}

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Changing the count rebuilds the grid through setupOptionGrid, which
                            // keeps any text already typed in the leading fields.
                            setupOptionGrid();
                        }
                    });

                    ((EditText) v.findViewById(R.id.editTextLabelNewOptionNo)).setText(String.valueOf(val));
                    // The setText just before this already fired the watcher, so the grid exists.
                    // This call rebuilds it once more with the same count, and the loop below then
                    // fills field i with option i.
                    setupOptionGrid();
                    GridLayout gl = (GridLayout) v.findViewById(R.id.optionGrid);
                    //now set contents
                    for(int i=0;i<items.length;i++){
                        ((EditText)gl.getChildAt(i)).setText(items[i]);
                    }
                    break;
                case "Star Rating":
                    // The stored star count is shown as text, so a typeLimit of 0 shows as 0.
                    v = inflater.inflate(R.layout.label_new_star, null);
                    vg.addView(v,0);
                    ((EditText) v.findViewById(R.id.editTextLabelNewStarNo)).setText(String.valueOf(it.typeLimit));
                    break;
            }
        }

        mNewLabelDialog.show();
    }

    /**
     * Replaces the content of labelNewInsertPoint with the settings layout for a category index.
     * The order is Text / Memo, Number, Date, Media, Option Set, Star Rating, and any sub-picker
     * is stored as that view's tag for the save handler to read.
     */
    public void setDataType(final int category, int type){

        ArrowPicker apm = (ArrowPicker)((LinearLayout)mNewLabelView.findViewById(R.id.layoutNewBase)).getTag();
        EditText et = (EditText)mNewLabelDialog.findViewById(R.id.editTextLabelNewName);

        View v = null;
        LinearLayout ll;
        ViewGroup vg =  (ViewGroup)mNewLabelView.findViewById(R.id.labelNewInsertPoint);
        LinearLayout ll1;
        ArrayList<String> mediaTypes;
        ArrowPicker apm1;
        LinearLayout.LayoutParams lp1;
        LayoutInflater inflater = getLayoutInflater();
        Switch sw;

        // Old settings views are removed first, so only one category's controls exist under the
        // ids the save handler looks up.
        vg.removeAllViews();
        switch (category){
            case 0:
                v = inflater.inflate(R.layout.label_new_text, null);
                sw = (Switch)v.findViewById(R.id.switchLabelNewTextCharLimit);
                ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusable(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusableInTouchMode(false);
                final View finalText = v;
                // Each optional control starts disabled and unfocusable and follows the switch.
                // Switching off also clears the field, so a stale value cannot be saved with
                // formatting switched off.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setEnabled(isChecked);
                        ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusable(isChecked);
                        ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setFocusableInTouchMode(isChecked);
                        if (!isChecked) {
                            ((EditText) finalText.findViewById(R.id.editTextLabelNewTextCharLimit)).setText("");
                        }
                    }
                });
                ll1 = (LinearLayout) v.findViewById(R.id.llMemoLayout);
                mediaTypes = new ArrayList<>();
                mediaTypes.add("Single-line");
                mediaTypes.add("Multi-line");
                apm1 = new ArrowPicker(NewDataActivity.this, mediaTypes, 1);
                lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp1.gravity = Gravity.CENTER_VERTICAL;
                lp1.setMargins(55, 0, 0, 0);
                vg.setTag(apm1);
                ll1.addView(apm1.getView(), lp1);
                break;
            case 1:
                v = inflater.inflate(R.layout.label_new_number, null);
                sw = (Switch)v.findViewById(R.id.switchLabelNewNumberFormat);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setEnabled(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusable(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusableInTouchMode(false);
                ((CheckBox) v.findViewById(R.id.checkBoxIsCurrency)).setEnabled(false);
                ((CheckBox) v.findViewById(R.id.checkBoxUnitPosition)).setEnabled(false);

                final View finalNumber = v;
                // Each time the format switch changes, a new currency listener replaces the
                // previous one. A ticked currency box sets decimals to 2 and locks the field;
                // unticking clears and unlocks it.
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(isChecked);
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(isChecked);
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(isChecked);
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setEnabled(isChecked);
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusable(isChecked);
                        ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setFocusableInTouchMode(isChecked);
                        ((CheckBox) finalNumber.findViewById(R.id.checkBoxIsCurrency)).setEnabled(isChecked);
                        ((CheckBox) finalNumber.findViewById(R.id.checkBoxUnitPosition)).setEnabled(isChecked);
                        if (!isChecked) {
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("");
                            ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberUnit)).setText("");
                            ((CheckBox) finalNumber.findViewById(R.id.checkBoxIsCurrency)).setChecked(false);
                        }

                        ((CheckBox)mNewLabelDialog.findViewById(R.id.checkBoxIsCurrency)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked) {
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("2");
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(!isChecked);
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(!isChecked);
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(!isChecked);
                                }
                                else{
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setText("");
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setEnabled(!isChecked);
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusable(!isChecked);
                                    ((EditText) finalNumber.findViewById(R.id.editTextLabelNewNumberDP)).setFocusableInTouchMode(!isChecked);
                                }
                            }
                        });
                    }
                });
                break;
            case 2:
                v = inflater.inflate(R.layout.label_new_date, null);
                ll = (LinearLayout) v.findViewById(R.id.llDateLayout);
                ArrayList<String> dateType = new ArrayList<>();
                dateType.add("Date / Time");
                dateType.add("Date Only");
                dateType.add("Time Only");
                // Three date modes are offered. The picker's value is saved as typeFilter, and
                // exportContent formats dates by comparing that value with FunctionHelper's date
                // type constants.
                ArrowPicker apm2 = new ArrowPicker(NewDataActivity.this, dateType, 2);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.setMargins(55, 0, 0, 0);
                ll.addView(apm2.getView(), lp);
                vg.setTag(apm2);
                break;
            case 3:
                v = inflater.inflate(R.layout.label_new_media, null);
                ll = (LinearLayout) v.findViewById(R.id.llMediaLayout);
                mediaTypes = new ArrayList<>();
                mediaTypes.add("All Files");
                mediaTypes.add("Image Files");
                mediaTypes.add("Audio Files");
                mediaTypes.add("Video Files");

                final ArrowPicker apm3 = new ArrowPicker(NewDataActivity.this, mediaTypes, 3);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_VERTICAL;
                lp.setMargins(55, 0, 0, 0);
                vg.setTag(apm3);
                ll.addView(apm3.getView(), lp);
                sw = (Switch)v.findViewById(R.id.switchLabelNewMediaFormat);
                apm3.setEnabled(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setEnabled(false);
                apm3.getView().setFocusable(false);
                apm3.getView().setFocusableInTouchMode(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusable(false);
                ((EditText) v.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusableInTouchMode(false);
                final View finalMedia = v;
                sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        apm3.setEnabled(isChecked);
                        apm3.getView().setFocusable(isChecked);
                        apm3.getView().setFocusableInTouchMode(isChecked);
                        ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setEnabled(isChecked);
                        ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusable(isChecked);
                        ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setFocusableInTouchMode(isChecked);
                        if (!isChecked) {
                            ((EditText) finalMedia.findViewById(R.id.editTextLabelNewMediaMaxFiles)).setText("");
                        }
                    }
                });
                break;
            case 4:
                v = inflater.inflate(R.layout.label_new_option, null);
                ((EditText) v.findViewById(R.id.editTextLabelNewOptionNo)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The option grid appears once the count field is filled; an empty count
                        // leaves the grid empty.
                        setupOptionGrid();
                    }
                });
                break;
            case 5:
                v = inflater.inflate(R.layout.label_new_star, null);
                break;
        }
        // For categories 0 to 5 the new layout is placed at index 0 of the insert point.
        vg.addView(v,0);
    }
    /**
     * Opens the collection's file, then loads it in order: title and cover, type rows into mTypes
     * and the label list, then stored sort filters. Sort filters must come after the labels,
     * because createSortFilter looks each one up in mTypes and refuses to add rows while the label
     * list is empty.
     */
    private void populateStructures(String dbName){
        mDbHelper = new DBHelper(dbName, this);
        mDbHF = new DBHelperFunction(mDbHelper.getWritableDatabase());

        // Types come back ordered by type_position, so the list order matches the saved order.
        Cursor tmpCur = mDbHF.query("type", -1, "type_position");

        //populate some data
        ((EditText)findViewById(R.id.editTextNewDataTitle)).setText(mData.getTitle());
        ((TextView)findViewById(R.id.textViewNewDataEntryNo)).setText("Number of Entries: " + String.valueOf(mData.getRecordNo()));

        // An empty cover path shows a bundled image scaled to fit 200 by 150 dp and stores an
        // empty path in the tag. A later save then keeps the cover empty.
        if(mData.getCover().isEmpty()){
            ((LinearLayout)findViewById(R.id.layoutNewCover)).setVisibility(View.GONE);
            ImageView iv = ((ImageView) findViewById(R.id.imageViewCover));
            iv.setVisibility(View.VISIBLE);
            iv.setImageBitmap(FunctionHelper.resizeBitmapFitKeepAspectRatio(FunctionHelper.dpToPx(200, this),FunctionHelper.dpToPx(150,this), BitmapFactory.decodeResource(getResources(), R.drawable.samil)));
            iv.setTag(R.string.NEW_COVER_PATH,"");
        }
        else{
            setCover(mData.getCover());
        }

        //populate labels
        while(tmpCur.moveToNext()){

            FunctionHelper.TypeStruct typeIt = new FunctionHelper.TypeStruct();
            // Each cursor row becomes both a TypeStruct keyed by type_id and a LabelItem with the
            // same id, which links the list row to its settings.
            typeIt.typeId = tmpCur.getInt(tmpCur.getColumnIndex("type_id"));
            typeIt.typeVisible = tmpCur.getInt(tmpCur.getColumnIndex("type_visible"))!=0;
            typeIt.typeDecimal = tmpCur.getInt(tmpCur.getColumnIndex("type_decimal"));
            typeIt.typeLimit = tmpCur.getInt(tmpCur.getColumnIndex("type_limit"));
            typeIt.typePosition = tmpCur.getInt(tmpCur.getColumnIndex("type_position"));
            typeIt.typeTitle = tmpCur.getString(tmpCur.getColumnIndex("type_title"));
            typeIt.typeName = tmpCur.getString(tmpCur.getColumnIndex("type_name"));
            typeIt.typeFilter = tmpCur.getString(tmpCur.getColumnIndex("type_filter"));
            typeIt.typeOptions = tmpCur.getString(tmpCur.getColumnIndex("type_options"));
            typeIt.typeRange = tmpCur.getString(tmpCur.getColumnIndex("type_range"));
            typeIt.typeUnit = tmpCur.getString(tmpCur.getColumnIndex("type_unit"));
            mTypes.put(typeIt.typeId, typeIt);

            LabelItem li = new LabelItem(
                    typeIt.typeId,
                    typeIt.typeTitle,
                    typeIt.typeName,"",typeIt.typeVisible);
            labelListAdapter.add(li);
        }

        tmpCur.close();
        labelListAdapter.notifyDataSetChanged();

        // Filling the title above fired the title watcher. Clearing the flag here means only the
        // user's own changes count as pending.
        mShouldSave = false;

        tmpCur = mDbHF.rawQuery("SELECT * FROM sort ORDER BY sort_position");

        if (tmpCur != null) {
            while(tmpCur.moveToNext()){
                createSortFilter(tmpCur.getLong(0),tmpCur.getInt(1),tmpCur.getInt(3));
            }
            tmpCur.close();
        }
        // Rebuilding the filter rows is not a user change either, so the sort flag is cleared too.
        mShouldSaveSort = false;
    }

    /**
     * Requires a non-empty title and at least one label. On failure it switches to the offending
     * panel, focuses the title field if that is the problem, shows a snackbar and returns false.
     */
    private boolean checkDatabase(){

        if(((EditText)findViewById(R.id.editTextNewDataTitle)).getText().toString().isEmpty()){
            ((LinearLayout)findViewById(R.id.layoutNameCover)).performClick();
            ((EditText)findViewById(R.id.editTextNewDataTitle)).requestFocus();
            Snackbar.make(findViewById(R.id.rootView), "Database name cannot be empty!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return false;
        }

        if(labelListAdapter.getCount()==0){
            ((LinearLayout)findViewById(R.id.layoutNameLabels)).performClick();
            Snackbar.make(findViewById(R.id.rootView), "Please add at least one label.", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return false;
        }

        return true;
    }

    /**
     * Writes everything in one pass. With mShouldSave it writes the data row, then each label's
     * type row in list order, then the label table's columns; then, if either flag is set, the
     * sort table. Type rows have to be inserted before the label table is built, because the new
     * columns are named after their row ids.
     */
    private void createSaveDatabaseActual(){

        // dirtyFix is written as data_id. For a new database it is a random long passed through
        // Math.abs, also used in the file name; an update keeps the row's id.
        long dirtyFix = -1;
        boolean isNew = false;

        // When only sort changes are pending, the data, type and label tables are left as they
        // are.
        if (mShouldSave) {

            //does database actually exist? if not - create one
            if (mData == null) {
                //new binding, make up an id - then hope and pray there isn't any conflict
                dirtyFix = Math.abs(mRng.nextLong());
                // isNew later selects an insert over an update for the data row, and a freshly
                // created label table over the copy-and-rename rebuild.
                isNew = true;
                // The file name is the title in lower case with spaces and slashes turned into
                // underscores, then _<dirtyFix>.db. Example: "My Books" with 123 gives my_books_123.db.
                String dbName = ((EditText) findViewById(R.id.editTextNewDataTitle)).getText().toString().toLowerCase().replace(" ", "_").replace("/", "_");
                // The helper opens on the new file name. mData records that name, which
                // populateStructures, exportDb and the password store all use later.
                mDbHelper = new DBHelper(dbName + "_" + dirtyFix + ".db", this);
                mDbHF = new DBHelperFunction(mDbHelper.getWritableDatabase());

                //in case of tag not set
                if (((ImageView) findViewById(R.id.imageViewCover)).getTag(R.string.NEW_COVER_PATH) == null) {
                    ((ImageView) findViewById(R.id.imageViewCover)).setTag(R.string.NEW_COVER_PATH, "");
                }

                // An untouched cover never got a tag, so an empty path was put there just above
                // before the tag is read into the GridItem. The -666L id is only held until the
                // insert below returns the real row id.
                mData = new GridItem(
                        -666L,
                        ((EditText) findViewById(R.id.editTextNewDataTitle)).getText().toString(),
                        ((ImageView) findViewById(R.id.imageViewCover)).getTag(R.string.NEW_COVER_PATH).toString(),
                        "",
                        new Date(),
                        0,
                        false,
                        mDbHelper.getDbName());
            } else {
                mData.setTitle(((EditText) findViewById(R.id.editTextNewDataTitle)).getText().toString());
                mData.setCover(((ImageView) findViewById(R.id.imageViewCover)).getTag(R.string.NEW_COVER_PATH).toString());
                mData.setModified(new Date());
                // An existing collection writes its current id back as data_id, so the update
                // keeps the row's key.
                dirtyFix = mData.getId();
            }

            ContentValues values = new ContentValues();

            values.put("data_id", dirtyFix);
            values.put("data_name", mData.getTitle());
            // data_created is filled from the modified time just set, in epoch milliseconds.
            values.put("data_created", mData.getModifiedDT().getTime());
            values.put("data_cover", mData.getCover());
            values.put("data_pin", mData.getIsPinned());

            if (isNew) {
                // insert returns the new row's id, which replaces the placeholder id in mData.
                long rowId = mDbHF.insert("data", values);
                mData.setId(rowId);
            } else {
                mDbHF.update("data", mData.getId(), values);
            }

            //now save types too
            long dirtyFixes;
            List<Long> replacedIds = new ArrayList<>();

            //need to make sure type is matched to the order of label, need to refresh everything
            for (int i = 0; i < labelListAdapter.getCount(); i++) {
                // Rows are written in list order, while each position comes from the struct's
                // typePosition, which repositionLabelHash keeps in step with the list after moves.
                dirtyFixes = labelListAdapter.getItem(i).getId();
                FunctionHelper.TypeStruct ts = mTypes.get(dirtyFixes);

                values = new ContentValues();
                // Visibility is read from the list item rather than from the struct.
                values.put("type_visible", labelListAdapter.getItem(i).getIsVisible()?1:0);
                values.put("type_decimal", ts.typeDecimal);
                values.put("type_limit", ts.typeLimit);
                values.put("type_position", ts.typePosition);
                values.put("type_title", ts.typeTitle);
                values.put("type_name", ts.typeName);
                values.put("type_filter", ts.typeFilter);
                values.put("type_options", ts.typeOptions);
                values.put("type_range", ts.typeRange);
                values.put("type_unit", ts.typeUnit);

                // A positive id is an existing type row and is updated. Zero or negative marks a
                // label created this session: it is inserted, and its new row id is collected for
                // a label column.
                if(ts.typeId >0) {
                    mDbHF.update("type", ts.typeId, values);
                }
                else{
                    //remember old ID but also have new ID. then replace new ID to old object
                    long newId = mDbHF.insert("type", values);
                    replacedIds.add(newId);

                    // After this, the struct under the temporary key carries the real row id. The
                    // sort save and later edits read typeId through that key.
                    long oldId = ts.typeId;
                    ts.typeId = newId;
                    mTypes.put(oldId, ts);
                }
            }

            //now if isNew = true, we have to add a label table as well
            if (isNew) {
                // Builds the label table with one TEXT column per new type id. With row ids 1 and
                // 2 the statement is CREATE TABLE [label]([label_id] INTEGER PRIMARY KEY
                // AUTOINCREMENT NOT NULL,[label_value_1] TEXT,[label_value_2] TEXT);
                String label = "CREATE TABLE [label](";
                label = label + "[label_id]" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
                for (int i = 0; i < replacedIds.size(); i++) {
                    dirtyFixes = replacedIds.get(i);
                    label = label + "[" + "label_value_" + dirtyFixes + "]" + " TEXT,";
                }
                // Drops the comma after the last column before closing the statement.
                label = label.substring(0, label.length() - 1);
                label = label + ");";
                mDbHF.execSql(label);
            } else {
                // For an existing file the label table is rebuilt: the rows are copied into
                // label_tmp, the old table is dropped and the copy renamed. All of this happens
                // inside one transaction, so a failing statement rolls back every step.
                try {

                    mDbHF.execSql("BEGIN TRANSACTION");

                    //first delete types
                    for(long id: mDeletedTypes){
                        String querySql = "DELETE FROM type " +
                                "WHERE type_id=" + id;
                        mDbHF.execSql(querySql);
                    }

                    String label = "CREATE TABLE [label_tmp]([label_id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
                    String sort1 = "INSERT INTO label_tmp(";
                    String sort2 = "SELECT ";

                    // The cursor is read only for its column names, which give the current label
                    // columns.
                    final Cursor cur1 = mDbHF.query("label", "0", "");

                    //if input exists, check if it's been deleted
                    try {
                        final String[] columns = cur1.getColumnNames();
                        for (String columnName : columns) {
                            if(!mDeletedTypes.isEmpty()) {
                                // Columns carry their type id after the last underscore:
                                // label_value_12 parses to 12 and is left out when 12 is in
                                // mDeletedTypes. label_id is always kept for the copy but not
                                // declared again, since the CREATE statement already has it.
                                if (columnName.equals("label_id") || !mDeletedTypes.contains(Long.valueOf(columnName.substring(columnName.lastIndexOf("_") + 1, columnName.length())))) {
                                    if (!columnName.equals("label_id")) {
                                        label = label + "[" + columnName + "]" + " TEXT,";
                                    }
                                    sort1 = sort1 + columnName + ",";
                                    sort2 = sort2 + columnName + ",";
                                }
                            }
                            else{
                                if (!columnName.equals("label_id")) {
                                    label = label + "[" + columnName + "]" + " TEXT,";
                                }
                                sort1 = sort1 + columnName + ",";
                                sort2 = sort2 + columnName + ",";
                            }
                        }
                    } finally {
                        cur1.close();
                    }

                    //now add unseen columns
                    if (replacedIds.size() != 0) {
                        // Columns for types inserted this session are only declared. The copy
                        // below does not list them, so existing entries start with NULL there.
                        for (int i = 0; i < replacedIds.size(); i++) {
                            dirtyFixes = replacedIds.get(i);
                            label = label + "[" + "label_value_" + dirtyFixes + "]" + " TEXT,";
                        }
                    }

                    label = label.substring(0, label.length() - 1);
                    label = label + ");";

                    sort1 = sort1.substring(0, sort1.length() - 1);
                    sort1 = sort1 + ") ";

                    sort2 = sort2.substring(0, sort2.length() - 1);
                    sort2 = sort2 + " FROM label; ";

                    // Together the strings form INSERT INTO label_tmp(label_id,label_value_3,...)
                    // SELECT label_id,label_value_3,... FROM label; which copies every row with
                    // its id.
                    sort1 = sort1 + sort2;

                    mDbHF.execSql(label);
                    mDbHF.execSql(sort1);

                    //drop old label
                    mDbHF.execSql("DROP TABLE label;");

                    //rename temporary one to label
                    mDbHF.execSql("ALTER TABLE label_tmp RENAME TO label;");

                    mDbHF.execSql("COMMIT");
                }
                catch (SQLException e){
                    // A SQL error rolls the whole rebuild back, and the method carries on to the
                    // sort save.
                    mDbHF.execSql("ROLLBACK");
                }

            }
        }

        // The sort table is rewritten from scratch: every row is deleted, then each filter row on
        // screen is inserted with its child index as sort_position. This relies on mDbHF having
        // been opened, either by the load or by the save above.
        if(mShouldSave || mShouldSaveSort){
            mDbHF.execSql("DELETE FROM sort");
            LinearLayout ll = (LinearLayout)findViewById(R.id.layoutSortContent);
            for(int i=0;i<ll.getChildCount();i++){
                // Filter rows are the children to which createSortFilter gave ids from 666 up.
                if(ll.getChildAt(i).getId() >= 666){
                    View v = ll.getChildAt(i);

                    TextView sl = (TextView)v.findViewById(R.id.textViewLabelTitle);

                    //have to map existing sort filter to its new positions IF this was a new thing.
                    String sql;

                    // A label added in this session leaves its temporary id in the RECORD_ID tag,
                    // so it is mapped through mTypes to the row id assigned above.
                    sql = "INSERT INTO sort(type_id_fk,sort_type,sort_position,sort_enabled) VALUES (" +
                            mTypes.get(Long.valueOf(sl.getTag(R.string.RECORD_ID).toString())).typeId + ",";

                    // textViewSortTitle's tag holds the SortOrder ordinal last chosen, and the
                    // switch gives sort_enabled 1 or 0. The first row, on type 5, ordinal 0 and
                    // enabled, gives VALUES (5,0,0,1).
                    sql = sql + ((TextView)v.findViewById(R.id.textViewSortTitle)).getTag().toString() + "," +
                            String.valueOf(i) + ",";
                    Switch sw = (Switch)v.findViewById(R.id.switchEnableFilter);
                    if(sw.isChecked()){
                        sql = sql + String.valueOf(1);
                    }
                    else{
                        sql = sql + String.valueOf(0);
                    }
                    sql = sql + ");";
                    mDbHF.execSql(sql);
                }
            }
        }
    }

    /**
     * Rebuilds the option grid to the number in the count field, three fields per row, keeping
     * earlier text by index. Five options fill row 0 at columns 0, 1, 2 and row 1 at columns 0, 1.
     * Growing from 3 to 5 keeps the first three texts; shrinking drops the extra ones.
     */
    private void setupOptionGrid(){
        EditText no = (EditText) mNewLabelView.findViewById(R.id.editTextLabelNewOptionNo);
        // An empty count, as while the user retypes it, leaves the current grid untouched.
        if(no.getText().toString().isEmpty()) return;

        GridLayout gl = (GridLayout) mNewLabelView.findViewById(R.id.optionGrid);
        List<String> options = new ArrayList<>();
        //store existing text, if any
        for(int i=0;i<gl.getChildCount();i++){
            EditText et = (EditText)gl.getChildAt(i);
            options.add(et.getText().toString());
        }
        gl.removeAllViews();
        int tot = Integer.valueOf(no.getText().toString());
        for(int i = 0; i< tot; i++){
            EditText et = new EditText(NewDataActivity.this);
            et.setHint("Option " + String.valueOf(i+1));
            GridLayout.LayoutParams param =new GridLayout.LayoutParams();
            param.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            param.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            param.rowSpec = GridLayout.spec(i/3);
            param.columnSpec = GridLayout.spec(i%3);
            et.setMinLines(1);
            et.setMaxLines(1);
            et.setSingleLine();
            et.setEms(9);
            et.setLayoutParams(param);
            et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Ids equal to the index let each field name the next one as its forward focus, so
            // Next moves through the options in order. The last field has no forward target.
            et.setId(i);
            if(i != tot-1) et.setNextFocusForwardId(i+1);

            //restore existing text, if any
            if(i<options.size()){
                et.setText(options.get(i));
            }

            gl.addView(et);
        }
    }

    /**
     * Returns true when the dialog's input can be saved. A title is required in every case; Text /
     * Memo also needs a digits-only limit when the limit switch is on, and Option Set needs every
     * grid field filled. validationError holds true while the input is valid.
     */
    private boolean checkLabelData(){
        boolean validationError = true;
        String validationErrorMessage = "";
        if(((EditText)mNewLabelView.findViewById(R.id.editTextLabelNewName)).getText().toString().isEmpty()) {
            ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewName)).requestFocus();
            Snackbar.make(mNewLabelView, "Label title cannot be empty!", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return false;
        }
        ArrowPicker apm = (ArrowPicker)((LinearLayout)mNewLabelView.findViewById(R.id.layoutNewBase)).getTag();
        switch (apm.getTitle()){
            case "Text / Memo":
                Switch sw = (Switch)mNewLabelView.findViewById(R.id.switchLabelNewTextCharLimit);
                if(sw.isChecked()){
                    if(!((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewTextCharLimit)).getText().toString().matches("\\d+")){
                        validationError = false;
                        validationErrorMessage = "Please set character limit.";
                        ((EditText) mNewLabelView.findViewById(R.id.editTextLabelNewTextCharLimit)).requestFocus();
                    }
                }
            break;
            case "Option Set":
                GridLayout gl = (GridLayout)mNewLabelView.findViewById(R.id.optionGrid);
                // The loop does not stop at the first empty field, so focus ends on the last empty
                // one.
                for(int i=0;i<gl.getChildCount();i++){
                    EditText et = (EditText)gl.getChildAt(i);
                    if(et.getText().toString().isEmpty()){
                        validationError = false;
                        et.requestFocus();
                        validationErrorMessage = "Please fill all option values";
                    }
                }
            break;
        }

        if(!validationError){
            Snackbar.make(mNewLabelView, validationErrorMessage, Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
        }
        return validationError;
    }

    /**
     * Flips a filter's order to the other of its pair and stores the new SortOrder ordinal as the
     * tag the save writes; order -1 resets it to the type's default instead. Date and Media have
     * their own wording and pairs; other types use Ascending and Descending. For a Date filter
     * tagged ascending, a call shows Newest to Oldest and tags descending.
     */
    private void setOrderType(TextView tv, FunctionHelper.TypeStruct ts, int order){
        if(order > -1){
            switch (ts.typeName){
                case "Date":
                    if(order== FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()){
                        tv.setText("Newest to Oldest");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal()){
                        tv.setText("Oldest to Newest");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    }
                    break;
                case "Media":
                    if(order==FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal()){
                        tv.setText("No Media");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_NO_MEDIA.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_NO_MEDIA.ordinal()){
                        tv.setText("Contains Media");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal());
                    }
                    break;
                default:
                    if(order== FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()){
                        tv.setText("Descending");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal()){
                        tv.setText("Ascending");
                        tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    }
                    break;
            }
        }
        else{
            switch (ts.typeName){
                case "Date":
                    tv.setText("Oldest to Newest");
                    tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    break;
                case "Media":
                    tv.setText("Contains Media");
                    tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal());
                    break;
                default:
                    tv.setText("Ascending");
                    tv.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    break;
            }
        }
        // Every call counts as a sort change, including a reset after the filter's label is
        // switched.
        mShouldSaveSort = true;
    }

    /**
     * Adds one filter row to the sort panel. recordId -1 makes a new row for the label at the
     * row's own index; any other id restores a saved filter for that label, with its order and
     * enabled flag. The label title keeps the list position and type id as tags, and the sort
     * title keeps the SortOrder ordinal; the save reads all of these back.
     */
    private void createSortFilter(long recordId, int order, int enabled){
        if(labelListAdapter.getCount() == 0){
            Snackbar.make(this.findViewById(android.R.id.content), "No labels to sort by. Create some labels first.", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return;
        }

        //no point in adding sort filter when did not import labels in the first place
        if(recordId != -1 && !mTypes.containsKey(recordId)){
            // A saved filter whose type id is no longer in mTypes is dropped.
            return;
        }

        final LinearLayout ll = (LinearLayout)findViewById(R.id.layoutSortContent);
        int cur;
        // The panel's tag counts the filter rows; a null tag means none exist yet.
        if(ll.getTag() != null){
            cur = Integer.parseInt(ll.getTag().toString());
        }
        else {
            cur = 0;
        }

        //can only do the same number of labels
        if(cur > mTypes.size()-1){
            // There can be no more filters than labels: with 3 labels, rows 0, 1 and 2 may be
            // added and a fourth is refused.
            Snackbar.make(this.findViewById(android.R.id.content), "Maximum number of sort filters reached for current label number.", Snackbar.LENGTH_SHORT)
                    .setAction("Action", null).show();
            return;
        }

        //create dynamically now
        final View v = LayoutInflater.from(this).inflate(R.layout.sort_filter, null);
        // Row ids are 666 plus the row index. The remove button and the sort save both rely on
        // this to find filter rows.
        v.setId(cur+666);
        ll.addView(v);

        //increment tag by one now
        ll.setTag(cur+1);

        TextView tv = (TextView)v.findViewById(R.id.textViewFilterTitle);
        tv.setText("Label Filter " + String.valueOf(cur+1));
        tv = (TextView)v.findViewById(R.id.textViewLabelTitleCaption);
        tv.setText("Label " + String.valueOf(cur+1));
        final TextView tvl = (TextView)v.findViewById(R.id.textViewLabelTitle);
        tvl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        final FunctionHelper.TypeStruct ts;
        if(recordId > -1) {
            ts = mTypes.get(recordId);
            tvl.setText(ts.typeTitle);
            // typePosition is 1-based, so a label stored at position 2 sits at list index 1.
            tvl.setTag(R.string.POSITION,ts.typePosition-1);
            tvl.setTag(R.string.RECORD_ID,ts.typeId);
        }
        else{
            // A fresh row picks the label whose list index equals the row index, so the first
            // filter starts on the first label, the second on the second.
            ts = mTypes.get(labelListAdapter.getItem(cur).getId());
            tvl.setText(ts.typeTitle);
            tvl.setTag(R.string.POSITION,cur);
            tvl.setTag(R.string.RECORD_ID,ts.typeId);
        }

        final TextView tvs = (TextView)v.findViewById(R.id.textViewSortTitle);
        tvs.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Unlike setOrderType, this shows the given order unchanged; -1 picks the default for the
        // label's type.
        if(order > -1){
            switch (ts.typeName){
                case "Date":
                    if(order== FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()){
                        tvs.setText("Oldest to Newest");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal()){
                        tvs.setText("Newest to Oldest");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal());
                    }
                    break;
                case "Media":
                    if(order==FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal()){
                        tvs.setText("Contains Media");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_NO_MEDIA.ordinal()){
                        tvs.setText("No Media");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_NO_MEDIA.ordinal());
                    }
                    break;
                default:
                    if(order== FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()){
                        tvs.setText("Ascending");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    }
                    else if(order==FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal()){
                        tvs.setText("Descending");
                        tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_DSC.ordinal());
                    }
                    break;
            }
        }
        else{
            switch (ts.typeName){
                case "Date":
                    tvs.setText("Oldest to Newest");
                    tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    break;
                case "Media":
                    tvs.setText("Contains Media");
                    tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal());
                    break;
                default:
                    tvs.setText("Ascending");
                    tvs.setTag(FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal());
                    break;
            }
        }


        final Switch sw = (Switch)v.findViewById(R.id.switchEnableFilter);
        sw.setChecked(enabled>0);
        boolean isChecked = sw.isChecked();
        final LinearLayout layoutFirst = (LinearLayout)v.findViewById(R.id.layoutFirst);
        final LinearLayout layoutSecond = (LinearLayout)v.findViewById(R.id.layoutSecond);
        // Both choice rows follow the switch, so a disabled filter cannot have its label or order
        // changed.
        FunctionHelper.setViewAndChildrenEnabled(layoutFirst,isChecked);
        FunctionHelper.setViewAndChildrenEnabled(layoutSecond,isChecked);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sw.setChecked(isChecked);
                FunctionHelper.setViewAndChildrenEnabled((LinearLayout)v.findViewById(R.id.layoutFirst),isChecked);
                FunctionHelper.setViewAndChildrenEnabled((LinearLayout)v.findViewById(R.id.layoutSecond),isChecked);
                mShouldSaveSort = true;
            }
        });

        final ImageView ivLeftLabel = (ImageView)v.findViewById(R.id.imageViewLeftLabel);
        ivLeftLabel.setTag(cur+1);
        ivLeftLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping left wraps: from index 0 with 3 labels it moves to index 2. Choosing
                // another label resets the order to that type's default.
                int pos = Integer.valueOf(tvl.getTag(R.string.POSITION).toString())-1;
                if(pos < 0){
                    pos = mTypes.size()-1;
                }

                FunctionHelper.TypeStruct ts = mTypes.get(labelListAdapter.getItem(pos).getId());

                tvl.setText(ts.typeTitle);
                tvl.setTag(R.string.POSITION,pos);
                tvl.setTag(R.string.RECORD_ID,ts.typeId);

                setOrderType(tvs,ts,-1);
            }
        });

        final ImageView ivRightLabel = (ImageView)v.findViewById(R.id.imageViewRightLabel);
        ivRightLabel.setTag(cur+1);
        ivRightLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping right wraps from the last index back to 0, and the order again resets
                // to the new type's default.
                int pos = Integer.valueOf(tvl.getTag(R.string.POSITION).toString())+1;
                if(pos > mTypes.size()-1){
                    pos = 0;
                }

                FunctionHelper.TypeStruct ts = mTypes.get(labelListAdapter.getItem(pos).getId());

                tvl.setText(ts.typeTitle);
                tvl.setTag(R.string.POSITION,pos);
                tvl.setTag(R.string.RECORD_ID,ts.typeId);

                setOrderType(tvs,ts,-1);
            }
        });

        final ImageView ivLeftSort = (ImageView)v.findViewById(R.id.imageViewLeftOrder);
        ivLeftSort.setTag(cur+1);
        ivLeftSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both order arrows flip the order the same way, since each type has just two
                // orders.
                int pos = Integer.valueOf(tvl.getTag(R.string.POSITION).toString());
                FunctionHelper.TypeStruct ts = mTypes.get(labelListAdapter.getItem(pos).getId());

                setOrderType(tvs,ts,Integer.valueOf(tvs.getTag().toString()));
            }
        });

        final ImageView ivRightSort = (ImageView)v.findViewById(R.id.imageViewRightOrder);
        ivRightSort.setTag(cur+1);
        ivRightSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = Integer.valueOf(tvl.getTag(R.string.POSITION).toString());
                FunctionHelper.TypeStruct ts = mTypes.get(labelListAdapter.getItem(pos).getId());

                setOrderType(tvs,ts,Integer.valueOf(tvs.getTag().toString()));
            }
        });

        layoutFirst.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ivLeftLabel.setSelected(true);
                    ivRightLabel.setSelected(true);
                }
                else{
                    ivLeftLabel.setSelected(false);
                    ivRightLabel.setSelected(false);
                }
            }
        });

        // D-pad left and right on a focused choice row work its arrows. Other keys are not
        // consumed on key-down, while every other action, key-up included, is consumed.
        layoutFirst.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ivLeftLabel.performClick();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            ivRightLabel.performClick();
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });

        layoutSecond.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    ivLeftSort.setSelected(true);
                    ivRightSort.setSelected(true);
                }
                else{
                    ivLeftSort.setSelected(false);
                    ivRightSort.setSelected(false);
                }
            }
        });

        layoutSecond.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            ivLeftSort.performClick();
                            return true;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            ivRightSort.performClick();
                            return true;
                        default:
                            return false;
                    }
                }
                return true;
            }
        });

        //set focus here
        layoutFirst.findViewById(R.id.layoutFirst).requestFocusFromTouch();
    }

    /**
     * Resets the toolbar to just the back button, then shows and rebinds the buttons for one
     * panel. Listeners are replaced on each call, so a button's action follows the current panel:
     * the move buttons, for example, reorder labels on the label panel but add and remove filters
     * on the sort panel.
     */
    private void setupToolbar(final int id){
        ImageButton ibMenu = (ImageButton)findViewById(R.id.buttonMenu);
        ImageButton ibSearch = (ImageButton)findViewById(R.id.buttonSearch);
        ImageButton ibDelete = (ImageButton)findViewById(R.id.buttonDelete);
        ImageButton ibMoveUp = (ImageButton)findViewById(R.id.buttonMoveUp);
        ImageButton ibMoveDown = (ImageButton)findViewById(R.id.buttonMoveDown);
        ImageButton ibChangeView = (ImageButton)findViewById(R.id.buttonChangeView);

        Button btEdit = (Button)findViewById(R.id.buttonEdit);
        Button btAdd = (Button)findViewById(R.id.buttonAdd);
        Button btSave = (Button)findViewById(R.id.buttonSave);
        // These toolbar buttons are made unfocusable, so d-pad focus stays within the panel
        // content.
        ibMenu.setFocusable(false);
        ibMenu.setFocusableInTouchMode(false);
        ibSearch.setFocusable(false);
        ibSearch.setFocusableInTouchMode(false);
        ibMoveUp.setFocusable(false);
        ibMoveUp.setFocusableInTouchMode(false);
        ibMoveDown.setFocusable(false);
        ibMoveDown.setFocusableInTouchMode(false);
        ibChangeView.setFocusable(false);
        ibChangeView.setFocusableInTouchMode(false);
        btEdit.setFocusable(false);
        btEdit.setFocusableInTouchMode(false);
        btAdd.setFocusable(false);
        btAdd.setFocusableInTouchMode(false);
        btSave.setFocusable(false);
        btSave.setFocusableInTouchMode(false);

        ibMenu.setVisibility(View.VISIBLE);
        ibMenu.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_return,this));
        ibSearch.setVisibility(View.GONE);
        ibDelete.setVisibility(View.GONE);
        ibMoveUp.setVisibility(View.GONE);
        ibMoveDown.setVisibility(View.GONE);
        ibChangeView.setVisibility(View.GONE);
        btEdit.setVisibility(View.GONE);
        btAdd.setVisibility(View.GONE);
        btSave.setVisibility(View.GONE);

        switch (id){
            case COVER_PANEL:
                btEdit.setVisibility(View.VISIBLE);
                btAdd.setVisibility(View.VISIBLE);
                btSave.setVisibility(View.VISIBLE);
                btEdit.setText("Edit Title");
                btAdd.setText("Edit Cover");
                btSave.setText("Save & Go to Labels");
                btEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit,this), null, null, null);
                btAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.cover,this), null, null, null);
                btSave.setCompoundDrawables(null, null, FunctionHelper.fitButtonIcon(R.attr.right,this), null);

                btSave.setOnClickListener(null);
                btSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinearLayout)findViewById(R.id.layoutNameLabels)).performClick();
                    }
                });

                btEdit.setOnClickListener(null);
                btEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (findViewById(R.id.editTextNewDataTitle)).requestFocus();
                    }
                });

                btAdd.setOnClickListener(null);
                btAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShouldReload = false;
                        // Cover picks go through an image chooser whose result comes back in
                        // onActivityResult.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        Intent chooser = Intent.createChooser(intent, "Select cover");
                        startActivityForResult(chooser, FILE_PICKER_ACTIVITY);
                    }
                });

                break;
            case LABEL_PANEL:
                btEdit.setVisibility(View.VISIBLE);
                btAdd.setVisibility(View.VISIBLE);
                btSave.setVisibility(View.VISIBLE);
                btEdit.setText("Edit Label");
                btAdd.setText("New Label");
                btSave.setText("Save & Go to Database");
                btEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit,this), null, null, null);
                btAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.add_label,this), null, null, null);
                btSave.setCompoundDrawables(null, null, FunctionHelper.fitButtonIcon(R.attr.right,this), null);
                ibDelete.setVisibility(View.VISIBLE);
                ibMoveUp.setVisibility(View.VISIBLE);
                ibMoveDown.setVisibility(View.VISIBLE);


                ibMoveUp.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_move_up,this));
                ibMoveDown.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_move_down,this));

                btAdd.setOnClickListener(null);
                btAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newLabelDialog(false);
                    }
                });

                btEdit.setOnClickListener(null);
                btEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Edit needs a selected row; newLabelDialog(true) then fills the dialog
                        // from that row's label.
                        if(labelListAdapter.getSelectedPosition()==-1) return;
                        newLabelDialog(true);
                    }
                });

                btSave.setOnClickListener(null);
                btSave.setOnClickListener(saveClick);

                ibDelete.setOnClickListener(null);
                ibDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(labelListAdapter.getSelectedPosition() == -1) return;
                        LabelItem itExist = labelListAdapter.getItem(labelListAdapter.getSelectedPosition());
                        final FunctionHelper.TypeStruct ts = mTypes.get(itExist.getId());

                        final AlertDialog alertDialog = new AlertDialog.Builder(NewDataActivity.this).create();
                        alertDialog.setTitle("WARNING");
                        String message = "ARE YOU SURE YOU WANT TO DELETE LABEL '"+ ts.typeTitle + "',\n" +
                                "ALL STORED DATA UNDER THAT LABEL WILL BE DELETED?";

                        // A label with a temporary id has no stored values yet, so its warning
                        // leaves out the data-loss sentence.
                        if(ts.typeId<0) {
                            message = "ARE YOU SURE YOU WANT TO DELETE LABEL '"+ ts.typeTitle + "'?";
                        }
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        labelListAdapter.remove(labelListAdapter.getItem(labelListAdapter.getSelectedPosition()));

                                        // The struct leaves mTypes, so the sort filters no longer
                                        // offer it. On save its type row is deleted and its label
                                        // column dropped.
                                        mDeletedTypes.add(ts.typeId);
                                        mTypes.remove(itExist.getId());


                                        labelListAdapter.notifyDataSetChanged();
                                        mShouldSave = true;
                                        mSortFilterCompromised = true;
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                "NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                            }
                        });
                        alertDialog.show();
                    }
                });

                ibMoveUp.setOnClickListener(null);
                ibMoveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = labelListAdapter.getSelectedPosition();
                        // The first row cannot move up, and with no selection nothing happens.
                        if(pos == -1 || pos == 0) return;

                        mShouldSave = true;

                        // Remove and insert move the item one row up. The checked position and the
                        // list's click then follow it, so it stays selected.
                        LabelItem btnItem = labelListAdapter.getItem(pos);
                        labelListAdapter.remove(btnItem);
                        labelListAdapter.insert(btnItem, pos - 1);
                        labelListAdapter.setCheckedPosition(pos-1);
                        lvLabels.performItemClick(
                                labelListAdapter.getView(pos - 1, null, null),
                                pos -1,
                                lvLabels.getItemIdAtPosition(pos - 1));

                        labelListAdapter.notifyDataSetChanged();
                        //reposition labels hash
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // Runs 10 ms later on the main thread, once the list holds its new
                                // order, and renumbers each struct's typePosition to its new
                                // 1-based row.
                                repositionLabelHash();
                            }
                        },10);
                    }
                });

                ibMoveDown.setOnClickListener(null);
                ibMoveDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int pos = labelListAdapter.getSelectedPosition();
                        if (pos == -1 || pos == labelListAdapter.getCount()-1) return;

                        mShouldSave = true;

                        LabelItem btnItem = labelListAdapter.getItem(pos);
                        labelListAdapter.remove(btnItem);
                        labelListAdapter.insert(btnItem, pos + 1);
                        labelListAdapter.setCheckedPosition(pos+1);
                        lvLabels.performItemClick(
                                labelListAdapter.getView(pos + 1, null, null),
                                pos +1,
                                lvLabels.getItemIdAtPosition(pos + 1));

                        labelListAdapter.notifyDataSetChanged();
                        //reposition labels hash
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                repositionLabelHash();
                            }
                        },10);

                    }
                });
                break;
            case SORT_PANEL:
                btEdit.setVisibility(View.GONE);
                btAdd.setVisibility(View.GONE);
                btSave.setVisibility(View.VISIBLE);
                btSave.setText("Save & Go to Database");
                btEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit,this), null, null, null);
                btAdd.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.cover,this), null, null, null);
                btSave.setCompoundDrawables(null, null, FunctionHelper.fitButtonIcon(R.attr.right,this), null);

                btSave.setOnClickListener(null);
                btSave.setOnClickListener(saveClick);

                ibMoveUp.setVisibility(View.VISIBLE);
                ibMoveUp.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.more,this));
                ibMoveDown.setVisibility(View.VISIBLE);
                ibMoveDown.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.less,this));

                // On the sort panel the two move buttons sit to the right of the save button and
                // are reused as add and remove.
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)ibMoveDown.getLayoutParams();
                llp.addRule(RelativeLayout.RIGHT_OF,btSave.getId());
                ibMoveDown.setLayoutParams(llp);

                RelativeLayout.LayoutParams llp2 = (RelativeLayout.LayoutParams)ibMoveUp.getLayoutParams();
                llp2.addRule(RelativeLayout.RIGHT_OF,ibMoveDown.getId());
                ibMoveUp.setLayoutParams(llp2);

                // Add calls createSortFilter(-1, -1, 1): a new row for the next label, with the
                // default order, enabled.
                ibMoveUp.setOnClickListener(null);
                ibMoveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //just create new sort
                        createSortFilter(-1,-1,1);
                        mShouldSaveSort = true;
                    }
                });

                ibMoveDown.setOnClickListener(null);
                ibMoveDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LinearLayout ll = (LinearLayout)findViewById(R.id.layoutSortContent);
                        int cur;
                        if(ll.getTag() != null){
                            cur = Integer.parseInt(ll.getTag().toString());
                        }
                        else {
                            cur = 0;
                        }

                        // With no rows there is nothing to remove.
                        if(cur == 0) return;

                        cur+=666;
                        // Only the last row is removed: with a count tag of 2 the row has id 667
                        // and is titled Label Filter 2.
                        final View v1 = ll.findViewById(cur-1);

                        //need to bring up a dialog asking whether or not delete
                        TextView tv = (TextView)v1.findViewById(R.id.textViewFilterTitle);
                        final String filterTitle = tv.getText().toString();

                        final AlertDialog alertDialog = new AlertDialog.Builder(NewDataActivity.this).create();
                        alertDialog.setTitle("WARNING");
                        alertDialog.setMessage("ARE YOU SURE YOU WANT TO DELETE " + filterTitle + "?");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                "YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ll.removeView(v1);
                                        // The count tag drops by one, so the next added row reuses
                                        // the freed id.
                                        ll.setTag(Integer.valueOf(ll.getTag().toString())-1);
                                        mShouldSaveSort = true;
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                "CANCEL",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel,getTheme()));
                            }
                        });
                        alertDialog.show();
                    }
                });
                break;
            case PREF_PANEL:
                btEdit.setVisibility(View.GONE);
                btAdd.setVisibility(View.GONE);
                btSave.setVisibility(View.VISIBLE);
                btSave.setVisibility(View.VISIBLE);
                btSave.setText("Save & Go to Database");
                btSave.setOnClickListener(saveClick);
                break;
            case EXPORT_PANEL:
                btEdit.setVisibility(View.GONE);
                btAdd.setVisibility(View.GONE);
                btSave.setVisibility(View.VISIBLE);
                btSave.setVisibility(View.VISIBLE);
                btSave.setText("Send Exported File");
                // The checked radio button id selects SQL, TXT or CSV. The export then runs in
                // ExportTask on a background thread.
                btSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int radioButtonID = ((RadioGroup)findViewById(R.id.radioGroupFormat)).getCheckedRadioButtonId();
                        new ExportTask().execute(radioButtonID);
                    }

                });
                        break;
        }

        ibMenu.setOnClickListener(null);
        // The back button goes through the same save prompt as the system back key.
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    /**
     * Writes each label's 1-based list position into its struct. After the third label is moved
     * up, the list order A, C, B gives A 1, C 2 and B 3.
     */
    private void repositionLabelHash(){
        for(int i=0;i<labelListAdapter.getCount();i++){
            FunctionHelper.TypeStruct struct = mTypes.get(labelListAdapter.getItem(i).getId());
            struct.typePosition= i+1;
            mTypes.put(labelListAdapter.getItem(i).getId(),struct);
        }
    }

    /**
     * The same renumbering, posted to run 100 ms later on the main thread.
     */
    public void repositionLabelHashdelayed(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                repositionLabelHash();
            }
        },100);
    }

    /**
     * Save handler shared by the label, sort and preferences panels. Like goBack it validates, may
     * warn about stale sort filters, and saves, but it saves without asking first and adds
     * openDb=true to the result.
     */
    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(!checkDatabase()){
                return;
            }

            final LinearLayout ll = (LinearLayout) findViewById(R.id.layoutSortContent);

            if (mSortFilterCompromised) {
                if(ll.getChildCount()>0){
                    final AlertDialog alertDialog = new AlertDialog.Builder(NewDataActivity.this).create();
                    alertDialog.setTitle("WARNING");
                    alertDialog.setMessage("CHANGES TO DATABASE STRUCTURE MAY INFLUENCE YOUR SORT FILTER.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SAVE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            createSaveDatabaseActual();
                            // Clearing the flag marks the in-memory state as saved before the
                            // activity finishes.
                            mShouldSave = false;

                            Intent data = new Intent();
                            data.putExtra("db", new Gson().toJson(mData));
                            if (mExisting) {
                                data.putExtra("exist", true);
                            }
                            data.putExtra("openDb", true);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "REVIEW SORT FILTERS", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ll.removeAllViews();
                            ll.setTag(null);
                            Cursor tmpCursor = mDbHF.rawQuery("SELECT * FROM sort ORDER BY sort_position");
                            if (tmpCursor != null) {
                                while(tmpCursor.moveToNext()){
                                    createSortFilter(tmpCursor.getLong(0),tmpCursor.getInt(1),tmpCursor.getInt(3));
                                }
                                tmpCursor.close();
                            }
                            ((LinearLayout)findViewById(R.id.layoutNameSort)).performClick();
                        }
                    });

                    alertDialog.setOnShowListener(new Dialog.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                        }
                    });
                    alertDialog.show();
                    //wait for the user's choice in the dialog
                    return;
                }
            }

            createSaveDatabaseActual();
            mShouldSave = false;

            Intent data = new Intent();
            data.putExtra("db", new Gson().toJson(mData));
            if (mExisting) {
                data.putExtra("exist", true);
            }
            data.putExtra("openDb", true);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Each side menu entry shows its panel and rebinds the toolbar, and the cover views open the
     * image chooser. The password rows open showPasswordDialog with 1 to activate, 2 to change or
     * 3 to disable, each only in the matching password state.
     */
    private void setupMainMenuListener() {
        LinearLayout namesCover = (LinearLayout) findViewById(R.id.layoutNameCover);
        LinearLayout namesLabel = (LinearLayout) findViewById(R.id.layoutNameLabels);
        LinearLayout namesSort = (LinearLayout) findViewById(R.id.layoutNameSort);
        LinearLayout namesPref = (LinearLayout) findViewById(R.id.layoutNamePreferences);
        LinearLayout namesExport = (LinearLayout) findViewById(R.id.layoutNameExport);

        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));


        namesCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNameCover();
                setupToolbar(COVER_PANEL);
            }
        });

        namesLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLabels();
                setupToolbar(LABEL_PANEL);
            }
        });

        namesSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSort();
                setupToolbar(SORT_PANEL);
            }
        });

        namesPref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPrefs();
                setupToolbar(PREF_PANEL);
            }
        });

        namesExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExport();
                setupToolbar(EXPORT_PANEL);
            }
        });

        ((LinearLayout)findViewById(R.id.layoutNewCover)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShouldReload = false;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                Intent chooser = Intent.createChooser(intent, "Select cover");
                startActivityForResult(chooser, FILE_PICKER_ACTIVITY);
            }
        });

        ((ImageView)findViewById(R.id.imageViewCover)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShouldReload = false;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                Intent chooser = Intent.createChooser(intent, "Select cover");
                startActivityForResult(chooser, FILE_PICKER_ACTIVITY);
            }
        });

        ((LinearLayout)findViewById(R.id.layoutActivatePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPasswordSet) return;
                showPasswordDialog(1);
            }
        });

        ((ImageView)findViewById(R.id.imageViewActivatePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPasswordSet) return;
                showPasswordDialog(1);
            }
        });

        ((LinearLayout)findViewById(R.id.layoutChangePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mPasswordSet) return;
                showPasswordDialog(2);
            }
        });

        ((ImageView)findViewById(R.id.imageViewChangePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mPasswordSet) return;
                showPasswordDialog(2);
            }
        });

        ((LinearLayout)findViewById(R.id.layoutDisablePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mPasswordSet) return;
                showPasswordDialog(3);
            }
        });

        ((ImageView)findViewById(R.id.imageViewDisablePass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mPasswordSet) return;
                showPasswordDialog(3);
            }
        });
    }

    /**
     * Shows the cover panel and highlights its menu entry. The setters for the other four panels
     * do the same for their own content.
     */
    private void setNameCover() {
        ((LinearLayout) findViewById(R.id.layoutNameCoverContent)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layoutLabelsContent)).setVisibility(View.GONE);
        findViewById(R.id.scrollSortContent).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutPrefsContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutExportContent)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));
        ((LinearLayout)findViewById(R.id.layoutNameLabelsInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameSortInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNamePreferencesInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameExportInner)).setBackgroundColor(0);
    }

    private void setLabels() {
        ((LinearLayout) findViewById(R.id.layoutNameCoverContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutLabelsContent)).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollSortContent).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutPrefsContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutExportContent)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layoutNameLabelsInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));
        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameSortInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNamePreferencesInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameExportInner)).setBackgroundColor(0);
    }

    private void setSort() {

        ((LinearLayout) findViewById(R.id.layoutNameCoverContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutLabelsContent)).setVisibility(View.GONE);
        findViewById(R.id.scrollSortContent).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layoutPrefsContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutExportContent)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layoutNameSortInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));
        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameLabelsInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNamePreferencesInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameExportInner)).setBackgroundColor(0);
    }

    private void setPrefs() {
        ((LinearLayout) findViewById(R.id.layoutNameCoverContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutLabelsContent)).setVisibility(View.GONE);
        findViewById(R.id.scrollSortContent).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutPrefsContent)).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.layoutExportContent)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.layoutNamePreferencesInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));
        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameLabelsInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameSortInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameExportInner)).setBackgroundColor(0);

        // The three password icons show which actions are available: with a password set, activate
        // is greyed and change and disable are active, and the reverse without one.
        if(mPasswordSet){
            ((ImageView)findViewById(R.id.imageViewActivatePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.lock_grey,this));
            ((ImageView)findViewById(R.id.imageViewChangePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.key,this));
            ((ImageView)findViewById(R.id.imageViewDisablePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.unlock,this));
        }
        else{
            ((ImageView)findViewById(R.id.imageViewActivatePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.lock,this));
            ((ImageView)findViewById(R.id.imageViewChangePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.key_grey,this));
            ((ImageView)findViewById(R.id.imageViewDisablePass)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.unlock_grey,this));
        }
    }

    private void setExport() {
        ((LinearLayout) findViewById(R.id.layoutNameCoverContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutLabelsContent)).setVisibility(View.GONE);
        findViewById(R.id.scrollSortContent).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutPrefsContent)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.layoutExportContent)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.layoutNamePreferencesInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameCoverInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameSortInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameLabelsInner)).setBackgroundColor(0);
        ((LinearLayout)findViewById(R.id.layoutNameExportInner)).setBackgroundColor(getResources().getColor(R.color.colorListAct,getTheme()));
    }

    /**
     * Resolves a picked content item to a file path on a background thread, then makes it the
     * cover on the main thread. params[0] is the ClipData.Item and params[1] the Integer mode
     * passed to ContentResolveHelper.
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
                path = new ContentResolveHelper(NewDataActivity.this, (Integer)params[1]).resolver((ClipData.Item)params[0]);
            } catch (Exception e) {
                // Any failure becomes an empty path, which onPostExecute skips.
                e.printStackTrace();
                path = "";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(!path.isEmpty()) {
                setCover(path);
            }
        }
    }

    /**
     * An id of 1 sets a password, 2 changes it and 3 disables it. The password is stored under the
     * database name of mData, so a database not yet saved has none to set.
     */
    private void showPasswordDialog(final int id){

        if(mData==null) return;

        // The layout has three password fields; each mode hides or relabels them further down.
        final View passView = LayoutInflater.from(this).inflate(R.layout.password, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(passView);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Display display = this.getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        display.getRectSize(size);

        Button btn = (Button)dialog.findViewById(R.id.buttonCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn = (Button)dialog.findViewById(R.id.buttonSave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (id){
                    case 1:
                        TextInputEditText tiet = (TextInputEditText)dialog.findViewById(R.id.textPass1);
                        TextInputEditText tiet2 = (TextInputEditText)dialog.findViewById(R.id.textPass2);
                        // Activating requires a non-empty password typed the same twice. Any
                        // failure returns with the dialog still open.
                        if(tiet.getText().toString().isEmpty()){
                            Snackbar.make(v, "Password cannot be empty!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tiet.requestFocus();
                            return;
                        }
                        if(!tiet.getText().toString().equals(tiet2.getText().toString())){
                            Snackbar.make(v, "Passwords do not match!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tiet2.requestFocus();
                            return;
                        }

                        //can set password here
                        Qlassified.Service.put(mData.getDbName(), tiet.getText().toString());
                        mPasswordSet = true;

                        break;
                    case 2:
                        //check if root password exists. if not, then skip.
                        String rootPass = Qlassified.Service.getString(mData.getDbName());
                        // Changing and disabling both need the stored password; a missing entry
                        // returns with the dialog open and no message.
                        if(rootPass == null) return;

                        TextInputEditText tietCur = (TextInputEditText)dialog.findViewById(R.id.textPass1);
                        TextInputEditText tietNew = (TextInputEditText)dialog.findViewById(R.id.textPass2);
                        TextInputEditText tietNew2 = (TextInputEditText)dialog.findViewById(R.id.textPass3);
                        if(!tietCur.getText().toString().equals(rootPass)){
                            Snackbar.make(v, "Invalid password!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tietCur.requestFocus();
                            return;
                        }
                        if(tietNew.getText().toString().isEmpty()){
                            Snackbar.make(v, "Password cannot be empty!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tietNew.requestFocus();
                            return;
                        }
                        if(!tietNew.getText().toString().equals(tietNew2.getText().toString())){
                            Snackbar.make(v, "Passwords do not match!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tietNew2.requestFocus();
                            return;
                        }

                        Qlassified.Service.put(mData.getDbName(), tietNew.getText().toString());
                        break;
                    case 3:
                        //check if root password exists. if not, then skip.
                        String rootPass1 = Qlassified.Service.getString(mData.getDbName());
                        if(rootPass1 == null) return;

                        TextInputEditText tiet3 = (TextInputEditText)dialog.findViewById(R.id.textPass1);
                        if(!tiet3.getText().toString().equals(rootPass1)){
                            Snackbar.make(v, "Invalid password!", Snackbar.LENGTH_SHORT)
                                    .setAction("Error", null).show();
                            tiet3.requestFocus();
                            return;
                        }
                        // Disabling stores an empty string rather than removing the entry, which
                        // onStart also treats as no password.
                        Qlassified.Service.put(mData.getDbName(),"");
                        mPasswordSet = false;
                        break;
                }


                // setPrefs refreshes the password icons to the new state before the dialog closes.
                setPrefs();
                dialog.dismiss();
            }
        });


        switch (id){
            case 1:

                // Dialog height follows the fields shown: 75% for two, 85% for three and 60% for
                // one, all at 80% of the display width.
                dialog.getWindow().setLayout((int) (size.width() * 0.8), (int) (size.height() * 0.75));

                ((TextView)dialog.findViewById(R.id.textViewTitle)).setText("Activate Password");
                ((TextView)dialog.findViewById(R.id.textViewSubTitle)).setText("Set your password protection");
                dialog.findViewById(R.id.widgetPass3).setVisibility(View.GONE);
                dialog.findViewById(R.id.textPass3).setVisibility(View.GONE);
                ((TextInputEditText)dialog.findViewById(R.id.textPass1)).setHint("Enter Password");
                ((TextInputEditText)dialog.findViewById(R.id.textPass2)).setHint("Retype Password");
                break;
            case 2:
                dialog.getWindow().setLayout((int) (size.width() * 0.8), (int) (size.height() * 0.85));

                ((TextView)dialog.findViewById(R.id.textViewTitle)).setText("Change Password");
                ((TextView)dialog.findViewById(R.id.textViewSubTitle)).setText("Enter your current and new password");
                ((TextInputEditText)dialog.findViewById(R.id.textPass1)).setHint("Enter Current Password");
                ((TextInputEditText)dialog.findViewById(R.id.textPass2)).setHint("Enter New Password");
                ((TextInputEditText)dialog.findViewById(R.id.textPass3)).setHint("Retype New Password");
                break;
            case 3:
                dialog.getWindow().setLayout((int) (size.width() * 0.8), (int) (size.height() * 0.6));

                ((TextView)dialog.findViewById(R.id.textViewTitle)).setText("Disable Password");
                ((TextView)dialog.findViewById(R.id.textViewSubTitle)).setText("Enter password to disable password protection");
                dialog.findViewById(R.id.widgetPass2).setVisibility(View.GONE);
                dialog.findViewById(R.id.textPass2).setVisibility(View.GONE);
                dialog.findViewById(R.id.widgetPass3).setVisibility(View.GONE);
                dialog.findViewById(R.id.textPass3).setVisibility(View.GONE);
                ((TextInputEditText)dialog.findViewById(R.id.textPass1)).setHint("Enter Password");
                break;
        }

        dialog.show();
    }

    /**
     * Writes the collection to a file in the export folder stored in the "Data" preferences under
     * "file", and returns the path. It returns an empty string when mData is null or no folder is
     * set. TXT and CSV export the entries; any other format dumps the schema and rows of five
     * tables.
     */
    private String exportDb(final int id){

        if(mData==null) return "";



        //check if export location is set, if not, then return
        SharedPreferences sp = getApplicationContext().getSharedPreferences("Data",0);
        String exportFile = sp.getString("file","");
        if(exportFile.isEmpty()) return "";

        exportFile = exportFile + "/" + mData.getTitle() + "_export";
        // Spaces are replaced across the whole path, so folder /exports with title My Books gives
        // /exports/My_Books_export before the extension is added.
        exportFile = exportFile.replace(" ","_");
        switch (id){
            case R.id.radioSQL:
                exportFile = exportFile + ".sql";
                break;
            case R.id.radioTXT:
                exportFile = exportFile + ".txt";
                break;
            case R.id.radioCSV:
                exportFile = exportFile + ".csv";
                break;
        }

        // A separate helper is opened on the collection file and closed at the end, independent of
        // mDbHelper.
        DBHelper helper = new DBHelper(mData.getDbName(),this);
        DBHelperFunction function = new DBHelperFunction(helper.getWritableDatabase());

        File file = new File(exportFile);
        FileOutputStream fout;
        OutputStreamWriter osw;
        try{
            // An earlier export with the same name is replaced.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fout = new FileOutputStream(file);
            osw = new OutputStreamWriter(fout);

            // CSV and TXT go through exportContent. Any other id, SQL included, dumps the tables
            // in the order data, type, label, media, sort.
            if(id == R.id.radioCSV || id == R.id.radioTXT){
                exportContent(function,id,osw);
            }
            else {
                dumpTable(function, id, osw, "data");
                dumpTable(function, id, osw, "type");
                dumpTable(function, id, osw, "label");
                dumpTable(function, id, osw, "media");
                dumpTable(function, id, osw, "sort");
            }

            osw.close();
            fout.flush();
            fout.close();

        } catch (IOException e) {

        }

        helper.close();

        return exportFile;
    }

    /**
     * Writes one header row and one row per entry, with label columns in type_position order and
     * media file names as trailing columns. Media labels get no column of their own; instead, the
     * largest stored value in each media label's column is summed to size the trailing Media1,
     * Media2 columns. CSV separates with commas, and TXT right-aligns each value in a 30-character
     * field.
     */
    private void exportContent(DBHelperFunction function, int id, OutputStreamWriter osw){
        if(id == R.id.radioCSV || id == R.id.radioTXT){

            try {

                int mediaNo = 0;

                List<Long> typeIds = new ArrayList<>();

                //figure out how many labels there are. This gives us a solid base
                Cursor cursor = mDbHF.query("type", -1, "type_position");
                // Type rows come through the activity's mDbHF, ordered by type_position; label and
                // media rows below come through the helper passed in.
                int tot = cursor.getCount();

                List<String> headers = new ArrayList<>();
                String headersText = "";
                boolean isFirst = true;
                while(cursor.moveToNext()){

                    // For two media labels whose largest stored values are 3 and 1, mediaNo
                    // becomes 4 and four Media columns follow the label headers.
                    if(cursor.getString(cursor.getColumnIndex("type_name")).equals("Media")){
                        //need to find out maximum number of media for that column
                        Cursor tmpCursor = function.rawQuery("SELECT MAX(" + "label_value_" + cursor.getInt(cursor.getColumnIndex("type_id")) + ") FROM label");
                        if(tmpCursor.moveToNext()){
                            mediaNo = mediaNo + tmpCursor.getInt(0);
                        }
                        tmpCursor.close();
                        continue;
                    }

                    String label = cursor.getString(cursor.getColumnIndex("type_title"));

                    if(id == R.id.radioCSV){
                        if(isFirst){
                            isFirst = false;
                        }
                        else{
                            osw.append(",");
                        }

                        // CSV quoting doubles embedded quotes and wraps a value in quotes when it
                        // contains a comma, so a,"b" becomes "a,""b""".
                        if(label.contains("\"")){
                            label = label.replace("\"","\"\"");
                        }

                        if(label.contains(",")){
                            label = "\"" + label + "\"";
                        }

                        osw.append(label);
                    }
                    else if(id == R.id.radioTXT){
                        if(isFirst){
                            isFirst = false;
                        }
                        else{
                            headersText = headersText + " ";
                        }
                        headers.add(label);
                        // Each TXT header gets a %30s slot; the slots are joined by spaces and
                        // filled in once all headers are known.
                        headersText = headersText + "%30s";
                    }

                    typeIds.add(cursor.getLong(cursor.getColumnIndex("type_id")));
                }

                cursor.close();


                if(id == R.id.radioCSV){

                    //need to now generate headers for media if any, and n of headers
                    for(int i=0;i<mediaNo;i++){
                        osw.append(",Media"+ (i+1));
                    }


                    // Two line breaks leave a blank line between the CSV header and the rows.
                    osw.append("\r\n");
                    osw.append("\r\n");
                }
                else if(id == R.id.radioTXT){

                    //need to now generate headers for media if any, and n of headers
                    String[] headerArray = new String[typeIds.size()+mediaNo];
                    // The header array has one slot per non-media label plus mediaNo, and
                    // String.format fills each %30s from it in order.
                    for(int i=0;i<mediaNo;i++){
                        headers.add("Media" + (i+1));
                        headersText = headersText + " %30s";
                    }
                    //load up existing list into array
                    for(int i=0;i<headers.size();i++){
                        headerArray[i]= headers.get(i);
                    }
                    headersText = headersText + " \r\n";
                    osw.append(String.format(headersText, headerArray));
                    osw.append("\r\n");
                }

                //now need to generate query in numerical order
                String sql = "SELECT label_id,";
                // Selecting the columns by type id in the collected order keeps each row aligned
                // with the header: ids 4 and 7 give SELECT label_id,label_value_4,label_value_7
                // FROM label.
                for(Long id1: typeIds){
                    sql = sql + "label_value_" + id1 + ",";
                }

                sql = sql.substring(0, sql.length() - 1);
                sql = sql + " FROM label";
                Cursor cursor2 = function.rawQuery(sql);
                while(cursor2.moveToNext()){

                    String[] columns = new String[typeIds.size()+mediaNo];
                    for(int i=0;i<typeIds.size();i++){
                        // Index i+1 skips label_id in column 0, and a NULL value exports as an
                        // empty string.
                        String item = cursor2.getString(i+1);

                        if(item == null)
                            item = "";

                        //check if type of label is date. if it is, then give it filter
                        FunctionHelper.TypeStruct dateStruct = mTypes.get(typeIds.get(i));
                        // Date values are stored as numbers, passed through
                        // DateTimeHelper.toLocalTime and formatted by the label's date mode. A
                        // filter that does not parse as a number falls back to the date-and-time
                        // format.
                        if(dateStruct.typeName.equals("Date") && !item.isEmpty()){
                            Date date = new Date(DateTimeHelper.toLocalTime(Long.valueOf(item), TimeZone.getDefault()));
                            //find out what the filter is
                            try {
                                switch (Integer.valueOf(dateStruct.typeFilter)){
                                    case FunctionHelper.DATE_TYPE_DATE_TIME:
                                        item = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                                        break;
                                    case FunctionHelper.DATE_TYPE_DATE:
                                        item = DateFormat.format(FunctionHelper.getDateFormat(), date).toString();
                                        break;
                                    case FunctionHelper.DATE_TYPE_TIME:
                                        item = DateFormat.format(FunctionHelper.getTimeFormat(this), date).toString();
                                        break;
                                }
                            }
                            catch (NumberFormatException nfe){
                                item = DateFormat.format(FunctionHelper.getDateTimeFormat(this), date).toString();
                            }
                        }

                        //check if need escaping
                        if(item.contains("\"")){
                            // Quoting applies in TXT mode as well, where it only changes the text
                            // shown.
                            item = item.replace("\"","\"\"");
                        }

                        if(item.contains(",")){
                            item = "\"" + item + "\"";
                        }

                        if(id == R.id.radioCSV){
                            osw.append(item);
                            if(i<typeIds.size()-1){
                                osw.append(",");
                            }
                        }
                        else if (id == R.id.radioTXT) {
                            columns[i] = item;
                        }

                    }

                    int count = typeIds.size();
                    //insert media here now
                    Cursor tmpCursor = function.rawQuery("SELECT media_path FROM media " +
                            "WHERE media.label_id_fk=" + cursor2.getString(cursor2.getColumnIndex("label_id")));
                    // Media paths for this entry are cut to the file name after the last slash and
                    // appended as extra columns.
                    while(tmpCursor.moveToNext()){
                        String item = tmpCursor.getString(0);
                        if(item.contains("/")){
                            item = item.substring(item.lastIndexOf("/")+1, item.length());
                        }

                        if(id == R.id.radioCSV) {
                            osw.append("," + item);
                        }
                        else if (id == R.id.radioTXT) {
                            columns[count] = item;
                            count++;
                        }
                    }
                    tmpCursor.close();

                    if(id == R.id.radioCSV){
                        osw.append("\r\n");
                    }
                    else if (id == R.id.radioTXT) {

                        // TXT rows pad unused media slots with empty strings, so every %30s slot
                        // has an argument; String.format throws when it has too few arguments.
                        for(int i = count; i<columns.length;i++){
                            columns[i]="";
                        }
                        osw.append(String.format(headersText, columns));
                    }
                }

                cursor2.close();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one table in the chosen format. CSV gives a header of column names, a blank line and
     * comma-joined rows; TXT gives %30s columns; SQL gives the table's CREATE statement from
     * sqlite_master followed by one INSERT per row.
     */
    private void dumpTable(DBHelperFunction function, int id, OutputStreamWriter osw, String tableToDump)
    {
        try
        {
            String header = "";
            final Cursor cur = function.rawQuery("SELECT * FROM " + tableToDump);
            String[] columns = cur.getColumnNames();
            String data = "INSERT INTO " + tableToDump + "(";

            switch (id){
                case R.id.radioCSV:

                    for(int i=0;i<columns.length;i++){
                        String item = columns[i];
                        if(item.contains("\"")){
                            item = item.replace("\"","\"\"");
                        }

                        if(item.contains(",")){
                            item = "\"" + item + "\"";
                        }

                        osw.append(item);

                        if(i<columns.length-1){
                            osw.append(",");
                        }
                    }
                    osw.append("\r\n");
                    osw.append("\r\n");
                    break;
                case R.id.radioSQL:
                    for(int i=0;i<columns.length;i++){
                        data = data + columns[i] + ",";
                    }

                    // The column list closes as, for example, INSERT INTO data(a,b) VALUES(, and
                    // each row then appends its own literals.
                    data = data.substring(0, data.length() - 1);
                    data = data + ") VALUES(";

                    Cursor curSchema = function.rawQuery("SELECT sql FROM " +
                            "sqlite_master WHERE type='table' AND name='" + tableToDump + "'");

                    if (curSchema.moveToNext()) {
                        osw.append(curSchema.getString(0) + ";");
                    }
                    osw.append("\r\n");
                    break;
                case R.id.radioTXT:
                    for(int i=0;i<columns.length;i++){
                        header = header + "%30s";
                        if(i<columns.length-1){
                            header = header + " ";
                        }
                        else{
                            header = header + " \r\n";
                        }
                    }
                    osw.append(String.format(header, columns));
                    osw.append("\r\n");
                    break;
            }

            while (cur.moveToNext())
            {
                switch (id){
                    case R.id.radioCSV:
                        for(int i=0;i<columns.length;i++){
                            osw.append(cur.getString(i));
                            if(i<columns.length-1){
                                osw.append(",");
                            }
                        }
                        osw.append("\r\n");
                        break;
                    case R.id.radioSQL:
                        String sqlToAppend = data;

                        //get column names
                        for(int i=0;i<columns.length;i++){
                            // A NULL column concatenates as the word null, which SQL reads as
                            // NULL. Other values are quoted with single quotes doubled, so it's
                            // becomes 'it''s'.
                            if(cur.getString(i) == null){
                                sqlToAppend = sqlToAppend + cur.getString(i) + ",";
                            }
                            else{
                                //escape quotes so the value stays a single SQL literal
                                sqlToAppend = sqlToAppend + "'" + cur.getString(i).replace("'", "''") + "'" + ",";
                            }
                        }

                        sqlToAppend = sqlToAppend.substring(0, sqlToAppend.length() - 1);
                        sqlToAppend = sqlToAppend + ");";
                        osw.append(sqlToAppend);
                        osw.append("\r\n");
                        break;
                    case R.id.radioTXT:
                        String[] rows = new String[columns.length];
                        for(int i=0;i<columns.length;i++){
                            rows[i]=cur.getString(i);
                        }
                        osw.append(String.format(header, rows));
                        break;
                }
            }

            if(cur!=null)
                cur.close();
        }
        catch (IOException e) {
            // The I/O error is only printed, so callers see no failure.
            try {
                throw new IOException(e.toString());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Shows a progress dialog, runs exportDb on a background thread, then offers the file to a
     * share chooser.
     */
    private class ExportTask extends AsyncTask<Integer, Void, String> {
        android.app.AlertDialog pd;

        @Override
        protected String doInBackground(Integer... ids) {

            return exportDb(ids[0]);
        }

        @Override
        protected void onPostExecute(String path){

            pd.dismiss();
            // An empty path means nothing was exported, so no chooser opens.
            if(path.isEmpty()) return;

            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"",});
            i.putExtra(Intent.EXTRA_SUBJECT, mData.getTitle() + " export");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            i.setType("text/plain");

            ArrayList<Uri> uris = new ArrayList<>();
            File file = new File(path);
            uris.add(Uri.fromFile(file));

            // The single file goes out with ACTION_SEND_MULTIPLE and a one-item EXTRA_STREAM list,
            // with an empty recipient list.
            i.setAction(Intent.ACTION_SEND_MULTIPLE);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            startActivity(Intent.createChooser(i, "Choose app to send to..."));
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is built and shown before the background work starts, and
            // onPostExecute dismisses it first.
            pd = new SpotsDialog.Builder()
                    .setMessage("Exporting data, please wait...")
                    .setContext(NewDataActivity.this)
                    .setTheme(R.style.progressDialog)
                    .build();
            pd.show();
        }
    }

    public void setShouldSave(boolean state){
        this.mShouldSave = state;
    }

    /**
     * Clicks the toolbar edit button 200 ms later. On the label panel that opens
     * newLabelDialog(true) for the selected label.
     */
    public void editDelayed(){
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.buttonEdit).performClick();
            }
        },200);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                if(event.isCtrlPressed()){
                    setNameCover();
                    setupToolbar(COVER_PANEL);
                }
                return true;
            case KeyEvent.KEYCODE_L:
                if(event.isCtrlPressed()){
                    setLabels();
                    setupToolbar(LABEL_PANEL);
                }
                return true;
            case KeyEvent.KEYCODE_O:
                if(event.isCtrlPressed()){
                    setSort();
                    setupToolbar(SORT_PANEL);
                }
                return true;
            case KeyEvent.KEYCODE_P:
                if(event.isCtrlPressed()){
                    setPrefs();
                    setupToolbar(PREF_PANEL);
                }
                return true;
            case KeyEvent.KEYCODE_E:
                if(event.isCtrlPressed()){
                    setExport();
                }
                return true;
            case KeyEvent.KEYCODE_A:
                // A, H and D act only while the preferences panel is visible, but they are
                // consumed on every panel.
                if(findViewById(R.id.layoutPrefsContent).getVisibility()==View.VISIBLE){
                    if(mPasswordSet) return true;
                    if(event.isCtrlPressed()) {
                        showPasswordDialog(1);
                    }
                    return true;
                }
                return true;
            case KeyEvent.KEYCODE_H:
                if(findViewById(R.id.layoutPrefsContent).getVisibility()==View.VISIBLE){
                    if(!mPasswordSet) return true;
                    if(event.isCtrlPressed()) {
                        showPasswordDialog(2);
                    }
                    return true;
                }
                return true;
            case KeyEvent.KEYCODE_D:
                if(findViewById(R.id.layoutPrefsContent).getVisibility()==View.VISIBLE){
                    if(!mPasswordSet) return true;
                    if(event.isCtrlPressed()) {
                        showPasswordDialog(3);
                    }
                    return true;
                }
                return true;
            case KeyEvent.KEYCODE_I:
                if(event.isCtrlPressed()) {
                    mShouldReload = false;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    Intent chooser = Intent.createChooser(intent, "Select cover");
                    startActivityForResult(chooser, FILE_PICKER_ACTIVITY);
                }
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }
}
