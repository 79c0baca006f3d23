/*
 * Records microphone audio to a randomly named .3gpp file and plays back audio files, using one
 * MediaRecorder and one MediaPlayer. Unless playbackOnly is set, the constructor picks the path
 * and configures the recorder; startRecording then prepares and starts it and stamps the time that
 * getTime measures from. stopRecording and stopPlaying release their object and set it to null,
 * after which the status and level getters return false or 0.
 */
package com.sytelor.gemini.data;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Random;

public class Recorder {

    //flags
    boolean mIsRecording = false;

    //recording timer
    private long mStartRecordTime = 0;

    //storage path for audio file
    String mStoragePath;

    //member variables
    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;

    public Recorder(Context cxt, String storageDir, boolean playbackOnly){

        //only run if we arent doing a playback
        if(!playbackOnly) {
            //generate unique file name
            Random r = new Random();
            r.setSeed(System.currentTimeMillis());
            // The name is two random longs passed through Math.abs and joined by an underscore,
            // e.g. storageDir + "/123_456.3gpp".
            mStoragePath = storageDir + "/" + String.valueOf(Math.abs(r.nextLong())) + "_" + String.valueOf(Math.abs(r.nextLong())) + ".3gpp";
            initMediaRecorder();
        }
    }

    public String getFilePath(){
        return mStoragePath;
    }

    public String getTime(){
        //create a timer for recording
        int sec = (int) ((SystemClock.uptimeMillis() - mStartRecordTime) / 1000);
        // Elapsed time since startRecording in whole seconds, split as e.g. 125000 ms -> 125 s ->
        // "02:05".
        int min = sec / 60;
        sec = sec % 60;

        return (String.format("%02d", min) + ":" + String.format("%02d", sec));
    }

    public void startRecording(){
        try {
            // If prepare or start throws, mIsRecording stays false and the start time is not
            // reset.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            mStartRecordTime = SystemClock.uptimeMillis();
            mIsRecording = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopRecording(){
        if(mMediaRecorder != null) {
            // stop is called only after a successful start; release runs either way.
            if (mIsRecording){
                mMediaRecorder.stop();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mIsRecording = false;
    }

    public void playRecording(String file){

        // getFilePath returns the file being played after this call.
        mStoragePath = file;
        mMediaPlayer = new MediaPlayer();

        // A file that can't be read or prepared is not played, and its player is released.
        try {
            mMediaPlayer.setDataSource(mStoragePath);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }
        try {
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }
        mMediaPlayer.start();
    }

    public void stopPlaying(){
        if(mMediaPlayer != null){
            // Playback is stopped only if still running; the player is released in every case.
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isRecording(){
        if(mMediaRecorder == null){
            return false;
        }else if(mIsRecording){
            return true;
        }else{
            return false;
        }
    }

    public boolean isPlaying(){
        if(mMediaPlayer == null){
            return false;
        }else{
            return mMediaPlayer.isPlaying();
        }
    }

    public int getDuration(){
        if(mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
        }else{
            return 0;
        }
    }

    public int getPosition(){
        if(mMediaPlayer != null) {
            return mMediaPlayer.getCurrentPosition();
        }else{
            return 0;
        }
    }

    public int getAmplitude() {
        if(mMediaRecorder != null) {
            // Android reports the peak amplitude since the previous call, so polling gives a level
            // per interval.
            return mMediaRecorder.getMaxAmplitude();
        }else{
            return 0;
        }
    }

    private void initMediaRecorder() {

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, before the encoder and output
        // file.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(mStoragePath);
    }

}
