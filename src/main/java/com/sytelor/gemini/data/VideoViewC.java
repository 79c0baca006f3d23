package com.sytelor.gemini.data;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

/**
 * Opens a full-screen dialog that plays a list of local video files, starting at the first. The
 * list must not be empty.
 */
public class VideoViewC {

    //constants
    private static final String TAG = "DataD";

    //members
    int mPos;
    private VideoView mVv;
    private MediaPlayer mMp = null;
    private List<String> mVideos;
    private Context mContext;

    public VideoViewC(Context context, List<String> videos){

        //place into vars
        mContext = context;
        mVideos = videos;

        //open view from inflator
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final View view = inflater.inflate(R.layout.video_view, null);
        final Dialog popupWindow = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        popupWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //set the content view
        popupWindow.setContentView(view);

        //get the video view
        mVv = (VideoView) view.findViewById(R.id.videoView);

        //default media controller
        MediaController mc = new MediaController(popupWindow.getContext());
        mc.setEnabled(true);
        mc.setMediaPlayer(mVv);
        mc.setAnchorView(mVv);
        mVv.setMediaController(mc);

        //set video from file
        mPos = 0;
        mVv.setVideoURI(Uri.fromFile(new File(videos.get(mPos))));

        //reparent
        ViewGroup parent = (ViewGroup) mc.getParent();
        // The controller is moved into the wrapper layout inside the dialog and shown at alpha 0,
        // so it stays in place but invisible until the first touch.
        parent.removeView(mc);
        FrameLayout newParent = (FrameLayout) view.findViewById(R.id.videoViewWrapper);
        newParent.addView(mc);
        mc.setAlpha(0f);
        mc.show();

        //set button action
        final FloatingActionButton fabClose = (FloatingActionButton) view.findViewById(R.id.fabClose);
        final FloatingActionButton fabPrev = (FloatingActionButton) view.findViewById(R.id.fabPrevious);
        final FloatingActionButton fabNext = (FloatingActionButton) view.findViewById(R.id.fabNext);

        //keep button invisible until the screen is touched
        fabClose.setAlpha(0f);
        // Alpha 0 only hides the buttons; they still take clicks, which is why next and previous
        // check the index themselves.
        fabClose.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close window
                popupWindow.dismiss();
            }
        });

        //keep button invisible until the screen is touched
        fabNext.setAlpha(0f);
        // mPos stays within 0..size-1, so with one video this click does nothing. The current
        // player is stopped before the next file is loaded.
        fabNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //ignore if already at the last video
                if(mPos >= mVideos.size()-1){
                    return;
                }

                //stop current video and move to the next one
                //hide next button if at end
                mVv.stopPlayback();
                mPos = mPos + 1;
                mVv.setVideoURI(Uri.fromFile(new File(mVideos.get(mPos))));
                if(mPos == mVideos.size()-1){
                    fabNext.setAlpha(0f);
                }

                //start video
                mVv.requestFocus();
                mVv.start();
            }
        });

        //keep button invisible until the screen is touched
        fabPrev.setAlpha(0f);
        fabPrev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //ignore if already at the first video
                if(mPos <= 0){
                    return;
                }

                //stop current video and move to the previous one
                //hide previous button if at start
                mVv.stopPlayback();
                mPos = mPos - 1;
                mVv.setVideoURI(Uri.fromFile(new File(mVideos.get(mPos))));
                if(mPos == 0){
                    fabPrev.setAlpha(0f);
                }

                //start video
                mVv.requestFocus();
                mVv.start();
            }
        });

        //hide fab if no other attachments
        if(mVideos.size() == 1){
            // With a single video neither arrow is ever needed, so both are hidden outright rather
            // than faded.
            fabNext.hide();
            fabPrev.hide();
        }

        //bind dismiss handler
        popupWindow.setOnDismissListener( new DialogInterface.OnDismissListener(){
            // Playback is stopped whenever the dialog closes, whether through the close button or
            // otherwise.
            @Override
            public void onDismiss(DialogInterface dialog) {

                //close video
                mVv.stopPlayback();
            }
        });

        //set playback handler
        mVv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            }
        });

        ////Set video end handler
        mVv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });

        //set listener for screen touch
        mVv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                // Masking strips the pointer index, so a secondary finger lifting matches
                // ACTION_POINTER_UP.
                switch (e.getAction() & MotionEvent.ACTION_MASK) {

                    //fade in screen buttons
                    case MotionEvent.ACTION_DOWN:{

                        //fade in close button
                        fabClose.setAlpha(1f);
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f);
                        // fillAfter keeps the faded-in state after the 50 ms animation ends.
                        fadeIn.setDuration(50);
                        fadeIn.setFillAfter(true);
                        fabClose.startAnimation(fadeIn);

                        //fade in media controller
                        mc.setAlpha(1f);
                        mc.startAnimation(fadeIn);

                        //fade in media related buttons
                        if(mVideos.size()>1){
                            if(mPos > 0){
                                fabPrev.setAlpha(1f);
                                fabPrev.startAnimation(fadeIn);
                            }
                            if (mPos < mVideos.size()-1){
                                fabNext.setAlpha(1f);
                                fabNext.startAnimation(fadeIn);
                            }
                        }

                        // Returning true consumes the touch, so VideoView's own tap handling that
                        // toggles the controller never runs. Visibility is driven only by these
                        // fades.
                        return true;
                    }

                    //wait 1 second and fade out screen buttons
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {

                        //wait 1s
                        Handler handler = new Handler();
                        // Each release posts a separate fade-out that starts 1000 ms later and
                        // lasts 500 ms. None of the posted runs is cancelled.
                        handler.postDelayed(new Runnable() {
                            public void run() {

                                //fade out close button
                                AlphaAnimation fadeOut = new AlphaAnimation(1f , 0.0f);
                                fadeOut.setDuration(500);
                                // fillAfter leaves the views transparent after fading, although
                                // their alpha property stays at 1.
                                fadeOut.setFillAfter(true);
                                fabClose.startAnimation(fadeOut);

                                //fade out media controller
                                mc.startAnimation(fadeOut);

                                //fade out media related buttons
                                if(mVideos.size()>1){
                                    fabPrev.startAnimation(fadeOut);
                                    fabNext.startAnimation(fadeOut);
                                }
                            }
                        }, 1000);

                        return true;
                    }
                }
                return true;
            }
        });

        //set error handler
        mVv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                //view it anyways
                return true;
            }
        });

        //show popup window
        popupWindow.show();

        //start video
        mVv.requestFocus();
        mVv.start();
    }
}
