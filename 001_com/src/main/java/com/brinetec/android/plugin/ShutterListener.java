/*
 * Shutter callback handed to takePicture alongside the raw and JPEG ones; it does nothing when the
 * shutter fires.
 */
package com.brinetec.android.plugin;

import android.hardware.Camera.ShutterCallback;

class ShutterListener implements ShutterCallback {
		final AutoFocusListener autoFocusListener;

		ShutterListener(AutoFocusListener autoFocusListener) {
			this.autoFocusListener = autoFocusListener;
		}

		@Override
		public void onShutter() {

		}

	}
