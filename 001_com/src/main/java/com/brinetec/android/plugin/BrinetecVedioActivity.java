/*
 * Lets the user record a clip, play it back and return to the caller, showing elapsed seconds on
 * screen. Button listeners call startRecord, stop, startPlay and finish; TimeRunnable ticks once a
 * second through mHandler and calls stop once recordTime is passed; VedioSurfaceCallback opens the
 * preview camera when the surface appears and closes it when the surface goes. mCamera, mRecorder,
 * time and isRecording are shared among these. isOk decides whether Finish returns RESULT_OK or 1,
 * while Cancel returns RESULT_CANCELED.
 */
package com.brinetec.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records a short video to brinetecVedio.mp4. The preview camera is closed before the recorder opens
 * the camera and reopened after it stops.
 */
public class BrinetecVedioActivity extends Activity {
    private SurfaceView mSurfaceView;
    private MediaRecorder mRecorder;
    private SurfaceHolder mSufaceHolder;
    private Button btnStart, btnPlay, btnCancel, btnFinish;
    Camera mCamera;
    /**
     * Seconds counted by TimeRunnable; it reads 1 right after recording starts, and stop resets it
     * to 0.
     */
    int time;
    /**
     * Limit in seconds, replaced in init by the vedioTime extra; recording stops on the tick where
     * time exceeds it.
     */
    int recordTime = 3;
    /**
     * Makes a second start a no-op and tells stop whether a recorder is running.
     */
    private boolean isRecording;
    /**
     * True only after stop completes; a failed start or stop clears it, and FinishClickListener
     * maps it to RESULT_OK or 1.
     */
    boolean isOk;
    Handler mHandler;
    TextView txtTime;
    Runnable timeRun = new TimeRunnable(this);
    /**
     * Default video size 320 by 240, kept when reading or parsing the config values fails.
     */
    private int width = 320;
    private int height = 240;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("brinetec", "BrinetecVedioActivity -onCreate ...");
        super.onCreate(savedInstanceState);
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is found by name through ResourceUtils rather than a generated R id.
        this.setContentView(ResourceUtils.getLayoutId(this, "brinetec_plugin_vedio"));
        
