/*
 * Robolectric tests for the screen that creates and edits a database's definition: its title,
 * labels of six kinds, sort filters, password, export and cover. Most tests go through the views
 * and then open the resulting file to check the type, data, label and sort tables, so they pin
 * down the stored schema as well as the screen. Editing an existing database is shown to keep its
 * records and its data_id, which the pin toggle needs to find the row.
 */
package com.sytelor.gemini.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.q42.qlassified.Qlassified;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewDataActivityTest {

    @Test
    public void createMakesTheFileItsTablesAndTheTile() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.create(main, "My Books", "Title", 0, "Pages", 1);
        // Saving finishes the screen, after which the new tile has to appear on the main screen.
        assertTrue(nda.isFinishing());
        Ui.back(nda, main, 1);

        GridItem tile = Ui.find(main, "My Books");
        // The file name starts with the title lowercased and its space turned into an underscore,
        // followed by an underscore and more text.
        assertTrue(tile.getDbName().startsWith("my_books_"));
        SQLiteDatabase db = Ui.open(main, tile.getDbName());
        assertEquals("Title|Pages", Ui.column(db, "SELECT type_title FROM type ORDER BY type_position"));
        // type_name holds the display name of each label's kind, in the order the labels were
        // added.
        assertEquals("Text / Memo|Number", Ui.column(db, "SELECT type_name FROM type ORDER BY type_position"));
        assertEquals("My Books", Ui.column(db, "SELECT data_name FROM data"));
        // data_id equals the tile's id, which ties the file to its grid entry.
        assertEquals(String.valueOf(tile.getId()), Ui.column(db, "SELECT data_id FROM data"));
        // the label table holds one column for each label
        assertEquals(3, db.rawQuery("SELECT * FROM label", null).getColumnCount());
        db.close();
    }

    @Test
    public void saveIsRefusedWithoutTitleOrLabel() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main);
        Ui.tap(nda, R.id.layoutNameLabels);
        // With neither a title nor a label, Save leaves the screen open.
        Ui.tap(nda, R.id.buttonSave);
        assertFalse(nda.isFinishing());
        Ui.type(nda.getWindow().getDecorView(), R.id.editTextNewDataTitle, "Untitled");
        Ui.tap(nda, R.id.layoutNameLabels);
        // A title alone is still refused; at least one label is needed.
        Ui.tap(nda, R.id.buttonSave);
        assertFalse(nda.isFinishing());
        // databaseList is empty, so neither refused attempt wrote a file.
        assertEquals(0, main.databaseList().length);
    }

    @Test
    public void labelsOfEverySixTypesKeepTheirSettings() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Kinds");

        Dialog text = Ui.newLabel(nda, "Memo", 0);
        // The char-limit switch plus 20 gives the 20 seen in type_limit for Memo below.
        Ui.tap(text.findViewById(R.id.switchLabelNewTextCharLimit));
        Ui.type(text.getWindow().getDecorView(), R.id.editTextLabelNewTextCharLimit, "20");
        Ui.tap(text.findViewById(R.id.buttonSave));

        Dialog number = Ui.newLabel(nda, "Weight", 1);
        Ui.tap(number.findViewById(R.id.switchLabelNewNumberFormat));
        Ui.type(number.getWindow().getDecorView(), R.id.editTextLabelNewNumberDP, "2");
        Ui.type(number.getWindow().getDecorView(), R.id.editTextLabelNewNumberUnit, "kg");
        // This checkbox is stored as type_options 1 for Weight, as checked below.
        Ui.tap(number.findViewById(R.id.checkBoxUnitPosition));
        Ui.tap(number.findViewById(R.id.buttonSave));

        Ui.addDateLabel(nda, "Day", 1);

        Dialog media = Ui.newLabel(nda, "Photos", 3);
        Ui.tap(media.findViewById(R.id.switchLabelNewMediaFormat));
        Ui.type(media.getWindow().getDecorView(), R.id.editTextLabelNewMediaMaxFiles, "3");
        // One arrow step on the media layout choice is stored as type_filter 1 for Photos.
        Ui.arrow(media.findViewById(R.id.llMediaLayout), 1);
        Ui.tap(media.findViewById(R.id.buttonSave));

        Ui.addOptionLabel(nda, "Colour", "red", "blue");
        Ui.addStarLabel(nda, "Score", 5);

        Ui.tap(nda, R.id.buttonSave);
        Ui.back(nda, main, 1);
        SQLiteDatabase db = Ui.open(main, Ui.find(main, "Kinds").getDbName());
        assertEquals("Text / Memo|Number|Date|Media|Option Set|Star Rating", Ui.column(db, "SELECT type_name FROM type ORDER BY type_position"));
        // type_limit holds a different setting per kind: the character limit 20 for Memo, the file
        // count 3 for Photos, the 5 given for Score, and 0 for the others.
        assertEquals("20|0|0|3|0|5", Ui.column(db, "SELECT type_limit FROM type ORDER BY type_position"));
        assertEquals("2", Ui.column(db, "SELECT type_decimal FROM type WHERE type_title='Weight'"));
        assertEquals("kg", Ui.column(db, "SELECT type_unit FROM type WHERE type_title='Weight'"));
        assertEquals("1", Ui.column(db, "SELECT type_options FROM type WHERE type_title='Weight'"));
        assertEquals("1", Ui.column(db, "SELECT type_filter FROM type WHERE type_title='Day'"));
        assertEquals("1", Ui.column(db, "SELECT type_filter FROM type WHERE type_title='Photos'"));
        // Every option is followed by "|", hence the separator after blue too.
        assertEquals("red|blue|", Ui.column(db, "SELECT type_options FROM type WHERE type_title='Colour'"));
        db.close();
    }

    @Test
    public void editDeleteReorderAndHideLabels() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Shuffle");
        Ui.addLabel(nda, "A", 0);
        Ui.addLabel(nda, "B", 0);
        Ui.addLabel(nda, "C", 0);
        ListView labels = nda.findViewById(R.id.listViewLabels);

        Ui.tapRow(labels, 0);
        Ui.tap(nda, R.id.buttonEdit);
        Dialog edit = Ui.dialog();
        Ui.tap(edit.findViewById(R.id.switchLabelNewTextCharLimit)); // a limit switched on but not given
        Ui.tap(edit.findViewById(R.id.buttonSave));
        // The dialog stays open, refusing a limit that is switched on but left empty.
        assertTrue(edit.isShowing());
        // Switching the limit back off removes that condition, so the rename to A2 can be saved.
        Ui.tap(edit.findViewById(R.id.switchLabelNewTextCharLimit));
        Ui.type(edit.getWindow().getDecorView(), R.id.editTextLabelNewName, "A2");
        Ui.tap(edit.findViewById(R.id.buttonSave));

        Ui.tapRow(labels, 1);
        Ui.layout(nda);
        // After layout the delete button begins at or right of the menu button's right edge, so
        // the two do not overlap.
        assertTrue(nda.findViewById(R.id.buttonDelete).getLeft() >= nda.findViewById(R.id.buttonMenu).getRight()); // Back stays free
        Ui.tap(nda, R.id.buttonDelete);
        // Deleting asks first; the positive button removes B, leaving A2 and C.
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);

        Ui.tapRow(labels, 1); // C
        // Moving C up puts it before A2, so A2 becomes row 1, whose visibility icon is tapped
        // next.
        Ui.tap(nda, R.id.buttonMoveUp);
        Ui.tap(labels.getChildAt(1).findViewById(R.id.imageViewLabelVisible)); // hide A2

        Ui.tap(nda, R.id.buttonSave);
        Ui.back(nda, main, 1);
        SQLiteDatabase db = Ui.open(main, Ui.find(main, "Shuffle").getDbName());
        assertEquals("C|A2", Ui.column(db, "SELECT type_title FROM type ORDER BY type_position"));
        // Visibility is stored per label in type_visible: 1 for C, 0 for the hidden A2.
        assertEquals("1|0", Ui.column(db, "SELECT type_visible FROM type ORDER BY type_position"));
        db.close();
    }

    @Test
    public void editingADatabaseKeepsItsRecords() {
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "Pets", "Name", 0, "Age", 1);
        SQLiteDatabase db = Ui.open(main, item.getDbName());
        String name = "label_value_" + Ui.column(db, "SELECT type_id FROM type WHERE type_title='Name'");
        // Inserts a record straight into the label table, in the column named after Name's
        // type_id, to check that editing keeps it.
        db.execSQL("INSERT INTO label(" + name + ") VALUES ('Rex')");
        db.close();

        NewDataActivity nda = Ui.openEdit(main, "Pets");
        assertEquals("Pets", ((EditText) nda.findViewById(R.id.editTextNewDataTitle)).getText().toString());
        Ui.type(nda.getWindow().getDecorView(), R.id.editTextNewDataTitle, "My Pets");
        ListView labels = nda.findViewById(R.id.listViewLabels);
        Ui.tap(nda, R.id.layoutNameLabels);
        // Row 1 is Age, so deleting it drops that label and, as checked below, its column.
        Ui.tapRow(labels, 1);
        Ui.tap(nda, R.id.buttonDelete);
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.addLabel(nda, "Colour", 0);
        // a sort filter on the new label, its arrow going round the two labels left
        Ui.tap(nda, R.id.layoutNameSort);
        // In the sort section the move-up button adds a filter rather than moving a label.
        Ui.tap(nda, R.id.buttonMoveUp);
        View filter = ((android.view.ViewGroup) nda.findViewById(R.id.layoutSortContent)).getChildAt(0);
        // The arrow cycles over the two labels left, Name and Colour. Three taps land one step
        // from the start, which the sort row below shows is Colour.
        for (int i = 0; i < 3; i++)
            Ui.tap(filter.findViewById(R.id.imageViewRightLabel));
        // Back with unsaved changes asks to save. The positive button saves, and a second dialog
        // about sort filters has to be passed too.
        nda.onBackPressed();
        Ui.idle();
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE); // save, past the warning on sort filters
        Ui.back(nda, main, 1);

        assertEquals("My Pets", Ui.find(main, "My Pets").getTitle());
        db = Ui.open(main, item.getDbName());
        assertEquals("Name|Colour", Ui.column(db, "SELECT type_title FROM type ORDER BY type_position"));
        assertEquals("Rex", Ui.column(db, "SELECT " + name + " FROM label"));
        // Still three columns: Age's is gone and Colour's added, alongside Name's and label_id.
        assertEquals(3, db.rawQuery("SELECT * FROM label", null).getColumnCount());
        assertEquals("My Pets", Ui.column(db, "SELECT data_name FROM data"));
        // The sort row refers to its label by type_id.
        assertEquals(Ui.column(db, "SELECT type_id FROM type WHERE type_title='Colour'"), Ui.column(db, "SELECT type_id_fk FROM sort"));
        // the row keeps its id, so the pin toggle still finds it
        assertEquals(String.valueOf(item.getId()), Ui.column(db, "SELECT data_id FROM data"));
        db.close();
    }

    @Test
    public void sortFiltersAreSavedForTheRecords() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Sorted");
        Ui.addLabel(nda, "First", 0);
        Ui.addLabel(nda, "Second", 1);
        Ui.tap(nda, R.id.layoutNameSort);
        android.view.ViewGroup filters = nda.findViewById(R.id.layoutSortContent);
        // Each tap adds a filter, but at most one per label, so three taps give two.
        for (int i = 0; i < 3; i++)
            Ui.tap(nda, R.id.buttonMoveUp); // add: no third filter for two labels
        assertEquals(2, filters.getChildCount());
        // Removing asks first; the positive button takes the last filter off.
        Ui.tap(nda, R.id.buttonMoveDown); // remove the last
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, filters.getChildCount());
        Ui.tap(nda, R.id.buttonMoveUp);
        // The re-added filter is row 1. Its order arrow and switch are changed so both values
        // differ from the first filter's.
        View second = filters.getChildAt(1);
        Ui.tap(second.findViewById(R.id.imageViewRightOrder)); // change its order
        Ui.tap(second.findViewById(R.id.switchEnableFilter)); // and switch it off
        Ui.tap(nda, R.id.layoutNameLabels);
        Ui.tap(nda, R.id.buttonSave);
        Ui.back(nda, main, 1);

        SQLiteDatabase db = Ui.open(main, Ui.find(main, "Sorted").getDbName());
        String first = Ui.column(db, "SELECT type_id FROM type WHERE type_title='First'");
        String secondId = Ui.column(db, "SELECT type_id FROM type WHERE type_title='Second'");
        // sort_position keeps the filters in the order added: First, then Second.
        assertEquals(first + "|" + secondId, Ui.column(db, "SELECT type_id_fk FROM sort ORDER BY sort_position"));
        // sort_enabled is 1 for First and 0 for the switched-off Second.
        assertEquals("1|0", Ui.column(db, "SELECT sort_enabled FROM sort ORDER BY sort_position"));
        // Two distinct sort_type values show the changed order was stored for the second filter
        // only.
        assertEquals(2, Ui.column(db, "SELECT DISTINCT sort_type FROM sort").split("\\|").length);
        db.close();

        // a label change warns about the filters; reviewing them brings back the stored ones
        nda = Ui.openEdit(main, "Sorted");
        Ui.tap(nda, R.id.layoutNameLabels);
        Ui.tapRow(nda.findViewById(R.id.listViewLabels), 0);
        Ui.tap(nda, R.id.buttonEdit);
        // Saving the label dialog unchanged still counts as a label change for the warning that
        // follows.
        Ui.tap(Ui.dialog().findViewById(R.id.buttonSave));
        nda.onBackPressed();
        Ui.idle();
        // The first positive answer agrees to save. The negative answer on the warning reviews the
        // filters instead, and the two stored ones are shown again.
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_NEGATIVE); // REVIEW SORT FILTERS
        assertEquals(2, ((android.view.ViewGroup) nda.findViewById(R.id.layoutSortContent)).getChildCount());
    }

    @Test
    public void passwordIsSetChangedAndDisabled() {
        MainActivity main = Ui.startMain();
        NewDataActivity fresh = Ui.openNew(main, "Fresh"); // not saved yet: no password to set
        Ui.tap(fresh, R.id.layoutNamePreferences);
        Ui.tap(fresh, R.id.layoutActivatePass);
        // For a database not yet saved, no dialog opens at all.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());

        GridItem item = Ui.addDatabase(main, "Vault", "Name", 0);
        NewDataActivity nda = Ui.openEdit(main, "Vault");
        Ui.tap(nda, R.id.layoutNamePreferences);

        Ui.tap(nda, R.id.layoutActivatePass);
        Dialog set = Ui.dialog();
        Ui.type(set.getWindow().getDecorView(), R.id.textPass1, "one");
        Ui.type(set.getWindow().getDecorView(), R.id.textPass2, "other");
        // Entries that differ store nothing, so the key stays unset.
        Ui.tap(set.findViewById(R.id.buttonSave));
        assertNull(Qlassified.Service.getString(item.getDbName())); // the two differ
        Ui.type(set.getWindow().getDecorView(), R.id.textPass2, "one");
        // With both fields matching, the password is stored under the file name.
        Ui.tap(set.findViewById(R.id.buttonSave));
        assertEquals("one", Qlassified.Service.getString(item.getDbName()));

        Ui.tap(nda, R.id.layoutChangePass);
        Dialog change = Ui.dialog();
        Ui.type(change.getWindow().getDecorView(), R.id.textPass1, "one");
        Ui.type(change.getWindow().getDecorView(), R.id.textPass2, "two");
        Ui.type(change.getWindow().getDecorView(), R.id.textPass3, "two");
        // Changing takes the current password, then the new one twice.
        Ui.tap(change.findViewById(R.id.buttonSave));
        assertEquals("two", Qlassified.Service.getString(item.getDbName()));

        Ui.tap(nda, R.id.layoutDisablePass);
        Dialog disable = Ui.dialog();
        Ui.type(disable.getWindow().getDecorView(), R.id.textPass1, "one");
        Ui.tap(disable.findViewById(R.id.buttonSave));
        assertEquals("two", Qlassified.Service.getString(item.getDbName())); // wrong password
        Ui.type(disable.getWindow().getDecorView(), R.id.textPass1, "two");
        Ui.tap(disable.findViewById(R.id.buttonSave));
        // The correct password disables protection, leaving an empty string under the key rather
        // than no entry.
        assertEquals("", Qlassified.Service.getString(item.getDbName()));
    }

    @Test
    public void exportWritesSqlTxtAndCsvAndSendsTheFile() throws Exception {
        MainActivity main = Ui.startMain();
        GridItem item = Ui.addDatabase(main, "Out", "Name", 0, "Count", 1);
        SQLiteDatabase db = Ui.open(main, item.getDbName());
        String name = "label_value_" + Ui.column(db, "SELECT type_id FROM type WHERE type_title='Name'");
        String count = "label_value_" + Ui.column(db, "SELECT type_id FROM type WHERE type_title='Count'");
        db.execSQL("INSERT INTO label(" + name + "," + count + ") VALUES ('Ann, Lee','3')");
        db.close();
        // Exports are written to the folder saved under "file" in the "Data" preferences.
        String folder = main.getSharedPreferences("Data", 0).getString("file", "");

        NewDataActivity nda = Ui.openEdit(main, "Out");
        Ui.tap(nda, R.id.layoutNameExport);
        // The name contains a comma, so the TXT and CSV outputs quote it. The SQL output is only
        // checked for an INSERT INTO statement.
        String[] expected = {"INSERT INTO", "Name Count \"Ann, Lee\" 3", "\"Ann, Lee\",3"};
        int[] radios = {R.id.radioSQL, R.id.radioTXT, R.id.radioCSV};
        String[] ends = {".sql", ".txt", ".csv"};
        for (int i = 0; i < 3; i++) {
            Ui.tap(nda, radios[i]);
            Ui.tap(nda, R.id.buttonSave);
            File file = new File(folder, "Out_export" + ends[i]);
            // Runs of whitespace are squeezed to single spaces, so TXT padding and line breaks do
            // not affect the match.
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceAll("\\s+", " ");
            assertTrue(text, text.contains(expected[i]));
            // Each export also starts a chooser whose inner send intent lists the file in its
            // EXTRA_STREAM.
            Intent chooser = shadowOf(nda).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString().contains(file.getName()));
        }
    }

    @Test
    public void backAsksToSaveAChange() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Maybe");
        Ui.addLabel(nda, "Name", 0);
        nda.onBackPressed();
        Ui.idle();
        // The negative answer discards: the screen finishes and no database file exists.
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(nda.isFinishing());
        assertEquals(0, main.databaseList().length);

        nda = Ui.openNew(main, "Surely");
        Ui.addLabel(nda, "Name", 0);
        nda.onBackPressed();
        Ui.idle();
        // The positive answer saves before leaving, so the "Surely" tile appears.
        Ui.button(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        Ui.back(nda, main, 1);
        assertEquals("Surely", Ui.find(main, "Surely").getTitle());
    }

    @Test
    public void coverIsCopiedIntoTheAppAndSaved() throws Exception {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.openNew(main, "Covered");
        Ui.tap(nda, R.id.layoutNewCover);
        File missing = new File(nda.getCacheDir(), "missing.png");
        // A URI for a file never written leaves the cover picker visible, since nothing could be
        // copied.
        shadowOf(nda).receiveResult(shadowOf(nda).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(missing)));
        Ui.idle();
        assertEquals(View.VISIBLE, nda.findViewById(R.id.layoutNewCover).getVisibility()); // nothing to copy

        File picked = DataActivityTest.image(nda, "cover.png");
        Ui.tap(nda, R.id.layoutNewCover);
        shadowOf(nda).receiveResult(shadowOf(nda).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picked)));
        Ui.idle();
        // A real image hides the picker once it is copied.
        assertEquals(View.GONE, nda.findViewById(R.id.layoutNewCover).getVisibility());
        Ui.addLabel(nda, "Name", 0);
        Ui.tap(nda, R.id.buttonSave);
        Ui.back(nda, main, 1);

        String cover = Ui.find(main, "Covered").getCover();
        // The stored cover path lies under the folder saved as "file" in the preferences, and the
        // copy exists there under its picked name.
        assertTrue(cover.startsWith(main.getSharedPreferences("Data", 0).getString("file", "?")));
        assertTrue(cover.endsWith("cover.png") && new File(cover).exists());
        SQLiteDatabase db = Ui.open(main, Ui.find(main, "Covered").getDbName());
        // The same path is written to data_cover in the database file.
        assertEquals(cover, Ui.column(db, "SELECT data_cover FROM data"));
        db.close();
    }
}
