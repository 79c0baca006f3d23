/*
 * Builds the rows of a reorderable label list shown in a PassThroughListView. Each row shows a
 * highlight when it is the checked row, an eye icon that toggles the label's visibility, and a
 * handle for drag and drop. A long press on the handle draws the row into a PopupWindow and tells
 * the list to forward its touches to that popup image. The image's touch listener then follows the
 * finger, scrolls the list near the screen edges, and on release moves the item to the row under
 * the finger. The constructor measures the screen height and the bar heights that bound the drag,
 * and edits and reorders mark the hosting NewDataActivity for saving.
 */
package com.sytelor.gemini.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The context must be an Activity, and a NewDataActivity for the row listeners, since both casts
 * are made without checks.
 */
public class LabelListAdapter extends ArrayAdapter<LabelItem> {
    //constants
    public static final int SORT_TITLE = 0;
    private static final String TAG = "DataD";

    //members
    private Context mContext;
    /**
     * Layout inflated for each new row; it must contain the title, type, drag handle, visibility
     * icon and labelItem views looked up by id.
     */
    private final int mItemLayoutResource;
    /**
     * Only stored and read back within this adapter; setting it triggers a redraw.
     */
    private int mSortBy = SORT_TITLE;

    //other
    private float oldY = 0f;
    /**
     * Screen height in pixels; a drag whose popup top is within 250 px of it scrolls the list
     * down.
     */
    private float height = 0f;
    /**
     * Row drawn with the highlight colour; INVALID_POSITION until set, and it follows the dragged
     * row when that row was the checked one.
     */
    private int mCheckedPosition;
    /**
     * Action bar plus status bar height in pixels; the drag popup is never moved with its top at
     * or above this line.
     */
    private int deltaHeight = 0;


