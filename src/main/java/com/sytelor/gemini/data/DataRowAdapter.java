/*
 * Turns DataRow items into list rows whose cells follow the visible entries of a column type list,
 * and adds column headers and draggable resize handles to the host activity's layout. The
 * constructor measures the screen and stores one width per visible column in mCellWidths. It then
 * adds a header TextView per visible column and inflates a handle for each visible column except
 * the final mTypes entry. Dragging a handle changes that column's width, shifts the handles after
 * it, resizes the header and sets mRedraw so rows are rebuilt. getView gets a row from
 * getWorkingView, whose cell views carry ids 0, 1, 2… by visible column, and fills each cell
 * according to its type name. notifyDataSetChanged re-sorts on every change, either by first value
 * or through the recursive compareByType, and finds the checked row again by its id.
 */
package com.sytelor.gemini.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataRowAdapter extends ArrayAdapter<DataRow> {

    private static final String TAG = "DataD";

    /**
     * The context is cast to Activity and DataActivity in several places, so callers must pass an
     * activity of that kind.
     */
    private Context mContext;

    private final int mItemLayoutResource;
    /**
     * Null selects the default order by first value; otherwise compareByType applies these keys in
     * list order, starting at index 0.
     */
    private List<FunctionHelper.SortStruct> mSortBy = null;
    private List<FunctionHelper.TypeStruct> mTypes;
    /**
     * Adapter position of the highlighted row, or -1 for none; notifyDataSetChanged keeps it on
     * the same row after a re-sort.
     */
    private int mCheckedPosition;
    /**
     * X of the touch at ACTION_DOWN, shared by every handle listener; each ACTION_MOVE measures
     * its drag delta from this value.
     */
    float oldX;
    public static final int SORT_ALPHA = 0;
    public static final int HEADER_BASE = 6666;
    /**
     * True for right-to-left layouts, where a drag to the right narrows the column instead of
     * widening it.
     */
    private boolean mRTL = false;
    /**
     * Set while a handle is dragged so getWorkingView inflates fresh rows at the new widths
     * instead of reusing convertView; ACTION_UP clears it.
     */
    boolean mRedraw = false;
    /**
     * Display width in pixels; the last column takes whatever the earlier columns leave of it.
     */
    int mWidth;
    /**
     * Display height minus the top of the visible window frame.
     */
    int mHeight;
    /**
     * One pixel width per visible column, in mTypes order, indexed by the cell ids that
     * getWorkingView assigns and by each handle's cell counter.
     */
    List<Integer> mCellWidths;

    /**
     * Needs an Activity whose content already holds constraintLayoutMain, layoutHeaders,
     * handleHolderDetail and relativeLayoutHeader, because headers and handles are added into that
     * layout here as a side effect.
     */
    public DataRowAdapter(Context context, List<FunctionHelper.TypeStruct> typeList) {
        // Resource 0 is passed because getView inflates its own layouts; the item list starts
        // empty.
        super(context, 0);

        this.mContext = context;
        // -1 means no row is highlighted yet.
        mCheckedPosition = -1;

        mItemLayoutResource = R.layout.data_list_base;
        mTypes = typeList;

        Activity act = (Activity) context;
        Display display = act.getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        display.getRectSize(size);
        mWidth = size.width();
        mHeight = size.height();

        Window window = act.getWindow();
        // The same Rect is reused and now holds the visible frame, whose top is the inset used
        // here and in contentOffset below.
        window.getDecorView().getWindowVisibleDisplayFrame(size);

        mHeight -= size.top;

        if (mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mRTL = true;
        }

        // Headers and handles all go into this layout, which setHandles and setHorizontalScroll
        // search again later.
        ConstraintLayout constraintLayout = (ConstraintLayout) act.getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.constraintLayoutMain);

        mCellWidths = new ArrayList<>();

        int widthTotal = 0;

        for (int i = 0; i < mTypes.size(); i++) {
            // Hidden types get no width, header or cell. Each visible column starts at 150 dp,
            // except a visible final type, which gets the rest: at density 2 with two earlier
            // visible columns on a 1080 px display, 1080 − 600 − 20 = 460 px.
            if (mTypes.get(i).typeVisible) {
                // Set the initial width of the cells

                if (i == mTypes.size() - 1) {
                    // Cell is last (= rest)
                    mCellWidths.add(mWidth - widthTotal - 20);
                } else {
                    mCellWidths.add(FunctionHelper.dpToPx(150, mContext));
                }

                // The running total is added after the width is chosen, so the rest width for the
                // last column subtracts only the columns before it.
                widthTotal += FunctionHelper.dpToPx(150, mContext);

                // Add the headers

                LinearLayout layoutHeaders = constraintLayout.findViewById(R.id.layoutHeaders);

                LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                        mCellWidths.get(0), LinearLayout.LayoutParams.WRAP_CONTENT);
                headerParams.setMargins(0, 5, 0, 0);

                TextView headerTextView = new TextView(mContext);

                headerTextView.setGravity(Gravity.CENTER);
                headerTextView.setPadding(FunctionHelper.dpToPx(15, mContext), 0, 0, 0);
                headerTextView.setLayoutParams(headerParams);
                headerTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                headerTextView.setTypeface(null, Typeface.BOLD);
                headerTextView.setText(mTypes.get(i).typeTitle);
                // Header ids are the mTypes index plus HEADER_BASE, which keeps them apart from the
                // small ids given to handles and row cells. The touch handler finds a header again
                // with HEADER_BASE + id.
                headerTextView.setId(i + HEADER_BASE);

                // Headers are appended in mTypes order, which matches the order of cells in each
                // row.
                layoutHeaders.addView(headerTextView);
            }
        }

        // This holder is only used for its height when placing each handle vertically.
        FrameLayout layoutHandleHolder = (FrameLayout) act.findViewById(R.id.handleHolderDetail);

        RelativeLayout header = (RelativeLayout) act.findViewById(R.id.relativeLayoutHeader);

        int[] location = new int[2];
        // Screen-space position of the header bar; the handles are lined up with its top.
        header.getLocationOnScreen(location);

        // Gap between the content view's top and the visible frame top, subtracted to turn a
        // screen y into a y inside the content layout.
        int contentOffset = Math.abs (window.findViewById (android.R.id.content).getTop() - size.top );

        // Add a drag handle between the columns for resizing
        int cells = 0;
        // The last mTypes entry never gets a handle, since its column fills the remaining width.
        for (int j = 0; j < mTypes.size()-1; j++) {
            if (mTypes.get(j).typeVisible) {
                // mCellWidths holds the visible columns only, so this handle's column is cell.
                final int cell = cells++;

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                // Each handle is added directly to the constraint layout; later code finds the
                // holders there as FrameLayout children whose ids fall in the mTypes index range.
                View handle = inflater.inflate(R.layout.handle, null, false);
                constraintLayout.addView(handle);

                ImageButton button = handle.findViewById(R.id.buttonHandle);
                FrameLayout handleHolder = handle.findViewById(R.id.handleHolder);
                // Holder and button both get j, the mTypes index. The touch handler uses it as the
                // header id offset, and setHandles and
                // setHorizontalScroll pick holders by this id range.
                handleHolder.setId(j);

                int width = FunctionHelper.dpToPx(150, mContext);
                // Initial x sits 10 dp left of the column edge, using the 150 dp default: for j =
                // 1 at density 2, 300 × 2 − 20 = 580 px.
                int px = width * (j + 1) - FunctionHelper.dpToPx(10, mContext);

                handleHolder.setX  ( px );
                handleHolder.setY  ( location[1] - contentOffset - layoutHandleHolder.getHeight() );

                button.setId(j);

                // Down records the start x, move resizes, and up leaves redraw mode; every event
                // is consumed.
                button.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent me) {

                        int id = v.getId();


                        float newX;
                        switch (me.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                oldX = me.getX();
                                break;

                            case MotionEvent.ACTION_MOVE:

                                // Offset since the down event, in the button's own coordinates.
                                newX = me.getX() - oldX;

                                ViewGroup.LayoutParams buttonParams;

                                buttonParams = v.getLayoutParams();
                                // The new width starts from the stored column width, not from the
                                // button's current size.
                                buttonParams.width = mCellWidths.get(cell);

                                if (mRTL) {
                                    //Right to left
                                    buttonParams.width = buttonParams.width - (int) newX;
                                } else {
                                    //Left to right
                                    buttonParams.width = buttonParams.width + (int) newX;
                                }

                                // Widths under 250 px are refused, with nothing moved or stored: a
                                // stored 300 px dragged by −60 in left-to-right gives 240 and is
                                // dropped.
                                if (buttonParams.width < 250) {

                                    return true;
                                }

                                handleHolder.setX((int) handleHolder.getX() + (int) newX);

                                // Stored before the row rebuild below, so new rows use this width.
                                mCellWidths.set(cell, buttonParams.width);

                                // With this flag set, the invalidate below makes getWorkingView
                                // inflate new rows rather than reuse old ones.
                                mRedraw = true;

                                // Move the handles right of the resized column along
                                for (int i = 0; i < constraintLayout.getChildCount(); i++) {

                                    // Only holders whose id is greater than this handle's and
                                    // within the mTypes index range shift by the same delta. Each
                                    // one is also set to 20 dp wide and made visible, and its
                                    // button is given a 20 by 30 dp size.
                                    if (constraintLayout.getChildAt(i) instanceof FrameLayout) {

                                        FrameLayout fl = (FrameLayout) constraintLayout.getChildAt(i);

                                        if ((fl.getId() != id) &&
                                            (fl.getId() > id && fl.getId() <= (mTypes.size()-1)) ){
                                            {
                                                int tmpX = (int) fl.getX();
                                                tmpX = tmpX + (int) newX;
                                                fl.setX(tmpX);

                                                ViewGroup.LayoutParams holderParams = fl.getLayoutParams();
                                                holderParams.width = FunctionHelper.dpToPx(20, mContext);
                                                fl.setLayoutParams(holderParams);
                                                fl.setVisibility(View.VISIBLE);

                                                ImageButton ib = (ImageButton) fl.getChildAt(0);
                                                ib.setLayoutParams(new FrameLayout.LayoutParams(FunctionHelper.dpToPx(20, mContext), FunctionHelper.dpToPx(30, mContext)));

                                            }
                                        }
                                    }
                                }

                                // Makes the list rebuild its rows; because mRedraw is set,
                                // convertView is ignored.
                                notifyDataSetInvalidated();

                                LinearLayout layoutHeaders = constraintLayout.findViewById(R.id.layoutHeaders);

                                // The button id is the mTypes index, so this finds the header of
                                // the column being dragged.
                                TextView tv = (TextView) layoutHeaders.findViewById(HEADER_BASE + id);
                                ViewGroup.LayoutParams headerParams;
                                headerParams = tv.getLayoutParams();
                                headerParams.width = buttonParams.width;
                                tv.setLayoutParams(headerParams);

                                break;

                            case MotionEvent.ACTION_UP:

                                // After the drag, rows go back to reusing convertView.
                                mRedraw = false;
                                break;
                        }

                        return true;
                    }
                });
            }
        }
    }

    /**
     * Walks mTypes in order. type counts every entry and picks the row value, while columnCount
     * counts only visible entries and is the id of the cell view. For example, with types [Text
     * shown, Date hidden, Number shown], the Number cell has id 1 and shows value 2.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View workingView = getWorkingView(convertView, position);
        int type = 0;
        int columnCount = 0;
        DataRow data = getItem(position);

        for (FunctionHelper.TypeStruct ts : mTypes) {
            if (ts.typeVisible) {

                switch (ts.typeName) {

                    case "Star Rating":

                        RatingBar rb = workingView.findViewById(columnCount);

                        // An empty value shows zero stars; any other text is parsed as a float.
                        if (!data.getValue(type).isEmpty()) {

                            rb.setRating(Float.valueOf(data.getValue(type)));

                        } else {
                            rb.setRating(0);
                        }

                        break;

                    case "Media":

                        LinearLayout mediaLayout = (LinearLayout) workingView.findViewById(columnCount);

                        // Cleared first because a reused row may still hold buttons from another
                        // item.
                        mediaLayout.removeAllViews();

                        // Stored as items joined by "||", each "id|type|path". The first empty item
                        // ends the loop, so an empty value adds no buttons.
                        String[] mediaItems = data.getValue(type).split("\\|\\|");

                        for (String item : mediaItems) {

                            if (item.isEmpty()) break;

                            String[] detail = item.split("\\|");

                            // The first two fields are parsed as ints and the third is the path,
                            // from which a thumbnail path is also derived together with the type
                            // field.
                            int id = Integer.valueOf(detail[0]);
                            int mediaType = Integer.valueOf(detail[1]);

                            ((DataActivity) mContext).createMediaButton(id, mediaType, detail[2], FunctionHelper.getThumbPath(detail[2], detail[1]), 15, mediaLayout, data.getId(), ts.typeId);
                        }

                        break;

                    case "Date":

                        TextView tvd = (TextView) workingView.findViewById(columnCount);
                        String dateText;
                        Date date = null;

                        if (!data.getValue(type).isEmpty()) {

                            try {

                                // The value is read as epoch milliseconds; text that is not a long
                                // reaches the outer catch and is shown unchanged.
                                date = new Date(Long.valueOf(data.getValue(type)));
                                // Date and time is the default, and it stays when the filter names
                                // no known date type.
                                dateText = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), (date)).toString();

                                try {

                                    // typeFilter selects the format; a filter that is not a number
                                    // lands in the inner catch, which also falls back to date and
                                    // time.
                                    switch (Integer.valueOf(ts.typeFilter)) {

                                        case FunctionHelper.DATE_TYPE_DATE_TIME:
                                            // Date and time

                                            dateText = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), (date)).toString();
                                            break;

                                        case FunctionHelper.DATE_TYPE_DATE:
                                            // Date only

                                            dateText = DateFormat.format(FunctionHelper.getDateFormat(), (date)).toString();
                                            break;

                                        case FunctionHelper.DATE_TYPE_TIME:
                                            // Time only

                                            dateText = DateFormat.format(FunctionHelper.getTimeFormat(mContext), (date)).toString();
                                            break;
                                    }

                                } catch (NumberFormatException e) {

                                    dateText = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), (date)).toString();

                                }

                            } catch (NumberFormatException e) {

                                dateText = data.getValue(type);

                            }

                            tvd.setText(dateText);

                        } else {

                            tvd.setText("");

                        }

                        break;

                    case "Text / Memo":

                        TextView tv = (TextView) workingView.findViewById(columnCount);
                        tv.setText(data.getValue(type));

                        break;

                    case "Number":

                        // Cleared first so a reused row never keeps the number of a previous item.
                        tv = (TextView) workingView.findViewById(columnCount);

                        tv.setText("");

                        if (data.getValue(type) != null && !data.getValue(type).isEmpty()) {

                            if (ts.typeUnit.isEmpty()) {

                                // With no unit, commas become dots and the change is written back
                                // into the row item itself, so "2,5" is stored and shown as "2.5".
                                if (data.getValue(type).contains(",")) {

                                    data.setValue(type, data.getValue(type).replaceAll(",", "."));

                                }

                                tv.setText(data.getValue(type));

                            } else {

                                // The "$" filter groups digits and shows two decimals using the
                                // default locale symbols, so 1234.5 gives "1,234.50" in an English
                                // locale; a value that fails to parse shows "0".
                                if (ts.typeFilter.equals("$")) {

                                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                                    DecimalFormat df = new DecimalFormat("###,###,##0.00", symbols);

                                    String fv = "0";
                                    try {

                                        fv = df.format(Double.parseDouble(data.getValue(type)));

                                    } catch (NumberFormatException e) {

                                        // Empty
                                    }

                                    // Option "1" puts the unit before the number, as "$12"; any
                                    // other option puts it after with a space, as "12 kg".
                                    if (ts.typeOptions.equals("1")) {

                                        tv.setText(ts.typeUnit + fv);

                                    } else {

                                        tv.setText(fv + " " + ts.typeUnit);

                                    }

                                } else {

                                    if (ts.typeOptions.equals("1")) {

                                        tv.setText(ts.typeUnit + data.getValue(type));

                                    } else {

                                        tv.setText(data.getValue(type) + " " + ts.typeUnit);

                                    }
                                }
                            }
                        }

                        break;

                    case "Option Set":

                        tv = (TextView) workingView.findViewById(columnCount);

                        // Null and empty values both show a dash.
                        if (data.getValue(type) == null) {

                            tv.setText("-");

                        } else if (data.getValue(type).isEmpty()) {

                            tv.setText("-");

                        } else {

                            tv.setText(data.getValue(type));

                        }

                        break;
                }

                // Only visible types advance the cell id, matching the numbering in
                // getWorkingView.
                columnCount++;
            }

            type++;

        }

        // Every row is set either way because a reused view may still carry an earlier highlight.
        if (mCheckedPosition == position) {

            workingView.setBackgroundColor(mContext.getResources().getColor(R.color.colorListAct, mContext.getTheme()));

        } else {

            workingView.setBackgroundColor(Color.TRANSPARENT);

        }

        return workingView;
    }

    /**
     * Reuses convertView unless there is none or a drag is in progress. A new row gets one cell
     * per visible type, sized from mCellWidths, and each cell's value view takes the
     * visible-column index as its id.
     */
    private View getWorkingView(View convertView, int position) {

        View workingView = null;

        if (null == convertView || mRedraw) {

            Context context = getContext();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(mItemLayoutResource, null);
            int columnCount = 0;
            LinearLayout listBase = workingView.findViewById(R.id.linearLayoutListBase);

            for (FunctionHelper.TypeStruct ts : mTypes) {

                if (ts.typeVisible) {

                    switch (ts.typeName) {

                        case "Date":
                        case "Number":
                        case "Text / Memo":

                            // Date, Number and Text cells share the string layout and differ only
                            // in how getView fills them.
                            View vi = inflater.inflate(R.layout.data_item_string, null);

                            LinearLayout.LayoutParams cellParams;
                            cellParams = new LinearLayout.LayoutParams
                                    (mCellWidths.get(columnCount), LinearLayout.LayoutParams.MATCH_PARENT);

                            LinearLayout linearLayoutData = (LinearLayout) vi.findViewById(R.id.linearLayoutData);

                            linearLayoutData.setLayoutParams(cellParams);

                            TextView tv;

                            tv = (TextView) vi.findViewById(R.id.textViewDataItemValue);
                            // These ids are small integers local to the row, and getView looks
                            // each cell up by them.
                            tv.setId(columnCount);

                            listBase.addView(vi);

                            break;

                        case "Media":

                            vi = inflater.inflate(R.layout.data_item_hscroll, null);

                            cellParams = new LinearLayout.LayoutParams
                                    (mCellWidths.get(columnCount), LinearLayout.LayoutParams.MATCH_PARENT);

                            linearLayoutData = (LinearLayout) vi.findViewById(R.id.linearLayoutData);

                            linearLayoutData.setLayoutParams(cellParams);

                            LinearLayout scrollLayout = (LinearLayout) vi.findViewById(R.id.linearLayoutDataItemScroll);
                            // For media, the id goes on the inner LinearLayout that getView fills
                            // with buttons.
                            scrollLayout.setId(columnCount);

                            HorizontalScrollView hsv = (HorizontalScrollView) vi.findViewById(R.id.scrollViewDataItem);


                            hsv.setBackgroundColor(Color.TRANSPARENT);
                            hsv.setNestedScrollingEnabled(true);

                            listBase.addView(vi);

                            break;

                        case "Option Set":

                            // Option sets use the same layout as text cells.
                            vi = inflater.inflate(R.layout.data_item_string, null);

                            cellParams = new LinearLayout.LayoutParams
                                    (mCellWidths.get(columnCount), LinearLayout.LayoutParams.MATCH_PARENT);

                            linearLayoutData = (LinearLayout) vi.findViewById(R.id.linearLayoutData);

                            linearLayoutData.setLayoutParams(cellParams);

                            tv = (TextView) vi.findViewById(R.id.textViewDataItemValue);
                            tv.setId(columnCount);

                            listBase.addView(vi);

                            break;

                        case "Star Rating":

                            vi = inflater.inflate(R.layout.data_item_rating_list, null);


                            cellParams = new LinearLayout.LayoutParams
                                    (mCellWidths.get(columnCount), LinearLayout.LayoutParams.MATCH_PARENT);

                            linearLayoutData = (LinearLayout) vi.findViewById(R.id.linearLayoutData);
                            linearLayoutData.setLayoutParams(cellParams);

                            RatingBar rb = (RatingBar) vi.findViewById(R.id.ratingBarStars);
                            // The rating bar takes the cell id so getView can find it and set the
                            // stars.
                            rb.setId(columnCount);

                            listBase.addView(vi);

                            break;
                    }

                    columnCount++;
                }
            }
        } else {

            workingView = convertView;

        }

        return workingView;
    }

    /**
     * Keeps the row's linearLayoutData in the view tag and looks it up again only when the tag is
     * missing or is not a LinearLayout.
     */
    private LinearLayout getViewHolder(View workingView) {

        LinearLayout viewHolder = null;
        Object tag = workingView.getTag();

        if (null == tag || !(tag instanceof LinearLayout)) {

            viewHolder = (LinearLayout) workingView.findViewById
                    (R.id.linearLayoutData);
            workingView.setTag(viewHolder);

        } else {

            viewHolder = (LinearLayout) tag;

        }

        return viewHolder;
    }

    /**
     * Replaces the sort keys and re-sorts at once; passing null goes back to the order by first
     * value.
     */
    public void setSortFlag(List<FunctionHelper.SortStruct> sortBy) {

        mSortBy = sortBy;

        notifyDataSetChanged();

    }

    public List<FunctionHelper.SortStruct> getSortFlag() {

        return mSortBy;

    }

    /**
     * Every change notification re-sorts the items. Notify-on-change is turned off around the sort
     * so that the sort does not call back into this method, and it is turned back on afterwards.
     */
    @Override
    public void notifyDataSetChanged() {

        super.notifyDataSetChanged();

        setNotifyOnChange(false);

        // The checked row's id is read before sorting, because its position may change.
        long id = -1;

        // A stored position at or beyond the current count is ignored.
        if (mCheckedPosition != -1 && getCount() > mCheckedPosition) {

            id = getItem(mCheckedPosition).getId();

        }

        sort(new Comparator<DataRow>() {
            @Override
            public int compare(DataRow c1, DataRow c2) {

                String value1 = "";
                String value2 = "";

                if (c1.getValue(0) != null) {

                    value1 = c1.getValue(0);

                }

                if (c2.getValue(0) != null) {

                    value2 = c2.getValue(0);

                }

                // With no sort keys, rows sort case-insensitively by their first value, a missing
                // one as empty. Otherwise the keys apply in list order.
                if (mSortBy == null) {

                    return value1.compareToIgnoreCase(value2);

                } else {

                    return compareByType(0, c1, c2);

                }
            }
        });

        setNotifyOnChange(true);

        if (id != -1) {

            // The row is found again by id; if it is gone, getItemPosition returns -1 and the
            // highlight clears.
            setCheckedPosition(getItemPosition(id));

            ListView lv = ((DataActivity) mContext).findViewById(R.id.listViewList);

            if (lv != null) {

                lv.smoothScrollToPosition(mCheckedPosition);

            }
        }
    }

    /**
     * Compares two rows on the key at sortPos, moves to the next key on a tie, and returns 0 when
     * the keys run out. index counts every type, hidden or not, so it addresses the row value
     * directly. Each key's type_id must match an entry in mTypes.
     */
    private int compareByType(int sortPos, DataRow c1, DataRow c2) {
        int returnVal = 0;
        int index = 0;

        FunctionHelper.SortStruct ss = mSortBy.get(sortPos);

        FunctionHelper.TypeStruct typeStruct = null;

        for (FunctionHelper.TypeStruct ts : mTypes) {

            if (ts.typeId == ss.type_id) {

                // Found column that shall be sorted after

                typeStruct = ts;
                break;
            }

            index++;
        }

        switch (typeStruct.typeName) {

            case "Date":

                // Date values are parsed as longs; equal timestamps pass the decision to the next
                // key.
                if (Long.valueOf(c1.getValue(index)).equals(Long.valueOf(c2.getValue(index)))) {

                    sortPos++;

                    if (sortPos < mSortBy.size()) {

                        returnVal = compareByType(sortPos, c1, c2);

                    }

                } else {

                    // Ascending puts earlier first; any other sort type reverses that.
                    if (ss.sort_type == FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()) {

                        if (Long.valueOf(c1.getValue(index)) < Long.valueOf(c2.getValue(index))) {

                            returnVal = -1;

                        } else if (Long.valueOf(c1.getValue(index)) == Long.valueOf(c2.getValue(index))) {

                            returnVal = 0;

                        } else {

                            returnVal = 1;

                        }
                    } else {

                        if (Long.valueOf(c1.getValue(index)) < Long.valueOf(c2.getValue(index))) {

                            returnVal = 1;

                        } else if (Long.valueOf(c1.getValue(index)) == Long.valueOf(c2.getValue(index))) {

                            returnVal = 0;

                        } else {

                            returnVal = -1;

                        }
                    }
                }

                break;

            case "Number":

                // Each side is read on its own, so "2,5" compares as 2.5 and text that is no
                // number as 0.
                double value1 = FunctionHelper.toSortNumber(c1.getValue(index));
                double value2 = FunctionHelper.toSortNumber(c2.getValue(index));

                if (value1 == value2) {

                    sortPos++;

                    if (sortPos < mSortBy.size()) {

                        returnVal = compareByType(sortPos, c1, c2);

                    }
                } else {

                    if (ss.sort_type == FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()) {

                        if (value1 < value2) {

                            returnVal = -1;

                        } else if (value1 == value2) {

                            returnVal = 0;

                        } else {

                            returnVal = 1;

                        }
                    } else {

                        if (value1 < value2) {

                            returnVal = 1;

                        } else if (value1 == value2) {

                            returnVal = 0;

                        } else {

                            returnVal = -1;

                        }
                    }
                }

                break;

            case "Media":

                // split with -1 keeps trailing empties, so length − 1 counts the "||" separators:
                // "a||b" gives 1 and "" gives 0. Rows are ordered by that count.
                if (Long.valueOf(c1.getValue(index).split("\\|\\|", -1).length - 1) ==
                        Long.valueOf(c2.getValue(index).split("\\|\\|", -1).length - 1)) {

                    sortPos++;

                    if (sortPos < mSortBy.size()) {

                        returnVal = compareByType(sortPos, c1, c2);

                    }

                } else {

                    // HAVE_MEDIA puts smaller counts first; any other sort type puts larger counts
                    // first.
                    if (ss.sort_type == FunctionHelper.SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal()) {

                        if (Long.valueOf(c1.getValue(index).split("\\|\\|", -1).length - 1) <
                                Long.valueOf(c2.getValue(index).split("\\|\\|", -1).length - 1)) {

                            returnVal = -1;

                        } else if (Long.valueOf(c1.getValue(index).split("\\|\\|", -1).length - 1) ==
                                Long.valueOf(c2.getValue(index).split("\\|\\|", -1).length - 1)) {

                            returnVal = 0;

                        } else {

                            returnVal = 1;

                        }
                    } else {

                        if (Long.valueOf(c1.getValue(index).split("\\|\\|", -1).length - 1) <
                                Long.valueOf(c2.getValue(index).split("\\|\\|", -1).length - 1)) {

                            returnVal = 1;

                        } else if (Long.valueOf(c1.getValue(index).split("\\|\\|", -1).length - 1) ==
                                Long.valueOf(c2.getValue(index).split("\\|\\|", -1).length - 1)) {

                            returnVal = 0;

                        } else {

                            returnVal = -1;

                        }
                    }
                }

                break;

            default:

                // For text and other types, exactly equal values go to the next key; otherwise the
                // order is a case-insensitive comparison.
                if (c1.getValue(index).equals(c2.getValue(index))) {

                    sortPos++;

                    if (sortPos < mSortBy.size()) {

                        returnVal = compareByType(sortPos, c1, c2);

                    }
                } else {

                    if (ss.sort_type == FunctionHelper.SortOrder.SORT_TYPE_ASC.ordinal()) {

                        returnVal = c1.getValue(index).compareToIgnoreCase(c2.getValue(index));

                    } else {

                        // Descending order swaps the operands.
                        returnVal = c2.getValue(index).compareToIgnoreCase(c1.getValue(index));

                    }
                }

                break;
        }

        return returnVal;
    }

    /**
     * Linear scan in which the first match wins; -1 means no item has that id.
     */
    public int getItemPosition(long id) {

        int returnedVal = -1;

        for (int i = 0; i < getCount(); i++) {

            if (getItem(i).getId() == id) {

                returnedVal = i;
                break;

            }
        }
        return returnedVal;
    }

    /**
     * Only stores the position; the highlight appears the next time getView draws that row.
     */
    public void setCheckedPosition(int position) {

        mCheckedPosition = position;

    }

    public int getSelectedPosition() {

        return mCheckedPosition;

    }

    /**
     * Shows or hides each handle holder, found as a FrameLayout child of the main layout with an
     * id from 0 to mTypes.size() − 1. Showing sets the holder to 20 dp wide and its button to 20
     * by 30 dp.
     */
    public void setHandles(boolean show) {

        ConstraintLayout constraintLayout = (ConstraintLayout) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.constraintLayoutMain);

        for (int i = 0; i < constraintLayout.getChildCount(); i++) {


            if (constraintLayout.getChildAt(i) instanceof FrameLayout) {

                FrameLayout fl = (FrameLayout) constraintLayout.getChildAt(i);

                if ((fl.getId() >= 0 && fl.getId() <= (mTypes.size() - 1))) {

                    if (show) {

                        ViewGroup.LayoutParams buttonParams;

                        buttonParams = fl.getLayoutParams();
                        buttonParams.width = FunctionHelper.dpToPx(20, mContext);
                        fl.setLayoutParams(buttonParams);
                        fl.setVisibility(View.VISIBLE);

                        ImageButton ib = (ImageButton) fl.getChildAt(0);
                        ib.setLayoutParams(new FrameLayout.LayoutParams(FunctionHelper.dpToPx(20, mContext), FunctionHelper.dpToPx(30, mContext)));
                        ib.setVisibility(View.VISIBLE);

                    } else {

                        // GONE also frees the holder's space, while the button keeps its 20 by 30
                        // dp size for the next time it is shown.
                        fl.setVisibility(View.GONE);

                        ImageButton ib = (ImageButton) fl.getChildAt(0);
                        ib.setLayoutParams(new FrameLayout.LayoutParams(FunctionHelper.dpToPx(20, mContext), FunctionHelper.dpToPx(30, mContext)));
                        ib.setVisibility(View.GONE);

                    }
                }
            }
        }
    }

    /**
     * Moves handle holders, taken in child order, to follow a horizontal scroll of the rows. The
     * k-th holder gets the sum of the first k+1 widths, minus 10 dp for each of them, minus
     * scrollX. With widths 300 and 300 at density 2 and scrollX 100, the holders land at 180 and
     * 460.
     */
    public void setHorizontalScroll(int scrollX) {

        ConstraintLayout constraintLayout = (ConstraintLayout) ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.constraintLayoutMain);

        int columnId = 0;
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {

            if (constraintLayout.getChildAt(i) instanceof FrameLayout) {

                FrameLayout fl = (FrameLayout) constraintLayout.getChildAt(i);

                if ((fl.getId() >= 0 && fl.getId() <= (mTypes.size() - 1))) {

                    int handleX = 0;
                    // Recomputed from mCellWidths each time, so widths changed by dragging are
                    // included.
                    for (int ii = 0; ii < columnId+1; ii++) {

                        handleX = handleX + mCellWidths.get (ii) - FunctionHelper.dpToPx(10, mContext);

                    }

                    fl.setX( handleX - scrollX);

                    columnId++;
                }
            }
        }
    }
}
