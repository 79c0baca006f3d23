/*
 * Binds GridItem objects to grid cells inflated from a caller-supplied layout, and keeps the list
 * ordered newest-modified first with a remembered selected position. getView reuses or inflates
 * the cell through getWorkingView, caches its child views in a ViewHolder stored as the view tag,
 * and fills in the title, formatted date, pinned icon, cover bitmap, selection highlight and
 * visibility. Every tap on a cell area goes to the hosting MainActivity's gridItemClick, so the
 * context must be that activity. notifyDataSetChanged re-sorts after each change, restores the
 * selection by record id and scrolls the grid to it.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class GridItemAdapter extends ArrayAdapter<GridItem> {

    /**
     * Layout inflated for each new cell; it must contain every view id that getViewHolder looks
     * up.
     */
    private final int mItemLayoutResource;
    private static final String TAG = "DataD";

    private Context mContext;
    /**
     * Index of the highlighted cell, or -1 for none; after each re-sort it is recomputed from the
     * selected item's id.
     */
    private int mCheckedPosition;

    public static final int SORT_TITLE = 0;
    public static final int SORT_MODIFIED = 1;
    private int mSortBy = SORT_TITLE;
    private boolean mHidePinned = true;
    private int mWidth;
    private int mHeight;

    public GridItemAdapter(Context context,  int itemLayoutResourceId) {
        super(context, 0);
        mContext = context;
        mCheckedPosition = -1;
        mItemLayoutResource = itemLayoutResourceId;
        // Size the default cover bitmap is fitted into, converted from dp to pixels once for this
        // context.
        mWidth = FunctionHelper.dpToPx(200, mContext);
        mHeight = FunctionHelper.dpToPx(150, mContext);

    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final View workingView = getWorkingView(convertView, position);
        final ViewHolder viewHolder = getViewHolder(workingView);
        final GridItem gridItem = this.getItem(position);

        viewHolder.textViewTitle.setText(gridItem.getTitle());

        Date date = gridItem.getModifiedDT();

        // The date pattern comes from FunctionHelper; every item needs a non-null date, which the
        // sort comparator also reads.
        viewHolder.textViewDate.setText(DateFormat.format(FunctionHelper.getDateTimeFormat(mContext), date).toString());

        // Each visibility flag is set in both branches because recycled cells keep the state of
        // the item they last showed.
        if(gridItem.getIsPinned()) {
            viewHolder.imageViewPinned.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imageViewPinned.setVisibility(View.GONE);
        }

        Bitmap decodedBitmap;

        // An existing cover file is decoded at full size; otherwise the bundled default drawable
        // is decoded and scaled to fit 200 by 150 dp with its aspect ratio kept. A null cover path
        // fails here because new File(null) throws.
        if(new File(gridItem.getCover()).exists()) {
            decodedBitmap = BitmapFactory.decodeFile(gridItem.getCover());
        } else {
            decodedBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.samil);
            decodedBitmap = FunctionHelper.resizeBitmapFitKeepAspectRatio(mWidth, mHeight, decodedBitmap);
        }

        if(mCheckedPosition == position) {
            viewHolder.linearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGridSelected));
            viewHolder.imageButtonMenu.setVisibility(View.VISIBLE);
        } else  {
            viewHolder.linearLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorGridUnselected));
            viewHolder.imageButtonMenu.setVisibility(View.GONE);
        }

        // Id -1 marks the create-new placeholder: the header and cover are hidden, and the cover
        // title, subtitle and icon show the prompt instead.
        if(gridItem.getId() == -1) {
            viewHolder.linearLayout.setVisibility(View.GONE);
            viewHolder.imageViewCover.setVisibility(View.GONE);
            viewHolder.textViewFunctionTitle.setText("Create New\nData");
            viewHolder.textViewFunctionSubtitle.setText("(CTRL+N)");
            viewHolder.imageViewFunctionIcon.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.add_grey, mContext));
        } else {
            viewHolder.linearLayout.setVisibility(View.VISIBLE);
            viewHolder.imageViewCover.setVisibility(View.VISIBLE);
        }

        // Hidden items keep their position in the adapter; only their cell collapses.
        if(gridItem.getIsVisible()){
            workingView.setVisibility(View.VISIBLE);
        } else {
            workingView.setVisibility(View.GONE);
        }

        viewHolder.imageViewCover.setImageBitmap(decodedBitmap);
        // Each area of the cell reports action 0 to MainActivity.gridItemClick, with the item id,
        // the position and the grid id. The parent must be a GridView, or the cast fails on click.
        viewHolder.linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).gridItemClick(gridItem.getId(), 0, position, null, ((GridView)parent).getId());
            }
        });

        viewHolder.linearLayoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).gridItemClick(gridItem.getId(), 0, position, null, ((GridView)parent).getId());
            }
        });

        // Only the menu button reports action 1, and it passes itself along.
        viewHolder.imageButtonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).gridItemClick(gridItem.getId(), 1, position, viewHolder.imageButtonMenu, ((GridView)parent).getId());
            }
        });

        viewHolder.imageViewCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).gridItemClick(gridItem.getId(), 0, position, null, ((GridView)parent).getId());
            }
        });

        viewHolder.imageViewPinned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).gridItemClick(gridItem.getId(), 0, position, null, ((GridView)parent).getId());
            }
        });

        return workingView;
    }

    private View getWorkingView(View convertView, int position) {
        // The workingView is basically just the convertView re-used if possible
        // or inflated new if not possible
        View workingView = null;

        if(null == convertView) {
            final Context context = this.getContext();
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null root, so the layout_ parameters on the item layout's root are
            // not applied against the grid.
            workingView = inflater.inflate(mItemLayoutResource, null);
        } else {
            workingView = convertView;
        }

        return workingView;
    }

    private ViewHolder getViewHolder(View workingView) {
        // The viewHolder allows us to avoid re-looking up view references
        // Since views are recycled, these references will never change
        final Object tag = workingView.getTag();
        ViewHolder viewHolder = null;

        // A missing or foreign tag triggers one full lookup of the child views, and the new holder
        // is stored as the tag for later reuse.
        if(null == tag || !(tag instanceof ViewHolder)) {
            viewHolder = new ViewHolder();

            viewHolder.textViewTitle = (TextView) workingView.findViewById(R.id.textViewTitle);
            viewHolder.textViewDate = (TextView) workingView.findViewById(R.id.textViewDate);
            viewHolder.textViewFunctionTitle = (TextView) workingView.findViewById(R.id.textViewCoverTitle);
            viewHolder.textViewFunctionSubtitle = (TextView) workingView.findViewById(R.id.textViewCoverSubtitle);
            viewHolder.linearLayout = (LinearLayout) workingView.findViewById(R.id.layoutItemHeader);
            viewHolder.linearLayoutMain = (LinearLayout) workingView.findViewById(R.id.layoutMain);
            viewHolder.imageViewCover = (ImageView) workingView.findViewById(R.id.imageViewCover);
            viewHolder.imageViewPinned = (ImageView) workingView.findViewById(R.id.imageViewPinned);
            viewHolder.imageViewFunctionIcon = (ImageView) workingView.findViewById(R.id.imageViewCoverIcon);
            viewHolder.imageButtonMenu = (ImageButton) workingView.findViewById(R.id.buttonItemHeaderMenu);

            workingView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) tag;
        }

        return viewHolder;
    }

    @Override
    public boolean isEnabled(int position){
        // Ids of -1 and up stay clickable, so the placeholder is enabled; an item with id -2 is
        // shown but disabled.
        return ((getItem(position).getId() >= -1));
    }

    private static class ViewHolder {
        public TextView textViewTitle;
        public TextView textViewDate;
        public TextView textViewFunctionTitle;
        public TextView textViewFunctionSubtitle;
        public LinearLayout linearLayout;
        public LinearLayout linearLayoutMain;
        public ImageView imageViewCover;
        public ImageView imageViewPinned;
        public ImageView imageViewFunctionIcon;
        public ImageButton imageButtonMenu;
    }

    /**
     * Stores the flag and calls notifyDataSetChanged, which re-sorts with the newest-first
     * comparator.
     */
    public void setSortFlag(int flag) {
        mSortBy = flag;
        notifyDataSetChanged();
    }

    public int getSortFlag() {
        return mSortBy;
    }


    @Override
    public void notifyDataSetChanged() {
        // Auto-notify is switched off before sorting because ArrayAdapter.sort would otherwise
        // call notifyDataSetChanged again and recurse into this method.
        super.notifyDataSetChanged();
        setNotifyOnChange(false);

        // -100 means there is no selection to restore; only ids of 0 and above are restored, so a
        // selected placeholder is not.
        long selected_record_id = -100;

        // The range check guards against a checked index left past the end after items were
        // removed.
        if(mCheckedPosition != -1 && this.getCount() > mCheckedPosition) {
            selected_record_id = this.getItem(mCheckedPosition).getId();
        }

        // Newest first, ties ordered by title
        sort(new Comparator<GridItem>() {
            @Override
            public int compare(GridItem o1, GridItem o2) {

                // Equal times fall back to case-insensitive title order; otherwise the later time
                // sorts first. Example: o1 at 1000 ms and o2 at 2000 ms returns 1, which places o1
                // after o2.
                if(o1.getModifiedDT().getTime() == o2.getModifiedDT().getTime()) {
                    return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                } else if (o1.getModifiedDT().getTime() < o2.getModifiedDT().getTime()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        setNotifyOnChange(true);
        if(selected_record_id >= 0) {
            // If the record is gone, getItemPosition gives 0, so the first cell becomes selected.
            // The grid is only scrolled when the activity finds it by id.
            setCheckedPosition(getItemPosition(selected_record_id));
            GridView gridView = (GridView) ((MainActivity)mContext).findViewById(R.id.gridViewDb);
            if(gridView!=null){
                gridView.smoothScrollToPosition(mCheckedPosition);
            }
        }

    }

    /**
     * Linear scan that returns the first index with the given id, or 0 when none matches, which a
     * caller cannot tell apart from a match at index 0.
     */
    public int getItemPosition(long id) {
        for(int a = 0; a < this.getCount() ; a++) {
            if(this.getItem(a).getId() == id) {
                return a;
            }
        }
        return 0;
    }

    public void setCheckedPosition(int position) {
        // Only records the index; the highlight changes once getView runs again for the affected
        // cells.
        mCheckedPosition = position;
    }


    public int getSelectedPosition() {
        return mCheckedPosition;
    }
}
