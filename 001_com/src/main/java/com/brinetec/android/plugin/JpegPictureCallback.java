package com.brinetec.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.util.Log;

import com.brinetec.android.plugin.util.BitmapUtil;

/**
 * Turns the JPEG into a base64 string and returns it under "data" with type "brinetecCamer".
 */
class JpegPictureCallback implements PictureCallback {
		final AutoFocusListener autoFocusListener;

		JpegPictureCallback(AutoFocusListener autoFocusListener) {
			this.autoFocusListener = autoFocusListener;
		}

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Bitmap bitmap = BitmapUtil.compressBitmap(data, 100, 100);
				// Drops the JPEG byte reference before encoding so the buffer can be collected.
				data = null;
				String imgData = BitmapUtil.bitmapToBase64(bitmap);
				Intent intent = new Intent();
				intent.putExtra("data", imgData);
				intent.putExtra("type", "brinetecCamer");
				autoFocusListener.takePhotoListener.activity.setResult(Activity.RESULT_OK, intent);
			} catch (Exception e) {
				Log.e("brinetec", "拍照输出错误!", e);
				autoFocusListener.takePhotoListener.activity.setResult(1);
			}finally{
				// Always finishes. If encoding threw, the result is 1 and no data was set.
				autoFocusListener.takePhotoListener.activity.finish();
			}
		}

}