    /**
     * The constructor.
     *
     * @param context  The hosting context.
     * @param resource The resource ID for the item layout.
     */
    public LabelListAdapter(Context context, int resource) {
        // ArrayAdapter gets resource 0 because getView is overridden and inflates
        // mItemLayoutResource itself.
        super(context, 0);
        mContext = context;
        mCheckedPosition = ListView.INVALID_POSITION;
        mItemLayoutResource = resource;

        // The display rect gives the screen height that the drag's bottom scroll zone is measured
        // from.
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        Rect size = new Rect();
        display.getRectSize(size);

        height = size.height();

        //retreive height of action bar and status bar
        TypedValue typedValue = new TypedValue();
        // resolveAttribute returns false when the theme has no actionBarSize, leaving deltaHeight
        // at 0. Example: a 56dp bar at density 3 converts to 168 px.
        if(mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            deltaHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, mContext.getResources().getDisplayMetrics());
        }
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and then
        // nothing is added.
        int statusBarId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(statusBarId > 0) {
            deltaHeight += mContext.getResources().getDimensionPixelSize(statusBarId);
        }
    }

    /**
     * Casting parent to PassThroughListView means the adapter works only in that list. The row's
     * listeners are rebound first, then the holder's views are filled from the item at position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //get or initialize the viewholder
        convertView = getWorkingView(convertView, position, (PassThroughListView)parent);
        final ViewHolder holder = getViewHolder(convertView);

        //get current data item
        final LabelItem item = getItem(position);

        //set text fields
        holder.textViewTitle.setText(item.getTitle());
        String type = item.getType();
        // The type follows a dash, so a type "Date" renders as " - Date".
        holder.textViewType.setText(" - " + type);

        // Both branches set the background, so a recycled row that was highlighted before is
        // cleared.
        if (mCheckedPosition == position) {
            holder.linearLayout.setBackgroundColor(mContext.getResources().getColor(R.color.colorListAct, mContext.getTheme()));
        }
        else {
            holder.linearLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // Hidden labels get the crossed eye and visible ones the open eye, both resolved from
        // theme attributes.
        if(!item.getIsVisible()) {
            holder.imageViewVisible.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.eye_crossed, mContext));
        }
        else {
            holder.imageViewVisible.setImageDrawable(FunctionHelper.getDrawableByAttribute(R.attr.eye, mContext));
        }
        return convertView;
    }

    /**
     * Returns convertView when one is given and otherwise inflates the item layout with a null
     * parent.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View getWorkingView(View convertView, final int position, final PassThroughListView listView) {
        View workingView = convertView;

        // Listeners are attached on every call, recycled rows included, so they act on the
        // row's current position.
        if(null == workingView) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(mItemLayoutResource, null);
        }
            // Builds the drag image: a bitmap the size of the row gets an 8 px colorListSel
            // outline, the row is drawn over it, and the result is shown in a focusable popup of
            // the same size.
            workingView.findViewById(R.id.imageViewLabelDrag).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    View root = (View) v.getParent();
                    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(b);
                    Paint p = new Paint();
                    p.setColor(mContext.getResources().getColor(R.color.colorListSel, mContext.getTheme()));
                    p.setStrokeWidth(8f);
                    p.setStyle(Paint.Style.STROKE);

                    c.drawRect(new Rect(0, 0, b.getWidth(), b.getHeight()), p);
                    root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                    root.draw(c);

                    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View pop = inflater.inflate(R.layout.label_popup_container, null, false);
                    final PopupWindow popupWindow = new PopupWindow(pop, b.getWidth(), b.getHeight(), true);

                    ImageView im = (ImageView)pop.findViewById(R.id.imageViewContainer);
                    im.setImageBitmap(b);
                    popupWindow.setTouchable(true);

                    // While a drag is running, the list forwards its touch events here, so these
                    // events drive the move and the drop.
                    im.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_MOVE: {
                                    int[] location = new int[2];
                                    view.getRootView().getLocationOnScreen(location);
                                    // y is the popup's new top: the raw screen Y minus oldY, the
                                    // finger's offset recorded on the handle's ACTION_DOWN.
                                    // Example: a raw Y of 800 with oldY 20 puts the top at 780.
                                    int y = (int) (motionEvent.getRawY() - oldY);
                                    // The popup is moved only while its top stays below the bars
                                    // measured into deltaHeight, and its x stays at the root
                                    // view's screen x.
                                    if(y > (deltaHeight)) {
                                        popupWindow.update(location[0], y, -1, -1);
                                    }
                                    // Within 300 px of the top the list scrolls up 30 px per move
                                    // event, and within 250 px of the bottom it scrolls down. Each
                                    // scroll happens only if the list can still scroll that way.
                                    if(y < 300) {
                                        if(listView.canScrollList(-1)) {
                                            listView.scrollListBy(-30);
                                        }
                                    }
                                    else if(y > (height - 250f) && listView.canScrollList(1)) {
                                        listView.scrollListBy(30);
                                    }
                                    break;
                                }

                                // Forwarding stops and the popup closes before the drop row is
                                // worked out.
                                case MotionEvent.ACTION_UP: {
                                    listView.setPassTouch(false, null);
                                    popupWindow.dismiss();
                                    // pointToPosition gives -1 when the point lies over no row.
                                    int dstPosition = listView.pointToPosition((int)motionEvent.getX(), (int)motionEvent.getY());
                                    // A drop on the row's own position leaves the order as it is.
                                    // So does a drop below all rows when the row is already last.
                                    if(dstPosition == position || (dstPosition == -1 && position == getCount() - 1)) {
                                        return false;
                                    }

                                    LabelItem toMove = getItem(position);

                                    // The item is removed and then inserted into the shortened
                                    // list, or appended for a -1 drop. Example: in A B C D E,
                                    // moving B from 1 to 3 gives A C D B E, and moving D from 3 to
                                    // 1 gives A D B C E.
                                    remove(toMove);
                                    if (dstPosition == -1) {
                                        add(toMove);
                                    } else {
                                        insert(toMove, dstPosition);
                                    }

                                    ((NewDataActivity)mContext).setShouldSave(true);

                                    if (mCheckedPosition == position) {
                                        mCheckedPosition = dstPosition;
                                    }
                                    ((NewDataActivity)mContext).repositionLabelHashdelayed();
                                    break;
                                }
                            }
                            // Returning false leaves the event unconsumed.
                            return false;
                        }
                    });
                    // The popup opens at the row's top-left screen position over the content view.
                    // setPassTouch runs first so the remaining moves of the same gesture, which
                    // still reach the list, go to the image.
                    int[] otherLocation = new int[2];
                    ((View) v.getParent()).getLocationOnScreen(otherLocation);
                    listView.setPassTouch(true, im);
                    popupWindow.showAtLocation((View) ((Activity)mContext).getWindow().getDecorView().findViewById(android.R.id.content), Gravity.TOP, otherLocation[0], otherLocation[1]);
                    // Returns false, so the long click is not reported as consumed.
                    return false;
                }
            });
            // Records oldY on every press of the handle, before a long press can start a drag.
            // Returning false lets the press go on to the long-click handling.
            workingView.findViewById(R.id.imageViewLabelDrag).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        oldY = motionEvent.getY() - view.getRootView().getY();
                    }
                    return false;
                }
            });
            // Flips the label's visibility and redraws, so getView swaps the eye icon, then marks
            // the activity for saving.
            workingView.findViewById(R.id.imageViewLabelVisible).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LabelItem item = getItem(position);
                    item.setVisible(!item.getIsVisible());
                    notifyDataSetChanged();
                    ((NewDataActivity)mContext).setShouldSave(true);
                }
            });
            // Only ACTION_DOWN on the title asks the activity for a delayed edit.
            workingView.findViewById(R.id.textViewLabelTitle).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        ((NewDataActivity)mContext).editDelayed();
                    }
                    return false;
                }
            }
            );
            // Unlike the title, the type text calls editDelayed for every touch action: down, move
            // and up alike.
            workingView.findViewById(R.id.textViewLabelType).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    ((NewDataActivity)mContext).editDelayed();
                    return false;
                }
            });

        return workingView;
    }

    /**
     * Caches a row's child views in a ViewHolder stored as the view's tag, so findViewById runs
     * once per inflated row. A missing tag or a tag of another type gets a new holder.
     */
    private ViewHolder getViewHolder(View convertView) {
        Object viewHolder = convertView.getTag();

        //get view holder
        if(null == viewHolder || !(viewHolder instanceof ViewHolder)) { //init viewholder
            ViewHolder vh = new ViewHolder();
            vh.textViewTitle = (TextView)convertView.findViewById(R.id.textViewLabelTitle);
            vh.textViewType = (TextView)convertView.findViewById(R.id.textViewLabelType);
            vh.imageViewDrag = (ImageView)convertView.findViewById(R.id.imageViewLabelDrag);
            vh.imageViewVisible = (ImageView)convertView.findViewById(R.id.imageViewLabelVisible);
            vh.linearLayout = (LinearLayout)convertView.findViewById(R.id.labelItem);

            convertView.setTag(vh);
            viewHolder = vh;
        }

        return (ViewHolder)viewHolder;
    }

    /**
     * Sets the sort flag.
     *
     * @param flag The sort flag.
     */
    public void setSortFlag(int flag) {
        // Redraws the rows; the stored flag is only returned again by getSortFlag.
        mSortBy = flag;
        notifyDataSetChanged();
    }

    /**
     * Gets the sort flag.
     * @return The sort flag.
     */
    public int getSortFlag(){
        return mSortBy;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Given a label id, get its index in the list adapter.
     *
     * @param id Identifer of the label, not index.
     * @return Index of the label in the list adapter.
     */
    public int getItemPosition(int id) {
        // Linear scan that compares the int id with each item's long id. It returns 0 when no item
        // matches, which is the same index as the first row.
        for(int i = 0; i < getCount() ; i++) {
            if(getItem(i).getId() == id){
                return i;
            }
        }
        return 0;
    }

    /**
     * Sets the selected position.
     *
     * @param position int
     */
    public void setCheckedPosition(int position) {
        mCheckedPosition = position;
    }

    /**
     * Retreives the last selected position.
     *
     * @return The index of the last selected position.
     */
    public int getSelectedPosition() {
        return mCheckedPosition;
    }

    /**
     * Child views of one row, kept in that row's tag.
     */
    private static class ViewHolder {
        public TextView textViewTitle;
        public TextView textViewType;
        public ImageView imageViewDrag;
        public ImageView imageViewVisible;
        public LinearLayout linearLayout;
    }
}
