/*
 * Shows and sorts a list of records, where the first column description decides how every row
 * looks. The constructor maps that description's typeName to one row layout for the whole adapter.
 * getView recycles or inflates that layout, keeps its child views in a ViewHolder stored in the
 * view's tag, and fills them according to the same type name. The overridden notifyDataSetChanged
 * re-sorts the items on every call. Without sort keys it orders by the case-insensitive text of
 * column 0; after setSortFlag it uses compareByType, which walks the keys in order to break ties.
 * The checked row is remembered by item id across each sort, so the highlight and the scroll
 * follow the same record.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sytelor.gemini.data.FunctionHelper.SortOrder;
import com.sytelor.gemini.data.FunctionHelper.SortStruct;
import com.sytelor.gemini.data.FunctionHelper.TypeStruct;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataAdapter extends ArrayAdapter<DataItem> {
    private static final String TAG = "DataD";
    /**
     * Column index 0. It is the value read by the plain text sort, and compareByType also receives
     * it as the index of the first entry in mSortBy.
     */
    public static final int SORT_ALPHA = 0;
    /**
     * -1 means no row is checked. Otherwise it is the adapter position that getView highlights,
     * recomputed from the item id after each sort.
     */
    private int mCheckedPosition;
    private Context mContext;
    /**
     * Only element 0 drives layout and rendering. compareByType searches the whole list to turn a
     * sort key's type_id into a value index.
     */
    private List<TypeStruct> mTypes;
    private final int mItemLayoutResource;
    /**
     * Ordered sort keys, or null for the plain case-insensitive sort on column 0. A later key is
     * consulted only when all earlier keys tie.
     */
    private List<SortStruct> mSortBy = null;
    public DataAdapter(Context context, List<TypeStruct> types) {
        // Resource 0 is passed because the overridden getView never uses the inherited inflation;
        // rows come from mItemLayoutResource.
        super(context, 0);
        mContext = context;
        mCheckedPosition = -1;
        mTypes = types;
        int itemType;
        // mTypes must hold at least one entry, or get(0) throws. Names not listed here map to -1.
        switch (mTypes.get(0).typeName) {
            case "Text / Memo": {
                itemType = 0;
                break;
            }
            case "Number": {
                itemType = 1;
                break;
            }
            case "Date": {
                itemType = 2;
                break;
            }
            case "Option Set": {
                itemType = 3;
                break;
            }
            case "Media": {
                itemType = 4;
                break;
            }
            case "Star Rating": {
                itemType = 5;
                break;
            }
            default: {
                itemType = -1;
            }
        }

        // Text, Number, Date, Option Set and unknown names share the text-value layout, Media gets
        // a horizontal scroll layout and Star Rating a rating bar layout. Because this is chosen
        // once, every row has the same shape, so getWorkingView reuses convertView without
        // checking its kind.
        switch (itemType) {
            case 0:
            case 1:
            case 2:
            case 3: {
                mItemLayoutResource = R.layout.data_item_string;
                break;
            }
            case 4: {
                mItemLayoutResource = R.layout.data_item_hscroll;
                break;
            }
            case 5: {
                mItemLayoutResource = R.layout.data_item_rating;
                break;
            }
            default: {
                mItemLayoutResource = R.layout.data_item_string;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get relevant working views for the current list item
        View workingView = getWorkingView(convertView, position);
        // Each branch below reads only the holder field that getViewHolder filled for this same
        // type name.
        ViewHolder viewHolder = getViewHolder(workingView);
        // Get the data item for this position
        DataItem dataItem = getItem(position);

        // populate the row
        switch (mTypes.get(0).typeName) {
            // Every branch renders value 0 of the item, the column described by mTypes.get(0).
            case "Star Rating": {
                // An empty string shows zero stars; otherwise the stored text is parsed as a
                // float, so "3.5" sets a rating of 3.5.
                if(!dataItem.getValue(0).isEmpty()) {
                    viewHolder.ratingBarStars.setRating(Float.valueOf(dataItem.getValue(0)));
                } else {
                    viewHolder.ratingBarStars.setRating(0);
                }
                break;
            }
            case "Option Set": {
                // Null and empty values both show a dash.
                if(dataItem.getValue(0)==null){
                    viewHolder.textViewValue.setText("-");
                    break;
                }
                if(dataItem.getValue(0).isEmpty()){
                    viewHolder.textViewValue.setText("-");
                    break;
                }
                viewHolder.textViewValue.setText(dataItem.getValue(0));
                break;
            }
            case "Date": {
                // The value is epoch milliseconds stored as text; an empty value shows "Not
                // Specified". text is preset to date and time, so a typeFilter integer other than
                // the three known codes still shows both parts.
                if(!dataItem.getValue(0).isEmpty()) {
                    String text;
                    try {
                        Date date = new Date(Long.valueOf(dataItem.getValue(0)));
                        text = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), date).toString();
                        try {
                            // typeFilter holds a DATE_TYPE_ code as text. If it is not an integer,
                            // the inner catch keeps the date-and-time form. If the value itself is
                            // not a long, the outer catch shows the raw text.
                            switch (Integer.valueOf(mTypes.get(0).typeFilter)) {
                                case FunctionHelper.DATE_TYPE_DATE_TIME:
                                    text = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), date).toString();
                                    break;
                                case FunctionHelper.DATE_TYPE_DATE:
                                    text = DateFormat.format(FunctionHelper.getDateFormat(), date).toString();
                                    break;
                                case FunctionHelper.DATE_TYPE_TIME:
                                    text = DateFormat.format(FunctionHelper.getTimeFormat(mContext), date).toString();
                                    break;
                            }
                        } catch (NumberFormatException e) {
                            text = DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), date).toString();
                        }
                    } catch (NumberFormatException e) {
                        text = dataItem.getValue(0);
                    }
                    viewHolder.textViewValue.setText(text);
                } else {
                    viewHolder.textViewValue.setText("Not Specified");
                }
                break;
            }
            case "Media": {
                // A recycled row still holds the previous item's buttons, so they are removed
                // before new ones are added.
                viewHolder.linearLayoutScroll.removeAllViews();
                // The value is a list of entries separated by "||". An empty value splits into one
                // empty entry, which hits the break below, so the row gets no buttons.
                String []mediaItems = dataItem.getValue(0).split("\\|\\|");
                for (String item : mediaItems) {
                    if (!item.isEmpty()) {
                        // Each entry has three "|"-separated fields: an integer, a media type code
                        // that is also passed to getThumbPath, and a file path. mContext must be a
                        // DataActivity for the cast.
                        String []detail = item.split("\\|");
                        ((DataActivity) mContext).createMediaButton(Integer.valueOf(detail[0]), Integer.valueOf(detail[1]), detail[2], FunctionHelper.getThumbPath(detail[2], detail[1]), 15, viewHolder.linearLayoutScroll,dataItem.getId(),mTypes.get(0).typeId);
                    } else {
                        // Leaves the for loop at the first empty entry, for example the middle one
                        // of "a||||b"; the switch case ends after the loop.
                        break;
                    }
                }
                break;
            }
            case "Number": {
                // Cleared first, so a recycled row shows nothing when this value is null or empty.
                viewHolder.textViewValue.setText("");
                if (dataItem.getValue(0) != null && !dataItem.getValue(0).isEmpty()) {
                    // With no unit, commas become dots and the converted text is written back into
                    // the item. Later renders and sorts then see "2.5" instead of "2,5".
                    if (mTypes.get(0).typeUnit.isEmpty()) {
                        if (dataItem.getValue(0).contains(",")) {
                            dataItem.setValue(0, dataItem.getValue(0).replaceAll(",", "."));
                        }
                        viewHolder.textViewValue.setText(dataItem.getValue(0));
                    } else if (mTypes.get(0).typeFilter.equals("$")) {
                        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
                        DecimalFormat myformatter = new DecimalFormat("###,###,##0.00", symbols);
                        String text = "0";
                        try {
                            text = myformatter.format(Double.parseDouble(dataItem.getValue(0)));
                        } catch (NumberFormatException e) {
                            //do nothing
                        }
                        //locale symbol on left
                        if (mTypes.get(0).typeOptions.equals("1")) {
                            viewHolder.textViewValue.setText(mTypes.get(0).typeUnit + text);
                            //locale symbol on right
                        } else {
                            // Any typeOptions other than "1", including empty, puts the unit after
                            // a space, for example "1,234.50 EUR".
                            viewHolder.textViewValue.setText(text + " " + mTypes.get(0).typeUnit);
                        }
                    } else {
                        //locale symbol on left
                        if (mTypes.get(0).typeOptions.equals("1")) {
                            // Same unit placement as the "$" branch, but the stored text is shown
                            // as it is, without formatting.
                            viewHolder.textViewValue.setText(mTypes.get(0).typeUnit + dataItem.getValue(0));
                            //locale symbol on right
                        } else {
                            viewHolder.textViewValue.setText(dataItem.getValue(0) + " " + mTypes.get(0).typeUnit);
                        }
                    }
                }
                break;
            }
            case "Text / Memo": {
                // Text values are shown unchanged; null is passed straight to setText.
                viewHolder.textViewValue.setText(dataItem.getValue(0));
                break;
            }
        }
        // Highlight the checked row
        if (mCheckedPosition == position) {
            // Every row gets its background set explicitly, the highlight colour or 0 for
            // transparent, because a recycled view keeps the colour of the row it last showed.
            viewHolder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.colorListAct, mContext.getTheme()));
        } else {
            viewHolder.layout.setBackgroundColor(0);
        }
        return workingView;
    }

    /**
     * Try to recycle the View if possible or inflate a new one.
     */
    private View getWorkingView(View convertView, int position) {
        // Try to reuse the convertView if it's not null.
        View workingView = convertView;
        // If convertView is null then inflate a new view.
        if (null == workingView) {
            // Only reached when there is nothing to recycle.
            LayoutInflater inflater =
                    (LayoutInflater) getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root's XML layout parameters are not applied;
            // getViewHolder sets the row height itself.
            workingView = inflater.inflate(mItemLayoutResource, null);
        }
        return workingView;
    }

    /**
     * The holder is built only for a view that has none. It looks up just the views the current
     * type needs, and the other fields stay null.
     */
    private ViewHolder getViewHolder(View workingView) {
        // The ViewHolder allows us to avoid re-looking up view references
        // Since views are recycled, these references will never change.
        Object tag = workingView.getTag();
        ViewHolder viewHolder;
        if (null == tag || !(tag instanceof ViewHolder)) {
            viewHolder = new ViewHolder();
            viewHolder.layout = workingView.findViewById(R.id.linearLayoutData);
            switch (mTypes.get(0).typeName) {
                case "Text / Memo":
                case "Number":
                case "Date":
                case "Option Set":{
                    viewHolder.textViewValue = workingView.findViewById(R.id.textViewDataItemValue);
                    break;
                }
                case "Media":{
                    viewHolder.linearLayoutScroll = workingView.findViewById(R.id.linearLayoutDataItemScroll);
                    break;
                }
                case "Star Rating":{
                    viewHolder.ratingBarStars = workingView.findViewById(R.id.ratingBarStars);
                    // The star count and the maximum are both typeLimit, so one rating unit equals
                    // one star; a limit of 5 gives 5 stars out of 5.
                    viewHolder.ratingBarStars.setNumStars(mTypes.get(0).typeLimit);
                    viewHolder.ratingBarStars.setMax(mTypes.get(0).typeLimit);
                    viewHolder.ratingBarStars.setClickable(false);
                    break;
                }
            }
            // Every new row gets a fixed height of 40 dp, which is 120 px at 480 dpi.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FunctionHelper.dpToPx(40, mContext));
            viewHolder.layout.setLayoutParams(params);
            // Storing the holder in the tag means later calls with this recycled view skip the
            // findViewById lookups.
            workingView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) tag;
        }

        return (viewHolder);
    }

    /**
     * Replacing the keys calls notifyDataSetChanged, which re-sorts at once. Passing null returns
     * to the plain text sort.
     */
    public void setSortFlag(List<SortStruct> sortBy) {
        this.mSortBy = sortBy;
        notifyDataSetChanged();
    }

    public List<SortStruct> getSortFlag() {
        return mSortBy;
    }

    /**
     * Runs for every change report that reaches this method, including the inherited add or clear
     * while notify-on-change is on.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // turn off notification on sorting so it doesn't trigger recursive notify
        setNotifyOnChange(false);
        // perform the sort operation (ideally should be done on a background thread)
        long selectedId = -1;
        // The checked item's id is taken before sorting because positions move. The bounds check
        // skips this when the list has shrunk below the checked position.
        if (mCheckedPosition != -1 && getCount() > mCheckedPosition) {
            selectedId = getItem(mCheckedPosition).getId();
        }
        // Plain sort example: "apple" comes before "Banana" because case is ignored.
        this.sort(new Comparator<DataItem>() {
            @Override
            public int compare(DataItem dataItem, DataItem dataItem2) {
                if (dataItem.getValue(SORT_ALPHA) != null) {
                    dataItem2.getValue(SORT_ALPHA);
                }
                if (mSortBy == null) {
                    return (dataItem.getValue(SORT_ALPHA).compareToIgnoreCase(dataItem2.getValue(SORT_ALPHA)));
                } else {
                    return compareByType(SORT_ALPHA, dataItem, dataItem2);
                }
            }
        });
        // turn on notifications on sorting so it can detect later changes
        setNotifyOnChange(true);
        // After sorting, the checked position follows the saved id. If that id is gone,
        // getItemPosition gives -1, which clears the highlight.
        if (selectedId != -1) {
            setCheckedPosition(getItemPosition(selectedId));
            // mContext must be a DataActivity for this cast. The scroll runs only when that
            // activity has this list view.
            ListView listViewFirst = ((DataActivity) mContext).findViewById(R.id.listViewFirst);
            if (listViewFirst != null) {
                listViewFirst.smoothScrollToPosition(mCheckedPosition);
            }
        }
    }

    /**
     * Compares two items by the sort key at index first. The key's type_id is matched to a
     * TypeStruct, and that column's index i in mTypes is used as the value index in each item.
     * When both values tie and more keys remain, it recurses to key first+1, so keys act as
     * primary and then later tiebreakers. A tie on the last key returns 0.
     */
    private int compareByType(int first, DataItem dataItem, DataItem dataItem2) {
        int result = 0;
        SortStruct sort = mSortBy.get(first);
        TypeStruct type = null;
        int i = 0;
        // Using the loop counter as the value index relies on each item's values being in the same
        // order as mTypes.
        for (TypeStruct typeStruct : mTypes) {
            if (typeStruct.typeId == sort.type_id) {
                type = typeStruct;
                break;
            }
            i++;
        }

        switch (type.typeName) {
            case "Number": {
                // Each side is read on its own; "2,5" counts as 2.5 and text that is no number as 0.
                double left = FunctionHelper.toSortNumber(dataItem.getValue(i));
                double right = FunctionHelper.toSortNumber(dataItem2.getValue(i));
                if (left == right && first < mSortBy.size() - 1) {
                    return compareByType(first + 1, dataItem, dataItem2);
                }
                // Any sort_type other than the ascending ordinal sorts descending. Ascending 3
                // against 10 gives -1, so 3 comes first.
                if (sort.sort_type == SortOrder.SORT_TYPE_ASC.ordinal()) {
                    if (left < right) {
                        result = -1;
                    } else if (left == right) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                } else {
                    if (left < right) {
                        result = 1;
                    } else if (left == right) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                }
                break;
            }
            case "Date": {
                // Both values must parse as longs of epoch milliseconds. An empty value makes
                // Long.valueOf throw NumberFormatException out of the sort.
                if (Long.valueOf(dataItem.getValue(i)).equals(Long.valueOf(dataItem2.getValue(i))) && first < mSortBy.size() - 1) {
                    return compareByType(first + 1, dataItem, dataItem2);
                }
                if (sort.sort_type == SortOrder.SORT_TYPE_ASC.ordinal()) {
                    if (Long.valueOf(dataItem.getValue(i)) < Long.valueOf(dataItem2.getValue(i))) {
                        result = -1;
                    } else if (Long.valueOf(dataItem.getValue(i)).equals(Long.valueOf(dataItem2.getValue(i)))) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                } else {
                    if (Long.valueOf(dataItem.getValue(i)) < Long.valueOf(dataItem2.getValue(i))) {
                        result = 1;
                    } else if (Long.valueOf(dataItem.getValue(i)).equals(Long.valueOf(dataItem2.getValue(i)))) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                }
                break;
            }
            case "Media": {
                // order by number of media entries
                if (Long.valueOf(dataItem.getValue(i).split("\\|\\|", -1).length - 1) == Long.valueOf(dataItem2.getValue(i).split("\\|\\|", -1).length - 1) && first < mSortBy.size() - 1) {
                    return compareByType(first + 1, dataItem, dataItem2);
                }
                // SORT_TYPE_HAVE_MEDIA puts items with fewer entries first. Any other sort_type,
                // such as SORT_TYPE_NO_MEDIA, puts items with more entries first.
                if (sort.sort_type == SortOrder.SORT_TYPE_HAVE_MEDIA.ordinal()) {
                    if (Long.valueOf(dataItem.getValue(i).split("\\|\\|", -1).length - 1) < Long.valueOf(dataItem2.getValue(i).split("\\|\\|", -1).length - 1)) {
                        result = -1;
                    } else if (Long.valueOf(dataItem.getValue(i).split("\\|\\|", -1).length - 1) == Long.valueOf(dataItem2.getValue(i).split("\\|\\|", -1).length - 1)) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                } else {
                    if (Long.valueOf(dataItem.getValue(i).split("\\|\\|", -1).length - 1) < Long.valueOf(dataItem2.getValue(i).split("\\|\\|", -1).length - 1)) {
                        result = 1;
                    } else if (Long.valueOf(dataItem.getValue(i).split("\\|\\|", -1).length - 1) == Long.valueOf(dataItem2.getValue(i).split("\\|\\|", -1).length - 1)) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                }
                break;
            }
            default: {
                // All other type names compare as text. The tie test needs an exact match, while
                // the order ignores case, so values that differ only in case return 0 without
                // reaching the next key. Ratings also compare as text, so ascending "10" comes
                // before "9".
                if (dataItem.getValue(i).equals(dataItem2.getValue(i)) && first < mSortBy.size() - 1) {
                    return compareByType(first + 1, dataItem, dataItem2);
                }
                if (sort.sort_type == SortOrder.SORT_TYPE_ASC.ordinal()) {
                    result = (dataItem.getValue(i).compareToIgnoreCase(dataItem2.getValue(i)));
                } else {
                    // Descending order swaps the operands instead of negating the result.
                    result = (dataItem2.getValue(i).compareToIgnoreCase(dataItem.getValue(i)));
                }
                break;
            }
        }

        return result;
    }

    /**
     * Linear scan that returns the first position with this id, or -1 if there is none, which
     * setCheckedPosition takes as no selection.
     */
    public int getItemPosition (long id) {
        int itemID = -1;
        for (int cnt = 0; cnt < getCount(); cnt++) {
            if ((getItem(cnt)).getId() == id) {
                itemID = cnt;
                break;
            }
        }
        return itemID;
    }

    /**
     * Only stores the position. Nothing is notified here, so the highlight changes at the next
     * getView.
     */
    public void setCheckedPosition(int pos) {
        mCheckedPosition = pos;
    }
    public int getSelectedPosition() {
        return mCheckedPosition;
    }


    /**
     * A ViewHolder records references to the "interesting" views in each
     * ListView item. Using this is faster than calling findViewById()
     * on each item in the adapter.
     */
    private static class ViewHolder  {
        /**
         * Row container; its background marks the checked state and getViewHolder fixes its
         * height.
         */
        public LinearLayout layout;
        /**
         * Only the field that matches the adapter's type is set; the others stay null.
         */
        public TextView textViewValue;
        public LinearLayout linearLayoutScroll;
        public RatingBar ratingBarStars;
    }
}
