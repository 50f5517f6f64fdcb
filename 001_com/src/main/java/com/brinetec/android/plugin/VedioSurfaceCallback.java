/*
 * Ties the preview camera to the surface: when the surface appears the default camera is opened
 * unless one is already open, each surface change starts the preview, and when the surface goes
 * closeCamera releases it. startRecord and stop open and close the same mCamera, and each opener
 * checks it for null first.
 */
package com.brinetec.android.plugin;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;

import java.io.IOException;

class VedioSurfaceCallback implements Callback {

		final BrinetecVedioActivity activity;
		
		VedioSurfaceCallback(BrinetecVedioActivity activity){
			this.activity=activity;
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (activity.mCamera == null) {
                activity.mCamera = Camera.open();
                try{
                	activity.mCamera.setPreviewDisplay(holder);
                }catch (IOException exception) {
                	Log.e("brinetec", "BrinetecVedioActivity -initViews.mSufaceHolder.surfaceCreated error.", exception);
                }
                
            }
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			activity.mCamera.startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			activity.closeCamera();
		}
		
	}
