/*
 * Pages through image files, showing each decoded image in an ImageView drawn through a per-page
 * matrix that supports one-finger dragging, two-finger pinch zoom and double-tap reset. The
 * constructor creates one state object per page index. While an image is zoomed away from its
 * fitted scale, paging on the container, which must be an ImageViewPager, is turned off so that
 * drags move the image instead of the page. Touches also fade the supplied floating button in, and
 * a release fades it out a second later.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderAdapter extends PagerAdapter {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * One image file path per page; its size fixes getCount and, at construction, the number of
     * per-page states.
     */
    List<String> mResources;
    private static final String TAG = "DataD";
    /**
     * Target size each image is fitted into, supplied by the caller rather than measured.
     */
    int mWidth;
    int mHeight;
    boolean mInit = true;
    FloatingActionButton okBtn;
    /**
     * Per-page gesture state indexed by page position, so this list must stay as long as
     * mResources.
     */
    private List<MatrixStruct> mMatrix;

    public ImageSliderAdapter(Context context, List<String> resources, int width, int height, FloatingActionButton okButton) {
        mContext=context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources=resources;
        mWidth=width;
        mHeight=height;
        okBtn=okButton;
        mMatrix = new ArrayList<>();
        for (int a=0; a < mResources.size(); a++) {
            mMatrix.add(new MatrixStruct());
        }
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the root of the inflated item layout, which must be a LinearLayout for this
        // cast and the one in destroyItem.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View itemView = mLayoutInflater.inflate(R.layout.image_view_item, container, false);

        Log.d(TAG, "INIT");

        final ImageView imageView = (ImageView) itemView.findViewById(R.id.imageViewImage);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        imageView.setImageBitmap(BitmapFactory.decodeFile(mResources.get(position)));


        Drawable d = imageView.getDrawable();
        RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF viewRect = new RectF(0, 0, mWidth, mHeight);
        // CENTER fits the whole image inside the target box at a uniform scale and centers it.
        // Example: a 2000 by 1000 image in a 1000 by 800 box scales by 0.5 to 1000 by 500 and
        // shifts down 150. A copy is kept as originalMatrix for the double-tap reset and the
        // unzoomed check.
        mMatrix.get(position).matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
        mMatrix.get(position).originalMatrix.set(mMatrix.get(position).matrix);

        imageView.setImageMatrix(mMatrix.get(position).matrix);

        float[] matrixValues = new float[9];
        mMatrix.get(position).matrix.getValues(matrixValues);

        // Zoom limits: the maximum is 3, or 3 plus the fitted scale when that exceeds 3; the
        // minimum is 0.3, or 0.3 plus the fitted scale when that is below 0.3. Example: fitted 0.5
        // gives 0.3 to 3, and fitted 4 gives a maximum of 7.
        float maxScale = (matrixValues[Matrix.MSCALE_X] > 3) ? 3 + matrixValues[Matrix.MSCALE_X] : 3;
        final float minScale = (matrixValues[Matrix.MSCALE_X] < 0.3f) ? 0.3f + matrixValues[Matrix.MSCALE_X] :  0.3f;

        final ImageViewPager ivp = (ImageViewPager) container;
        ivp.setPagerEnabled(true);

        class ImageGestureDetector extends  GestureDetector.SimpleOnGestureListener {

            /**
             * Returning false leaves a plain touch-down unconsumed, so it still reaches the drag
             * setup in the switch below.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Restores the fitted matrix and re-enables paging; the touch listener then
                // applies the matrix to the view.
                mMatrix.get(position).matrix.set(mMatrix.get(position).originalMatrix);
                ivp.setPagerEnabled(true);

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {

                // Consuming every event of the double-tap gesture keeps its later move and up
                // events away from the drag and zoom handling.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return true;
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mContext, new ImageGestureDetector());

        imageView.setOnTouchListener(new ImageView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                ImageView view = (ImageView) v;

                if(gestureDetector.onTouchEvent(event)) {
                    view.setImageMatrix(mMatrix.get(position).matrix);
                    return true;
                }

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Each move is applied to this snapshot using the total offset from this
                        // point, rather than adding up small steps.
                        mMatrix.get(position).savedMatrix.set(mMatrix.get(position).matrix);
                        mMatrix.get(position).start.set(event.getX(), event.getY());
                        mMatrix.get(position).mode = MatrixStruct.DRAG;
                        // The button fades in over 50 ms on every touch, and fillAfter holds it at
                        // the end state.
                        okBtn.setAlpha(1.0f);
                        final AlphaAnimation animationFadeIn = new AlphaAnimation(0.0f, 1.0f);
                        animationFadeIn.setDuration(50);
                        animationFadeIn.setFillAfter(true);
                        okBtn.startAnimation(animationFadeIn);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mMatrix.get(position).oldDist = spacing(event);
                        // Zoom starts only when the fingers are more than 10 px apart, which keeps
                        // oldDist large enough to divide by; the midpoint becomes the zoom pivot.
                        if (mMatrix.get(position).oldDist > 10f) {
                            mMatrix.get(position).savedMatrix.set(mMatrix.get(position).matrix);
                            midPoint(mMatrix.get(position).mid, event);
                            mMatrix.get(position).mode = MatrixStruct.ZOOM;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:

                        // Any finger lifting schedules a 500 ms fade-out of the button after 1000
                        // ms, one per release. It also ends the gesture, so the finger left down
                        // after a pinch no longer drags.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlphaAnimation animationFadeIn = new AlphaAnimation(1.0f, 0.0f);
                                animationFadeIn.setDuration(500);
                                animationFadeIn.setFillAfter(true);
                                okBtn.startAnimation(animationFadeIn);
                            }
                        }, 1000);

                        mMatrix.get(position).mode = MatrixStruct.NONE;
                        break;


                    case MotionEvent.ACTION_MOVE:

                        if (mMatrix.get(position).mode == MatrixStruct.DRAG) {

                            mMatrix.get(position).matrix.set(mMatrix.get(position).savedMatrix);

                            float[] values = new float[9];
                            mMatrix.get(position).matrix.getValues(values);

                            float cur_x = values[Matrix.MTRANS_X];
                            float cur_y = values[Matrix.MTRANS_Y];
                            float mx = values[Matrix.MSCALE_X] * view.getDrawable().getIntrinsicWidth();
                            float my = values[Matrix.MSCALE_Y] * view.getDrawable().getIntrinsicHeight();

                            float dx = event.getX() - mMatrix.get(position).start.x;
                            float dy = event.getY() - mMatrix.get(position).start.y;

                            // Limit the translation so the image stays aligned with the view bounds
                            if (mx <= view.getWidth()) {
                                // An image no wider than the view stays fully inside it. Example:
                                // with view 1000, image 600 and left edge 200, a dx of -300 is cut
                                // to -200 so the left edge stops at 0.
                                if (cur_x + dx < 0 ) {
                                    dx = -cur_x;
                                }
                                if (cur_x + dx + mx > view.getWidth()) {
                                    dx = view.getWidth() - cur_x - mx;
                                }
                            } else {
                                // A wider image must keep covering the view. Example: with view
                                // 1000, image 1500 and left edge -100, a dx of 300 is cut to 100
                                // so the left edge stops at 0.
                                if (cur_x + dx > 0) {
                                    dx = -cur_x;
                                }
                                if (cur_x + dx + mx < view.getWidth()){
                                    dx = view.getWidth() - cur_x - mx;
                                }
                            }

                            if (my <= view.getHeight() ){
                                if (cur_y + dy < 0) {
                                    dy = -cur_y;
                                }
                                if (cur_y + dy + my > view.getHeight()){
                                    dy = view.getHeight() - cur_y - my;
                                }
                            } else {
                                if (cur_y + dy >= 0) {
                                    dy = -cur_y;
                                }
                                if (cur_y + dy + my <= view.getHeight()){
                                    dy = view.getHeight() - cur_y - my;
                                }
                            }

                            mMatrix.get(position).matrix.postTranslate(dx, dy);

                        } else if (mMatrix.get(position).mode == MatrixStruct.ZOOM) {

                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                mMatrix.get(position).matrix.set(mMatrix.get(position).savedMatrix);
                                // Scale is relative to the pinch start: fingers moving from 200 to
                                // 300 px apart give 1.5, applied to the saved matrix around the
                                // midpoint.
                                float scale = newDist / mMatrix.get(position).oldDist;
                                mMatrix.get(position).matrix.postScale(scale, scale, mMatrix.get(position).mid.x, mMatrix.get(position).mid.y);
                            }
                            float[] values = new float[9];
                            mMatrix.get(position).matrix.getValues(values);
                            float scale_x = values[Matrix.MSCALE_X];
                            float scale_y = values[Matrix.MSCALE_Y];

                            // Outside the limits, a further scale of limit divided by current
                            // scale puts the x scale exactly on the limit. Example: with a maximum
                            // of 3, a scale of 3.6 is post-scaled by about 0.833.
                            if (scale_x <= minScale) {
                                Log.d(TAG, String.valueOf(scale_x));
                                mMatrix.get(position).matrix.postScale(minScale/scale_x, minScale/scale_y, mMatrix.get(position).mid.x, mMatrix.get(position).mid.y);
                            } else if (scale_x >= maxScale) {
                                Log.d(TAG, String.valueOf(scale_y));
                                mMatrix.get(position).matrix.postScale(maxScale/scale_x,  maxScale/scale_y, mMatrix.get(position).mid.x, mMatrix.get(position).mid.y);
                            }

                            float[] values_old = new float[9];
                            mMatrix.get(position).originalMatrix.getValues(values_old);
                            // Page swiping is allowed only when the x scale exactly equals the
                            // fitted one; any other zoom keeps the pager disabled until a double
                            // tap.
                            if (values_old[Matrix.MSCALE_X] == scale_x) {
                                ivp.setPagerEnabled(true);
                            } else {
                                ivp.setPagerEnabled(false);
                            }
                        }
                        break;
                }

                view.setImageMatrix(mMatrix.get(position).matrix);

                return true;
            }
        });


        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed; when the page is created again, instantiateItem refits its
        // matrix, so an earlier zoom is not kept.
        container.removeView((LinearLayout) object);
    }


    private float spacing(MotionEvent event) {
        // Distance between the first two pointers, so at least two are needed. Example: (0,0) and
        // (30,40) give 50.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
        // Midpoint of the first two pointers, written into the given point. Example: (0,0) and
        // (30,40) give (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Gesture state for one page: the fitted originalMatrix, the live matrix, the snapshot taken
     * at gesture start, the first touch point, the pinch pivot, the pinch start distance and the
     * current mode.
     */
    private class MatrixStruct {
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        public int mode = NONE;
        public Matrix originalMatrix;
        public Matrix matrix;
        public Matrix savedMatrix;
        public PointF start;
        public PointF mid;
        public float oldDist;

        public MatrixStruct() {
            originalMatrix = null;
            matrix = null;
            savedMatrix = null;
            start = new PointF();
            mid = new PointF();
            oldDist = 1f;
            originalMatrix = new Matrix();
            matrix = new Matrix();
            savedMatrix = new Matrix();

        }
    }
}
