package com.sytelor.gemini.data;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void browseShowsPlaceholderTileWithNoDatabase() {
        MainActivity main = Ui.startMain();
        GridView recent = main.findViewById(R.id.gridViewDb);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals(-1, ((GridItem) recent.getAdapter().getItem(0)).getId());
    }
}
