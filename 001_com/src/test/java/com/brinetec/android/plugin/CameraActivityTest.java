/*
 * Runs BrinetecCameraActivity under Robolectric with a shadow camera and checks the result it
 * returns: RESULT_OK with the photo as base64 JPEG after a capture, 2 on cancel, and 1 when the
 * camera cannot open or cannot show its preview. Each test builds the activity through start,
 * reaches the buttons by child position and picks failure modes through static flags.
 */
package com.brinetec.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {

	/** The device's camera: it may be busy or fail to show the preview, fails once released, and shoots a 400x400 JPEG. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static boolean busy;
		static boolean noPreview;

		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			if (noPreview) {
				// The rethrow trick lets the checked IOException out of an override that declares
				// none, as the real setPreviewDisplay can throw it.
				DeviceCamera.<RuntimeException>raise(new IOException("setPreviewDisplay failed"));
			}
			super.setPreviewDisplay(holder);
		}

		@SuppressWarnings("unchecked")
		private static <T extends Throwable> void raise(Throwable checked) throws T {
			throw (T) checked;
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			// Use after release throws as it would on a device, so a test fails if the activity
			// reuses a released camera.
			if (isReleased()) {
				throw new RuntimeException("Camera is being used after Camera.release() was called");
			}
			return super.getParameters();
		}

		@Implementation
		protected void startPreview() {
			if (isReleased()) {
				throw new RuntimeException("Camera is being used after Camera.release() was called");
			}
			super.startPreview();
		}

		@Implementation
		protected static Camera open() {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open();
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A real JPEG of a blank 400x400 bitmap goes straight to the jpeg callback, so the
			// BitmapFactory check has a decodable image; shutter and raw are ignored.
			Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@After
	public void free() {
		// Reset after every test, so a failure mode set by one test does not carry into the next
		// through the static fields.
		DeviceCamera.busy = false;
		DeviceCamera.noPreview = false;
	}

	private BrinetecCameraActivity start() {
		BrinetecCameraActivity activity = Robolectric.buildActivity(BrinetecCameraActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The activity's root view: its first child is the SurfaceView and its second is the
		// button bar.
		ViewGroup all = (ViewGroup) content.getChildAt(0);
		// Robolectric never creates a real surface, so surfaceCreated is called by hand; with busy
		// set, the activity already finishes during start.
		activity.surfaceCreated(((SurfaceView) all.getChildAt(0)).getHolder());
		return activity;
	}

	private ViewGroup buttons(Activity activity) {
		ViewGroup all = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) all.getChildAt(1);
	}

	@Test
	public void photoComesBackAsBase64() {
		BrinetecCameraActivity activity = start();
		// Button 0 starts the capture; the autofocus callback, fired with success, then leads to
		// the picture and the finish.
		buttons(activity).getChildAt(0).performClick();
		shadowOf(activity.mCamera).invokeAutoFocusCallback(true, activity.mCamera);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent data = shadowOf(activity).getResultIntent();
		assertEquals("brinetecCamer", data.getStringExtra("type"));
		byte[] jpeg = Base64.decode(data.getStringExtra("data"), Base64.DEFAULT);
		assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
	}

	@Test
	public void cancelGives2() {
		BrinetecCameraActivity activity = start();
		buttons(activity).getChildAt(1).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(2, shadowOf(activity).getResultCode());
	}

	@Test
	public void cameraThatFailsGives1() {
		DeviceCamera.busy = true;
		BrinetecCameraActivity activity = start();
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());

		// busy is cleared by hand here because @After runs only once the whole test has ended.
		DeviceCamera.busy = false;
		DeviceCamera.noPreview = true;
		activity = start();
		// A null holder and a 480x640 size drive the preview setup, where setPreviewDisplay now
		// throws.
		activity.surfaceChanged(null, 0, 480, 640);
		assertTrue(activity.isFinishing());
		assertEquals(1, shadowOf(activity).getResultCode());
	}
}
