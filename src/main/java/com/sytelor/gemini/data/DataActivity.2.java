package com.sytelor.gemini.data;

import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class DataActivity extends AppCompatActivity {
	private DBHelperFunction mDbHF = null;
	private GridItem mData = null;
	private DataAdapter mDataListAdapter = null;
	private DataRowAdapter mDataRowAdapter = null;
	private CustomListView lvData;
	private boolean mInitDetails = true;
	private boolean mEdit = false;

	private boolean mIsLoading = false;
	private PopulateDataDetail mLoadingTaskDetail = null;
	private PopulateDataList mLoadingTaskList = null;

	private Hashtable<Long, FunctionHelper.TypeStruct> mTypes = null;
	private List<Long> mTypeList = null;

	// 1 = detail view, 2 = list view
	int mMainMode = 1;
	int mViewMode = 1;

	/**
	 * Rebuilds the data views from the database. An empty pSqlSelectCommand loads every label and
	 * reloads the sort order. Otherwise the given query is used as it stands and the stored sort
	 * flags are kept.
	 */
	private void populateData(final String pSqlSelectCommand) {
		int i;

		// A running background load is cancelled first, then the thread waits 200 ms so the
		// cancelled task can stop before new items are added.
		if (mIsLoading) {
			Log.d("DataD", "STOPPING");
			if (mLoadingTaskDetail != null)
				mLoadingTaskDetail.cancel(true);
			if (mLoadingTaskList != null)
				mLoadingTaskList.cancel(true);

			try {
				Thread.sleep(200);
			} catch (InterruptedException ignored) {
			}
		}

		// get sort order
		if (pSqlSelectCommand.isEmpty()) {
			Cursor mCursor = mDbHF.rawQuery("SELECT type_id_fk, sort_type FROM sort WHERE sort_enabled=1 ORDER BY sort_position");
			final List<FunctionHelper.SortStruct> tmpSorting = new ArrayList<>();
			while (mCursor.moveToNext()) {
				// Sort rows whose type is no longer in mTypes are skipped.
				if (!mTypes.containsKey(mCursor.getLong(0)))
					continue;
				FunctionHelper.SortStruct tmp = new FunctionHelper.SortStruct();
				tmp.type_id = mCursor.getLong(0);
				tmp.sort_type = mCursor.getInt(1);
				tmpSorting.add(tmp);
			}

			// default sort order if none is stored
			if (tmpSorting.isEmpty()) {
				FunctionHelper.SortStruct tmp = new FunctionHelper.SortStruct();
				tmp.type_id = mTypes.get(mTypeList.get(0)).typeId;
				tmp.sort_type = FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal();
				if (mTypes.get(mTypeList.get(0)).typeName.equals("Media"))
					tmp.sort_type = FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal();
				tmpSorting.add(tmp);
			}

			mDataListAdapter.setSortFlag(tmpSorting);
			mDataRowAdapter.setSortFlag(tmpSorting);
			mCursor.close();
		}

		if (mViewMode == 1) {
			final LinearLayout mMain = (LinearLayout) findViewById(R.id.layoutInsert);

			// If a view with id 77777 exists, the detail layout is kept and only shown again
			// rather than rebuilt.
			final View tmpView = mMain.findViewById(77777);
			if (tmpView != null) {
				tmpView.setVisibility(View.GONE);
				((RelativeLayout) mMain.findViewById(R.id.relativeLayoutDetail)).setVisibility(View.VISIBLE);
			} else {

				mMain.removeAllViews();
				mMain.addView(getLayoutInflater().inflate(R.layout.data_view_detail, null));
				mMain.setBackgroundColor(getResources().getColor(R.color.colorBodyBackground, getTheme()));

				final RelativeLayout mRelativeLayoutDetail = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);

				int b = 0;
				// b counts the hidden types so far, so a is the row index among visible types
				// only. For example, with types visible, hidden, visible, the rows get a = 0, 1.
				for (i = 0; i < mTypeList.size(); i++) {
					final FunctionHelper.TypeStruct mType = mTypes.get(mTypeList.get(i));

					if (!mType.typeVisible) {
						b++;
					} else {
						final int a = i - b;

						// set text view
						final TextView tmpEditTextView = new TextView(this);
						tmpEditTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
						tmpEditTextView.setGravity(Gravity.TOP);
						tmpEditTextView.setPadding(0, 0, 0, 0);
						tmpEditTextView.setIncludeFontPadding(false);
						tmpEditTextView.setTextColor(getResources().getColor(R.color.textColorSecondary, getTheme()));
						tmpEditTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
						tmpEditTextView.setText(mType.typeTitle);
						tmpEditTextView.setTypeface(tmpEditTextView.getTypeface(), Typeface.BOLD);
						// Title ids are 1 + a, so row a sits BELOW id a, which is the previous
						// row's title. Id 0 is never used, because the first row is pinned to the
						// parent instead.
						tmpEditTextView.setId(1 + a);

						RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(FunctionHelper.dpToPx(100, this), FunctionHelper.dpToPx(40, this));
						textLayoutParams.setMargins(0, 0, 0, 20);
						if (a == 0) {
							textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
							textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						} else
							textLayoutParams.addRule(RelativeLayout.BELOW, a);

						mRelativeLayoutDetail.addView(tmpEditTextView, textLayoutParams);

						// set image view
						ImageView mFieldInfo = new ImageView(this);
						// Info icon ids are 6666666 + a + 1, so each icon sits below the previous
						// row's icon at 6666666 + a.
						mFieldInfo.setId(6666666 + a + 1);
						mFieldInfo.setScaleType(ImageView.ScaleType.FIT_START);

						RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(FunctionHelper.dpToPx(20, this), FunctionHelper.dpToPx(20, this));
						infoLayoutParams.setMargins(10, 0, 0, 20);

						if (a == 0)
							infoLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1 + a);
						else {
							infoLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1 + a);
							infoLayoutParams.addRule(RelativeLayout.BELOW, 6666666 + a);
						}
						mRelativeLayoutDetail.addView(mFieldInfo, infoLayoutParams);
					}
				}
			}
			lvData.setNextFocusForwardId(R.id.buttonMenu);

			Cursor mCursor = null;
			String mSelect;
			if (pSqlSelectCommand.isEmpty()) {
				StringBuilder sql = new StringBuilder("SELECT label_id, ");
				for (i = 0; i < mTypeList.size(); i++)
					sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
				// Cuts off the trailing comma. Types 3 and 5 give "SELECT label_id,
				// label_value_3,label_value_5 FROM label". With no types, the comma after label_id
				// is cut instead, leaving "SELECT label_id".
				mSelect = sql.substring(0, sql.lastIndexOf(","));
				sql.setLength(0);
				sql.append(mSelect).append(" FROM label");

				// From 500 records up, a background task loads the rows and mCursor stays null.
				// The return below keeps the loop from using it.
				if (mData.getRecordNo() < 500)
					mCursor = mDbHF.rawQuery(sql.toString());
				else {
					mLoadingTaskDetail = new PopulateDataDetail(sql.toString());
					mLoadingTaskDetail.execute();
				}
			} else {
				if (mData.getRecordNo() < 500)
					mCursor = mDbHF.rawQuery(pSqlSelectCommand);
				else {
					mLoadingTaskDetail = new PopulateDataDetail(pSqlSelectCommand);
					mLoadingTaskDetail.execute();
				}
			}
			// large data sets are loaded by the background task
			if (mData.getRecordNo() >= 500)
				return;

			// add items
			while (mCursor.moveToNext()) {
				List<String> tmpFields = new ArrayList<>();

				for (i = 0; i < mTypeList.size(); i++) {

					// add media items
					if (mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
						// Every media row of this label and type is joined as "id|type|path||". A
						// label with no media gets an empty string.
						Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + mCursor.getString(mCursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId);
						String tmp = "";
						while (mediaCursor.moveToNext()) {
							String mediaId = mediaCursor.getString(mediaCursor.getColumnIndex("media_id"));
							String mediaType = mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
							String mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_path"));

							tmp = tmp + mediaId + '|' + mediaType + '|' + mediaPath + "||";
						}
						tmpFields.add(tmp);
					} else if (mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
						// A missing date is shown as the local time of epoch 0.
						if (mCursor.getString(i + 1) != null)
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(mCursor.getString(i + 1)), TimeZone.getDefault())));
						else
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(0L, TimeZone.getDefault())));
					} else {
						if (mCursor.getString(i + 1) == null)
							tmpFields.add("");
						else
							tmpFields.add(mCursor.getString(i + 1));
					}
				}
				DataItem tmpDataItem = new DataItem(mCursor.getInt(mCursor.getColumnIndex("label_id")), tmpFields);
				mDataListAdapter.add(tmpDataItem);
			}
			mCursor.close();

			// The first item is selected and its details are filled in right away. An empty result
			// shows the blank view instead: the empty-database text in mode 1, or a no-results
			// text in mode 2, where delete and edit are also hidden.
			if (mDataListAdapter.getCount() > 0) {
				mDataListAdapter.setCheckedPosition(0);
				fillInData(false);
				mDataListAdapter.notifyDataSetChanged();
				if (mDataRowAdapter != null)  {
					mDataRowAdapter.setCheckedPosition(0);
					mDataRowAdapter.notifyDataSetChanged();
				}
			} else {
				if (mMainMode == 1)
					showEmptyDatabaseView(true, "");
				else if (mMainMode == 2) {
					showEmptyDatabaseView(true, "Your search yielded no results. Try again.");
					findViewById(R.id.buttonDelete).setVisibility(View.GONE);
					findViewById(R.id.buttonEdit).setVisibility(View.GONE);
				}
			}
		} else if (mViewMode == 2) {
			// List mode builds the same query but fills mDataRowAdapter with DataRow items and
			// makes no selection.
			Cursor mCursor = null;
			String mSelect;
			if (pSqlSelectCommand.isEmpty()) {
				StringBuilder sql = new StringBuilder("SELECT label_id, ");
				for (i = 0; i < mTypeList.size(); i++)
					sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
				mSelect = sql.substring(0, sql.lastIndexOf(","));
				sql.setLength(0);
				sql.append(mSelect).append(" FROM label");

				if (mData.getRecordNo() < 500)
					mCursor = mDbHF.rawQuery(sql.toString());
				else {
					mLoadingTaskList = new PopulateDataList(sql.toString());
					mLoadingTaskList.execute();
				}
			} else {
				if (mData.getRecordNo() < 500)
					mCursor = mDbHF.rawQuery(pSqlSelectCommand);
				else {
					mLoadingTaskList = new PopulateDataList(pSqlSelectCommand);
					mLoadingTaskList.execute();
				}
			}
			// large data sets are loaded by the background task
			if (mData.getRecordNo() >= 500)
				return;

			// add items
			while (mCursor.moveToNext()) {
				List<String> tmpFields = new ArrayList<>();

				for (i = 0; i < mTypeList.size(); i++) {
					// add media items
					if (mTypes.get(mTypeList.get(i)).typeName.equals("Media")) {
						String tmp = "SELECT * FROM media WHERE label_id_fk=" + mCursor.getString(mCursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId;
						Cursor mediaCursor = mDbHF.rawQuery("SELECT * FROM media WHERE label_id_fk=" + mCursor.getString(mCursor.getColumnIndex("label_id")) + " AND media_label=" + mTypes.get(mTypeList.get(i)).typeId);
						tmp = "";
						while (mediaCursor.moveToNext()) {
							String mediaId = mediaCursor.getString(mediaCursor.getColumnIndex("media_id"));
							String mediaType = mediaCursor.getString(mediaCursor.getColumnIndex("media_type"));
							String mediaPath = mediaCursor.getString(mediaCursor.getColumnIndex("media_path"));

							tmp = tmp + mediaId + '|' + mediaType + '|' + mediaPath + "||";
						}
						tmpFields.add(tmp);
					} else if (mTypes.get(mTypeList.get(i)).typeName.equals("Date")) {
						if (mCursor.getString(i + 1) != null)
							tmpFields.add(String.valueOf(DateTimeHelper.toLocalTime(Long.valueOf(mCursor.getString(i + 1)), TimeZone.getDefault())));
					} else {
						if (mCursor.getString(i + 1) == null)
							tmpFields.add("");
						else
							tmpFields.add(mCursor.getString(i + 1));
					}
				}
				DataRow tmpDataItem = new DataRow(mCursor.getInt(mCursor.getColumnIndex("label_id")), tmpFields);
				mDataRowAdapter.add(tmpDataItem);
			}
			mCursor.close();
		}
	}


	/**
	 * An empty message means the database is empty, so the button adds an entry. Any other message
	 * is treated as a search result, so the button opens search again.
	 */
	private void showEmptyDatabaseView(boolean show, String message) {
		boolean search = false;
		if (message.isEmpty()) {
			message = "Database is empty. Enter your first entry";
			search = false;
		} else
			search = true;

		final LinearLayout main = (LinearLayout) findViewById(R.id.layoutInsert);
		final RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);
		final boolean switchClick = search;

		if (show) {
			main.setGravity(Gravity.CENTER);
			// The blank layout is inflated and inserted at index 0 only once. Later calls reuse it
			// and replace the click listener, so the button follows the latest mode. In that case
			// the message text is not changed.
			if (findViewById(R.id.blankBase) == null) {
				View blank = getLayoutInflater().inflate(R.layout.database_blank, null);
				TextView tv = (TextView) blank.findViewById(R.id.textViewBlankDb);
				tv.setText(message);
				if (switchClick)
					((ImageButton) blank.findViewById(R.id.imageButtonBlankDb)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.ic_action_search, this));
				else
					((ImageButton) blank.findViewById(R.id.imageButtonBlankDb)).setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.add_entry, this));
				blank.findViewById(R.id.imageButtonBlankDb).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click hides the blank view, shows the detail layout again and forwards
						// the click to the search or save button.
						rl.setVisibility(View.VISIBLE);
						main.setGravity(Gravity.NO_GRAVITY);
						findViewById(R.id.blankBase).setVisibility(View.GONE);

						if (switchClick)
							findViewById(R.id.buttonSearch).performClick();
						else
							findViewById(R.id.buttonSave).performClick();
					}
				});

				main.addView(blank, 0);
			} else {
				main.findViewById(R.id.imageButtonBlankDb).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rl.setVisibility(View.VISIBLE);
						main.setGravity(Gravity.NO_GRAVITY);
						findViewById(R.id.blankBase).setVisibility(View.GONE);

						if (switchClick)
							findViewById(R.id.buttonSearch).performClick();
						else
							findViewById(R.id.buttonSave).performClick();
					}
				});
			}

			findViewById(R.id.blankBase).setVisibility(View.VISIBLE);
			findViewById(R.id.blankBase).bringToFront();
			rl.setVisibility(View.GONE);
		} else {
			if (findViewById(R.id.blankBase) != null)
				findViewById(R.id.blankBase).setVisibility(View.GONE);

			rl.setVisibility(View.VISIBLE);
			main.setGravity(Gravity.NO_GRAVITY);
		}
	}


	/**
	 * Fill in the corresponding fields for the selected item of the list.
	 *
	 * @param pEdit sets a flag for detail edit if Edit item is selected, otherwise false
	 */
	private void fillInData(boolean pEdit) {
		int i, b;
		// With no selection (-1), the field views of the visible types are removed. Their ids are
		// 666666 plus the visible index. mInitDetails is set so the next fill lays them out again.
		if (mDataListAdapter.getSelectedPosition() == -1) {
			// nothing selected: remove the field views of the visible types
			RelativeLayout mRelativeLayoutDetail = (RelativeLayout) findViewById(R.id.relativeLayoutDetail);

			for (i = b = 0; i < mTypeList.size(); i++) {
				if (!mTypes.get(mTypeList.get(i)).typeVisible) {
					b++;
				} else {
					View tmpTextView = mRelativeLayoutDetail.findViewById(i - b + 666666);
					if (tmpTextView != null)
						mRelativeLayoutDetail.removeView(tmpTextView);
				}
			}

			mInitDetails = true;
			return;
		}

		if (mViewMode == 1) {
			mEdit = pEdit;

			// prepare SQL query
			StringBuilder sql = new StringBuilder("SELECT label_id, ");
			for (i = 0; i < mTypeList.size(); i++)
				sql.append("label_value_").append(mTypes.get(mTypeList.get(i)).typeId).append(",");
			String mSelect = sql.substring(0, sql.lastIndexOf(","));
			sql.setLength(0);
			// Reloads only the selected label by its id, with the same column order as the list
			// query.
			sql.append(mSelect).append(" FROM label WHERE label_id=").append(mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition()).getId());

			Cursor mCursor = mDbHF.rawQuery(sql.toString());
			// If the label no longer exists, nothing is shown.
			if (!mCursor.moveToNext())
				return;

			// construct layout according to value
			construct(mCursor, pEdit);

			mCursor.close();
		}
	}
}
