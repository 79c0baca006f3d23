/*
 * Robolectric tests that drive the home screen through its views. They check results in three
 * places: the adapters behind the recent and pinned grids, the SQLite files under the app's
 * database path, and the "Data" shared preferences. Two tests set the default zone to GMT+09:00,
 * and the zone field with the @After method restores it. The importFile helper feeds a CSV file
 * through the menu's import flow, and fourth lays out the column list so a fourth row view exists.
 */
package com.sytelor.gemini.data;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.q42.qlassified.Qlassified;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a fresh instance for every test method, so this captures the default zone as it
     * stood before that test's body changed it.
     */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        // Without this, the GMT+09:00 set by the pin and CSV tests would leak into later tests in
        // the same JVM and shift any date they compute in local time.
        java.util.TimeZone.setDefault(zone);
    }

    /**
     * Reads the pin flag straight from the database file rather than from the grid, so the test
     * proves the toggle reached disk. It opens the file read-only, takes data_pin from the first
     * row of the data table and closes the handle. It assumes the table holds at least one row; on
     * an empty cursor getInt throws.
     */
    private static int pinFlag(MainActivity main, GridItem item) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(item.getDbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT data_pin FROM data", null);
        cursor.moveToFirst();
        int pin = cursor.getInt(0);
        db.close();
        return pin;
    }

    @Test
    public void browseShowsPlaceholderTileWithNoDatabase() {
        // With no database yet, the recent grid holds exactly one tile whose id is -1, and tapping
        // that tile leads to NewDataActivity.
        MainActivity main = Ui.startMain();
        GridView recent = main.findViewById(R.id.gridViewDb);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(-1, ((GridItem) recent.getAdapter().getItem(0)).getId());
        // tapping the placeholder starts a new database
        Ui.tapTile(main, R.id.gridViewDb, 0);
        assertEquals(NewDataActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browseListsDatabasesNewestFirstAfterRestart() throws Exception {
        MainActivity main = Ui.startMain();
        Ui.addDatabase(main, "Older", "Name", 0);
        // Sleeps just over a second so the second database is made in a later second than the
        // first, and the expected order cannot hang on a tie.
        Thread.sleep(1100);
        Ui.addDatabase(main, "Newer", "Name", 0);

        // A fresh activity instance fills the grid again, so the order checked is the one it
        // restores, not the first instance's list in memory.
        MainActivity again = Ui.startMain();
        GridView recent = again.findViewById(R.id.gridViewDb);
        assertEquals(2, recent.getAdapter().getCount());
        assertEquals("Newer", ((GridItem) recent.getAdapter().getItem(0)).getTitle());
        assertEquals("Older", ((GridItem) recent.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void searchFiltersTilesByTitle() {
        MainActivity main = Ui.startMain();
        Ui.addDatabase(main, "Recipes", "Name", 0);
        Ui.addDatabase(main, "Books", "Name", 0);
        Ui.tap(main, R.id.buttonSearch);
        // The search matches regardless of case: "reci" keeps Recipes and hides Books, and
        // clearing the text shows every tile again.
        Ui.type(main.getWindow().getDecorView(), R.id.editTextSearch, "reci");
        assertTrue(Ui.find(main, "Recipes").getIsVisible());
        assertFalse(Ui.find(main, "Books").getIsVisible());
        Ui.type(main.getWindow().getDecorView(), R.id.editTextSearch, "");
        assertTrue(Ui.find(main, "Books").getIsVisible());
    }

    @Test
    public void pinMovesTheTileAndWritesTheFlagToTheFile() {
        // Runs in GMT+09:00 so that a date saved and restored with the wrong offset would differ
        // by nine hours, 32400 seconds. The date check below compares whole seconds (milliseconds
        // divided by 1000), so a difference below one second passes but any zone shift fails.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+09:00"));
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "Pinned One", "Name", 0);
        // the new tile is checked: the pin button pins it
        Ui.tap(main, R.id.buttonDelete);
        GridView pinned = main.findViewById(R.id.gridViewDbPinned);
        assertEquals(1, pinned.getAdapter().getCount());
        assertEquals(1, pinFlag(main, item));
        // the tile keeps its date through the saved list
        assertEquals(item.getModifiedDT().getTime() / 1000, Ui.find(Ui.startMain(), "Pinned One").getModifiedDT().getTime() / 1000);

        // Tapping the pinned tile and then the same button again unpins it: the pinned grid
        // empties and the flag in the file returns to 0.
        Ui.tapTile(main, R.id.gridViewDbPinned, 0);
        Ui.tap(main, R.id.buttonDelete);
        assertEquals(0, pinned.getAdapter().getCount());
        assertEquals(0, pinFlag(main, item));
    }

    @Test
    public void deleteRemovesFileAndTile() throws Exception {
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "Doomed", "Name", 0);
        File file = main.getDatabasePath(item.getDbName());
        assertTrue(file.exists());
        // an attached video and its thumbnail
        File video = new File(main.getCacheDir(), "clip.mp4");
        // The thumbnail path comes from FunctionHelper.getThumbPath with "3", the same value the
        // media row below stores in media_type, so the expected thumbnail matches that row.
        File thumb = new File(FunctionHelper.getThumbPath(video.getPath(), "3"));
        // createNewFile returns false for a file that already exists, so this also asserts both
        // files start out absent.
        assertTrue(video.createNewFile() && thumb.createNewFile());
        SQLiteDatabase db = Ui.open(main, item.getDbName());
        // The media row points media_path at the video, so deleting the database is expected to
        // remove the files its media rows name as well as the database file.
        db.execSQL("INSERT INTO media(label_id_fk, media_label, media_path, media_type) VALUES (1, 1, ?, 3)", new Object[]{video.getPath()});
        db.close();
        Ui.tapTile(main, R.id.gridViewDb, 0);
        GridView recent = main.findViewById(R.id.gridViewDb);
        Ui.tap(recent.getChildAt(0).findViewById(R.id.buttonItemHeaderMenu));
        Ui.menu(R.id.action_delete);
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);

        // One check covers all three files: any file still present makes the disjunction true and
        // fails the assert.
        assertFalse(file.exists() || video.exists() || thumb.exists());
        assertNull(Ui.find(main, "Doomed"));
        // With the only database gone, the grid falls back to the single tile with id -1.
        assertEquals(-1, ((GridItem) recent.getAdapter().getItem(0)).getId());
    }

    @Test
    public void rescanRebuildsTheListFromTheFiles() {
        MainActivity main = Ui.startMain();
        Ui.addDatabase(main, "Kept", "Name", 0);
        // Drops the saved list so only the file on disk still knows about "Kept" for the rescan to
        // find.
        main.getSharedPreferences("Data", 0).edit().remove("dbs").commit();

        Ui.tap(main, R.id.buttonMenu);
        Ui.menu(R.id.action_rescan);
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        // After the confirmed rescan the tile is back, and the "dbs" preference is written again
        // and names the database.
        assertEquals("Kept", ((GridItem) ((GridView) main.findViewById(R.id.gridViewDb)).getAdapter().getItem(0)).getTitle());
        assertTrue(main.getSharedPreferences("Data", 0).getString("dbs", "").contains("Kept"));
    }

    @Test
    public void aboutAndQuitFromTheMenu() {
        MainActivity main = Ui.startMain();
        Ui.tap(main, R.id.buttonMenu);
        Ui.menu(R.id.action_about);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Data (v0.775)"));
        Ui.tap(main, R.id.buttonMenu);
        Ui.menu(R.id.action_quit);
        // Quit finishes the activity itself, not just the menu.
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondTapOpensRecordsBehindThePassword() {
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "Secret", "Name", 0);
        // Stores "pw" under the database file name, the key the password prompt is expected to
        // check.
        Qlassified.Service.put(item.getDbName(), "pw");
        Ui.tapTile(main, R.id.gridViewDb, 0); // already checked: opens
        android.app.Dialog dialog = Ui.dialog();
        Ui.type(dialog.getWindow().getDecorView(), R.id.textPass1, "wrong");
        // A wrong password starts nothing, and the dialog stays open because the next lines type
        // into it again.
        Ui.tap(dialog.findViewById(R.id.buttonSave));
        assertNull(shadowOf(main).getNextStartedActivity());
        Ui.type(dialog.getWindow().getDecorView(), R.id.textPass1, "pw");
        Ui.tap(dialog.findViewById(R.id.buttonSave));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), started.getComponent().getClassName());
        // The "db" extra only has to contain the file name, so a full path also passes.
        assertTrue(started.getStringExtra("db").contains(item.getDbName()));
    }

    @Test
    public void editButtonOpensTheCheckedDatabase() {
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "To Edit", "Name", 0);
        // The newly added database is already checked, so the edit button acts on it without a tap
        // first.
        Ui.tap(main, R.id.buttonEdit);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NewDataActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("db").contains(item.getDbName()));
    }

    @Test
    public void importCsvWithNumberAndDateFormatDialogs() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+09:00"));
        MainActivity main = Ui.startMain();
        android.app.Dialog dialog = importFile(main, "books.csv", "Name,Price,Born\nAnn,$12.50,2020-01-05\nBob,$3,2021-07-09\n");
        // Ticking the header box makes the first line column names. That leaves three columns and
        // two data rows.
        Ui.tap(dialog.findViewById(R.id.checkBoxCSVHeader));
        android.widget.ListView columns = dialog.findViewById(R.id.listViewCSV);
        assertEquals(3, columns.getAdapter().getCount());
        // Price reads as text: make it a Number whose unit is "$"
        Ui.arrow(columns.getChildAt(1), 1);
        // After one arrow step the Price row offers a number format button. "$" is given there as
        // the unit and marked as currency.
        Ui.tap(columns.getChildAt(1).findViewById(R.id.buttonNumberFormat));
        android.app.Dialog number = Ui.dialog();
        Ui.type(number.getWindow().getDecorView(), R.id.editTextNumberFormat, "$");
        Ui.tap(number.findViewById(R.id.checkBoxIsCurrency));
        Ui.tap(number.findViewById(R.id.buttonNumberImport));
        // Born was detected as a date: confirm its format
        Ui.tap(columns.getChildAt(2).findViewById(R.id.buttonDateFormat));
        android.app.Dialog date = Ui.dialog();
        // The date dialog opens prefilled with the pattern matching values such as 2020-01-05.
        assertEquals("yyyy-MM-dd", ((android.widget.EditText) date.findViewById(R.id.editTextDateTimeFormat)).getText().toString());
        Ui.tap(date.findViewById(R.id.buttonDateTimeImport));
        Ui.type(dialog.getWindow().getDecorView(), R.id.editTextDBName, "Books");
        Ui.tap(dialog.findViewById(R.id.buttonCSVImport));

        GridItem item = Ui.find(main, "Books");
        // Two records, not three, confirms the header line was not imported as data.
        assertEquals(2, item.getRecordNo());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(item.getDbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by type_position follows the file's column order, so position 1 is Price and
        // the next row is Born.
        Cursor types = db.rawQuery("SELECT type_id, type_name, type_filter FROM type ORDER BY type_position", null);
        types.moveToPosition(1);
        assertEquals("Number", types.getString(1));
        assertEquals("$", types.getString(2));
        // Each label column is named label_value_ plus its type_id, so the ids read here build the
        // query below.
        long price = types.getLong(0);
        types.moveToNext();
        long born = types.getLong(0);
        Cursor rows = db.rawQuery("SELECT label_value_" + price + ", label_value_" + born + " FROM label ORDER BY label_id", null);
        rows.moveToFirst();
        // "$12.50" is stored as "12.5", with the unit gone and without the trailing zero.
        assertEquals("12.5", rows.getString(0));
        // stored as the records screen stores dates
        assertEquals(DateTimeHelper.toUTC(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2020-01-05").getTime(), java.util.TimeZone.getDefault()), rows.getLong(1));
        db.close();
    }

    /**
     * Writes the text to a file in the cache directory and opens Import from the main menu. It
     * then answers the intent the menu started with RESULT_OK and the file's URI, as a file picker
     * would, and returns the dialog shown after that. try-with-resources closes the writer before
     * the import reads the file.
     */
    static android.app.Dialog importFile(MainActivity main, String name, String text) throws Exception {
        File csv = new File(main.getCacheDir(), name);
        try (java.io.FileWriter writer = new java.io.FileWriter(csv)) {
            writer.write(text);
        }
        Ui.tap(main, R.id.buttonMenu);
        Ui.menu(R.id.action_import);
        // receiveResult needs the exact intent the activity started, so it is taken from
        // getNextStartedActivity, which also removes it from the started queue.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(csv)));
        Ui.idle();
        return Ui.dialog();
    }

    /**
     * A ListView only creates child views for rows that fit its laid-out height. This measures it
     * exactly 1000 pixels wide and at most 3000 tall and lays it out before asking for the fourth
     * row; without that, getChildAt(3) can be null.
     */
    static android.view.View fourth(android.widget.ListView columns) {
        columns.measure(android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(3000, android.view.View.MeasureSpec.AT_MOST));
        columns.layout(0, 0, 1000, columns.getMeasuredHeight());
        return columns.getChildAt(3);
    }

    @Test
    public void importTakesShortLongAndOddRows() throws Exception {
        MainActivity main = Ui.startMain();
        // an empty file, and one whose first row is blank, open the import dialog
        importFile(main, "empty.csv", "").dismiss();
        // An empty file still opens the dialog, which is dismissed at once. A first row of ","
        // (two empty fields) still yields two columns.
        android.app.Dialog blank = importFile(main, "blank.csv", ",\nAnn,5\n");
        assertEquals(2, ((android.widget.ListView) blank.findViewById(R.id.listViewCSV)).getAdapter().getCount());
        blank.dismiss();

        // Bob's row has five fields against a four-field header and Cid's only two; both still
        // import, giving three records.
        android.app.Dialog dialog = importFile(main, "odd.csv", "Name,Price,Born,Stamp\n"
                + "Ann,$12.50,2020-01-05,1577836800000\nBob,3,2021-07-09,,extra\nCid,-$2.5\n");
        Ui.tap(dialog.findViewById(R.id.checkBoxCSVHeader));
        android.widget.ListView columns = dialog.findViewById(R.id.listViewCSV);
        // Moves Price one type step along, as in the previous test, and gives it the "$" unit
        // without ticking currency. "-$2.5" still reads as -2.5.
        Ui.arrow(columns.getChildAt(1), 1);
        Ui.tap(columns.getChildAt(1).findViewById(R.id.buttonNumberFormat));
        android.app.Dialog number = Ui.dialog();
        Ui.type(number.getWindow().getDecorView(), R.id.editTextNumberFormat, "$");
        Ui.tap(number.findViewById(R.id.buttonNumberImport));
        // a pattern with a letter that is no pattern letter is refused, not thrown
        Ui.tap(columns.getChildAt(2).findViewById(R.id.buttonDateFormat));
        android.app.Dialog date = Ui.dialog();
        // "q" is not a pattern letter, so the check button shows an error text instead of letting
        // the exception escape. The valid pattern is then typed and imported.
        Ui.type(date.getWindow().getDecorView(), R.id.editTextDateTimeFormat, "yyyy-MM-dd q");
        Ui.tap(date.findViewById(R.id.buttonDateFormat));
        assertEquals("Incorrect format string.", ((android.widget.TextView) date.findViewById(R.id.textViewDateTimeResult)).getText().toString());
        Ui.type(date.getWindow().getDecorView(), R.id.editTextDateTimeFormat, "yyyy-MM-dd");
        Ui.tap(date.findViewById(R.id.buttonDateTimeImport));
        // Stamp holds milliseconds; Bob's is empty
        Ui.arrow(fourth(columns), 1);
        Ui.tap(fourth(columns).findViewById(R.id.buttonDateFormat));
        android.app.Dialog stamp = Ui.dialog();
        // Format "0" with the millisecond box reads the column as a millisecond count. Bob's empty
        // stamp must not stop the import.
        Ui.type(stamp.getWindow().getDecorView(), R.id.editTextDateTimeFormat, "0");
        Ui.tap(stamp.findViewById(R.id.checkBoxDateTimeInMili));
        Ui.tap(stamp.findViewById(R.id.buttonDateTimeImport));
        Ui.type(dialog.getWindow().getDecorView(), R.id.editTextDBName, "Odd");
        Ui.tap(dialog.findViewById(R.id.buttonCSVImport));

        GridItem item = Ui.find(main, "Odd");
        assertEquals(3, item.getRecordNo());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(item.getDbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String price = Ui.column(db, "SELECT type_id FROM type WHERE type_title='Price'");
        // "$12.50", "3" and "-$2.5" come out as 12.5, 3 and -2.5 in label_id order.
        assertEquals("12.5|3|-2.5", Ui.column(db, "SELECT label_value_" + price + " FROM label ORDER BY label_id"));
        db.close();
        // the records screen opens with the short row's empty dates
        Ui.tapTile(main, R.id.gridViewDb, 0);
        DataActivity data = Ui.follow(main, DataActivity.class);
        // The records list shows all three rows, including Cid's short row, whose Born and Stamp
        // fields are empty.
        assertEquals(3, ((android.widget.ListView) data.findViewById(R.id.listViewFirst)).getAdapter().getCount());
    }

    @Test
    public void importGuessesEachColumnsType() throws Exception {
        // a file shared from another app
        File csv = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "kinds.csv");
        try (java.io.FileWriter writer = new java.io.FileWriter(csv)) {
            writer.write("2020-01-05;31/12/2020;12:30;hello;-4.5;2020-13-45\n");
        }
        android.net.Uri uri = android.net.Uri.fromFile(csv);
        // The share intent carries the file both as EXTRA_STREAM and as ClipData, and the activity
        // is started with it directly rather than through the menu.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/comma-separated-values").putExtra(Intent.EXTRA_STREAM, uri);
        share.setClipData(android.content.ClipData.newRawUri("", uri));
        Ui.startMain(share);
        android.app.Dialog dialog = Ui.dialog();
        // No separator is typed anywhere, so ";" here shows it was detected from the single line.
        assertEquals(";", ((android.widget.EditText) dialog.findViewById(R.id.editTextCSVSeparator)).getText().toString());
        android.widget.ListAdapter columns = ((android.widget.ListView) dialog.findViewById(R.id.listViewCSV)).getAdapter();
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < columns.getCount(); i++) {
            CSVItem item = (CSVItem) columns.getItem(i);
            // Each column adds its type number, then its format in parentheses only when the type
            // is 2, then a space, which is why the expected text ends in a space.
            kinds.append(item.getType()).append(item.getType() == 2 ? "(" + item.getFormat() + ")" : "").append(' ');
        }
        // The first three values get type 2 with patterns yyyy-MM-dd, dd/MM/yyyy and HH:mm, and
        // -4.5 gets type 1. 2020-13-45, with month 13, is typed like "hello" rather than like the
        // first column.
        assertEquals("2(yyyy-MM-dd) 2(dd/MM/yyyy) 2(HH:mm) 0 1 0 ", kinds.toString());
    }
}
