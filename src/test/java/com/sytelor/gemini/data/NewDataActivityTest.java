package com.sytelor.gemini.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewDataActivityTest {

    @Test
    public void createMakesTheFileItsTablesAndTheTile() {
        MainActivity main = Ui.startMain();
        NewDataActivity nda = Ui.create(main, "My Books", "Title", 0, "Pages", 1);
        assertTrue(nda.isFinishing());
        Ui.back(nda, main, 1);

        GridView recent = main.findViewById(R.id.gridViewDb);
        GridItem tile = (GridItem) recent.getAdapter().getItem(0);
        assertEquals("My Books", tile.getTitle());
        File file = main.getDatabasePath(tile.getDbName());
        assertTrue(file.getName().startsWith("my_books_"));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor types = db.rawQuery("SELECT type_title, type_name FROM type ORDER BY type_position", null);
        assertEquals(2, types.getCount());
        types.moveToFirst();
        assertEquals("Title", types.getString(0));
        types.moveToNext();
        assertEquals("Number", types.getString(1));
        db.close();
    }
}
