/*
 * Raw-data callback passed to takePicture; it ignores the raw image, and the photo is read only in
 * the JPEG callback.
 */
package com.brinetec.android.plugin;

import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;

class RawPictureCallback implements PictureCallback {
		final AutoFocusListener autoFocusListener;

		RawPictureCallback(AutoFocusListener autoFocusListener) {
			this.autoFocusListener = autoFocusListener;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}

	}
