package com.sytelor.gemini.data;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app's screens as a user does: taps, typing, and the hand-over between screens. */
class Ui {

    static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static MainActivity startMain(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return main;
    }

    static void idle() {
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        assertNotNull(view);
        view.performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
        idle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void button(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }


    /** The main screen's New Database button. */
    static NewDataActivity openNew(MainActivity main) {
        tap(main, R.id.buttonSave);
        return follow(main, NewDataActivity.class);
    }

    /** The New Database button, then the title typed. */
    static NewDataActivity openNew(MainActivity main, String title) {
        NewDataActivity nda = openNew(main);
        type(nda.getWindow().getDecorView(), R.id.editTextNewDataTitle, title);
        return nda;
    }

    /** Opens the labels panel and the new-label dialog, names the label and picks its type (0-5). */
    static Dialog newLabel(NewDataActivity nda, String name, int type) {
        tap(nda, R.id.layoutNameLabels);
        tap(nda, R.id.buttonAdd);
        Dialog dialog = dialog();
        type(dialog.getWindow().getDecorView(), R.id.editTextLabelNewName, name);
        arrow(dialog.findViewById(R.id.layoutNewBase), type);
        return dialog;
    }

    static void addLabel(NewDataActivity nda, String name, int type) {
        tap(newLabel(nda, name, type).findViewById(R.id.buttonSave));
    }

    /** A Date label of the given kind: 0 date and time, 1 date, 2 time. */
    static void addDateLabel(NewDataActivity nda, String name, int kind) {
        Dialog dialog = newLabel(nda, name, 2);
        arrow(dialog.findViewById(R.id.llDateLayout), kind);
        tap(dialog.findViewById(R.id.buttonSave));
    }

    static void addOptionLabel(NewDataActivity nda, String name, String... options) {
        Dialog dialog = newLabel(nda, name, 4);
        type(dialog.getWindow().getDecorView(), R.id.editTextLabelNewOptionNo, String.valueOf(options.length));
        android.widget.GridLayout grid = dialog.findViewById(R.id.optionGrid);
        for (int i = 0; i < options.length; i++)
            ((EditText) grid.getChildAt(i)).setText(options[i]);
        tap(dialog.findViewById(R.id.buttonSave));
    }

    static void addStarLabel(NewDataActivity nda, String name, int stars) {
        Dialog dialog = newLabel(nda, name, 5);
        type(dialog.getWindow().getDecorView(), R.id.editTextLabelNewStarNo, String.valueOf(stars));
        tap(dialog.findViewById(R.id.buttonSave));
    }

    /** Creates a database with the given title and labels (name, type pairs) from the main screen. */
    static NewDataActivity create(MainActivity main, String title, Object... labels) {
        NewDataActivity nda = openNew(main, title);
        for (int i = 0; i < labels.length; i += 2)
            addLabel(nda, (String) labels[i], (Integer) labels[i + 1]);
        save(nda);
        return nda;
    }

    /** The labels panel's "Save & Go to Database". */
    static void save(NewDataActivity nda) {
        tap(nda, R.id.layoutNameLabels);
        tap(nda, R.id.buttonSave);
    }


    /** Creates a database and brings its tile back to the main screen. */
    static GridItem addDatabase(MainActivity main, String title, Object... labels) {
        NewDataActivity nda = create(main, title, labels);
        back(nda, main, 1);
        shadowOf(main).getNextStartedActivity(); // the new database opens on its own
        return find(main, title);
    }

    static GridItem find(MainActivity main, String title) {
        for (int id : new int[]{R.id.gridViewDb, R.id.gridViewDbPinned}) {
            android.widget.ListAdapter adapter = ((android.widget.GridView) main.findViewById(id)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (((GridItem) adapter.getItem(i)).getTitle().equals(title))
                    return (GridItem) adapter.getItem(i);
        }
        return null;
    }

    /** Taps the tile at the given position of a grid. */
    static void tapTile(MainActivity main, int gridId, int position) {
        android.widget.GridView grid = main.findViewById(gridId);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1280, grid.getMeasuredHeight());
        tap(grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.layoutMain));
    }

    /** Picks an item of the popup menu that is showing. */
    static void menu(int itemId) {
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }


    /** Checks the tile of the given title and opens it with the main screen's Edit button. */
    static NewDataActivity openEdit(MainActivity main, String title) {
        android.widget.GridView grid = main.findViewById(R.id.gridViewDb);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((GridItem) grid.getAdapter().getItem(i)).getTitle().equals(title)) {
                ((GridItemAdapter) grid.getAdapter()).setCheckedPosition(i);
                break;
            }
        tap(main, R.id.buttonEdit);
        return follow(main, NewDataActivity.class);
    }

    /** Lays the whole screen out at 1280x800 px, the size StartApp draws. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
    }

    /** Taps a row of a list, as a finger does. */
    static void tapRow(android.widget.ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getAdapter().getItemId(position));
        idle();
    }

    static SQLiteDatabase open(Activity activity, String dbName) {
        return SQLiteDatabase.openDatabase(activity.getDatabasePath(dbName).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The first column of every row the query gives, joined by "|". */
    static String column(SQLiteDatabase db, String sql) {
        StringBuilder out = new StringBuilder();
        try (android.database.Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext())
                out.append(out.length() == 0 ? "" : "|").append(cursor.getString(0));
        }
        return out.toString();
    }

    /** Opens the screen that the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        idle();
        return controller.get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void back(Activity from, Activity to, int requestCode) {
        ShadowActivity shadow = shadowOf(from);
        Intent started = new Intent(to, from.getClass());
        shadowOf(to).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Taps the arrow of an ArrowPicker inside root the given number of times. */
    static void arrow(View root, int times) {
        for (int i = 0; i < times; i++) {
            ((ImageView) root.findViewById(R.id.imageViewRightArrow)).performClick();
            idle();
        }
    }
}
