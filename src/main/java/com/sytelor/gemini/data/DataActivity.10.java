package com.sytelor.gemini.data;

import android.content.ClipData;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class DataActivity extends AppCompatActivity {
    private List<Long> mTypeList;
    private Hashtable<Long, FunctionHelper.TypeStruct> mTypes;
    private DBHelperFunction mDbHF = null;
    private boolean mIsLoading = false;

    /**
     * Returns the media rows for one label and media label. The list is empty when there are none.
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

    private class MediaStruct {
        /**
         * -1 and "" are the values of a struct that no cursor row has filled.
         */
        public int mediaId = -1;
        public int mediaType;
        public String mediaPath;
        public MediaStruct() {
            mediaId = -1;
            mediaType = -1;
            mediaPath = "";
        }
    }

    /**
     * Loads the rows for mSql on a worker thread. Each row holds one string per entry in
     * mTypeList, and rows reach addToRowList in batches of 300 while loading, then the remainder
     * at the end.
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
                // Cancellation is checked before the query, after it, and on each row. A cancelled
                // task stops without publishing further and clears mIsLoading.
                if(isCancelled()) {
                    mIsLoading = false;
                    return null;
                }
                countRow += 1;
                List<String> data = new ArrayList<>();
                for(int i = 0; i < mTypeList.size(); i++) {
                    if(mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
                        // Media is looked up per row and per media type, matching this row's
                        // label_id and the type's typeId.
                        String rawMediaStatement = "SELECT * FROM media WHERE label_id_fk="+cursor.getString(cursor.getColumnIndex("label_id"))+" AND media_label="+String.valueOf(mTypes.get(mTypeList.get(i)).typeId);
                        Cursor mediaCursor = mDbHF.rawQuery(rawMediaStatement);
                        String mediaText = "";
                        while(mediaCursor.moveToNext()) {
                            // Each media row is appended as "id|type|path||", e.g.
                            // "3|1|a.jpg||4|2|b.mp4||". A label with no media gives "".
                            mediaText = mediaText + mediaCursor.getString(mediaCursor.getColumnIndex("media_id")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_type")) + "|" + mediaCursor.getString(mediaCursor.getColumnIndex("media_path")) + "||";
                        }
                        data.add(mediaText);
                    } else if(mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
                        // Type i is read from column i+1, so the query must put one leading column
                        // before the type columns, in mTypeList order.
                        if(cursor.getString(i+1) != null) {
                            // The stored value is epoch milliseconds as text, shown in the
                            // device's default time zone. Text that is not a number makes
                            // Long.valueOf throw.
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i+1)).longValue(), TimeZone.getDefault())));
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
                if(countRow%300 == 0) {
                    publishProgress();
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // A batch queued before cancellation is dropped here instead of reaching the list.
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            // mFirstPass is cleared before the first batch is delivered, so it reaches
            // addToRowList as true only from onPostExecute when no batch was published.
            if(mFirstPass) {
                mFirstPass = false;
            }
            List<DataRow> tempList = new ArrayList<>();
            // Copies exactly 300 rows starting at mPos. That many exist because publishProgress is
            // only called when the row count reaches a multiple of 300. The list gets clones, not
            // the task's own rows.
            for(int i = mPos; i < mPos + 300; i++) {
                tempList.add((DataRow) mList.get(i).clone());
            }
            addToRowList(tempList, mFirstPass);
            mPos = mPos + 300;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            // Delivers what the 300-row batches left. For example, 750 rows give batches at 0 and
            // 300, then 150 here. With exactly 600 rows nothing is left to deliver.
            if(mPos < mList.size()) {
                List<DataRow> tempList = new ArrayList<>();
                for(int i = mPos; i < mList.size(); i++) {
                    tempList.add((DataRow) mList.get(i).clone());
                }
                addToRowList(tempList, mFirstPass);
            } else {
                // An empty result still notifies the UI, with null instead of a list.
                if(mList.isEmpty()) addToRowList(null, mFirstPass);
            }
        }
    }

    /**
     * Same loading and 300-row batching as PopulateDataList, producing DataItem entries for
     * addToDetailList.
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
                        data.add(mediaText);
                    } else if(mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
                        if(cursor.getString(i+1) != null) {
                            data.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(cursor.getString(i+1)).longValue(), TimeZone.getDefault())));
                        } else {
                            // A null date still adds an entry, the local time for epoch 0, so data
                            // keeps one entry per type.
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
                if(countRow%300 == 0) {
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
            for(int i = mPos; i < mPos + 300; i++) {
                tempList.add((DataItem) mList.get(i).clone());
            }
            addToDetailList(tempList, mFirstPass);
            mPos = mPos + 300;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isCancelled()) {
                mIsLoading = false;
                return;
            }
            if(mPos < mList.size()) {
                List<DataItem> tempList = new ArrayList<>();
                for(int i = mPos; i < mList.size(); i++) {
                    tempList.add((DataItem) mList.get(i).clone());
                }
                addToDetailList(tempList, mFirstPass);
            } else {
                if(mList.isEmpty()) addToDetailList(null, mFirstPass);
            }
        }
    }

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
                if (!path.isEmpty()) {
                    // A result with no second field throws here. The catch then resets path to "",
                    // which onPostExecute treats as nothing resolved.
                    type = Integer.parseInt(path.split("\\|")[1]);
                    if (path.split("\\|").length > 2) {
                        thumb = path.split("\\|")[2];
                    } else {
                        thumb = "";
                    }
                    // path is reassigned last because the splits above still need the full
                    // resolved string.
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
                ImageButton buttonMoveUp = (ImageButton) findViewById(R.id.buttonMoveUp);
                // The move-up button's tags carry where to insert the new button (POSITION) and
                // the media id (MEDIA_ID, parsed as a long).
                LinearLayout addBefore = (LinearLayout) buttonMoveUp.getTag(R.string.POSITION);
                long tagName = Long.valueOf(buttonMoveUp.getTag(R.string.MEDIA_ID).toString());
                createMediaButton(id, type, path, thumb, 20, addBefore, tagName);
            }
        }
    }

    public enum SearchOptions {
        SEARCH_OPTIONS_SELECTED
    }

    public enum SearchString {
        SEARCH_STRING_CONTAINS,
        SEARCH_STRING_EXACT
    }

    public enum SearchNumber {
        SEARCH_NUMBER_RANGE,
        SEARCH_NUMBER_CONTAINS,
        SEARCH_NUMBER_EXACT
    }

    public enum SearchDate {
        SEARCH_DATE_RANGE,
        SEARCH_DATE_EXACT
    }

    public enum SearchTime {
        SEARCH_TIME_RANGE,
        SEARCH_TIME_EXACT
    }

    public enum SearchMedia {
        SEARCH_MEDIA_CONTAINS,
        SEARCH_MEDIA_NONE
    }

    public enum SearchRating {
        SEARCH_RATING_EXACT
    }
}
