/*
 * Hosts the home screen, which lists local databases in two tile grids (pinned and recent) and
 * imports CSV files into new databases. The list of databases is kept as Gson JSON under the "dbs"
 * key of the "Data" preferences. loadDBs rebuilds both adapters from that JSON, and the create,
 * edit, pin and delete paths rewrite it alongside the adapters. rescanDbs can rebuild the JSON
 * from the .db files themselves. CSV import runs in three stages: showCSVImport previews one row
 * through importCSV, the per-column dialogs refine each column's type and format, and ImportCSV
 * writes the new database off the main thread.
 */
package com.sytelor.gemini.data;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.q42.qlassified.Qlassified;
import com.q42.qlassified.Storage.QlassifiedSharedPreferencesService;

import dmax.dialog.SpotsDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Implements ArrowPickerCallback so that the column pickers in the CSV import dialog can report a
 * newly chosen type through arrowPickerCallback. While that dialog is open, its column adapter is
 * parked in the tag of mGridDb.
 */
public class MainActivity extends AppCompatActivity implements ArrowPickerCallback {
    private static final String TAG = "DataD";
    /**
     * Request code shared by the permission requests in onCreate and onStart;
     * onRequestPermissionsResult reacts only to this code.
     */
    private static final int REQUEST_DISC_ACCESS = 667;
    /**
     * Request code for NewDataActivity and also for DataActivity. onActivityResult merges a
     * returned "db" extra into the grids and preferences under this code.
     */
    public static final int NEW_DATA_ACTIVITY = 1;
    /**
     * Request code for the system file chooser. The picked Uri goes to showCSVImport.
     */
    public static final int FILE_PICKER_ACTIVITY = 2;

    /**
     * Grid and adapter for unpinned tiles, labelled "recent". Most handlers below clear the other
     * adapter's checked position when one grid gets a check, so that at most one tile is checked
     * across both grids.
     */
    private GridView mGridDb;
    private GridView mGridPin;
    private GridItemAdapter mGridAdapter;
    private GridItemAdapter mGridAdapterPin;
    /**
     * Source of the random ids that name imported database files. It is seeded from the clock in
     * onCreate.
     */
    private Random mRng;

    /**
     * Screen size captured once in onCreate. The CSV dialogs size themselves as fractions of it.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Progress dialog of the running CSV import. importCancelListener, ImportCSV.onProgressUpdate
     * and onPostExecute all reach it through this field.
     */
    private android.app.AlertDialog pd;
    /**
     * When false, the next onStart skips reloading the grids and sets the flag back to true.
     * onActivityResult clears it after a NEW_DATA_ACTIVITY result, so the grid changes it makes
     * are not overwritten by a reload.
     */
    private boolean mShouldReload = true;
    /**
     * The running import task, kept so that the cancel confirmation in importCancelListener can
     * cancel it.
     */
    private ImportCSV mAsyncTask = null;

