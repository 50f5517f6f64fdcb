/*
 * Shows a full-screen camera preview above a photo button and a cancel button, and returns a photo
 * or a result code to the caller. The surface callbacks own the camera: surfaceCreated opens one,
 * preferring a front-facing camera, setCamera configures it and starts the preview, and
 * surfaceDestroyed releases it. The isPreview flag links these steps so that surfaceCreated does
 * not open a camera while a preview is running. Result code 1 means a camera or layout failure and
 * 2 means cancel; a photo comes back as RESULT_OK from the JPEG callback.
 */
package com.brinetec.android.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class BrinetecCameraActivity extends Activity implements Callback {

		/**
		 * True only when the default camera was opened as a fallback; setCamera then rotates
		 * captured pictures 90 degrees instead of 270.
		 */
		private boolean isBackCramer = false;
		/**
		 * Shared with TakePhotoClickListener and AutoFocusListener, which focus and shoot through
		 * it; null whenever no camera is open.
		 */
		Camera mCamera;
		/**
		 * Set only on API level 15 in setCamera: first the display's pixel size, then 640 by 480
		 * if the camera offers that preview size.
		 */
		int screenWidth;
		int screenHeight;
		/**
		 * True from a started preview until surfaceDestroyed.
		 */
		private boolean isPreview = false;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			try{
				LinearLayout llAll = new LinearLayout(this);
				llAll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				llAll.setOrientation(LinearLayout.VERTICAL);
				
				SurfaceView mSurfaceView = new SurfaceView(this);
				mSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
				
				LinearLayout llBtn = new LinearLayout(this);
				llBtn.setOrientation(LinearLayout.HORIZONTAL);
				
				final Button btnClap = new Button(this);
				btnClap.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				btnClap.setText("拍照");
				
				Button btnCancel = new Button(this);
				btnCancel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				btnCancel.setText("取消");
				
				btnClap.setOnClickListener(new TakePhotoClickListener(this, btnClap));
				btnCancel.setOnClickListener(new CameraCancelClickListener(this));
				
				llBtn.addView(btnClap);
				llBtn.addView(btnCancel);
				
				llAll.addView(mSurfaceView);
				llAll.addView(llBtn);
				
				setContentView(llAll);
				
				SurfaceHolder mSurfaceHolder = mSurfaceView.getHolder();
				// The camera is opened by these surface callbacks once the surface exists, not by
				// onCreate.
				mSurfaceHolder.addCallback(this);
				mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}catch(Exception e){
				Log.e("brinetec", "无法开启相机！", e);
				Toast.makeText(this, "无法开启相机！", Toast.LENGTH_LONG).show();
				BrinetecCameraActivity.this.setResult(1);
				BrinetecCameraActivity.this.finish();
			}
		}

		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try{
			// getNumberOfCameras and getCameraInfo exist only from API level 9; older devices go
			// straight to the default camera below.
			if(Build.VERSION.SDK_INT >= 9 && !isPreview){
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					CameraInfo cameraInfo = new CameraInfo();
					Camera.getCameraInfo(i, cameraInfo);
					// A front-facing camera is preferred; if none is found mCamera stays null and
					// the fallback below opens the default camera.
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
						mCamera = Camera.open(i);
					}
				}
			}
			if (mCamera == null && !isPreview) {
				// Camera.open() with no id opens the first back-facing camera, hence isBackCramer.
				mCamera = Camera.open();
				isBackCramer = true;
			}
			setCamera(holder);
			}catch (Exception e) {
				Log.e("brinetec", "BrinetecCameraActivity -surfaceCreated error.", e);
				BrinetecCameraActivity.this.setResult(1);
				BrinetecCameraActivity.this.finish();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here frees the camera for other apps and lets the next surfaceCreated open
			// it again.
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			if(isPreview){
				isPreview = false;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera != null) {
				setCamera(holder);
			}
		}
		
		/**
		 * 设置
		 * @param holder
		 */
		private void setCamera(SurfaceHolder holder){
			if (mCamera != null) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					
					// Rotation applies to captured pictures, not the preview: 90 degrees for the
					// back camera, 270 for the front.
					if (isBackCramer) {
						parameters.setRotation(90);
					} else {
						parameters.setRotation(270);
					}
					// The preview itself is turned 90 degrees for either camera.
					mCamera.setDisplayOrientation(90);
					List<String> focusModes = parameters.getSupportedFocusModes();
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
					// These settings apply only on API level 15; other versions keep the camera's
					// defaults.
					if(Build.VERSION.SDK_INT==15){
						WindowManager wm = this.getWindowManager();
						Display display = wm.getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics(); 
						display.getMetrics(metrics);
						screenWidth = metrics.widthPixels;
						screenHeight = metrics.heightPixels;
						List<Size> list = parameters.getSupportedPreviewSizes();
						for(int i = 0; i < list.size(); i++)
						{
							Log.v("getSupportedPreviewSizes(width)", String.valueOf(list.get(i).width));
							Log.v("getSupportedPreviewSizes(height)", String.valueOf(list.get(i).height));
							// Every supported size is logged; 640 by 480 is chosen whenever the
							// list holds it, else the default preview size stays.
							if(list.get(i).width==640 && list.get(i).height==480){
								screenWidth=640;
								screenHeight=480;
								parameters.setPreviewSize(640,480);
							}
						}
						// The range is in thousandths of a frame per second, so 4000 to 10000 asks
						// for 4 to 10 fps.
						parameters.setPreviewFpsRange(4000, 10000);
						parameters.setPictureFormat(ImageFormat.JPEG); 
						parameters.set("jpeg-quality", 85); 
					}
					mCamera.setParameters(parameters);
					// setPreviewDisplay is the call that can throw the IOException caught below;
					// parameters must be in place before the preview starts.
					mCamera.setPreviewDisplay(holder);
					
				} catch (IOException exception) {
					// On that error the camera is released and the activity ends with result 1;
					// return skips starting the preview.
					Log.e("brinetec", "BrinetecCameraActivity -setCamera error.", exception);
					mCamera.release();
					mCamera = null;
					setResult(1);
					finish();
					return;
				}
				mCamera.startPreview();
				isPreview = true;
			}
		}
		
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Returning true consumes every key, so the back key does not close the activity; the
			// cancel button is the way out.
			return true;
		}	
		
		/**
		 * 通过反射设置相机显示方向
		 * @param camera
		 * @param angle
		 */
		protected void setDisplayOrientation(Camera camera, int angle) {
			Method method;
			try {
				// A missing method or a failed invoke is only logged, leaving the orientation
				// unchanged.
				method = camera.getClass().getMethod("setDisplayOrientation", new Class[] { int.class });
				if (method != null) {
					method.invoke(camera, new Object[] { angle });
				}
			} catch (Exception e) {
				Log.e("brinetec", "BrinetecCamera setDisplayOrientation error.", e);
			}
		}
		
}
