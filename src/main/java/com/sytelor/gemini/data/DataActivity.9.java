package com.sytelor.gemini.data;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataActivity extends AppCompatActivity {

    private DataAdapter mDataListAdapter         = null;

    private boolean mEdit = false;

    private Recorder mPlayer = null;

    int mWidth = 0;
    int mHeight = 0;

    CircleProgressbar pb = null;

    /**
     * Defaults are id -1, type -1 and an empty path until filled from a lookup.
     */
    private class MediaStruct {
        public int mediaId = -1;
        public int mediaType;
        public String mediaPath;

        public MediaStruct() {
            mediaId = -1;
            mediaType = -1;
            mediaPath = "";
        }
    }

    // media types: 0 = audio, 1 = image, 2 = file, 3 = video
    private ImageButton createMediaButton(final int id, final int type, final String path, String icon, int topMargin,final LinearLayout container, final long tagId) {

        // Returns null without creating anything when the attachment file does not exist.
        File f = new File(path);
        if (!f.exists()) {
            return null;
        } else {

            final ImageButton newBtn = new ImageButton(this);

            // Id, type and path are stored on the view, so handlers given only the button can
            // recover which attachment it is.
            newBtn.setTag(R.string.MEDIA_ID,id);
            newBtn.setTag(R.string.MEDIA_TYPE,type);
            newBtn.setTag(R.string.MEDIA_PATH,path);

            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            // Buttons are an 80dp square. The other overload uses 30dp.
            int dp = 80;
            int fpixels = FunctionHelper.dpToPx(dp,this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fpixels, fpixels);
            // topMargin is applied as the left margin, spacing buttons along the row.
            layoutParams.setMargins(topMargin, 0, 0, 0);
            newBtn.setLayoutParams(layoutParams);

            newBtn.setPadding(0, 0, 0, 0);
            newBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            newBtn.setAdjustViewBounds(true);
            newBtn.setBackground(getDrawable(R.drawable.border_selected));

            Bitmap bitmap = null;
            // Only image and video use icon, decoding it as a thumbnail. Audio and file buttons
            // ignore it.
            if (type == 1 || type == 3) {
                bitmap = BitmapFactory.decodeFile(icon);
            }

            // Image and video buttons are only shown and wired when their thumbnail decodes. Audio
            // and file buttons always are.
            if (bitmap != null || (type != 1 && type != 3)) {
                if (type == 1) {
                    newBtn.setImageBitmap(bitmap);
                } else if (type == 0) {
                    // This replaces the border_selected background set above.
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for audio buttons

                    TypedValue resolvedAttr = new TypedValue();
                    // Resolving the attribute gives the drawable id for the current theme, so the
                    // icon follows the theme.
                    getTheme().resolveAttribute(R.attr.ic_audio, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == 2) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for file buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_file, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == 3) {
                    newBtn.setImageBitmap(bitmap);
                }

                // The view is added 100ms later inside a delayed transition, so its insertion
                // animates. The button is therefore returned before it is in the container.
                Handler uiHandler = new Handler();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Transition slideLeftFadeIn = TransitionInflater.from(DataActivity.this).inflateTransition(R.transition.slide_left_fade_in);
                        TransitionManager.beginDelayedTransition(container,slideLeftFadeIn);

                        container.addView(newBtn);
                    }
                }, 100);

                newBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // This local shadows the pb field, and the callbacks below use the local.
                        final CircleProgressbar pb = findViewById(R.id.progressBarAudio);
                        final FrameLayout pbHolder = findViewById(R.id.progressBarHolder);
                        // The overlay is hidden on every tap, so it never stays over another
                        // button while the next action starts.
                        pbHolder.setVisibility(View.GONE);

                        if (type == 0) {
                            // With no player set, tapping audio does nothing beyond hiding the
                            // overlay.
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    // Tapping the file that is already playing only stops it.
                                    // Tapping any other audio stops the current one and starts
                                    // this one.
                                    if (mPlayer.getFilePath().equals(path)) {
                                        mPlayer.stopPlaying();

                                        pbHolder.setVisibility(View.GONE);
                                        return;
                                    } else {
                                        mPlayer.stopPlaying();
                                    }
                                }

                                int[] location = new int[2];
                                newBtn.getLocationOnScreen(location);

                                Rect rect = new Rect();
                                Window window = DataActivity.this.getWindow();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                int statusBarHeight = rect.top;
                                int contentViewTop =
                                        window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                                // This is the gap between the visible frame top and the content
                                // view top, taken as an absolute value so its sign does not
                                // matter. A frame top of 63 and a content top of 0 give 63.
                                int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);

                                int offset = 0;
                                if(Build.VERSION.SDK_INT>=26){
                                    offset = rect.left;
                                }

                                // The overlay gets screen coordinates from getLocationOnScreen, so
                                // the title bar height is taken off y and, on API 26 and above,
                                // the visible frame's left edge is taken off x. For a button at
                                // (300, 900), 10dp as 30px, a title bar height of 63 and an offset
                                // of 0, the holder lands at (330, 867).
                                pbHolder.setX((location[0]+FunctionHelper.dpToPx(10,DataActivity.this))-offset);
                                pbHolder.setY((location[1]-titleBarHeight)+FunctionHelper.dpToPx(10,DataActivity.this));

                                // A 60dp ring with the 10dp inset from above fills the 80dp button
                                // exactly, since 10 + 60 + 10 = 80.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FunctionHelper.dpToPx(60,DataActivity.this), FunctionHelper.dpToPx(60,DataActivity.this));
                                pb.setLayoutParams(params);

                                pb.setForegroundProgressWidth(FunctionHelper.dpToPx(5,DataActivity.this));

                                mPlayer.playRecording(path);

                                //simulate progress bar
                                final Handler h = new Handler(Looper.getMainLooper());
                                // This polls every 100ms while playback runs. Once it stops, the
                                // ring is filled to its maximum and the overlay is hidden.
                                // removeCallbacks drops any copy still queued, so the loop ends
                                // here.
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        pb.setProgress(0f);
                                        pb.setProgress(mPlayer.getPosition());

                                        if(mPlayer.isPlaying()) {
                                            h.postDelayed(this, 100);
                                        }else{
                                            pb.setProgress(pb.getMaxProgress());

                                            h.removeCallbacks(this);

                                            pbHolder.setVisibility(View.GONE);
                                        }
                                    }
                                };
                                // The first poll runs at 100ms, after the 50ms setup below has set
                                // the maximum to the track duration. Progress is therefore never
                                // drawn against a stale maximum.
                                h.postDelayed(r, 100);

                                Handler progressBarSetupHandler = new Handler();
                                progressBarSetupHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The maximum and the progress both come from mPlayer, so
                                        // they share one unit.
                                        pb.setMaxProgress((float)mPlayer.getDuration());
                                        pb.setProgress(0f);

                                        pbHolder.setVisibility(View.VISIBLE);
                                    }
                                }, 50);
                            }
                        } else if (type == 2) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            // The MIME type is built from the text after the last dot in the whole
                            // path. "/x/report.pdf" gives "application/pdf", a path with no dot
                            // gives "application/", and "/a.b/c" gives "application/b/c".
                            String extType = "application/";
                            if (path.contains(".")) {
                                extType += path.substring(path.lastIndexOf(".") + 1);
                            }
                            intent.setDataAndType(Uri.parse("file://" + path), extType);
                            startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                        } else if (type == 1) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            LayoutInflater inflater = LayoutInflater.from(DataActivity.this);
                            View view = inflater.inflate(R.layout.image_view,null);

                            DataActivity context = DataActivity.this;
                            final Dialog nagDialog =  new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            nagDialog.setContentView(view);

                            List<String> filePaths = new ArrayList<String>();

                            // Media are looked up for the currently selected list item. This
                            // overload has no fallback when nothing is selected.
                            List<MediaStruct> reps = fetchMedia(((DataItem) mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition())).getId(),tagId);

                            // The tapped path is moved to the front so the viewer opens on it, and
                            // the others keep their order. For media [a, b, c] with b tapped, the
                            // list is [b, a, c].
                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == 1) {
                                    if(path.equals(rep1.mediaPath)){
                                        filePaths.add(0, rep1.mediaPath);
                                    }else{
                                        filePaths.add(rep1.mediaPath);
                                    }
                                }
                            }

                            // The tapped path is added only when the lookup returns nothing at
                            // all. If it returns entries but none of this type, the list stays
                            // empty.
                            if(reps.isEmpty()){
                                filePaths.add(path);
                            }

                            FloatingActionButton close = (FloatingActionButton) view.findViewById(R.id.fabClose);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nagDialog.dismiss();
                                }
                            });
                            // The close button starts fully transparent and is handed to the
                            // slider adapter.
                            close.setAlpha(0.0f);

                            ImageSliderAdapter myimageslider_adaptor = new ImageSliderAdapter(context,filePaths,mWidth,mHeight,close);
                            ViewPager vp_slider =  (ViewPager)view.findViewById(R.id.pagerImages);

                            vp_slider.setAdapter(myimageslider_adaptor);
                            nagDialog.show();
                        } else if (type == 3) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            List<String> videos = new ArrayList<String>();

                            List<MediaStruct> reps = fetchMedia(((DataItem) mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition())).getId(), tagId);

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == 3) {
                                    if (path.equals(rep1.mediaPath)) {
                                        videos.add(0, rep1.mediaPath);
                                    } else {
                                        videos.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                videos.add(path);
                            }

                            VideoViewC videoViewC = new VideoViewC(DataActivity.this,videos);
                        }
                    }
                });

                class MyListener extends GestureDetector.SimpleOnGestureListener {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        PopupMenu pm = new PopupMenu(DataActivity.this, newBtn);
                        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.menu_attachment_delete: {
                                        deleteAttachment(newBtn);
                                        break;
                                    }
                                    case R.id.menu_attachment_share: {

                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);

                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        switch (type) {
                                            case 1:
                                                // Images are shared as "image/jpg" whatever their
                                                // extension.
                                                intent.setDataAndType(Uri.parse("file://" + path), "image/jpg");
                                                break;
                                            case 0:
                                                intent.setDataAndType(Uri.parse("file://" + path), "audio/*");
                                                break;
                                            case 2:
                                                String _type = "application/";
                                                if (path.contains(".")) {
                                                    _type += path.substring(path.lastIndexOf(".") + 1);
                                                }
                                                intent.setDataAndType(Uri.parse("file://" + path), _type);
                                                break;
                                        }

                                        startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                                        break;
                                    }
                                }
                                return true;
                            }
                        });

                        MenuInflater inflater = pm.getMenuInflater();
                        inflater.inflate(R.menu.menu_attachment, pm.getMenu());

                        // Outside edit mode only the delete entry is hidden. Share is always
                        // offered.
                        if(!mEdit) {
                            MenuItem mi = pm.getMenu().findItem(R.id.menu_attachment_delete);
                            mi.setVisible(false);
                        }

                        pm.show();
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        boolean result = false;
                        float diffY = e2.getY() - e1.getY();
                        float diffX = e2.getX() - e1.getX();
                        // The 250 threshold is in raw pixels, not dp, and either axis is enough. A
                        // fling deletes the attachment whether or not mEdit is set.
                        if (Math.abs(diffX) > 250 || Math.abs(diffY) > 250) {
                            deleteAttachment(newBtn);
                            result = true;
                        }

                        return result;
                    }
                }

                final GestureDetector gd = new GestureDetector(DataActivity.this, new MyListener());
                newBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Events the detector does not consume return false. The view's own touch
                        // handling then still sees them, so the click listener keeps working.
                        if (gd.onTouchEvent(event)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }

            // The button is returned even when it was neither wired nor queued for adding, so a
            // non-null result does not mean it is shown.
            return newBtn;
        }
    }

    public void createMediaButton(final int id, final int type, final String path, String icon, int topMargin, final LinearLayout container, final long dataItemId, final long tagId) {

        File f = new File(path);
        // A missing file is skipped silently.
        if (!f.exists()) {
            return;
        } else {

            final ImageButton newBtn = new ImageButton(this);

            newBtn.setTag(R.string.MEDIA_ID,id);
            newBtn.setTag(R.string.MEDIA_TYPE,type);
            newBtn.setTag(R.string.MEDIA_PATH,path);

            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            int dp = 30;
            int fpixels = FunctionHelper.dpToPx(dp,this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(fpixels, fpixels);
            layoutParams.setMargins(topMargin, 0, 0, 0);
            newBtn.setLayoutParams(layoutParams);

            newBtn.setPadding(0, 0, 0, 0);
            newBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            newBtn.setAdjustViewBounds(true);

            Bitmap bitmap = null;
            if (type == 1 || type == 3) {
                bitmap = BitmapFactory.decodeFile(icon);
            }

            if (bitmap != null || (type != 1 && type != 3)) {
                if (type == 1) {
                    newBtn.setImageBitmap(bitmap);
                } else if (type == 0) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for audio buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_audio, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == 2) {
                    newBtn.setBackgroundColor(Color.TRANSPARENT); //default background for file buttons

                    TypedValue resolvedAttr = new TypedValue();
                    getTheme().resolveAttribute(R.attr.ic_file, resolvedAttr, true);
                    newBtn.setImageDrawable(getResources().getDrawable(resolvedAttr.resourceId, getTheme()));
                } else if (type == 3) {
                    newBtn.setImageBitmap(bitmap);
                }

                // This overload adds the button at once, with no transition, border background or
                // long-press and fling handling.
                container.addView(newBtn);

                newBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final CircleProgressbar pb = findViewById(R.id.progressBarAudio);
                        final FrameLayout pbHolder = findViewById(R.id.progressBarHolder);
                        pbHolder.setVisibility(View.GONE);

                        if (type == 0) {
                            if (mPlayer != null) {
                                if (mPlayer.isPlaying()) {
                                    if (mPlayer.getFilePath().equals(path)) {
                                        mPlayer.stopPlaying();

                                        pbHolder.setVisibility(View.GONE);
                                        return;
                                    } else {
                                        mPlayer.stopPlaying();
                                    }
                                }

                                int[] location = new int[2];
                                newBtn.getLocationOnScreen(location);

                                Rect rect = new Rect();
                                Window window = DataActivity.this.getWindow();
                                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                                int statusBarHeight = rect.top;
                                int contentViewTop =
                                        window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

                                int titleBarHeight = Math.abs(contentViewTop - statusBarHeight);

                                int offset = 0;
                                if(Build.VERSION.SDK_INT>=26){
                                    offset = rect.left;
                                }

                                pbHolder.setX((location[0]+FunctionHelper.dpToPx(3,DataActivity.this))-offset);
                                pbHolder.setY((location[1]-titleBarHeight)+FunctionHelper.dpToPx(3,DataActivity.this));

                                // A 25dp ring with the 3dp inset covers 28 of the 30dp button,
                                // leaving 2dp on the far side.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FunctionHelper.dpToPx(25,DataActivity.this), FunctionHelper.dpToPx(25,DataActivity.this));
                                pb.setLayoutParams(params);

                                pb.setForegroundProgressWidth(FunctionHelper.dpToPx(3,DataActivity.this));

                                mPlayer.playRecording(path);

                                //simulate progress bar
                                final Handler h = new Handler(Looper.getMainLooper());
                                final Runnable r = new Runnable() {
                                    public void run() {
                                        pb.setProgress(0f);
                                        pb.setProgress(mPlayer.getPosition());

                                        if(mPlayer.isPlaying()) {
                                            h.postDelayed(this, 100);
                                        }else{
                                            pb.setProgress(pb.getMaxProgress());

                                            h.removeCallbacks(this);

                                            pbHolder.setVisibility(View.GONE);
                                        }
                                    }
                                };
                                h.postDelayed(r, 100);

                                Handler progressBarSetupHandler = new Handler();
                                progressBarSetupHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pb.setMaxProgress((float)mPlayer.getDuration());
                                        pb.setProgress(0f);

                                        pbHolder.setVisibility(View.VISIBLE);
                                    }
                                }, 50);
                            }
                        } else if (type == 2) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            String extType = "application/";
                            if (path.contains(".")) {
                                extType += path.substring(path.lastIndexOf(".") + 1);
                            }
                            intent.setDataAndType(Uri.parse("file://" + path), extType);
                            startActivity(Intent.createChooser(intent, "Choose app to send to..."));
                        } else if (type == 1) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            LayoutInflater inflater = LayoutInflater.from(DataActivity.this);
                            View view = inflater.inflate(R.layout.image_view,null);

                            DataActivity context = DataActivity.this;
                            final Dialog nagDialog =  new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                            nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            nagDialog.setContentView(view);

                            List<String> filePaths = new ArrayList<String>();

                            // without a selected list item, fall back to the given row id
                            List<MediaStruct> reps;
                            if(mDataListAdapter.getSelectedPosition() == -1) {
                                reps = fetchMedia(dataItemId, tagId);
                            }else{
                                reps = fetchMedia(((DataItem) mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition())).getId(),tagId);
                            }

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == 1) {
                                    if(path.equals(rep1.mediaPath)){
                                        filePaths.add(0, rep1.mediaPath);
                                    }else{
                                        filePaths.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                filePaths.add(path);
                            }

                            FloatingActionButton close = (FloatingActionButton) view.findViewById(R.id.fabClose);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    nagDialog.dismiss();
                                }
                            });
                            close.setAlpha(0.0f);

                            ImageSliderAdapter myimageslider_adaptor = new ImageSliderAdapter(context,filePaths,mWidth,mHeight,close);
                            ViewPager vp_slider =  (ViewPager)view.findViewById(R.id.pagerImages);

                            vp_slider.setAdapter(myimageslider_adaptor);
                            nagDialog.show();
                        } else if (type == 3) {
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stopPlaying();
                            }

                            List<String> videos = new ArrayList<String>();

                            List<MediaStruct> reps;
                            // As with images, the given dataItemId is used when no list item is
                            // selected.
                            if(mDataListAdapter.getSelectedPosition() == -1) {
                                reps = fetchMedia(dataItemId, tagId);
                            }else{
                                reps = fetchMedia(((DataItem) mDataListAdapter.getItem(mDataListAdapter.getSelectedPosition())).getId(), tagId);
                            }

                            for (MediaStruct rep1 : reps) {
                                if (rep1.mediaType == 3) {
                                    if (path.equals(rep1.mediaPath)) {
                                        videos.add(0, rep1.mediaPath);
                                    } else {
                                        videos.add(rep1.mediaPath);
                                    }
                                }
                            }

                            if(reps.isEmpty()){
                                videos.add(path);
                            }

                            VideoViewC videoViewC = new VideoViewC(DataActivity.this,videos);
                        }
                    }
                });
            }
        }
    }

    /**
     * A visible overlay is shifted so it keeps following its button when the container moves. A
     * hidden one is left alone, because the next play sets its position absolutely.
     */
    public void moveProgressOverlay(int deltaX){
        FrameLayout progOverlay =  findViewById(R.id.progressBarHolder);
        if(progOverlay.getVisibility() == View.VISIBLE){
            progOverlay.setX(progOverlay.getX()+deltaX);
        }
    }
}
