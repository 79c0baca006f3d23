/*
 * Robolectric tests drive the records screen through the real screens. Each test starts
 * MainActivity, builds a database on NewDataActivity through the Ui helpers, follows into
 * DataActivity, then taps and types. It checks the list adapters, or the SQLite rows read over a
 * second connection. The static helpers hold the screen's layout: field finds a label's view by
 * ID_BASE plus its position, pick answers the chooser with a file: URI, search steps the search
 * form's arrows, and db and value read the label_value_<type_id> columns. The default time zone
 * and locale are restored after each test, because some tests change them.
 */
package com.sytelor.gemini.data;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataActivityTest {

    /**
     * Captured when JUnit builds the instance for a test, before that test changes the default, so
     * restoreTimeZone puts back the zone that was in force.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
        java.util.Locale.setDefault(locale);
    }

    /** Creates a database through the new-data screen; the main screen then opens its records. */
    static DataActivity open(MainActivity main, NewDataActivity nda) {
        Ui.save(nda);
        Ui.back(nda, main, 1);
        return Ui.follow(main, DataActivity.class);
    }

    /**
     * labels alternates a name and a kind number, e.g. ("Album", "Name", 0, "Files", 3). An odd
     * count makes labels[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    static DataActivity open(MainActivity main, String title, Object... labels) {
        NewDataActivity nda = Ui.openNew(main, title);
        for (int i = 0; i < labels.length; i += 2)
            Ui.addLabel(nda, (String) labels[i], (Integer) labels[i + 1]);
        return open(main, nda);
    }

    /** A database with one label of every kind: text, number, date, date-time, time, options, stars, media. */
    static DataActivity openEveryKind(MainActivity main) {
        // The call order gives the field positions: field(data, 2) is Day and field(data, 7) is
        // Files. Going by the listing above, addDateLabel's 1, 0 and 2 give date, date-time and
        // time.
        NewDataActivity nda = Ui.openNew(main, "Every Kind");
        Ui.addLabel(nda, "Name", 0);
        Ui.addLabel(nda, "Qty", 1);
        Ui.addDateLabel(nda, "Day", 1);
        Ui.addDateLabel(nda, "When", 0);
        Ui.addDateLabel(nda, "Time", 2);
        Ui.addOptionLabel(nda, "Colour", "red", "blue");
        Ui.addStarLabel(nda, "Score", 5);
        Ui.addLabel(nda, "Files", 3);
        return open(main, nda);
    }

    /**
     * A label's view is found by ID_BASE plus its position among the labels, so index 0 is the
     * first label added.
     */
    static View field(Activity data, int index) {
        return data.findViewById(R.id.relativeLayoutDetail).findViewById(DataActivity.ID_BASE + index);
    }

    /**
     * Idling after each box lets the field's posted reactions run before the next box is set.
     * Boxes can adjust each other, as the leap-year step in pickADateAndTimeWithThePicker shows.
     */
    static void box(View field, int id, String text) {
        ((EditText) field.findViewById(id)).setText(text);
        Ui.idle();
    }

    /**
     * A real 40 by 30 PNG, so ContentResolveHelper can decode it and write a thumbnail; an empty
     * file would give no thumbnail.
     */
    static File image(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks a file in the chooser that the activity started. */
    static void pick(Activity activity, File file) {
        // getNextStartedActivity consumes the intent, so each pick needs its own earlier tap on
        // the attach button. assertNotNull fails at once if that tap started nothing.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        // A file: URI makes ContentResolveHelper.displayName skip the query and use the last path
        // segment. That is why a stored media_path ends with the picked file's name.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.idle();
    }


    /** Adds a record through the Add Entry button; values go to the text and number fields in order. */
    static void addRecord(DataActivity data, String... values) {
        // The first tap on buttonSave opens a blank entry. Values go to fields 0, 1 and on in
        // order, so they must match the leading text and number labels. The caller saves with a
        // second tap.
        Ui.tap(data, R.id.buttonSave);
        for (int i = 0; i < values.length; i++)
            ((EditText) field(data, i)).setText(values[i]);
        Ui.idle();
    }

    /**
     * The box ids are swapped against their names. editTextDay takes the month and editTextMonth
     * takes the day, so ("3", "5", "2020") is stored as Mar 05 2020.
     */
    static void setDate(View field, String month, String day, String year) {
        box(field, R.id.editTextDay, month);
        box(field, R.id.editTextMonth, day);
        box(field, R.id.editTextYear, year);
    }

    /** The first value of every record the list shows. */
    static String shown(DataActivity data) {
        // Reads the list's adapter rather than its views, so records scrolled out of sight still
        // count. An empty list gives "".
        android.widget.ListAdapter adapter = ((android.widget.ListView) data.findViewById(R.id.listViewFirst)).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            out.append(i == 0 ? "" : "|").append(((DataItem) adapter.getItem(i)).getValue(0));
        return out.toString();
    }

    /** Opens the search form on a label (-1 all labels), steps its query mode, fills it and runs it. */
    static String search(DataActivity data, int label, int modeSteps, java.util.function.Consumer<View> fill) {
        // The form opens only when it isn't already showing. Consecutive searches therefore reuse
        // one form and its current label and mode.
        if (data.findViewById(DataActivity.SEARCH_MAIN) == null || data.findViewById(DataActivity.SEARCH_MAIN).getVisibility() != View.VISIBLE)
            Ui.tap(data, R.id.buttonSearch);
        View form = data.findViewById(DataActivity.SEARCH_MAIN);
        TextView title = form.findViewById(R.id.textViewLabelTitle);
        // -1 is the all-labels position. The right arrow is tapped until the title's POSITION tag
        // matches.
        while (Integer.parseInt(title.getTag(R.string.POSITION).toString()) != label)
            Ui.tap(form.findViewById(R.id.imageViewRightLabel));
        for (int i = 0; i < modeSteps; i++)
            Ui.tap(form.findViewById(R.id.imageViewRightQuery));
        // layoutThird holds the query inputs for the chosen label and mode.
        fill.accept(form.findViewById(R.id.layoutThird));
        Ui.idle();
        Ui.tap(data, R.id.buttonSave); // Search
        return shown(data);
    }

    static java.util.function.Consumer<View> text(int id, String value) {
        return form -> ((EditText) form.findViewById(id)).setText(value);
    }


    /** Leaves the records screen and opens the same database again from its tile. */
    static DataActivity reopen(MainActivity main, DataActivity data) {
        // Reopening rebuilds the lists from the database, so later checks see the stored sort and
        // values rather than the in-memory ones.
        Ui.tap(data, R.id.buttonMenu);
        Ui.back(data, main, 1);
        Ui.tapTile(main, R.id.gridViewDb, 0);
        // peekNextStartedActivity leaves the intent in place, so Ui.follow can still take it. A
        // second tile tap is made only when the first started nothing.
        if (shadowOf(main).peekNextStartedActivity() == null)
            Ui.tapTile(main, R.id.gridViewDb, 0);
        return Ui.follow(main, DataActivity.class);
    }

    static SQLiteDatabase db(DataActivity data) {
        // The "db" extra is a GridItem as Gson JSON. Its dbName opens a separate connection, which
        // each caller closes.
        String json = data.getIntent().getStringExtra("db");
        GridItem item = new com.google.gson.Gson().fromJson(json, GridItem.class);
        return Ui.open(data, item.getDbName());
    }

    static String value(SQLiteDatabase db, String label) {
        // The label table has one label_value_<type_id> column per label. The title is resolved to
        // its type_id, then every record's value is read in label_id order. If Name's type_id were
        // 1, the query would be SELECT label_value_1 FROM label ORDER BY label_id, with rows
        // joined by "|".
        return Ui.column(db, "SELECT label_value_" + Ui.column(db, "SELECT type_id FROM type WHERE type_title='" + label + "'") + " FROM label ORDER BY label_id");
    }

    static long local(String pattern, String text) throws Exception {
        // Parses in the default zone, then subtracts that zone's offset (9 hours in GMT+09:00) as
        // the stored form does. A pattern without a year, such as "hh mm aa", parses onto 1 Jan
        // 1970.
        return DateTimeHelper.toUTC(new SimpleDateFormat(pattern).parse(text).getTime(), TimeZone.getDefault());
    }

    @Test
    public void emptyDatabaseShowsItsEmptyViewAndItsButtonAdds() {
        MainActivity main = Ui.startMain();
        DataActivity data = open(main, "Empty", "Name", 0);
        TextView message = data.findViewById(R.id.textViewBlankDb);
        assertTrue(message.getText().length() > 0);
        Ui.tap(data, R.id.imageButtonBlankDb);
        assertNotNull(field(data, 0));
        assertEquals(View.GONE, data.findViewById(R.id.blankBase).getVisibility());
    }

    @Test
    public void addARecordWithEveryKindOfField() throws Exception {
        MainActivity main = Ui.startMain();
        DataActivity data = openEveryKind(main);
        Ui.tap(data, R.id.buttonSave); // Add Entry
        ((EditText) field(data, 0)).setText("Ann");
        ((EditText) field(data, 1)).setText("42");
        View day = field(data, 2);
        assertTrue(day.findViewById(R.id.editTextDay).getHeight() > 0); // the boxes show
        // Month box 3, day box 5, year 2020: the Mar 05 2020 checked below.
        box(day, R.id.editTextDay, "3");
        box(day, R.id.editTextMonth, "5");
        box(day, R.id.editTextYear, "2020");
        View when = field(data, 3);
        box(when, R.id.editTextDay, "7");
        box(when, R.id.editTextMonth, "9");
        box(when, R.id.editTextYear, "2021");
        // The am/pm box takes "p" for PM, so the stored value is 08:15 PM on Jul 09 2021.
        box(when, R.id.editTextHour, "8");
        box(when, R.id.editTextMinute, "15");
        box(when, R.id.editTextAmPm, "p");
        View time = field(data, 4);
        // A time field reuses the date box ids for hour, minute and am/pm. "6", "45" and "a" give
        // 06:45 AM, on the 1970 day local parses to.
        box(time, R.id.editTextDay, "6");
        box(time, R.id.editTextMonth, "45");
        box(time, R.id.editTextYear, "a");
        ViewGroup chips = field(data, 5).findViewById(R.id.optionRelative);
        // Child 1 is the second option, "blue".
        Ui.tap(chips.getChildAt(1));
        ((RatingBar) ((ViewGroup) field(data, 6)).getChildAt(0)).setRating(4);
        // 666665 is the id of the media field's add button, which
        // attachOpenShareAndDeleteAttachments finds again inside the Files field.
        Ui.tap(data, 666665); // attach to Files
        pick(data, image(data, "cat.png"));
        Ui.tap(data, R.id.buttonSave); // Save Entry

        SQLiteDatabase db = db(data);
        assertEquals("Ann", value(db, "Name"));
        assertEquals("42", value(db, "Qty"));
        assertEquals(String.valueOf(local("MMM dd yyyy", "Mar 05 2020")), value(db, "Day"));
        assertEquals(String.valueOf(local("MMM dd yyyy hh mm aa", "Jul 09 2021 08 15 PM")), value(db, "When"));
        assertEquals(String.valueOf(local("hh mm aa", "06 45 AM")), value(db, "Time"));
        assertEquals("blue", value(db, "Colour"));
        assertEquals("4.0", value(db, "Score"));
        assertEquals("1", value(db, "Files"));
        String path = Ui.column(db, "SELECT media_path FROM media");
        assertTrue(path, path.endsWith("cat.png") && new File(path).exists());
        // Type "1" matches the image type ContentResolveHelper passes to getThumbPath, so this is
        // the thumbnail made while picking.
        assertTrue(new File(FunctionHelper.getThumbPath(path, "1")).exists());
        assertEquals("1", Ui.column(db, "SELECT media_type FROM media"));
        db.close();
    }

    /** Name, Qty, Day (date), Colour (red, blue), Score (5 stars), Files: Ann, Bob and Cid. */
    static DataActivity openThree(MainActivity main) throws Exception {
        // Each row holds name, quantity, month box, day box, year, option index (0 red, 1 blue)
        // and stars. Bob is 12, Jul 09 2021, blue, 2 stars. Only Ann gets an image.
        NewDataActivity nda = Ui.openNew(main, "Three");
        Ui.addLabel(nda, "Name", 0);
        Ui.addLabel(nda, "Qty", 1);
        Ui.addDateLabel(nda, "Day", 1);
        Ui.addOptionLabel(nda, "Colour", "red", "blue");
        Ui.addStarLabel(nda, "Score", 5);
        Ui.addLabel(nda, "Files", 3);
        DataActivity data = open(main, nda);
        String[][] rows = {{"Ann", "5", "3", "5", "2020", "0", "4"}, {"Bob", "12", "7", "9", "2021", "1", "2"}, {"Cid", "30", "3", "20", "2020", "1", "1"}};
        for (String[] row : rows) {
            addRecord(data, row[0], row[1]);
            setDate(field(data, 2), row[2], row[3], row[4]);
            Ui.tap(((ViewGroup) field(data, 3).findViewById(R.id.optionRelative)).getChildAt(Integer.parseInt(row[5])));
            ((RatingBar) ((ViewGroup) field(data, 4)).getChildAt(0)).setRating(Integer.parseInt(row[6]));
            if (row[0].equals("Ann")) {
                Ui.tap(data, 666665);
                pick(data, image(data, "ann.png"));
            }
            Ui.tap(data, R.id.buttonSave);
        }
        return data;
    }

    @Test
    public void listDetailAndTableViewsFollowTheDefaultSort() throws Exception {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Sorted");
        Ui.addLabel(nda, "Name", 0);
        Ui.addLabel(nda, "Qty", 1);
        Ui.addLabel(nda, "Files", 3);
        // The sort set up here, as the inline comments say: Qty first, then Files with fewer
        // first.
        Ui.tap(nda, R.id.layoutNameSort);
        Ui.tap(nda, R.id.buttonMoveUp);
        View filter = ((ViewGroup) nda.findViewById(R.id.layoutSortContent)).getChildAt(0);
        Ui.tap(filter.findViewById(R.id.imageViewRightLabel)); // sort by Qty
        Ui.tap(nda, R.id.buttonMoveUp);
        filter = ((ViewGroup) nda.findViewById(R.id.layoutSortContent)).getChildAt(1);
        Ui.tap(filter.findViewById(R.id.imageViewRightLabel)); // then by Files, fewer first
        DataActivity data = open(main, nda);
        addRecord(data, "Bob", "12");
        Ui.tap(data, R.id.buttonSave);
        addRecord(data, "Cid", "5");
        Ui.tap(data, R.id.buttonSave);
        addRecord(data, "Ann", "30");
        Ui.tap(data, R.id.buttonSave);
        // Eve and Dan both sort as 0. Eve's one file against Dan's none decides their order.
        addRecord(data, "Eve", ""); // no number: sorts as 0
        Ui.tap(data, 666665);
        pick(data, image(data, "eve.png"));
        Ui.tap(data, R.id.buttonSave);
        addRecord(data, "Dan", "");
        Ui.tap(data, R.id.buttonSave);

        data = reopen(main, data);
        // Qty ascending with blanks as 0 gives Dan and Eve (0 and 0, Dan with no files first),
        // then Cid 5, Bob 12, Ann 30.
        assertEquals("Dan|Eve|Cid|Bob|Ann", shown(data));
        // Row 3 in that order is Bob, and the detail's first field shows him.
        Ui.tapRow(data.findViewById(R.id.listViewFirst), 3);
        assertEquals("Bob", ((TextView) data.findViewById(R.id.relativeLayoutDetail).findViewById(DataActivity.ID_BASE)).getText().toString());

        // buttonChangeView swaps the detail view for the table view. A second tap swaps back.
        Ui.tap(data, R.id.buttonChangeView);
        assertEquals(View.VISIBLE, data.findViewById(R.id.view_list).getVisibility());
        assertEquals(5, ((android.widget.ListView) data.findViewById(R.id.listViewList)).getAdapter().getCount());
        // The table view keeps the list's order, so Dan is its first row.
        assertEquals("Dan", ((DataRow) ((android.widget.ListView) data.findViewById(R.id.listViewList)).getAdapter().getItem(0)).getValue(0));
        Ui.layout(data);
        assertTrue(((ViewGroup) data.findViewById(R.id.listViewList)).getChildAt(0).getHeight() > 0); // a Media cell without files
        Ui.tap(data, R.id.buttonChangeView);
        assertEquals(View.VISIBLE, data.findViewById(R.id.view_detail).getVisibility());
    }

    @Test
    public void searchEveryKindOfLabelThenLeave() throws Exception {
        // With the zone 9 hours ahead of UTC, stored dates differ from local ones. The date
        // searches only match if the form converts the same way. @After restores the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        MainActivity main = Ui.startMain();
        DataActivity data = openThree(main);
        // Across all labels, "bo" matches only Bob.
        assertEquals("Bob", search(data, -1, 0, text(R.id.editTextQuery, "bo")));
        assertEquals("Ann", search(data, 0, 1, text(R.id.editTextQuery, "ann"))); // exact
        // A range of 10 to 40 on Qty leaves out Ann's 5 and keeps Bob's 12 and Cid's 30.
        assertEquals("Bob|Cid", search(data, 1, 0, form -> {
            ((EditText) form.findViewById(R.id.editTextQueryFrom)).setText("10");
            ((EditText) form.findViewById(R.id.editTextQueryTo)).setText("40");
        }));
        // As contains, "3" matches 30 only. Exact "5" next matches only Ann.
        assertEquals("Cid", search(data, 1, 1, text(R.id.editTextQuery, "3"))); // contains
        assertEquals("Ann", search(data, 1, 1, text(R.id.editTextQuery, "5"))); // exact
        // Month box first: from Mar 01 to Mar 31 2020. This keeps Ann (Mar 05) and Cid (Mar 20)
        // and leaves out Bob's 2021.
        assertEquals("Ann|Cid", search(data, 2, 0, form -> {
            box(form, R.id.editTextDayFrom, "3");
            box(form, R.id.editTextMonthFrom, "1");
            box(form, R.id.editTextYearFrom, "2020");
            box(form, R.id.editTextDayTo, "3");
            box(form, R.id.editTextMonthTo, "31");
            box(form, R.id.editTextYearTo, "2020");
        }));
        assertEquals("Ann", search(data, 2, 1, form -> setDate(form, "3", "5", "2020"))); // exact date
        // The same chip is tapped twice. The first tap narrows to Bob and Cid; the second unpicks
        // it, and with no option picked every record shows.
        assertEquals("Bob|Cid", search(data, 3, 0, form -> Ui.tap(((ViewGroup) form.findViewById(77776)).findViewById(1001))));
        assertEquals("Ann|Bob|Cid", search(data, 3, 0, form -> Ui.tap(((ViewGroup) form.findViewById(77776)).findViewById(1001)))); // none picked
        assertEquals("Ann|Bob|Cid", search(data, 1, 0, form -> { })); // no bounds
        // Label 4 is Score. Only Ann has 4 stars.
        assertEquals("Ann", search(data, 4, 0, text(R.id.editTextQuery, "4")));
        // Label 5 is Files. The default mode keeps records with media, and one step keeps those
        // without.
        assertEquals("Ann", search(data, 5, 0, form -> { })); // contains media
        assertEquals("Bob|Cid", search(data, 5, 1, form -> { })); // no media
        // No match leaves the list empty. The blank view then shows the search message and icon
        // instead of the empty-database ones.
        assertEquals("", search(data, -1, 0, text(R.id.editTextQuery, "Moby")));
        assertEquals("Your search yielded no results. Try again.", ((TextView) data.findViewById(R.id.textViewBlankDb)).getText().toString());
        assertEquals(R.drawable.ic_action_search, shadowOf(((ImageButton) data.findViewById(R.id.imageButtonBlankDb)).getDrawable()).getCreatedFromResId());

        // Leaving search brings back all three records and hides the blank view.
        Ui.tap(data, R.id.buttonMenu); // leave search
        assertEquals(3, shown(data).split("\\|").length);
        assertEquals(View.GONE, data.findViewById(R.id.blankBase).getVisibility());
    }

    /**
     * Finds a record by its first value. It gives null when none matches.
     */
    static DataItem item(DataActivity data, String first) {
        android.widget.ListAdapter adapter = ((android.widget.ListView) data.findViewById(R.id.listViewFirst)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((DataItem) adapter.getItem(i)).getValue(0).equals(first))
                return (DataItem) adapter.getItem(i);
        return null;
    }

    @Test
    public void eachRecordShowsItsOwnValuesInEveryView() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
        MainActivity main = Ui.startMain();
        DataActivity data = openThree(main);
        // no option picked: the later values stay under their labels
        addRecord(data, "Dan", "1");
        ((RatingBar) ((ViewGroup) field(data, 4)).getChildAt(0)).setRating(3);
        Ui.tap(data, R.id.buttonSave);
        // With no option picked, Colour stays "" at index 3 and the rating keeps index 4, so the
        // values do not shift left.
        assertEquals("3.0", item(data, "Dan").getValue(4));
        assertEquals("", item(data, "Dan").getValue(3));

        // a record without a rating after one with a rating
        SQLiteDatabase db = db(data);
        String score = Ui.column(db, "SELECT type_id FROM type WHERE type_title='Score'");
        // label_id 2 is Bob, the second record added. The null is written straight to the
        // database, and reopen reloads it.
        db.execSQL("UPDATE label SET label_value_" + score + "=NULL WHERE label_id=2");
        db.close();
        data = reopen(main, data);
        Ui.tap(data, R.id.buttonChangeView); // the table view loads its rows
        Ui.tap(data, R.id.buttonChangeView);
        // The first record, Ann, shows 4 stars.
        assertEquals(4f, ((RatingBar) field(data, 4).findViewById(R.id.ratingBarStars)).getRating(), 0f);
        Ui.tapRow(data.findViewById(R.id.listViewFirst), 1);
        // Bob's null rating shows as 0, not the 4 left from Ann.
        assertEquals(0f, ((RatingBar) field(data, 4).findViewById(R.id.ratingBarStars)).getRating(), 0f);
        Ui.tap(data, R.id.buttonEdit);
        // The table's date for Bob must equal the list's. Both turn the stored UTC value into
        // local time in GMT+09:00.
        Ui.tap(data, R.id.buttonEdit); // save: the table row shows the same local date
        android.widget.ListAdapter table = ((android.widget.ListView) data.findViewById(R.id.listViewList)).getAdapter();
        for (int i = 0; i < table.getCount(); i++)
            if (((DataRow) table.getItem(i)).getValue(0).equals("Bob"))
                assertEquals(item(data, "Bob").getValue(2), ((DataRow) table.getItem(i)).getValue(2));

        // the only row of the table view stays after an edit
        DataActivity one = open(main, "One", "Name", 0);
        addRecord(one, "Solo");
        Ui.tap(one, R.id.buttonSave);
        Ui.tap(one, R.id.buttonChangeView);
        Ui.tap(one, R.id.buttonChangeView);
        Ui.tap(one, R.id.buttonEdit);
        ((EditText) field(one, 0)).setText("Solo2");
        Ui.tap(one, R.id.buttonEdit); // save
        android.widget.ListAdapter rows = ((android.widget.ListView) one.findViewById(R.id.listViewList)).getAdapter();
        // Saving the edit replaces the row instead of dropping or doubling it.
        assertEquals(1, rows.getCount());
        assertEquals("Solo2", ((DataRow) rows.getItem(0)).getValue(0));

        // a hidden date label stays empty: the refreshed row reads it as the loaders do
        NewDataActivity nda = Ui.openNew(main, "Pantry");
        Ui.addLabel(nda, "Item", 0);
        Ui.addDateLabel(nda, "Opened", 0);
        android.widget.ListView labels = nda.findViewById(R.id.listViewLabels);
        Ui.tapRow(labels, 1);
        // Row 1 is Opened. Its visibility toggle hides the date label before the database is
        // created.
        Ui.tap(labels.getChildAt(1).findViewById(R.id.imageViewLabelVisible));
        DataActivity pantry = open(main, nda);
        addRecord(pantry, "Rice");
        Ui.tap(pantry, R.id.buttonSave);
        Ui.tap(pantry, R.id.buttonChangeView);
        Ui.tap(pantry, R.id.buttonChangeView);
        addRecord(pantry, "Beans");
        Ui.tap(pantry, R.id.buttonSave);
        android.widget.ListAdapter stored = ((android.widget.ListView) pantry.findViewById(R.id.listViewList)).getAdapter();
        assertEquals(2, stored.getCount()); // Rice as the table loaded it, Beans as the save refreshed it
        // Value 1 is the hidden Opened date: Rice's as loaded must equal Beans's as refreshed.
        assertEquals(((DataRow) stored.getItem(0)).getValue(1), ((DataRow) stored.getItem(1)).getValue(1));
    }

    @Test
    public void currencyTakesTheLocalesSeparatorsAndASignStartsANumber() {
        // The German locale uses "." to group digits and "," for decimals.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Prices");
        android.app.Dialog label = Ui.newLabel(nda, "Price", 1);
        // Turns on number formatting with 2 decimals, the € unit and currency display.
        Ui.tap(label.findViewById(R.id.switchLabelNewNumberFormat));
        Ui.type(label.getWindow().getDecorView(), R.id.editTextLabelNewNumberDP, "2");
        Ui.type(label.getWindow().getDecorView(), R.id.editTextLabelNewNumberUnit, "€");
        Ui.tap(label.findViewById(R.id.checkBoxIsCurrency));
        Ui.tap(label.findViewById(R.id.buttonSave));
        DataActivity data = open(main, nda);
        addRecord(data, "-");
        // A lone sign is kept rather than rejected, so a negative number can be typed from its
        // first key.
        assertEquals("-", ((EditText) field(data, 0)).getText().toString());
        ((EditText) field(data, 0)).setText("1234.5");
        Ui.tap(data, R.id.buttonSave);
        Ui.layout(data);
        // 1234.5 shows as 1.234,50: German grouping, decimal comma, 2 places.
        assertTrue(((TextView) field(data, 0)).getText().toString().startsWith("1.234,50"));
        Ui.tap(data, R.id.buttonChangeView);
        Ui.layout(data);
        assertTrue(((ViewGroup) data.findViewById(R.id.listViewList)).getChildCount() > 0);
        Ui.tap(data, R.id.buttonChangeView);
        // The list item keeps the raw "1234.5" while the field shows it formatted. The range
        // starting at -2000 with no upper bound includes it.
        assertEquals("1234.5", search(data, 0, 0, form -> {
            EditText from = form.findViewById(R.id.editTextQueryFrom);
            from.setText("-");
            assertEquals("-", from.getText().toString());
            from.setText("-2000");
        }));
    }

    @Test
    public void editThenDeleteARecordAndItsMedia() throws Exception {
        MainActivity main = Ui.startMain();
        DataActivity data = openThree(main);
        android.widget.ListView list = data.findViewById(R.id.listViewFirst);
        // The list order isn't fixed here, so Ann's row is found by name.
        Ui.tapRow(list, java.util.Arrays.asList(shown(data).split("\\|")).indexOf("Ann"));
        Ui.tap(data, R.id.buttonEdit);
        ((EditText) field(data, 0)).setText("Anna");
        Ui.tap(data, R.id.buttonEdit); // save
        SQLiteDatabase db = db(data);
        // Only Name changed. The record keeps its media row and file.
        assertEquals("Anna|Bob|Cid", value(db, "Name"));
        String media = Ui.column(db, "SELECT media_path FROM media");
        assertTrue(new File(media).exists());

        Ui.tapRow(list, java.util.Arrays.asList(shown(data).split("\\|")).indexOf("Anna"));
        Ui.tap(data, R.id.buttonDelete);
        Ui.button(Ui.dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bob|Cid", value(db, "Name"));
        // Deleting the record removes its media row, the copied file and its type-1 thumbnail.
        assertEquals("", Ui.column(db, "SELECT media_path FROM media"));
        assertTrue(!new File(media).exists() && !new File(FunctionHelper.getThumbPath(media, "1")).exists());
        db.close();
    }

    @Test
    public void discardAsksFirst() {
        MainActivity main = Ui.startMain();
        DataActivity data = open(main, "Draft", "Name", 0);
        addRecord(data, "Gone");
        Ui.tap(data, R.id.buttonMenu);
        // Leaving with an unsaved entry asks first. The positive button discards, so no record is
        // stored and value gives "".
        Ui.button(Ui.dialog(), android.app.AlertDialog.BUTTON_POSITIVE); // DISCARD
        SQLiteDatabase db = db(data);
        assertEquals("", value(db, "Name"));
        db.close();
    }

    /**
     * Attachment buttons carry their media type in the MEDIA_TYPE tag: 0 audio, 1 image, 3 video.
     * This gives the first of that type, or null.
     */
    static ImageButton attachment(DataActivity data, int field, int type) {
        ViewGroup row = field(data, field).findViewById(R.id.linearLayoutDataItemScroll);
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ImageButton && Integer.valueOf(type).equals(row.getChildAt(i).getTag(R.string.MEDIA_TYPE)))
                return (ImageButton) row.getChildAt(i);
        return null;
    }

    static void longPress(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The up comes only after an idle, so the press lasts long enough to count as a long
        // press.
        Ui.idle();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Ui.idle();
    }

    @Test
    public void attachOpenShareAndDeleteAttachments() throws Exception {
        MainActivity main = Ui.startMain();
        DataActivity data = open(main, "Album", "Name", 0, "Files", 3);
        addRecord(data, "Trip");
        File video = new File(data.getCacheDir(), "clip.mp4");
        File audio = new File(data.getCacheDir(), "song.mp3");
        // Three bytes can't be decoded. The types come from the extensions: png 1, mp4 3, mp3 0,
        // giving 1|3|3|3|0 in pick order.
        java.nio.file.Files.write(video.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(audio.toPath(), new byte[]{4, 5, 6});
        File video2 = new File(data.getCacheDir(), "clip2.mp4");
        File video3 = new File(data.getCacheDir(), "clip3.mp4");
        java.nio.file.Files.write(video2.toPath(), new byte[]{1, 2, 3});
        java.nio.file.Files.write(video3.toPath(), new byte[]{1, 2, 3});
        for (File file : new File[]{image(data, "cat.png"), video, video2, video3, audio}) {
            Ui.tap(data, 666665);
            pick(data, file);
        }
        Ui.tap(data, R.id.buttonSave);
        SQLiteDatabase db = db(data);
        assertEquals("1|3|3|3|0", Ui.column(db, "SELECT media_type FROM media ORDER BY media_id"));

        // an image opens full screen in the pager
        Ui.tap(attachment(data, 1, 1));
        ImageViewPager pager = Ui.dialog().findViewById(R.id.pagerImages);
        // One image attached gives a one-page pager.
        assertEquals(1, pager.getAdapter().getCount());
        Ui.dialog().dismiss();
        // a video plays in its own window; at the middle one of three a touch shows both arrows
        Ui.tap(attachment(data, 1, 3));
        android.app.Dialog player = Ui.dialog();
        assertNotNull(player.findViewById(R.id.videoView));
        // fabNext moves from the first video to the middle one of the three.
        Ui.tap(player.findViewById(R.id.fabNext));
        long now = android.os.SystemClock.uptimeMillis();
        player.findViewById(R.id.videoView).dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(1f, player.findViewById(R.id.fabPrevious).getAlpha(), 0f);
        assertEquals(1f, player.findViewById(R.id.fabNext).getAlpha(), 0f);
        player.dismiss();
        // audio plays with the progress ring
        String song = Ui.column(db, "SELECT media_path FROM media WHERE media_type=0");
        // ShadowMediaPlayer needs media info for this data source to play it: 3000 ms long, with
        // no preparation delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(song),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        attachment(data, 1, 0).performClick();
        // After one simulated second the audio is playing and the ring shows.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, data.findViewById(R.id.progressBarHolder).getVisibility());
        // The ring's maximum is the 3000 ms duration.
        assertEquals(3000f, ((com.jackandphantom.circularprogressbar.CircleProgressbar) data.findViewById(R.id.progressBarAudio)).getMaxProgress(), 0f);
        Ui.idle(); // played to the end, the ring goes
        assertEquals(View.GONE, data.findViewById(R.id.progressBarHolder).getVisibility());

        // a fling outside edit mode asks no delete
        View image = attachment(data, 1, 1);
        now = android.os.SystemClock.uptimeMillis();
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The touch moves 400 px across in 40 ms.
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_MOVE, 205, 5, 0));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, 405, 5, 0));
        Ui.idle();
        // Whatever dialog the touch opened is not the confirmation AlertDialog, so it is dismissed
        // and the test goes on.
        assertTrue(!(Ui.dialog() instanceof android.support.v7.app.AlertDialog));
        Ui.dialog().dismiss();

        // share the video
        longPress(attachment(data, 1, 3));
        Ui.menu(R.id.menu_attachment_share);
        Intent chooser = shadowOf(data).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("clip.mp4"));

        // delete the image while editing
        String cat = Ui.column(db, "SELECT media_path FROM media WHERE media_type=1");
        Ui.tap(data, R.id.buttonEdit);
        ViewContainer files = (ViewContainer) field(data, 1);
        assertTrue(!files.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))); // back goes on
        files.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(files.findViewById(666665).isSelected()); // nothing selected: left selects the add button
        files.findViewById(666665).setSelected(false);
        longPress(attachment(data, 1, 1));
        Ui.menu(R.id.menu_attachment_delete);
        Ui.button(Ui.dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
        // The deletion takes effect on save. After it the image row is gone and the rows read
        // 3|3|3|0.
        Ui.tap(data, R.id.buttonEdit); // save
        assertEquals("3|3|3|0", Ui.column(db, "SELECT media_type FROM media ORDER BY media_id"));
        assertTrue(!new File(cat).exists());
        db.close();
    }

    @Test
    public void dragTheHandleResizesTheLeftColumn() {
        MainActivity main = Ui.startMain();
        DataActivity data = open(main, "Wide", "Name", 0);
        View column = data.findViewById(R.id.linearLayoutLeftColumn);
        int before = column.getLayoutParams().width;
        View handle = data.findViewById(R.id.buttonHandleDetail);
        long now = android.os.SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Moving 100 px to the right widens the left column by exactly 100.
        handle.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 110, 10, 0));
        Ui.idle();
        assertEquals(before + 100, column.getLayoutParams().width);

        // in the table view a handle widens its own column, past a hidden one
        NewDataActivity nda = Ui.openNew(main, "Columns");
        Ui.addLabel(nda, "Secret", 0);
        Ui.addLabel(nda, "Name", 0);
        Ui.addLabel(nda, "Note", 0);
        android.widget.ListView labels = nda.findViewById(R.id.listViewLabels);
        // Row 0 is Secret, hidden here.
        Ui.tapRow(labels, 0);
        Ui.tap(labels.getChildAt(0).findViewById(R.id.imageViewLabelVisible));
        DataActivity table = open(main, nda);
        DataRowAdapter rows = (DataRowAdapter) ((android.widget.ListView) table.findViewById(R.id.listViewList)).getAdapter();
        // Secret is hidden, so the table's cell width 0 belongs to Name.
        int name = rows.mCellWidths.get(0);
        ViewGroup layout = table.findViewById(R.id.constraintLayoutMain);
        View nameHandle = null;
        // The handle sits in the FrameLayout with id 1.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof android.widget.FrameLayout && layout.getChildAt(i).getId() == 1)
                nameHandle = ((ViewGroup) layout.getChildAt(i)).getChildAt(0);
        nameHandle.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        nameHandle.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, 110, 10, 0));
        Ui.idle();
        // The handle widens its own cell width by the same 100 px.
        assertEquals(name + 100, (int) rows.mCellWidths.get(0));

        // a record saved while the hidden label is still empty joins the table view's rows
        addRecord(table, "Ann");
        Ui.tap(table, R.id.buttonSave);
        Ui.tap(table, R.id.buttonChangeView);
        Ui.tap(table, R.id.buttonChangeView);
        addRecord(table, "Bob");
        Ui.tap(table, R.id.buttonSave);
        // Ann was loaded by the table and Bob added on save, so the table holds both rows.
        assertEquals(2, ((android.widget.ListView) table.findViewById(R.id.listViewList)).getAdapter().getCount());
    }

    @Test
    public void pickADateAndTimeWithThePicker() throws Exception {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Diary");
        Ui.addDateLabel(nda, "Day", 1);
        Ui.addLabel(nda, "When", 2);
        DataActivity data = open(main, nda);
        Ui.tap(data, R.id.buttonSave); // Add Entry
        // Month 1, day 31: Jan 31 2020.
        setDate(field(data, 0), "1", "31", "2020");
        box(field(data, 0), R.id.editTextDay, "2"); // February of a leap year ends on the 29th
        // Changing the month to 2 cuts the day box from 31 to 29, since 2020 is a leap year.
        assertEquals("29", ((EditText) field(data, 0).findViewById(R.id.editTextMonth)).getText().toString());
        setDate(field(data, 0), "3", "5", "2020");
        Ui.tap(field(data, 1).findViewById(R.id.imageViewIcon)); // the second date field's picker
        com.appeaser.sublimepickerlibrary.SublimePicker picker = Ui.dialog().findViewById(R.id.sublime_picker);
        // The picker's children are the date picker, the time picker and the button bar. Button 1
        // is OK.
        ViewGroup buttons = (ViewGroup) picker.getChildAt(2);
        ((android.widget.DatePicker) picker.getChildAt(0)).updateDate(2019, 0, 15);
        ((android.widget.TimePicker) picker.getChildAt(1)).setHour(14);
        ((android.widget.TimePicker) picker.getChildAt(1)).setMinute(30);
        Ui.tap(buttons.getChildAt(1)); // OK
        Ui.tap(data, R.id.buttonSave); // Save Entry
        SQLiteDatabase db = db(data);
        // 14:30 from the picker is stored as 02:30 PM on Jan 15 2019.
        assertEquals(String.valueOf(local("MMM dd yyyy hh mm aa", "Jan 15 2019 02 30 PM")), value(db, "When"));
        assertEquals(String.valueOf(local("MMM dd yyyy", "Mar 05 2020")), value(db, "Day"));
        // editing shows the same afternoon time, so saving it again changes nothing
        Ui.tap(data, R.id.buttonEdit);
        Ui.tap(data, R.id.buttonEdit);
        assertEquals(String.valueOf(local("MMM dd yyyy hh mm aa", "Jan 15 2019 02 30 PM")), value(db, "When"));
        // noon shows as 12 on the 12-hour clock
        Ui.tap(data, R.id.buttonEdit);
        // Hour 12 with the PM kept from 14:30 means noon.
        box(field(data, 1), R.id.editTextHour, "12");
        Ui.tap(data, R.id.buttonEdit);
        Ui.tap(data, R.id.buttonEdit);
        // Calendar.HOUR reads 0 at noon. A 12-hour box needs 12 instead, as
        // DateTimeHelper.toHour12 gives.
        assertEquals("12", ((EditText) field(data, 1).findViewById(R.id.editTextHour)).getText().toString());
        db.close();
    }
}
