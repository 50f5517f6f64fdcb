/*
 * Runs once auto-focus ends and takes the picture whether or not focus succeeded; the shutter, raw
 * and JPEG callbacks reach the activity back through this object, and the disabled photo button is
 * re-enabled.
 */
package com.brinetec.android.plugin;

import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.widget.Button;

class AutoFocusListener implements AutoFocusCallback {
		final TakePhotoClickListener takePhotoListener;
		private final Button btnClap;

		AutoFocusListener(TakePhotoClickListener takePhotoListener, Button btnClap) {
			this.takePhotoListener = takePhotoListener;
			this.btnClap = btnClap;
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			takePhotoListener.activity.mCamera.takePicture(new ShutterListener(this)
					, new RawPictureCallback(this)
					, new JpegPictureCallback(this));
			btnClap.setEnabled(true);
		}
	}