        init();
        initViews();
        Log.i("brinetec", "BrinetecVedioActivity -onCreate ok.");
    }

    @Override
    protected void onDestroy() {
    	Log.i("brinetec", "BrinetecVedioActivity -onDestroy ...");
        // Cancels pending ticks so TimeRunnable cannot call stop after the activity is gone.
        mHandler.removeCallbacks(timeRun);
        closeCamera();
        // mRecorder is non-null here only while recording, because stop and a failed start both
        // set it to null.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
        }
        super.onDestroy();
        Log.i("brinetec", "BrinetecVedioActivity -onDestroy ok.");
    }

    private void initViews() {
    	
        // Views are looked up by resource name through ResourceUtils, as the layout itself is loaded by
        // name.
        txtTime = (TextView) findViewById("time");
        
        btnStart = (Button) findViewById("luXiang_bt");
        btnStart.setOnClickListener(new RecordClickListener(this));
        
        btnPlay = (Button) findViewById("bofang_bt");
        btnPlay.setOnClickListener(new PlayClickListener(this));
        btnPlay.setEnabled(false);
        
        btnFinish = (Button) findViewById("queren");
        btnFinish.setOnClickListener(new FinishClickListener(this));
        btnFinish.setEnabled(false);
        
        btnCancel = (Button) findViewById("cancel");
        btnCancel.setOnClickListener(new VedioCancelClickListener(this));

        mHandler = new Handler();

        mSurfaceView = (SurfaceView) findViewById("surfaceview");
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The fixed size asks for an 800 by 480 surface whatever size the view has.
        mSurfaceView.getHolder().setFixedSize(800, 480);
        mSufaceHolder = mSurfaceView.getHolder();

        mSufaceHolder.setKeepScreenOn(true);
        
        // VedioSurfaceCallback ties the preview camera to the surface's life.
        mSufaceHolder.addCallback(new VedioSurfaceCallback(this));
        
    }
    
    private void init(){
    	// getInt gives 0 when the key is absent; with recordTime 0 the very first tick (time 1)
    	// already stops the recording.
    	recordTime = this.getIntent().getExtras().getInt("vedioTime");
    	try{
        	// Each dimension falls back to its default on its own, so a bad width still allows a
        	// configured height.
        	width = Integer.parseInt(PluginUtil.getConfigValue("VedioWidth"));
        }catch(Exception e){
        }
        
        try{
        	height = Integer.parseInt(PluginUtil.getConfigValue("VedioHeight"));
        }catch(Exception e){
        }
    	Log.i("brinetec", "BrinetecVedioActivity -init toTime="+recordTime);
    	Log.i("brinetec", "BrinetecVedioActivity -init width="+width);
    	Log.i("brinetec", "BrinetecVedioActivity -init height="+height);
    }
    
    

    final void startPlay() {
    	try{
    		// Plays the same temp file that startRecord writes, in whatever app handles video/mp4.
    		Uri uri = Uri.fromFile(new File(PluginUtil.getTempFilePath(this, "brinetecVedio.mp4")));
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "video/mp4");
            startActivity(it);
    	}catch(Exception e){
    		Log.e("brinetec", "BrinetecVedioActivity -startPlay error.", e);
    		Toast.makeText(BrinetecVedioActivity.this, "视频播放失败！", Toast.LENGTH_LONG).show();
    	}
        
    }
    
    final void startRecord() {
    	Log.i("brinetec", "BrinetecVedioActivity -startRecord ...");
        // A second click while recording is ignored.
        if (isRecording) {
            return;
        }
        isRecording = true;
        
        // All buttons stay disabled during recording. Only stop(), or a failed start, enables them again.
        btnStart.setEnabled(false);
        btnCancel.setEnabled(false);
        btnPlay.setEnabled(false);
        btnFinish.setEnabled(false);
        
        try{
        	// A camera can be held by one client at a time, so this release must come before the
        	// recorder's prepare and start.
        	closeCamera();
        	File file = new File(PluginUtil.getTempFilePath(this, "brinetecVedio.mp4"));
            file.createNewFile();
            mRecorder = new MediaRecorder();

            // MediaRecorder setters follow its state order: sources, then output format, then
            // size, rate and encoders, then output file, prepare and start; a different order
            // throws IllegalStateException.
            mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);  
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
 
            mRecorder.setVideoSize(width, height);
            mRecorder.setVideoFrameRate(4);
           
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // 1800000 ms is 30 minutes; when recordTime is under 1800 seconds the timer calls stop
            // before this cap.
            mRecorder.setMaxDuration(1800000);
            mRecorder.setOutputFile(file.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
            
            txtTime.setVisibility(View.VISIBLE);
            // The first tick runs right away, so the counter reads 1 at the start.
            mHandler.post(timeRun);
            
        }catch(Exception e){
        	// On failure Play and Finish stay disabled; only Start and Cancel are enabled again
        	// below.
        	Log.e("brinetec", "BrinetecVedioActivity -startRecord error.", e);
        	isOk = false;
        	isRecording = false;
        	if (mRecorder != null) {
        		mRecorder.release();
        		mRecorder = null;
        	}
        	// the preview camera closed for the recorder comes back
        	if (mCamera == null) {
        		mCamera = Camera.open();
        		try{
        			mCamera.setPreviewDisplay(mSufaceHolder);
        		}catch(IOException ex){
        			Log.e("brinetec", "BrinetecVedioActivity -startRecord.mCamera.setPreviewDisplay error.", ex);
        		}
        		mCamera.startPreview();
        	}
        	btnStart.setEnabled(true);
        	btnCancel.setEnabled(true);
        	Toast.makeText(BrinetecVedioActivity.this, "视频录制失败...", Toast.LENGTH_LONG).show();
        }
        
    }

    final void stop() {
    	try{
    		// stop is called from TimeRunnable; when nothing is recording it only restores the
    		// preview and the buttons.
    		if (isRecording) {
                mRecorder.stop();
                mRecorder.release();
                // released recorder must not be stopped again in onDestroy
                mRecorder = null;
                mHandler.removeCallbacks(timeRun);
                txtTime.setVisibility(View.GONE);
                int recordedTime=time;
                time = 0;
                isRecording = false;
                // time is one past the elapsed seconds when the timer calls stop: with recordTime
                // 3 the ticks read 1 to 4 at 0 to 3 seconds, so 4 - 1 = 3 is shown.
                Toast.makeText(BrinetecVedioActivity.this, "您录制了 " + (recordedTime - 1) + " 秒钟的视频", Toast.LENGTH_LONG).show();
            }
            // mCamera is null after a recording, because startRecord closed it for the recorder.
            if (mCamera == null) {
                mCamera = Camera.open();
                try{
                	mCamera.setPreviewDisplay(mSufaceHolder);
                }catch(IOException ex){
                	Log.e("brinetec", "BrinetecVedioActivity -stop.mCamera.setPreviewDisplay error.", ex);
                }
                
            }
            mCamera.startPreview(); 
            btnStart.setEnabled(true);
            btnCancel.setEnabled(true);
            btnPlay.setEnabled(true);
            btnFinish.setEnabled(true);
            isOk = true;
    	}catch(Exception e){
    		Log.e("brinetec", "BrinetecVedioActivity -stop error.", e);
    		isOk = false;
    		// a recorder whose stop failed is not recording: release it, end the ticks and let the
    		// user record again or cancel
    		mHandler.removeCallbacks(timeRun);
    		time = 0;
    		isRecording = false;
    		if (mRecorder != null) {
    			mRecorder.release();
    			mRecorder = null;
    		}
    		btnStart.setEnabled(true);
    		btnCancel.setEnabled(true);
    		Toast.makeText(BrinetecVedioActivity.this, "视频停止失败...", Toast.LENGTH_LONG).show();
    	}
    }
    
    final void closeCamera() {
        // Does nothing when no camera is open, so onDestroy, startRecord and surfaceDestroyed can
        // each call it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
    
    /**
     * Resolves the view id from a resource name via ResourceUtils. This overloads
     * Activity.findViewById(int).
     */
    private View findViewById(String id){
    	return this.findViewById(ResourceUtils.getId(this, id));
    }

}