    /**
     * Debounces the search box. afterTextChanged posts mSearchRunnable 50 ms later, and closing
     * the search removes any pending post.
     */
    private Handler mSearchHandler = new Handler();
    private Handler mZoomTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Filters both grids by the search text. Empty text makes every tile visible and shows each
     * section label only if its adapter has items. Otherwise a tile stays visible when its title,
     * or its modified date formatted with the app's date-time format, contains the text, both
     * compared in lower case. For example, "2018" keeps every tile modified in 2018 if the format
     * shows the year. A section label is shown only when at least one tile of its grid matches.
     */
    private Runnable mSearchRunnable = new Runnable() {
        @Override
        public void run() {
            String text = ((EditText)findViewById(R.id.editTextSearch)).getText().toString();
            // The pinned adapter is processed first. The loop breaks after the recent adapter, so
            // each adapter is visited exactly once.
            GridItemAdapter[] toCheck = {mGridAdapterPin, mGridAdapter};
            if (text.isEmpty()) {
                GridItemAdapter check = toCheck[0];
                // Both labels are hidden first and then re-shown by item count, so a label hidden
                // by an earlier filter comes back.
                findViewById(R.id.textViewRecent).setVisibility(View.GONE);
                findViewById(R.id.textViewPinned).setVisibility(View.GONE);
                for (int j = 0; j < toCheck.length; j++) {
                    for (int i = 0; i < check.getCount(); i++) {
                        check.getItem(i).setIsVisible(true);
                    }

                    if (check == mGridAdapter)
                        break;
                    check = toCheck[1];
                }

                if (mGridAdapter.getCount() > 0)
                    findViewById(R.id.textViewRecent).setVisibility(View.VISIBLE);

                if (mGridAdapterPin.getCount() > 0)
                    findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);

                mGridAdapter.notifyDataSetChanged();
                mGridAdapterPin.notifyDataSetChanged();
                return;
            }
            GridItemAdapter check = toCheck[0];
            // Labels start hidden and are turned on by the first matching tile of their grid.
            findViewById(R.id.textViewRecent).setVisibility(View.GONE);
            findViewById(R.id.textViewPinned).setVisibility(View.GONE);

            for (int j = 0; j < toCheck.length; j++) {
                for (int i = 0; i < check.getCount(); i++) {
                    GridItem item = check.getItem(i);

                    if (item.getTitle().toLowerCase().contains(text.toLowerCase())) {
                        item.setIsVisible(true);
                        if (check == mGridAdapter)
                            findViewById(R.id.textViewRecent).setVisibility(View.VISIBLE);
                        else
                            findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);
                    } else {
                        String date = String.valueOf(DateFormat.format(FunctionHelper.getDateTimeFormat(MainActivity.this), item.getModifiedDT().getTime())).toLowerCase();
                        if (date.contains(text.toLowerCase())) {
                            item.setIsVisible(true);
                            if (check == mGridAdapter)
                                findViewById(R.id.textViewRecent).setVisibility(View.VISIBLE);
                            else
                                findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);
                        } else {
                            item.setIsVisible(false);
                        }
                    }
                }
                if (check == mGridAdapter)
                    break;
                check = toCheck[1];
            }
            // Visibility flags are stored on the GridItem objects themselves. Notifying the
            // adapters redraws the tiles with the new flags.
            mGridAdapter.notifyDataSetChanged();
            mGridAdapterPin.notifyDataSetChanged();
        }
    };

    // region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up both grids with mirrored listeners, then either requests storage permissions or
        // goes on to the rescan and to a shared CSV. When the permissions are already granted,
        // onStart loads the grids.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The screen size comes from getRectSize and is cached in mWidth and mHeight for sizing
        // dialogs.
        Display display = getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        display.getRectSize(size);
        mWidth = size.width();
        mHeight = size.height();


        mRng = new Random();
        mRng.setSeed(System.currentTimeMillis());

        mGridDb = findViewById(R.id.gridViewDb);
        // Transparent selectors hide the framework's highlight drawable in both grids.
        mGridDb.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mGridPin = findViewById(R.id.gridViewDbPinned);
        mGridPin.setSelector(new ColorDrawable(Color.TRANSPARENT));

        mGridAdapter = new GridItemAdapter(this, R.layout.db_item);
        mGridDb.setAdapter(mGridAdapter);
        mGridAdapterPin = new GridItemAdapter(this, R.layout.db_item);
        mGridPin.setAdapter(mGridAdapterPin);

        // On key down, key codes 62 and 66 open the checked tile. Passing a null view together
        // with the selected position makes gridItemClick take its open branch. Both codes are
        // consumed on down and on up, so the grid does not also act on them.
        mGridDb.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int keyAction = event.getKeyCode();
                if (keyAction == 62 || keyAction == 66) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mGridAdapter.getSelectedPosition() != -1) {
                            gridItemClick(0, 0, mGridAdapter.getSelectedPosition(), null, R.id.gridViewDb);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Keyboard selection moves the check. The pinned grid's check is cleared, then
        // gridItemClick is called with a non-null view, which only checks the new position and
        // never opens it.
        mGridDb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mGridAdapterPin.getSelectedPosition() != -1) {
                    mGridAdapterPin.setCheckedPosition(-1);
                    mGridAdapterPin.notifyDataSetChanged();
                }
                gridItemClick(0, 0, position, view, R.id.gridViewDb);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // When the grid gains focus and has items, its first tile is checked and the pinned grid's
        // check is cleared, so key navigation starts from a known tile.
        mGridDb.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mGridAdapter.getCount() > 0) {
                        mGridDb.setSelection(0);
                        mGridAdapter.setCheckedPosition(0);
                        mGridAdapterPin.setCheckedPosition(-1);

                        mGridAdapterPin.notifyDataSetChanged();
                        mGridAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Same key handling as the recent grid, applied to pinned tiles.
        mGridPin.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int keyAction = event.getKeyCode();
                if (keyAction == 62 || keyAction == 66) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mGridAdapterPin.getSelectedPosition() != -1) {
                            gridItemClick(0, 0, mGridAdapterPin.getSelectedPosition(), null, R.id.gridViewDbPinned);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Mirror of the recent grid's selection listener: the recent grid's check is cleared and
        // the pinned position is checked without opening it.
        mGridPin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mGridAdapter.getSelectedPosition() != -1) {
                    mGridAdapter.setCheckedPosition(-1);
                    mGridAdapter.notifyDataSetChanged();
                }
                gridItemClick(0, 0, position, view, R.id.gridViewDbPinned);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Mirror of the recent grid's focus handling: the first pinned tile is checked and the
        // recent check is cleared.
        mGridPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mGridAdapterPin.getCount() > 0) {
                        mGridPin.setSelection(0);
                        mGridAdapterPin.setCheckedPosition(0);
                        mGridAdapter.setCheckedPosition(-1);

                        mGridAdapter.notifyDataSetChanged();
                        mGridAdapterPin.notifyDataSetChanged();
                    }
                }
            }
        });

        // Toolbar handlers read the adapters' checked positions at click time, so they can be
        // wired before any data is loaded.
        setupToolbar();

        // Check for permission
        List<String> needs = new ArrayList<>();
        // Both storage permissions are requested in one call. If any is missing,
        // onRequestPermissionsResult later does the rescan, the shared-intent replay and the first
        // load that this branch or onStart would otherwise do.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            needs.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            needs.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!needs.isEmpty()) {
            ActivityCompat.requestPermissions(this, needs.toArray(new String[0]), REQUEST_DISC_ACCESS);
        } else {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
            // onDestroy sets "closed" to true, so the rescan here runs only while that flag is
            // still false.
            Boolean closed = prefs.getBoolean("closed", false);

            if (!closed)
                rescanDbs();

            final Intent intent = getIntent();
            String action = intent.getAction();
            final String type = intent.getType();

            // A launch by ACTION_SEND that carries a MIME type is replayed through onNewIntent
            // after 250 ms. onNewIntent opens the CSV import dialog only when the type is
            // text/comma-separated-values.
            if (action.equals(Intent.ACTION_SEND) && type != null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onNewIntent(intent);
                    }
                }, 250);
            }
        }
    }

    @Override
    protected void onStart() {
        // Qlassified is started and given its preferences-backed storage, named by
        // R.string.storage_name, on every start. This happens before openDataView reads any stored
        // password.
        super.onStart();
        Qlassified.Service.start(this);
        Qlassified.Service.setStorageService(new QlassifiedSharedPreferencesService(this, getResources().getString(R.string.storage_name)));

        // A pending skip consumes itself here, leaving the grids as onActivityResult left them.
        if (!mShouldReload) {
            mShouldReload = true;
            return;
        }

        List<String> needs = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            needs.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            needs.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without both permissions the request is repeated. With them, the storage folder is
        // recorded and the grids are reloaded from preferences.
        if (!needs.isEmpty()) {
            ActivityCompat.requestPermissions(this, needs.toArray(new String[0]), REQUEST_DISC_ACCESS);
        } else {
            initStorageFolders();
            loadDBs();
        }
    }

    @Override
    protected void onDestroy() {
        // Marks the app as closed, which makes onCreate and onRequestPermissionsResult skip
        // rescanDbs from then on. commit writes synchronously, before the activity goes away.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("closed", true);
        editor.commit();

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only ACTION_SEND with type text/comma-separated-values is handled; any other intent
        // returns here.
        String action = intent.getAction();
        String type = intent.getType();

        if (action == null || !action.equals(Intent.ACTION_SEND))
            return;
        if (type == null || !type.equals("text/comma-separated-values"))
            return;

        // Without ClipData, the intent's data Uri is used. With ClipData, the loop keeps
        // overwriting data, so only the last item's Uri is imported.
        Uri data = null;
        ClipData clipData = intent.getClipData();
        if (clipData == null) {
            ClipData.Item item = new ClipData.Item(intent.getData());
            data = item.getUri();
        } else {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                data = item.getUri();
            }
        }

        showCSVImport(data);
    }
    // endregion

    // region Grid Callback Method

    public void gridItemClick(long itemId, int actionLevel, int position, View parent, int id) {
        // Routes a tile action by its arguments. itemId -1 (the placeholder tile) starts
        // NewDataActivity. actionLevel 1 shows the delete popup anchored on parent. Any other call
        // is select-or-open on the grid named by id: a null parent on the already checked position
        // opens the database, while any other call only moves the check there. For example,
        // selecting position 2 checks it, and a key press then calling with position 2 and a null
        // parent opens it.
        if (itemId == -1) {
            Intent intent = new Intent(this, NewDataActivity.class);
            startActivityForResult(intent, NEW_DATA_ACTIVITY);
        } else if (actionLevel == 1) {
            final PopupMenu popup = new PopupMenu(this, parent);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_delete: {
                            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                            alertDialog.setTitle("WARNING");
                            GridItem toDelete;
                            // The tile named in the prompt is looked up by itemId in the adapter
                            // of the grid that raised the menu.
                            if (id == R.id.gridViewDb)
                                toDelete = mGridAdapter.getItem(mGridAdapter.getItemPosition(itemId));
                            else
                                toDelete = mGridAdapterPin.getItem(mGridAdapterPin.getItemPosition(itemId));
                            alertDialog.setMessage("ARE YOU SURE YOU WANT TO DELETE " + toDelete.getTitle() + "?\nALL DATA WILL BE LOST!");

                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // deleteDatabase acts on the adapter's checked
                                            // position, so the tile must still be checked when OK
                                            // is pressed.
                                            if (id == R.id.gridViewDb)
                                                deleteDatabase(mGridAdapter);
                                            else
                                                deleteDatabase(mGridAdapterPin);
                                        }
                                    });

                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            // The button colours are set in onShow because AlertDialog creates its
                            // buttons only when it is shown.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                }
                            });

                            alertDialog.show();
                            return true;
                        }
                    }
                    return true;
                }
            });

            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.main_submenu, popup.getMenu());
            popup.show();
        } else {
            // The other grid's check is cleared first, which keeps at most one tile checked across
            // both grids.
            if (id == R.id.gridViewDb) {
                GridItemAdapter adapter = mGridAdapter;
                GridItemAdapter otherAdapter = mGridAdapterPin;

                if (otherAdapter.getSelectedPosition() != -1) {
                    otherAdapter.setCheckedPosition(-1);
                    otherAdapter.notifyDataSetChanged();
                }

                if (position == adapter.getSelectedPosition() && parent == null) {
                    GridItem item = adapter.getItem(adapter.getSelectedPosition());
                    openDataView(item);
                } else {
                    adapter.setCheckedPosition(position);
                    adapter.notifyDataSetChanged();
                }
            } else {
                GridItemAdapter adapter = mGridAdapterPin;
                GridItemAdapter otherAdapter = mGridAdapter;

                if (otherAdapter.getSelectedPosition() != -1) {
                    otherAdapter.setCheckedPosition(-1);
                    otherAdapter.notifyDataSetChanged();
                }

                if (position == adapter.getSelectedPosition() && parent == null) {
                    GridItem item = adapter.getItem(adapter.getSelectedPosition());
                    openDataView(item);
                } else {
                    adapter.setCheckedPosition(position);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // endregion

    // region Private Methods

    private void initStorageFolders() {
        // getExternalFilesDirs lists the app's external folders with the primary one first. When a
        // second one exists it is preferred. The chosen folder is created if missing, and its
        // absolute path is stored under "file" in the "Data" preferences.
        File[] folders = ContextCompat.getExternalFilesDirs(this, null);
        String path = "";

        if (folders.length >= 2)
            path = folders[1].getAbsolutePath();
        else
            path = folders[0].getAbsolutePath();

        File f = new File(path);
        if (!f.exists())
            f.mkdirs();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("file", f.getAbsolutePath());
        editor.commit();
    }

    /**
     * Rebuilds both grids from the "dbs" JSON. An empty value yields a single placeholder tile
     * with id -1, which gridItemClick treats as the new-database tile. Otherwise each stored
     * GridItem is copied into the pinned or recent adapter according to its pin flag. Malformed
     * JSON is swallowed: both grids stay empty, but the recent label is still shown as in the
     * non-empty case.
     */
    private void loadDBs() {
        mGridAdapter.clear();
        mGridAdapterPin.clear();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
        String dbs = prefs.getString("dbs", "");

        String data = prefs.getString("dbs", "");
        if (data.isEmpty()) {
            GridItem item = new GridItem(-1, "TITLE", "", "#f5a623", new Date(), 0, false, "");
            mGridAdapter.add(item);
            mGridDb.setVisibility(View.VISIBLE);
            mGridPin.setVisibility(View.GONE);
            findViewById(R.id.textViewRecent).setVisibility(View.GONE);
            findViewById(R.id.textViewPinned).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textViewRecent).setVisibility(View.VISIBLE);
            TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>() {};
            List<GridItem> items = null;
            try {
                items = new Gson().fromJson(prefs.getString("dbs", null), token.getType());
            } catch (JsonSyntaxException e) { }

            if (items != null) {
                for (GridItem gItem : items) {
                    // Stored times are shown as they are: the tile's date format is local already,
                    // and the grid copies are written back to "dbs".
                    GridItem item = new GridItem(gItem.getId(), gItem.getTitle(), gItem.getCover(), gItem.getCategory(), gItem.getModifiedDT(), gItem.getRecordNo(), gItem.getIsPinned(), gItem.getDbName());
                    if (item.getIsPinned())
                        mGridAdapterPin.add(item);
                    else
                        mGridAdapter.add(item);
                }
            }

            if (mGridAdapterPin.getCount() > 0) {
                findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);
                mGridPin.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.textViewPinned).setVisibility(View.GONE);
                mGridPin.setVisibility(View.GONE);
            }

            // Grid heights depend on the item counts, so they are set only after both adapters are
            // filled.
            checkSetGridHeights();

            (findViewById(R.id.scrollViewMain)).scrollTo(0,0);
            // After 350 ms, the first pinned tile is checked if one exists, otherwise the first
            // recent tile. The other grid's check is cleared in either case.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mGridAdapterPin.getCount() > 0) {
                        mGridAdapterPin.setCheckedPosition(0);
                        mGridAdapter.setCheckedPosition(-1);
                    } else if (mGridAdapter.getCount() > 0) {
                        mGridAdapter.setCheckedPosition(0);
                        mGridAdapterPin.setCheckedPosition(-1);
                    }

                    mGridAdapterPin.notifyDataSetChanged();
                    mGridAdapter.notifyDataSetChanged();
                }
            }, 350);
        }
    }

    /**
     * Deletes the checked tile's database completely: its media files and their thumbnails, its
     * cover image, the .db file, the tile, and its entry in "dbs". Media paths are read through an
     * open helper, and the helper is closed before the file is removed.
     */
    private void deleteDatabase(GridItemAdapter adapter) {
        GridItem item = adapter.getItem(adapter.getSelectedPosition());

        // 1. Delete all media from file system
        DBHelper helper = new DBHelper(item.getDbName(), this);
        DBHelperFunction helperFunction = new DBHelperFunction(helper.getWritableDatabase());
        // media_type is read as text and parsed, so it can be compared with the FunctionHelper
        // media type constants.
        Cursor cursor = helperFunction.rawQuery("SELECT media_path, media_type FROM media");
        while (cursor.moveToNext()) {
            File f = new File(cursor.getString(0));
            if (f.exists())
                f.delete();

            // Images and videos also have a thumbnail file, whose path comes from
            // FunctionHelper.getThumbPath.
            if (Integer.parseInt(cursor.getString(1)) == FunctionHelper.MEDIA_TYPE_IMAGE || Integer.parseInt(cursor.getString(1)) == FunctionHelper.MEDIA_TYPE_VIDEO) {
                f = new File(FunctionHelper.getThumbPath(cursor.getString(0), cursor.getString(1)));
                if (f.exists())
                    f.delete();
            }
        }
        cursor.close();

        // 2. Delete the .db file
        File db = new File(helper.getDataBasePath());
        helper.close();

        File cover = new File(item.getCover());
        if (cover.exists())
            cover.delete();

        db.delete();

        // 3. If this is the only db, create an "Add New" item
        adapter.remove(item);
        // After the removal, the first remaining tile of the same adapter is checked. When both
        // grids end up empty, the placeholder tile returns, as in loadDBs.
        if (adapter.getCount() > 0) {
            adapter.setCheckedPosition(0);
        } else {
            if (mGridAdapter.getCount() == 0 && mGridAdapterPin.getCount() == 0) {
                findViewById(R.id.textViewRecent).setVisibility(View.GONE);
                findViewById(R.id.textViewPinned).setVisibility(View.GONE);
                mGridPin.setVisibility(View.GONE);

                GridItem temp = new GridItem(-1, "TITLE", "", "#f5a623", new Date(), 0, false, "");
                mGridAdapter.add(temp);
                mGridPin.setVisibility(View.GONE);
            }
        }

        adapter.notifyDataSetChanged();

        // 4. If pinned is empty, hide label and grid
        if (mGridAdapterPin.getCount() > 0) {
            findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);
            mGridPin.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.textViewPinned).setVisibility(View.GONE);
            mGridPin.setVisibility(View.GONE);
        }

        checkSetGridHeights();


        // 5. Delete from prefs
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
        TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>(){};
        // The stored entry with the same id as the deleted tile is removed. An empty list removes
        // the key entirely, so the next loadDBs shows the placeholder.
        List<GridItem> items = new Gson().fromJson(prefs.getString("dbs", null), token.getType());

        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                index = i;
                break;
            }
        }

        if (index != -1)
            items.remove(index);

        SharedPreferences.Editor editor = prefs.edit();
        if (items.isEmpty())
            editor.remove("dbs");
        else
            editor.putString("dbs", new Gson().toJson(items));
        editor.apply();
    }

    /**
     * Configures the shared toolbar for this screen. The menu, search and pin buttons are shown,
     * Edit Database and New Database are added, and the move, view and add buttons are hidden.
     * Every button is made non-focusable, so key navigation stays on the grids and their key
     * handlers. onActivityResult calls this again, and each call installs fresh listeners.
     */
    private void setupToolbar() {
        final ImageButton butBack = findViewById(R.id.buttonMenu);
        butBack.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.launcher, this));
        final ImageButton butSearch = findViewById(R.id.buttonSearch);
        final ImageButton butDelete = findViewById(R.id.buttonDelete);
        butDelete.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.pin, this));

        final ImageButton butUp = findViewById(R.id.buttonMoveUp);
        final ImageButton butDown = findViewById(R.id.buttonMoveDown);
        final ImageButton butView = findViewById(R.id.buttonChangeView);
        final Button butEdit = findViewById(R.id.buttonEdit);
        final Button butSave = findViewById(R.id.buttonSave);
        final Button butAdd = findViewById(R.id.buttonAdd);

        butBack.setFocusable(false);
        butBack.setFocusableInTouchMode(false);
        butSearch.setFocusable(false);
        butSearch.setFocusableInTouchMode(false);
        butDelete.setFocusable(false);
        butDelete.setFocusableInTouchMode(false);
        butUp.setFocusable(false);
        butUp.setFocusableInTouchMode(false);
        butDown.setFocusable(false);
        butDown.setFocusableInTouchMode(false);
        butView.setFocusable(false);
        butView.setFocusableInTouchMode(false);
        butEdit.setFocusable(false);
        butEdit.setFocusableInTouchMode(false);
        butSave.setFocusable(false);
        butSave.setFocusableInTouchMode(false);
        butAdd.setFocusable(false);
        butAdd.setFocusableInTouchMode(false);

        butBack.setVisibility(View.VISIBLE);
        butSearch.setVisibility(View.VISIBLE);
        butDelete.setVisibility(View.VISIBLE);
        butUp.setVisibility(View.GONE);
        butDown.setVisibility(View.GONE);
        butView.setVisibility(View.GONE);
        butEdit.setVisibility(View.GONE);
        butSave.setVisibility(View.GONE);
        butAdd.setVisibility(View.GONE);

        // Edit and Save are hidden above and shown again here. The final state is Edit and Save
        // visible and Add hidden.
        butEdit.setVisibility(View.VISIBLE);
        butSave.setVisibility(View.VISIBLE);
        butAdd.setVisibility(View.GONE);

        butEdit.setText("Edit Database");
        butSave.setText("New Database");
        butAdd.setText("New Database");

        butEdit.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.edit, this), null, null, null);
        butSave.setCompoundDrawables(FunctionHelper.fitButtonIcon(R.attr.ic_action_new_note, this), null, null, null);

        butSave.setOnClickListener(null);
        butSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NewDataActivity.class);
                startActivityForResult(intent, NEW_DATA_ACTIVITY);
            }
        });

        butEdit.setOnClickListener(null);
        butEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit uses the recent grid's checked tile, or the pinned grid's when the recent
                // grid has none. The placeholder, with a negative id, is ignored. The tile is sent
                // to NewDataActivity as Gson JSON in the "db" extra.
                if (mGridAdapter.getSelectedPosition() == -1 && mGridAdapterPin.getSelectedPosition() == -1)
                    return;

                GridItemAdapter adapter = mGridAdapter;
                if (mGridAdapter.getSelectedPosition() == -1)
                    adapter = mGridAdapterPin;

                final GridItem item = adapter.getItem(adapter.getSelectedPosition());
                if (item.getId() < 0)
                    return;

                Intent intent = new Intent(MainActivity.this, NewDataActivity.class);
                intent.putExtra("db", new Gson().toJson(item));
                startActivityForResult(intent, NEW_DATA_ACTIVITY);
            }
        });

        // The button with the pin icon toggles the checked tile's pinned flag, moves the tile to
        // the other grid and checks it there. The change is written in three places: the adapters,
        // the matching "dbs" entry found by id, and, 100 ms later, the data_pin column of the
        // database's own data row through DBHelperFunction.update.
        butDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGridAdapter.getSelectedPosition() == -1 && mGridAdapterPin.getSelectedPosition() == -1)
                    return;

                GridItemAdapter adapter = mGridAdapter;
                if (mGridAdapter.getSelectedPosition() == -1)
                    adapter = mGridAdapterPin;

                final GridItem item = adapter.getItem(adapter.getSelectedPosition());
                if (item.getId() < 0)
                    return;

                item.setPinned(!item.getIsPinned());
                ScrollView scrollView = findViewById(R.id.scrollViewMain);

                adapter.remove(item);

                if (adapter == mGridAdapter) {
                    mGridAdapterPin.add(item);
                    mGridAdapterPin.setCheckedPosition(mGridAdapterPin.getItemPosition(item.getId()));
                    mGridAdapter.setCheckedPosition(-1);

                    // The target grid is scrolled to the top of the scroll view unless
                    // FunctionHelper.isViewOnTop already reports it within 200.
                    if (!FunctionHelper.isViewOnTop(mGridPin, scrollView, 200, MainActivity.this))
                        scrollView.scrollTo(0, mGridPin.getTop());
                } else {
                    mGridAdapter.add(item);
                    mGridAdapter.setCheckedPosition(mGridAdapter.getItemPosition(item.getId()));
                    mGridAdapterPin.setCheckedPosition(-1);

                    if (!FunctionHelper.isViewOnTop(mGridDb, scrollView, 200, MainActivity.this))
                        scrollView.scrollTo(0, mGridDb.getTop());
                }

                checkSetGridHeights();

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
                TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>(){};
                List<GridItem> items = new Gson().fromJson(prefs.getString("dbs", null), token.getType());
                if (items != null) {
                    GridItem gItem;

                    // idx always equals i, so the matching entry is replaced in place by the
                    // toggled tile.
                    int idx = 0;
                    for (int i = 0; i < items.size(); i++) {
                        gItem = items.get(i);
                        if (gItem.getId() == item.getId()) {
                            items.set(idx, item);
                            break;
                        }
                        idx++;
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("dbs", new Gson().toJson(items));
                    editor.apply();
                }

                if (mGridAdapterPin.getCount() > 0) {
                    findViewById(R.id.textViewPinned).setVisibility(View.VISIBLE);
                    mGridPin.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textViewPinned).setVisibility(View.GONE);
                    mGridPin.setVisibility(View.GONE);
                }

                mGridAdapter.notifyDataSetChanged();
                mGridAdapterPin.notifyDataSetChanged();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DBHelper dbHelper;

                        dbHelper = new DBHelper(item.getDbName(), MainActivity.this);
                        DBHelperFunction dbHelperFunction = new DBHelperFunction(dbHelper.getWritableDatabase());

                        ContentValues data = new ContentValues();
                        data.put("data_pin", item.getIsPinned());
                        dbHelperFunction.update("data", item.getId(), data);
                    }
                }, 100);
            }
        });

        // Main menu with four actions: an About dialog, CSV import through the system chooser,
        // quit, and a confirmed rescan of all databases.
        butBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final PopupMenu popup = new PopupMenu(MainActivity.this, butBack);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_about:
                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("");
                                builder.setMessage("Data (v0.775)\nCopyright Sample Devices 2018")
                                        .setCancelable(false)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                android.app.AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            case R.id.action_import:
                                // ACTION_GET_CONTENT is filtered to the CSV MIME type. The chosen
                                // Uri returns to onActivityResult under FILE_PICKER_ACTIVITY.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("text/comma-separated-values");
                                intent = Intent.createChooser(intent, "Choose file to import");
                                startActivityForResult(intent, FILE_PICKER_ACTIVITY);
                                break;
                            case R.id.action_quit:
                                finish();
                                break;
                            case R.id.action_rescan:
                                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                                alertDialog.setTitle("CONFIRM");
                                alertDialog.setMessage("RESCAN ALL AVAILABLE DATABASES?");

                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                rescanDbs();
                                            }
                                        });

                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });

                                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                                    }
                                });

                                alertDialog.show();
                                break;
                        }

                        return true;
                    }
                });

                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.main_menu, popup.getMenu());
                popup.show();
            }
        });

        final EditText ets = findViewById(R.id.editTextSearch);
        ets.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit posts the filter 50 ms later. Earlier posts are not removed, so a
                // quick burst of typing can run the filter several times, each time with the
                // latest text.
                mSearchHandler.postDelayed(mSearchRunnable, 50);
            }
        });

        butSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the search field. Opening clears the field and scales it in horizontally
                // from its left edge over 300 ms. Closing drops pending filter runs, scales the
                // field out and clears it. Clearing goes through the text watcher, which reruns
                // the filter with empty text and so shows every tile again.
                butSearch.setSelected(!butSearch.isSelected());
                if (ets.getVisibility() == View.GONE) {
                    AnimationSet set = new AnimationSet(true);
                    set.setFillAfter(true);
                    set.setDuration(300);
                    Animation animation;

                    animation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    set.addAnimation(animation);

                    set.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            ets.setText("");
                            ets.setVisibility(View.VISIBLE);

                            ets.setHint("Enter keyword");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Display display = getWindowManager().getDefaultDisplay();
                            Rect size = new Rect();
                            display.getRectSize(size);

                            // value approximates 40 dp using the horizontal dpi. The field gets
                            // the screen width minus ten such units and the Add button's width.
                            // For example, with xdpi 320, value is 80, so 800 px plus the button's
                            // width is reserved.
                            int value = Math.round(getResources().getDisplayMetrics().xdpi / 160 * 40);

                            ets.getLayoutParams().width = size.width() - value * 10 - ((Button) findViewById(R.id.buttonAdd)).getWidth();
                            ets.requestFocus();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    ets.startAnimation(set);
                } else {
                    mSearchHandler.removeCallbacks(mSearchRunnable);

                    AnimationSet set = new AnimationSet(true);
                    set.setFillAfter(true);
                    set.setDuration(300);
                    Animation animation;

                    animation = new ScaleAnimation(1, 0, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    set.addAnimation(animation);

                    set.setAnimationListener(new Animation.AnimationListener() {


                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ets.setText("");
                            ets.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    ets.startAnimation(set);
                }
            }
        });
    }

    /**
     * Handles two kinds of result. A NEW_DATA_ACTIVITY result may carry a GridItem as JSON in
     * "db". With "exist" true, it replaces the stored entry with the same id and updates the
     * matching tile's title, date, cover and record count. Otherwise it is appended to the list
     * and to the recent grid and checked there. "openDb" then opens it. A file-chooser result
     * sends the picked Uri to the CSV import dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == NEW_DATA_ACTIVITY) {
            // Makes the next onStart skip its reload, so the changes made below are kept.
            mShouldReload = false;
            setupToolbar();
            if (data == null)
                return;

            if (data != null && data.hasExtra("db")) {
                Log.d("DataD", "WRITE TO PREFS ");

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
                TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>(){};
                List<GridItem> items = new Gson().fromJson(prefs.getString("dbs", null), token.getType());
                // No stored list means the grid still holds only the placeholder tile, which is
                // cleared before the first real tile is added.
                if (items == null) {
                    items = new ArrayList<>();
                    mGridAdapter.clear();
                }

                // An edited tile is looked for in the grid that matches its returned pin flag.
                GridItemAdapter adapter = mGridAdapter;
                TypeToken<GridItem> itemToken = new TypeToken<GridItem>(){};
                GridItem gItem = new Gson().fromJson(data.getStringExtra("db"), itemToken.getType());
                if (gItem.getIsPinned())
                    adapter = mGridAdapterPin;

                if (data.getBooleanExtra("exist", false)) {
                    int idx = 0;
                    for (int i = 0; i < items.size(); i++) {
                        GridItem item = items.get(i);
                        if (item.getId() == gItem.getId()) {
                            items.set(idx, gItem);
                            break;
                        }
                        idx++;
                    }

                    for (int i = 0; i < adapter.getCount(); i++) {
                        GridItem item = adapter.getItem(i);
                        if (item.getId() == gItem.getId()) {
                            item.setTitle(gItem.getTitle());
                            item.setModified(gItem.getModifiedDT());
                            item.setCover(gItem.getCover());
                            item.setRecordNo(gItem.getRecordNo());
                            break;
                        }
                    }

                    if (adapter == mGridAdapter) {
                        mGridAdapterPin.setCheckedPosition(-1);
                        mGridAdapterPin.notifyDataSetChanged();
                    } else {
                        mGridAdapter.setCheckedPosition(-1);
                        mGridAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A new database is always added to the recent grid, whatever its pin flag.
                    items.add(gItem);

                    mGridAdapter.add(gItem);
                    mGridAdapter.setCheckedPosition(mGridAdapter.getItemPosition(gItem.getId()));
                    mGridAdapterPin.setCheckedPosition(-1);
                    mGridAdapterPin.notifyDataSetChanged();
                }

                findViewById(R.id.textViewRecent).setVisibility(View.VISIBLE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("dbs", new Gson().toJson(items));
                editor.apply();

                adapter.notifyDataSetChanged();

                GridView grid = mGridDb;
                if (adapter == mGridAdapterPin)
                    grid = mGridPin;

                ScrollView scrollView = findViewById(R.id.scrollViewMain);
                if (!FunctionHelper.isViewOnTop(grid, scrollView, 200, this))
                    scrollView.scrollTo(0, grid.getTop());

                checkSetGridHeights();

                if (data.getBooleanExtra("openDb", false))
                    openDataView(gItem);
            }
        } else if (resultCode == RESULT_OK && requestCode == FILE_PICKER_ACTIVITY) {
            // As in onNewIntent, the last ClipData item wins.
            Uri uri = null;
            ClipData clipData = data.getClipData();
            if (clipData == null) {
                ClipData.Item item = new ClipData.Item(data.getData());
                uri = item.getUri();
            } else {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item clipItem = clipData.getItemAt(i);
                    uri = clipItem.getUri();
                }
            }

            showCSVImport(uri);
        }
    }

    /**
     * A database counts as protected when Qlassified holds a non-empty string under its dbName.
     * For a protected database, a password dialog built from the shared password layout is shown
     * with only its first field visible, and the typed text must equal the stored string exactly.
     * In every case, DataActivity then starts with the tile as Gson JSON in "db", under
     * NEW_DATA_ACTIVITY, so its result reaches onActivityResult.
     */
    private void openDataView(final GridItem gItem) {
        boolean isProtected = false;
        if (Qlassified.Service.getString(gItem.getDbName()) == null || Qlassified.Service.getString(gItem.getDbName()).isEmpty())
            isProtected = false;
        else
            isProtected = true;

        if (isProtected) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.password, null);
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(layout);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            Display display = getWindowManager().getDefaultDisplay();
            Rect size = new Rect();
            display.getRectSize(size);

            final Button butCancel = dialog.findViewById(R.id.buttonCancel);
            butCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();
                }
            });

            final Button butSave = dialog.findViewById(R.id.buttonSave);
            butSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    String storedPass = Qlassified.Service.getString(gItem.getDbName());
                    if (storedPass == null)
                        return;

                    TextInputEditText editText = dialog.findViewById(R.id.textPass1);
                    String pass = ((TextInputEditText) dialog.findViewById(R.id.textPass1)).getText().toString();
                    if (!pass.equals(storedPass)) {
                        Snackbar.make(v, "Invalid password!", Snackbar.LENGTH_SHORT).setAction("Error", null).show();
                        editText.requestFocus();
                        return;
                    }

                    dialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, DataActivity.class);
                    intent.putExtra("db", new Gson().toJson(gItem));
                    startActivityForResult(intent, NEW_DATA_ACTIVITY);
                }
            });

            // The dialog takes 80% of the screen width and 60% of its height, measured when the
            // dialog opens.
            dialog.getWindow().setLayout((int) (size.width() * 0.8), (int) (size.height() * 0.6));
            ((TextView) dialog.findViewById(R.id.textViewTitle)).setText("Enter Password");
            ((TextView) dialog.findViewById(R.id.textViewSubTitle)).setText("This database is password protected, please enter password to access it.");

            dialog.findViewById(R.id.widgetPass2).setVisibility(View.GONE);
            dialog.findViewById(R.id.textPass2).setVisibility(View.GONE);
            dialog.findViewById(R.id.widgetPass3).setVisibility(View.GONE);
            dialog.findViewById(R.id.textPass3).setVisibility(View.GONE);

            ((TextInputEditText) dialog.findViewById(R.id.textPass1)).setHint("Enter Password");

            dialog.show();
            // Releasing key code 66 anywhere in the dialog presses Save. Returning false lets the
            // dialog handle the key as well.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (event.getKeyCode() == 66) {
                            butSave.performClick();
                        }
                    }
                    return false;
                }
            });
        } else {
            Intent intent = new Intent(MainActivity.this, DataActivity.class);
            intent.putExtra("db", new Gson().toJson(gItem));
            startActivityForResult(intent, NEW_DATA_ACTIVITY);
        }
    }

    /**
     * While Ctrl is held, key code 33 opens the checked recent tile in NewDataActivity for
     * editing, and key code 42 starts a new database. Both codes are consumed even without Ctrl.
     * Only the recent grid's check is consulted for editing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 33: {
                if (event.isCtrlPressed()) {
                    if (mGridAdapter.getSelectedPosition() == -1)
                        return false;
                    GridItem item = mGridAdapter.getItem(mGridAdapter.getSelectedPosition());

                    Intent intent = new Intent(MainActivity.this, NewDataActivity.class);
                    intent.putExtra("db", new Gson().toJson(item));
                    startActivityForResult(intent, NEW_DATA_ACTIVITY);
                }
                return true;
            }
            case 42: {
                if (event.isCtrlPressed()) {
                    Intent intent = new Intent(MainActivity.this, NewDataActivity.class);
                    startActivityForResult(intent, NEW_DATA_ACTIVITY);
                }

                return true;
            }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and a denial closes the activity. On a grant,
        // this does the work onCreate skipped: a rescan while "closed" is false, a replay of a
        // shared intent after 500 ms, then recording the storage folder and loading the grids.
        if (requestCode == REQUEST_DISC_ACCESS) {
            if (grantResults.length <= 0)
                return;

            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "You need to grant permissions to use this app.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                final Intent intent = getIntent();
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
                Boolean closed = prefs.getBoolean("closed", false);

                if (!closed)
                    rescanDbs();

                String action = intent.getAction();
                final String type = intent.getType();

                if (action.equals(Intent.ACTION_SEND) && type != null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onNewIntent(intent);
                        }
                    }, 500);
                }

                initStorageFolders();
                loadDBs();
            }
        }
    }

    private void checkSetGridHeights() {
        // Check and set height for mGridPin
        int dbSize = 400;
        // The pinned grid is 200 dp tall for up to three tiles and 400 dp for more. The recent
        // grid is 300 dp for up to three tiles and 400 dp for more. For example, 4 pinned and 2
        // recent tiles give 400 dp and 300 dp. The initial 400 in dbSize is always overwritten
        // below.
        int pinnedSize = 200;

        if (mGridAdapterPin.getCount() > 3)
            pinnedSize = 400;

        ViewGroup.LayoutParams layoutParams = mGridPin.getLayoutParams();
        layoutParams.height = FunctionHelper.dpToPx(pinnedSize, this);

        mGridPin.setLayoutParams(layoutParams);

        // Check and set height for mGridDb
        if (mGridAdapter.getCount() > 3)
            dbSize = 400;
        else
            dbSize = 300;

        layoutParams = mGridDb.getLayoutParams();
        layoutParams.height = FunctionHelper.dpToPx(dbSize, this);

        mGridDb.setLayoutParams(layoutParams);
    }

    /**
     * Runs when the import progress dialog is cancelled by Back or by a touch outside it. It asks
     * for confirmation. YES cancels the task with interruption and dismisses the progress dialog.
     * NO shows the progress dialog again, because cancelling it had already closed it.
     */
    DialogInterface.OnCancelListener importCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface _dialog) {
            final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle("CANCEL IMPORT");
            alertDialog.setMessage("ARE YOUR SURE YOU WANT TO CANCEL DATA IMPORT?");

            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mAsyncTask != null) {
                                mAsyncTask.cancel(true);
                            }
                            pd.dismiss();
                            alertDialog.dismiss();
                        }
                    });

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            pd.show();
                            alertDialog.dismiss();
                        }
                    });

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorListSel, getTheme()));
                }
            });

            alertDialog.show();
        }
    };

    /**
     * Rebuilds the "dbs" list from the .db files in the app's databases folder, then reloads the
     * grids. The old list is removed and committed first, so a folder with no usable file leaves
     * no entry and loadDBs shows the placeholder. For each file, title, cover, creation date and
     * pin flag come from the first row of its data table, the record count comes from the label
     * table, and the category is left empty.
     */
    private void rescanDbs() {
        Log.d("DataD", "RESCAN");
        String directoryPath;

        if (Build.VERSION.SDK_INT >= 4.2) {
            directoryPath = getApplicationInfo().dataDir + "/databases/";
        } else {
            directoryPath = "/data/data/" + getPackageName() + "/databases/";
        }
        File f = new File(directoryPath);

        // Only names ending in ".db", in any letter case, are scanned. listFiles returns null when
        // the folder does not exist, and the null check below then skips the scan.
        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".db");
            }
        });
        TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>(){};

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("dbs");
        editor.commit();

        if (files != null) {
            List<GridItem> items = new ArrayList<>();
            GridItem item;
            DBHelper dbHelper;

            for (File dbFile : files) {
                dbHelper = new DBHelper(dbFile.getName(), this);
                DBHelperFunction dbHelperFunction = new DBHelperFunction(dbHelper.getReadableDatabase());

                Cursor cursor = dbHelperFunction.rawQuery("SELECT * FROM data");
                long id = 0;
                item = null;
                String updateSql = "";

                if (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("data_id"));
                    String fileName = dbFile.getName();
                    // The id is the part of the file name between the last "_" and ".db"
                    String fileId = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf(".db"));

                    // When the row's data_id differs from the id in the file name, the row is
                    // rewritten to match the name. For example, books_42.db whose row holds 7 gets
                    // "UPDATE data SET data_id=42 WHERE data_id=7". The update runs only after the
                    // read cursor is closed.
                    if (id != Long.valueOf(fileId)) {
                        updateSql = "UPDATE data SET data_id=" + fileId + " WHERE data_id=" + String.valueOf(id);
                        id = Long.valueOf(fileId);
                    }

                    // data_created holds epoch milliseconds stored as text. Any data_pin value
                    // above 0 means pinned.
                    item = new GridItem(id, cursor.getString(cursor.getColumnIndex("data_name")), cursor.getString(cursor.getColumnIndex("data_cover")), "", new Date(Long.valueOf(cursor.getString(cursor.getColumnIndex("data_created")))), 0, cursor.getInt(cursor.getColumnIndex("data_pin")) > 0, dbFile.getName());

                    Cursor countCursor = dbHelperFunction.rawQuery("SELECT COUNT(*) AS cnt FROM label");
                    if (countCursor != null) {
                        if (countCursor.moveToNext()) {
                            item.setRecordNo(countCursor.getLong(countCursor.getColumnIndex("cnt")));
                        }

                        countCursor.close();
                    }
                }

                cursor.close();

                if (!updateSql.isEmpty()) {
                    dbHelperFunction.execSql(updateSql);
                }

                dbHelper.close();

                if (item != null)
                    items.add(item);
            }

            // The editor was already committed with "dbs" removed, so an empty list leaves the key
            // absent.
            if (!items.isEmpty()) {
                editor.putString("dbs", new Gson().toJson(items));
                editor.apply();
            }
        }

        loadDBs();
    }

    @Override
    public void arrowPickerCallback(ArrowPicker ap, int status, String title) {
        // Finds the CSV column whose ArrowPicker reported and sets its type to the picked status.
        // It does nothing unless the import dialog is open, which is when mGridDb's tag holds the
        // CSVListAdapter.
        if (mGridDb.getTag() == null)
            return;

        CSVListAdapter adapter = (CSVListAdapter)mGridDb.getTag();
        if (adapter == null)
            return;

        for (int i = 0; i < adapter.getCount(); i++) {
            CSVItem item = adapter.getItem(i);
            if (item.getAp() == ap) {
                item.setType(status);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    // endregion

    // region CSV Import

    public void dateFormatButtonPressed(final int id) {
        // Opens the date settings dialog for CSV column id. The user either enters a
        // SimpleDateFormat pattern, tested against the column's sample value, or ticks the
        // checkbox to read the value as epoch milliseconds. A time-zone offset picker adds a fixed
        // shift. Import stores the choice on the CSVItem, where importCSV keeps it between preview
        // rows and ImportCSV applies it.
        if (mGridDb.getTag() == null)
            return;

        final CSVListAdapter adapter = (CSVListAdapter)mGridDb.getTag();
        if (adapter == null)
            return;

        final CSVItem item = adapter.getItem(id);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.date_time_format_dialog, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final CheckBox cb = dialog.findViewById(R.id.checkBoxDateTimeInMili);
        final TextView tvRes = dialog.findViewById(R.id.textViewDateTimeResult);
        final TextView tv = dialog.findViewById(R.id.textViewDateTimeSample);
        tv.setText(item.getMetaData());
        final EditText et = dialog.findViewById(R.id.editTextDateTimeFormat);
        // "miliseconds" is the marker format for epoch-millisecond columns. It is not put into the
        // pattern field.
        if (!item.getFormat().equals("miliseconds"))
            et.setText(item.getFormat());


        // Collects each distinct raw UTC offset, in minutes, across all time-zone ids, then sorts
        // them ascending. getRawOffset excludes daylight saving, so only standard offsets appear.
        ArrayList<String> timeZoneList = new ArrayList<>();
        List<Integer> timeZoneOffsetList = new ArrayList<>();
        String[] tzList = TimeZone.getAvailableIDs();
        int offset;
        for (String tz : tzList) {
            offset = TimeZone.getTimeZone(tz).getRawOffset() / 1000 / 60; // in MINUTES
            if (!timeZoneOffsetList.contains(offset)) {
                timeZoneOffsetList.add(offset);
            }
        }

        Collections.sort(timeZoneOffsetList);
        String stamp;
        int zeroIdx = 0;
        // The stored offset is in milliseconds and is turned into minutes to find its picker
        // entry; for example, 19800000 ms becomes 330 minutes. With no match, the picker starts at
        // index 0, which holds the most negative offset.
        int tzOffset = item.getTZOffset();
        if (tzOffset != 0)
            tzOffset = (tzOffset / 60) / 1000;

        for (int i = 0; i < timeZoneOffsetList.size(); i++) {
            Integer curOffset = timeZoneOffsetList.get(i);
            if (curOffset == tzOffset)
                zeroIdx = i;

            // Offsets under an hour are labelled in minutes only: 0 becomes "0" and -30 becomes
            // "-30m". Larger offsets become hours with an optional minute part: 330 becomes "5h
            // 30m" and -330 becomes "-5h 30m". parseMilliseconds reads these labels back.
            if (curOffset < 60 && curOffset > -60) {
                if (curOffset == 0)
                    stamp = "0";
                else
                    stamp = String.valueOf(curOffset) + "m";
                timeZoneList.add(stamp);
            } else {
                stamp = String.valueOf(curOffset / 60) + "h";
                if (curOffset % 60 != 0)
                    stamp += " " + String.valueOf(Math.abs(curOffset % 60)) + "m";

                timeZoneList.add(stamp);
            }
        }
        final ArrowPicker ap = new ArrowPicker(this, timeZoneList, 1);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        ((LinearLayout)dialog.findViewById(R.id.llDateTimeTZ)).addView(ap.getView(), 1);
        ap.select(zeroIdx);

        dialog.findViewById(R.id.buttonDateFormat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test does nothing in milliseconds mode. Otherwise it parses the sample with the
                // pattern, shifts it by the picked offset unless the label is "0", and shows the
                // result in the app's date-time format.
                if (cb.isChecked())
                    return;

                Date test = testDateTimeFormat(tv.getText().toString(), et.getText().toString());
                if (test == null) {
                    tvRes.setText("Incorrect format string.");
                } else {
                    if (!ap.getTitle().equals("0")) {
                        int milliseconds = parseMilliseconds(ap.getTitle());
                        test = new Date(test.getTime() + milliseconds);
                    }
                    tvRes.setText(String.valueOf(DateFormat.format(FunctionHelper.getDateTimeFormat(MainActivity.this), test)));
                }
            }
        });

        dialog.findViewById(R.id.buttonDateTimeClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.buttonDateTimeImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CSVItem item = adapter.getItem(id);

                // In milliseconds mode, Import parses the field text as a long, previews it
                // shifted by the offset and converted with DateTimeHelper.toLocalTime, then marks
                // the column as milliseconds with the format "miliseconds". Text that is not a
                // long keeps the dialog open with an error.
                if (cb.isChecked()) {
                    try {
                        long milliseconds = Long.valueOf(et.getText().toString());

                        if (!ap.getTitle().equals("0")) {
                            milliseconds += parseMilliseconds(ap.getTitle());
                        }

                        Date dateTime = new Date(DateTimeHelper.toLocalTime(milliseconds, TimeZone.getDefault()));
                        tvRes.setText(String.valueOf(DateFormat.format(FunctionHelper.getDateTimeFormat(MainActivity.this), dateTime)));
                        item.setIsMilliseconds(true);
                        item.setFormat("miliseconds");

                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    } catch (NumberFormatException error) {
                        tvRes.setText("Cannot format input as miliseconds.");
                        item.setIsMilliseconds(false);
                    }
                } else {
                    // In pattern mode, Import stores the pattern and, unless the picker shows "0",
                    // the offset in milliseconds. A pattern that fails on the sample keeps the
                    // dialog open.
                    Date test = testDateTimeFormat(tv.getText().toString(), et.getText().toString());
                    if (test == null) {
                        tvRes.setText("Incorrect format string.");
                    } else {
                        dialog.dismiss();

                        item.setFormat(et.getText().toString());

                        if (!ap.getTitle().equals("0")) {
                            item.setTZOffset(parseMilliseconds(ap.getTitle()));
                        }

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Ticking the box previews the field text as epoch milliseconds and sets the column's flag
        // at once, before Import is pressed. Unticking clears the flag.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CSVItem item = adapter.getItem(id);

                if (isChecked) {
                    tvRes.setText("");
                    try {
                        Date dateTime = new Date(DateTimeHelper.toLocalTime(Long.valueOf(et.getText().toString()), TimeZone.getDefault()));
                        tvRes.setText(String.valueOf(DateFormat.format(FunctionHelper.getDateTimeFormat(MainActivity.this), dateTime)));
                        item.setIsMilliseconds(true);
                    } catch (NumberFormatException error) {
                        tvRes.setText("Cannot format input as miliseconds.");
                        item.setIsMilliseconds(false);
                    }
                } else {
                    tvRes.setText("");
                    item.setIsMilliseconds(false);
                }
            }
        });

        // Restoring a ticked state fires the listener above, which immediately previews whatever
        // the field holds.
        if (item.getIsMilliseconds())
            cb.setChecked(true);

        // The dialog takes 80% of the screen width and height captured in onCreate.
        dialog.getWindow().setLayout((int) (mWidth * 0.8), (int) (mHeight * 0.8));
        dialog.show();
    }

    /**
     * Opens the number settings dialog for CSV column id. The text field holds a unit, such as a
     * currency sign or a suffix, and the checkbox marks the column as currency. The currency
     * choice is stored in the CSVItem's milliseconds flag, which ImportCSV reads for Number
     * columns as a "$" filter with two decimals.
     */
    public void numberFormatButtonPressed(final int id) {
        if (mGridDb.getTag() == null)
            return;

        final CSVListAdapter adapter = (CSVListAdapter)mGridDb.getTag();
        if (adapter == null)
            return;

        final CSVItem item = adapter.getItem(id);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.number_format_dialog, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final CheckBox cb = dialog.findViewById(R.id.checkBoxIsCurrency);
        final TextView tv = dialog.findViewById(R.id.textViewNumberSample);
        tv.setText(item.getMetaData());
        final EditText et = dialog.findViewById(R.id.editTextNumberFormat);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Highlights the first occurrence of the typed unit in the sample. Text that is
                // not found leaves the previous highlight in place.
                String str = tv.getText().toString();
                String sp = s.toString();
                if (str.contains(sp)) {
                    Spannable wordToSpan = SpannableString.valueOf(str);
                    wordToSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.colorListSel, getTheme())), str.indexOf(sp), str.indexOf(sp) + sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(wordToSpan);
                }
            }
        });

        if (!item.getFormat().isEmpty())
            et.setText(item.getFormat());

        dialog.findViewById(R.id.buttonNumberClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.buttonNumberImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates the unit against the sample. Currency needs a unit, the unit must
                // occur in the sample, and the sample minus its first unit occurrence, trimmed,
                // must parse as a double. For example, "$ 12.50" with "$" gives "12.50" and
                // inFront true, while "12 kg" with "kg" gives "12" and inFront false. An empty
                // unit is found at index 0, so the whole sample must parse and inFront becomes
                // true.
                String err = "";
                String unit = et.getText().toString();
                String test = tv.getText().toString();
                boolean inFront = false;

                if (cb.isChecked() && unit.isEmpty()) {
                    err = "Unit cannot be empty with currency checked";
                } else if (!unit.isEmpty() && !test.contains(unit)) {
                    err = "Unit text not found";
                } else if (test.contains(unit)) {
                    if (test.trim().indexOf(unit) == 0)
                        inFront = true;
                    else
                        inFront = false;

                    String num = test.substring(0, test.indexOf(unit)) + test.substring(test.indexOf(unit) + unit.length(), test.length());
                    num = num.trim();
                    try {
                        Double.valueOf(num);
                    } catch (NumberFormatException error) {
                        err = "Cannot parse as number";
                    }
                }

                if (!err.isEmpty()) {
                    Snackbar.make(dialog.findViewById(android.R.id.content), err, Snackbar.LENGTH_SHORT).show();
                    return;
                }

                // The item is looked up again so that the adapter's current object is the one
                // changed.
                CSVItem item = adapter.getItem(id);
                item.setIsMilliseconds(cb.isChecked());
                item.setUnitInFront(inFront);
                item.setFormat(unit);

                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        if (item.getIsMilliseconds())
            cb.setChecked(true);

        dialog.getWindow().setLayout((int) (mWidth * 0.8), (int) (mHeight * 0.7));
        dialog.show();
    }

    /**
     * Returns null when the pattern is not valid or the sample does not parse with it. The pattern
     * uses the device's default locale and time zone.
     */
    private Date testDateTimeFormat(String text, String format) {
        Date date = null;

        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.parse(text);
        } catch (ParseException | IllegalArgumentException e) { }

        return date;
    }

    /**
     * Turns an offset label from the picker back into milliseconds. The part before "h" gives the
     * hours, and its sign applies to the whole value. A trailing " 30m" part adds minutes once its
     * leading space and trailing "m" are dropped. For example, "-5h 30m" gives 300 + 30 = 330
     * minutes, negated to -330, times 60000 = -19800000 ms.
     */
    private int parseMilliseconds(String timeText) {
        boolean isNegative = false;
        int result = 0;

        if (timeText.contains("h")) {
            int hours = Integer.parseInt(timeText.substring(0, timeText.indexOf("h")));
            if (hours < 0) {
                isNegative = true;
            }

            hours = Math.abs(hours) * 60;

            String temp = timeText.substring(timeText.indexOf("h") + 1, timeText.length());
            if (!temp.isEmpty()) {
                hours += Integer.parseInt(temp.substring(1, temp.length() - 1));
            }

            result = hours;
        }

        if (isNegative)
            result *= -1;

        return result * 1000 * 60;
    }

    private void showCSVImport(final Uri path) {
        // Opens the CSV import dialog for the Uri and previews its first row. The preview row
        // counter is kept in the Close button's tag. Load Next increments it, while changing the
        // header box, the quote or the separator resets it to 0 and re-previews with fresh type
        // detection. Import checks that every Date column has a format, then hands over to
        // importCSV with -1.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.csv_import, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final ListView listView = dialog.findViewById(R.id.listViewCSV);
        listView.setClickable(false);
        final CSVListAdapter listAdapter = new CSVListAdapter(this, R.layout.csv_list_item);
        listView.setAdapter(listAdapter);
        // The tag makes the column adapter reachable from arrowPickerCallback and the format
        // dialogs. It is cleared by Close, by the key code 111 handler and by a finished import.
        mGridDb.setTag(listAdapter);

        final EditText editText = dialog.findViewById(R.id.editTextCSVSeparator);

        // The suggested name comes from the last path segment: the part after the first ":", cut
        // at the first ".", and kept to 19 characters when longer than 20. For example,
        // "document:books.csv" gives "books".
        String last = path.getLastPathSegment().trim();
        if (last.contains(":"))
            last = last.substring(last.indexOf(":") + 1, last.length());

        if (last.contains("."))
            last = last.substring(0, last.indexOf("."));

        if (last.length() > 20)
            last = last.substring(0, 19);

        ((EditText)dialog.findViewById(R.id.editTextDBName)).setText(last);


        final Button butClose = dialog.findViewById(R.id.buttonCSVCLose);
        butClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mGridDb.setTag(null);
            }
        });

        final Button butLoadNext = dialog.findViewById(R.id.buttonCSVLoadLine);
        final CheckBox checkBox = dialog.findViewById(R.id.checkBoxCSVHeader);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                ((Button)dialog.findViewById(R.id.buttonCSVCLose)).setTag(0);
                // Toggling the header resets the counter and previews row 0 with fresh type
                // detection, since header titles and row alignment change.
                importCSV(0, dialog, path, isChecked, true);
            }
        });
        butLoadNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Load Next previews the following row with testOnly false, so the types chosen so
                // far are kept.
                Integer nextLine = Integer.parseInt(butClose.getTag().toString()) + 1;
                butClose.setTag(nextLine);
                importCSV(nextLine, dialog, path, checkBox.isChecked(), false);
            }
        });

        final Button butImport = dialog.findViewById(R.id.buttonCSVImport);
        butImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // After 500 ms, checks that each column of type 2 (Date) has a format before
                // starting the full import.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CSVItem item;
                        boolean found = true;
                        for (int j = 0; j < listAdapter.getCount(); j++) {
                            item = listAdapter.getItem(j);
                            if (item.getType() == 2) {
                                if (item.getFormat().isEmpty()) {
                                    found = false;
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            Snackbar.make(dialog.findViewById(android.R.id.content), "Please set date format for all Date fields", Snackbar.LENGTH_LONG).setAction("Error", null).show();
                            return;
                        } else {
                            importCSV(-1, dialog, path, checkBox.isChecked(), false);
                        }
                    }
                }, 500);
            }
        });

        EditText etFormat = dialog.findViewById(R.id.editTextCSVDelimiter);
        // The quote character defaults to a double quote. It is set before the watcher is added,
        // so this initial value does not trigger a preview.
        etFormat.setText("\"");
        etFormat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.isEmpty()) {
                    return;
                }

                ((Button)dialog.findViewById(R.id.buttonCSVCLose)).setTag(0);
                importCSV(0, dialog, path, checkBox.isChecked(), true);
            }
        });

        dialog.getWindow().setLayout((int) (mWidth * 0.9), (int) (mHeight * 0.95));
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == 111) {
                        dialog.dismiss();
                        mGridDb.setTag(null);
                    }
                }
                return false;
            }
        });

        // Guess the separator from the first line of the file
        try {
            // Guesses the separator from the first line. When both "," and ";" occur, the comma
            // wins only if it is more frequent; for example, "a;b,c,d" has 2 commas to 1 semicolon
            // and picks ",". A line with commas only picks ",", and any other line keeps the
            // layout's value. This runs before the separator watcher is attached, so setting the
            // text does not preview twice.
            BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(path)));
            try {
                String test = br.readLine();
                // An empty file has no first line and keeps the separator as it is.
                if (test == null)
                    test = "";
                if (test.contains(",") && test.contains(";")) {
                    int sc = 0;
                    int cc = 0;
                    for (int i = 0; i < test.length(); i++) {
                        if (test.charAt(i) == ';')
                            sc++;
                        else if (test.charAt(i) == ',')
                            cc++;
                    }

                    if (cc > sc)
                        ((EditText)dialog.findViewById(R.id.editTextCSVSeparator)).setText(",");
                } else if (test.contains(",")) {
                    ((EditText)dialog.findViewById(R.id.editTextCSVSeparator)).setText(",");
                }
                br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.isEmpty()) {
                    return;
                }

                ((Button)dialog.findViewById(R.id.buttonCSVCLose)).setTag(0);
                importCSV(0, dialog, path, checkBox.isChecked(), true);
            }
        });

        // The counter starts at 0 and the first row is previewed with type detection.
        butClose.setTag(0);
        importCSV(0, dialog, path, checkBox.isChecked(), true);
    }

    /**
     * Either previews one CSV row into the column list or, when nextLine is -1, starts the full
     * import. The preview reads data row nextLine, skipping the header when there is one, and
     * builds one CSVItem per field. With testOnly, each type is detected from its value; otherwise
     * the current list's types and date settings are kept for matching positions. Blank rows are
     * skipped and counted in the Close button's tag. Past the end of the file, the preview wraps
     * to row 0 after 100 ms.
     */
    private void importCSV(int nextLine, Dialog dialog, Uri path, boolean hasHeader, boolean testOnly) {
        final EditText editText = dialog.findViewById(R.id.editTextCSVSeparator);
        final EditText delimText = dialog.findViewById(R.id.editTextCSVDelimiter);
        String separator = editText.getText().toString();
        String delimiter = delimText.getText().toString();
        String err = "";
        final EditText dbTitle = dialog.findViewById(R.id.editTextDBName);

        // The quote is checked before the separator, so with both empty only the quote error
        // shows. Only the first character of each field is used.
        if (delimiter.isEmpty())
            err = "Delimiter cannot be empty!";
        else if (separator.isEmpty())
            err = "Separator cannot be empty!";

        if (!err.isEmpty()) {
            Snackbar.make(dialog.findViewById(android.R.id.content), err, Snackbar.LENGTH_SHORT).show();
            return;
        }

        char cSeparator = separator.charAt(0);
        char delim = delimiter.charAt(0);

        final ListView listView = dialog.findViewById(R.id.listViewCSV);

        CSVListAdapter listAdapter = (CSVListAdapter) listView.getAdapter();

        // Full import. A cancelable progress dialog is shown, and ImportCSV receives, in this
        // order, the dialog, the name, the adapter, the quote char, the separator char, the header
        // flag and the Uri. doInBackground reads the arguments back by these indexes.
        if (nextLine == -1) {
            pd = new SpotsDialog.Builder()
                    .setMessage("Importing data, please wait...")
                    .setContext(MainActivity.this)
                    .setTheme(R.style.progressDialog)
                    .build();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(true);
            pd.setOnCancelListener(importCancelListener);
            pd.show();

            mAsyncTask = new ImportCSV();
            mAsyncTask.execute(dialog, dbTitle.getText().toString(), listAdapter, delim, cSeparator, hasHeader, path);
        } else {

            CSVParser csvParser = new CSVParserBuilder().withQuoteChar(delim).
                    withSeparator(cSeparator).build();

            Map<Integer, String> detectedMap = new HashMap<>();

            // Remember the types chosen so far so they survive loading another line
            if (!testOnly && (hasHeader || (!hasHeader && nextLine != 1))) {
                // The list is not kept when loading row 1 without a header. Each entry is stored
                // as "type", or for dates as "type|format|offset", for example
                // "2|dd/MM/yyyy|3600000".
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    CSVItem item = listAdapter.getItem(i);
                    detectedMap.put(i, String.valueOf(item.getType()));

                    if (item.getType() == 2) {
                        detectedMap.put(i, String.valueOf(item.getType()) + "|" + item.getFormat() + "|" + String.valueOf(item.getTZOffset()));
                    }
                }
            }

            listAdapter.clear();
            listAdapter.notifyDataSetInvalidated();

            List<String> headers = new ArrayList<>();
            List<Integer> multi = new ArrayList<>();

            // The skip count is the row index, plus one when the header line must be passed. For
            // example, nextLine 2 with a header skips 3 lines.
            int from = nextLine;

            if (hasHeader)
                from = nextLine + 1;

            CSVReader reader = null;
            try {
                reader = new CSVReaderBuilder(new InputStreamReader(getContentResolver().openInputStream(path)))
                        .withSkipLines(from).withCSVParser(csvParser)
                        .build();
            } catch (FileNotFoundException e) {
                return;
            }

            try {
                String[] nextLineArr = null;
                boolean filtered = false;

                // Header names come from a second reader over the same Uri that reads only the
                // first row.
                if (hasHeader) {
                    CSVReader headerReader = new CSVReaderBuilder(new InputStreamReader(getContentResolver().openInputStream(path))).withCSVParser(csvParser).build();
                    String[] headerRow = headerReader.readNext();
                    if (headerRow != null) {
                        Collections.addAll(headers, headerRow);
                    }
                    headerReader.close();
                }

                while ((nextLineArr = reader.readNext()) != null) {
                    filtered = true;

                    for (String str : nextLineArr) {
                        if (!str.isEmpty()) {
                            filtered = false;
                            break;
                        }
                    }

                    // A row whose fields are all empty advances the counter in the Close tag and
                    // is skipped, so the counter moves past the blank row.
                    if (filtered) {
                        Button butClose = dialog.findViewById(R.id.buttonCSVCLose);
                        Integer skippedLine = Integer.parseInt(butClose.getTag().toString()) + 1;
                        butClose.setTag(skippedLine);
                        continue;
                    }

                    int type = -1;
                    DateTimeUtil util = new DateTimeUtil();
                    String preview = "";

                    // The preview joins fields with " <separator> ", and multi records where each
                    // joiner starts so that each 3-character joiner can be highlighted. For
                    // example, fields "a" and "bc" with "," give "a , bc" and a highlight from 1
                    // to 4.
                    for (int i = 0; i < nextLineArr.length; i++) {
                        String title = "";
                        String dateFormat = "";
                        preview += nextLineArr[i];

                        if (i < nextLineArr.length - 1) {
                            multi.add(preview.length());
                            preview += " " + separator + " ";
                        }

                        if (i < headers.size())
                            title = headers.get(i);

                        int tzOffset = 0;

                        boolean isMili = false;

                        if (testOnly) {
                            type = detectType(nextLineArr[i], util);

                            if (type == 2) {
                                dateFormat = util.detectDateTimeFormat(nextLineArr[i]);
                            }
                        } else {
                            // A kept value is used when the map has an entry at this position.
                            // Otherwise detection runs as in a fresh preview.
                            if (detectedMap.size() > i) {
                                type = Integer.valueOf(detectedMap.get(i).split("\\|")[0]);

                                if (type == 2) {
                                    String[] vals = detectedMap.get(i).split("\\|");
                                    if (vals.length > 1) {
                                        dateFormat = vals[1];
                                        tzOffset = Integer.parseInt(vals[2]);
                                        if (dateFormat.equals("miliseconds")) {
                                            isMili = true;
                                        }
                                    }
                                }
                            } else {
                                type = detectType(nextLineArr[i], util);

                                if (type == 2) {
                                    dateFormat = util.detectDateTimeFormat(nextLineArr[i]);
                                }
                            }
                        }

                        CSVItem item = new CSVItem(title, type, nextLineArr[i], dateFormat, tzOffset, isMili);
                        listAdapter.add(item);
                    }

                    // When the header is longer than the row, the missing columns are added as
                    // empty Text fields titled from the header, so every header column gets a
                    // type.
                    if (hasHeader) {
                        if (nextLineArr.length < headers.size()) {
                            for (int i = nextLineArr.length; i < headers.size(); i++) {
                                String title = "";
                                if (i < headers.size())
                                    title = headers.get(i);

                                type = 0;
                                CSVItem item = new CSVItem(title, type, "", "", 0, false);

                                listAdapter.add(item);
                            }
                        }
                    }

                    Spannable wordToSpan = SpannableString.valueOf(preview);

                    if (!multi.isEmpty()) {
                        for (int pos : multi) {
                            wordToSpan.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.colorListSel, getTheme())), pos, pos + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    ((TextView)dialog.findViewById(R.id.textViewCSVDesc)).setText(wordToSpan);

                    // Only the first non-blank row is previewed.
                    break;
                }

                reader.close();

                // Past the end of the file: start again from the first line
                if (nextLineArr == null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Button)dialog.findViewById(R.id.buttonCSVCLose)).setTag(0);
                            importCSV(0, dialog, path, hasHeader, false);
                        }
                    }, 100);
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Guesses a column type from one value. It returns 0 for empty or plain text, 1 when the value
     * matches an optional sign, digits, an optional point and more digits, and 2 when DateTimeUtil
     * finds a date-time format. For example, "-12.5" gives 1, while "1,5" does not match the
     * pattern and goes on to date detection.
     */
    private int detectType(String value, DateTimeUtil util) {
        if (value.isEmpty())
            return 0;

        int type = 0;
        StringBuilder sb = new StringBuilder(value);
        Pattern p = Pattern.compile("^[+-]?\\d*\\.?\\d*$");
        if (p.matcher(sb).matches()) {
            type = 1;
        } else {
            String format = util.detectDateTimeFormat(value);
            if (!format.isEmpty()) {
                type = 2;
            }
        }

        return type;
    }

    /**
     * Background import that creates a new database from the CSV. It writes one data row, one type
     * row per column, a label table with one TEXT column per type, then one label row per
     * non-blank CSV row. Column settings come from the preview list. If cancelled, the loops
     * delete the new database file and stop; AsyncTask then calls onCancelled instead of
     * onPostExecute, so no tile is added.
     */
    private class ImportCSV extends AsyncTask<Object, String, Void> {

        /**
         * Tile for the new database. It is built in doInBackground and added to the grids in
         * onPostExecute.
         */
        GridItem gItem;

        Uri path;
        boolean hasHeader;
        Dialog dialog;
        CSVListAdapter listAdapter;
        char delim;
        char cSeparator;
        /**
         * Set when the file cannot be opened or read; the import then stops early.
         */
        boolean error = false;
        DBHelper mDbHelper = null;


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... objects) {
            dialog = (Dialog) objects[0];
            listAdapter = (CSVListAdapter) objects[2];
            // The chars were boxed as Character in execute and are read back through toString.
            delim = objects[3].toString().charAt(0);
            cSeparator = objects[4].toString().charAt(0);
            hasHeader = (Boolean) objects[5];
            path = (Uri) objects[6];

            // The database file name is the title lowercased, with spaces and slashes turned into
            // underscores, then "_", the random id and ".db". For example, "My Books" with id 42
            // gives "my_books_42.db", and rescanDbs later reads 42 back from this suffix. An empty
            // title becomes "Import" followed by the current date-time.
            long dbId = Math.abs(mRng.nextLong());
            String dbTitle = objects[1].toString();
            if (dbTitle.isEmpty())
                dbTitle = "Import " + DateFormat.format(FunctionHelper.getDateTimeFormat(MainActivity.this), new Date());
            String dbName = dbTitle.toLowerCase().replace(" ", "_").replace("/", "_") + "_" + dbId + ".db";

            mDbHelper = new DBHelper(dbName, MainActivity.this);
            DBHelperFunction dbHelperFunction = new DBHelperFunction(mDbHelper.getWritableDatabase());

            // The placeholder id -666 is replaced by the row id returned from the data insert.
            gItem = new GridItem(-666, dbTitle, "", "", new Date(), 0, false, mDbHelper.getDbName());

            ContentValues cv = new ContentValues();
            cv.put("data_id", dbId);
            cv.put("data_name", gItem.getTitle());
            cv.put("data_created", gItem.getModifiedDT().getTime());
            cv.put("data_cover", gItem.getCover());
            cv.put("data_pin", gItem.getIsPinned());
            long id = dbHelperFunction.insert("data", cv);
            gItem.setId(id);

            List<Long> typeIds = new ArrayList<>();
            List<FunctionHelper.TypeStruct> types = new ArrayList<>();

            int i = 0;

            // One type row is written per preview column, in preview order, with a 1-based
            // type_position. An untitled column becomes "Field <index>", for example "Field 0".
            for (i = 0; i < listAdapter.getCount(); i++) {
                boolean canceled = isCancelled();
                if (canceled) {
                    File f = new File(mDbHelper.getDataBasePath());
                    mDbHelper.close();
                    if (f.exists()) {
                        f.delete();
                    }
                    return null;
                }

                long ctypeId = -1;
                CSVItem item = listAdapter.getItem(i);
                String title = item.getTitle();
                if (title.isEmpty())
                    title = "Field " + i;

                // typeStruct mirrors the stored type for use by the row loop. For
                // epoch-millisecond dates, typeDecimal 1 and the offset in typeLimit are set only
                // in the struct; the type row keeps 0 for both.
                FunctionHelper.TypeStruct typeStruct = new FunctionHelper.TypeStruct();
                ContentValues typeCv = new ContentValues();
                typeCv.put("type_visible", 1);
                typeCv.put("type_decimal", 0);

                if (item.getIsMilliseconds())
                    typeStruct.typeDecimal = 1;

                typeCv.put("type_limit", 0);
                if (item.getTZOffset() != 0)
                    typeStruct.typeLimit = item.getTZOffset();

                typeCv.put("type_position", (i + 1));
                typeCv.put("type_title", title);
                typeCv.put("type_filter", "");
                typeCv.put("type_options", "");
                typeCv.put("type_range", "");
                typeCv.put("type_unit", "");

                // Without an ArrowPicker, the type name comes from the numeric type 0 to 5. With
                // one, it comes from the picker's title, and the Number extras apply when the type
                // is 1.
                if (item.getAp() == null) {
                    switch (item.getType()) {
                        case 0: {
                            typeCv.put("type_name", "Text / Memo");
                            typeStruct.typeName = "Text / Memo";
                            break;
                        }
                        case 1: {
                            typeCv.put("type_name", "Number");
                            typeStruct.typeName = "Number";

                            // The milliseconds flag doubles as the currency flag set in
                            // numberFormatButtonPressed, which gives a "$" filter and two
                            // decimals.
                            if (item.getIsMilliseconds()) {
                                typeStruct.typeFilter = "$";
                                typeStruct.typeDecimal = 2;

                                typeCv.put("type_filter", "$");
                                typeCv.put("type_decimal", 2);
                            }

                            if (!item.getFormat().isEmpty()) {
                                typeStruct.typeUnit = item.getFormat();

                                typeCv.put("type_unit", item.getFormat());
                            }

                            if (item.getUnitInFront()) {
                                typeStruct.typeOptions = "1";

                                typeCv.put("type_options", "1");
                            }

                            break;
                        }
                        case 2: {
                            typeCv.put("type_name", "Date");
                            typeStruct.typeName = "Date";
                            typeStruct.typeFilter = String.valueOf(FunctionHelper.DATE_TYPE_DATE_TIME);
                            break;
                        }
                        case 3: {
                            typeCv.put("type_name", "Media");
                            typeStruct.typeName = "Media";
                            break;
                        }
                        case 4: {
                            typeCv.put("type_name", "Option Set");
                            typeStruct.typeName = "Option Set";
                            break;
                        }
                        case 5: {
                            typeCv.put("type_name", "Star Rating");
                            typeStruct.typeName = "Star Rating";
                            break;
                        }
                    }
                } else {
                    typeCv.put("type_name", item.getAp().getTitle());
                    typeStruct.typeName = item.getAp().getTitle();

                    if (item.getType() == 1) {
                        if (item.getIsMilliseconds()) {
                            typeStruct.typeFilter = "$";
                            typeStruct.typeDecimal = 2;

                            typeCv.put("type_filter", "$");
                            typeCv.put("type_decimal", 2);
                        }

                        if (!item.getFormat().isEmpty()) {
                            typeStruct.typeUnit = item.getFormat();

                            typeCv.put("type_unit", item.getFormat());
                        }

                        if (item.getUnitInFront()) {
                            typeStruct.typeOptions = "1";

                            typeCv.put("type_options", "1");
                        }
                    }
                }

                ctypeId = dbHelperFunction.insert("type", typeCv);
                typeIds.add(ctypeId);
                typeStruct.typeId = ctypeId;
                // typeFilter is overwritten with the column format for every type. The row loop
                // therefore reads a Date column's pattern, or "miliseconds", from it, and an empty
                // format makes the loop store the import time.
                typeStruct.typeFilter = item.getFormat();
                types.add(typeStruct);
            }

            String createLabelTable;
            // Label columns are named label_value_<type id>, and the last comma is cut before
            // closing. For example, type ids 1 and 2 give "CREATE TABLE [label]([label_id] INTEGER
            // PRIMARY KEY AUTOINCREMENT NOT NULL,[label_value_1] TEXT,[label_value_2] TEXT);".
            createLabelTable = "CREATE TABLE [label](";
            createLabelTable += "[label_id] INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
            for (int k = 0; k < typeIds.size(); k++) {
                createLabelTable += "[label_value_" + typeIds.get(k) + "] TEXT,";
            }
            createLabelTable = createLabelTable.substring(0, createLabelTable.length() - 1);
            createLabelTable += ");";

            dbHelperFunction.execSql(createLabelTable);

            CSVReader reader = null;
            CSVParser csvParser = new CSVParserBuilder().withQuoteChar(delim).
                    withSeparator(cSeparator).build();
            // Only the header line is skipped. The preview's row counter does not affect which
            // rows are imported.
            int skip = 0;

            if (hasHeader)
                skip = 1;

            try {
                reader = new CSVReaderBuilder(new InputStreamReader(getContentResolver().openInputStream(path)))
                        .withSkipLines(skip).withCSVParser(csvParser)
                        .build();
            } catch (FileNotFoundException ex) {
                this.error = true;
                return null;
            }

            String[] nextLineArr = null;
            int cnt = 0;

            try {
                while ((nextLineArr = reader.readNext()) != null) {
                    boolean canceled = isCancelled();
                    if (canceled) {
                        File f = new File(mDbHelper.getDataBasePath());
                        mDbHelper.close();
                        if (f.exists()) {
                            f.delete();
                        }
                        return null;
                    }

                    // Rows whose fields are all empty are skipped and are not counted.
                    boolean allEmpty = true;
                    for (String str : nextLineArr) {
                        if (!str.isEmpty()) {
                            allEmpty = false;
                            break;
                        }
                    }

                    if (allEmpty)
                        continue;

                    ContentValues labelCV = new ContentValues();
                    // Fields beyond the previewed columns have no label and are left out.
                    for (int j = 0; j < Math.min(nextLineArr.length, types.size()); j++) {
                        // Each field is stored according to its column's type name. Types without
                        // a case here, such as Media, Option Set or Star Rating, put nothing for
                        // that field.
                        switch (types.get(j).typeName) {
                            case "Text / Memo": {
                                labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), nextLineArr[j]);
                                break;
                            }
                            case "Number": {
                                if (!types.get(j).typeUnit.isEmpty()) {
                                    String full = nextLineArr[j];
                                    // Removes the first occurrence of the unit wherever it
                                    // appears, then trims. "12.50 kg" with unit "kg" gives
                                    // "12.50". A cell without the unit is read as it is.
                                    String num = full;
                                    if (full.contains(types.get(j).typeUnit))
                                        num = full.substring(0, full.indexOf(types.get(j).typeUnit)) + full.substring(full.indexOf(types.get(j).typeUnit) + types.get(j).typeUnit.length(), full.length());
                                    num = num.trim();
                                    double dNum = 0;
                                    // A value that fails to parse is retried with "," read as a
                                    // decimal point, so "12,5" becomes 12.5. If that fails too,
                                    // dNum stays 0 and "0" is stored.
                                    try {
                                        dNum = Double.valueOf(num);
                                    } catch (NumberFormatException error) {
                                        try {
                                            if (num.contains(",")) {
                                                dNum = Double.valueOf(num.replace(",", "."));
                                            }
                                        } catch (NumberFormatException local_error) {
                                        }
                                    }

                                    int iNum = (int) dNum;

                                    // Whole values are stored without a fraction: 12.0 is stored
                                    // as "12", 12.5 as "12.5" and -12.5 as "-12.5".
                                    if (iNum != dNum) {
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), String.valueOf(dNum));
                                    } else {
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), String.valueOf(iNum));
                                    }
                                } else {
                                    // Same parsing as the unit case, applied to the raw field.
                                    double dNum = 0;
                                    try {
                                        dNum = Double.valueOf(nextLineArr[j]);
                                    } catch (NumberFormatException error) {
                                        try {
                                            if (nextLineArr[j].contains(",")) {
                                                dNum = Double.valueOf(nextLineArr[j].replace(",", "."));
                                            }
                                        } catch (NumberFormatException local_error) {
                                        }
                                    }

                                    int iNum = (int) dNum;

                                    if (iNum != dNum) {
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), String.valueOf(dNum));
                                    } else {
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), String.valueOf(iNum));
                                    }
                                }
                                break;
                            }
                            case "Date": {
                                Date dt = null;
                                // With an empty format, the import time is stored after conversion
                                // by DateTimeHelper.toUTC.
                                if (types.get(j).typeFilter.isEmpty()) {
                                    dt = new Date();
                                    labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), DateTimeHelper.toUTC(dt.getTime(), TimeZone.getDefault()));
                                } else {
                                    // Epoch-millisecond columns store the raw number plus the
                                    // column offset. A number or formatted date that fails to
                                    // parse falls back to the current time.
                                    if (types.get(j).typeDecimal == 1) {
                                        long ms;
                                        try {
                                            ms = Long.valueOf(nextLineArr[j]) + types.get(j).typeLimit;
                                        } catch (NumberFormatException error) {
                                            ms = new Date().getTime();
                                        }
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), DateTimeHelper.toUTC(ms, TimeZone.getDefault()));
                                        break;
                                    } else {
                                        try {
                                            // The pattern parses with the device's default locale
                                            // and time zone, then the column offset is added. The
                                            // result goes through DateTimeHelper.toUTC, as the
                                            // millisecond branch does.
                                            SimpleDateFormat sdf = new SimpleDateFormat(types.get(j).typeFilter);

                                            dt = sdf.parse(nextLineArr[j]);
                                            dt = new Date(dt.getTime() + types.get(j).typeLimit);
                                        } catch (ParseException error) {
                                            dt = new Date();
                                        }
                                        labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), DateTimeHelper.toUTC(dt.getTime(), TimeZone.getDefault()));
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Fill the columns missing from a short row with empty values
                    if (nextLineArr.length < types.size()) {
                        for (int j = nextLineArr.length; j < types.size(); j++) {
                            labelCV.put("label_value_" + String.valueOf(types.get(j).typeId), "");
                        }
                    }

                    dbHelperFunction.insert("label", labelCV);
                    cnt++;

                    // Progress text is published every 25 rows, for example at 25, 50 and 75.
                    if (cnt % 25 == 0) publishProgress("Importing data (" + cnt + ")");
                }
            } catch (IOException e) {
                this.error = true;
                return null;
            }

            // The record count shown on the tile is the number of rows inserted.
            gItem.setRecordNo(cnt);

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the main thread and replaces the progress dialog's message.
            String msg = values[0];
            pd.setMessage(msg);
        }

        @Override
        protected void onPostExecute(Void _void) {
            // Closes the helper that stayed open through the import, appends the tile to the "dbs"
            // list and to the recent grid, and checks it there. It then closes both dialogs and
            // clears the column adapter tag. A missing list means only the placeholder tile is
            // showing, so the recent grid is cleared first.
            if (mDbHelper != null) {
                mDbHelper.close();
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Data", Context.MODE_PRIVATE);
            String data = prefs.getString("dbs", null);
            TypeToken<List<GridItem>> token = new TypeToken<List<GridItem>>(){};
            List<GridItem> items = new Gson().fromJson(data, token.getType());
            if (items == null) {
                items = new ArrayList<>();
                mGridAdapter.clear();
            }
            items.add(gItem);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("dbs", new Gson().toJson(items));
            editor.apply();

            mGridAdapter.add(gItem);
            mGridAdapter.setCheckedPosition(mGridAdapter.getItemPosition(gItem.getId()));
            mGridAdapter.notifyDataSetChanged();
            mGridAdapterPin.setCheckedPosition(-1);
            mGridAdapterPin.notifyDataSetChanged();

            // dialog is the CSV import dialog passed as the first task argument.
            dialog.dismiss();
            pd.dismiss();
            // Clearing the tag makes arrowPickerCallback and the format dialogs ignore later calls
            // from the closed import dialog.
            mGridDb.setTag(null);

            ScrollView scrollView = findViewById(R.id.scrollViewMain);
            if (!FunctionHelper.isViewOnTop(mGridDb, scrollView, 200, MainActivity.this))
                scrollView.scrollTo(0, mGridDb.getTop());
        }
    }
    // endregion
}
