/*
 * Drives BrinetecVedioActivity under Robolectric with a recorder shadow whose static broken flag
 * makes prepare and stop fail. It checks which buttons are enabled, the toasts, the recorded file,
 * the play intent and the result code. One test lets a 2-second recording stop by itself on the
 * clock; the other goes through a failed start and a failed stop before cancelling.
 */
package com.brinetec.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VedioActivityTest.DeviceRecorder.class)
public class VedioActivityTest {

	/** The device's recorder: it may fail to prepare or to stop, and it refuses to stop when it never started. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		static boolean broken;

		@Implementation
		protected void prepare() {
			if (broken) {
				throw new IllegalStateException("prepare failed");
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// Stopping a recorder that never started throws as it would on a device, so the tests
			// see how the activity copes with it.
			if (broken || getState() != STATE_RECORDING) {
				throw new IllegalStateException("stop called in an invalid state");
			}
			super.stop();
		}
	}

	private ActivityController<BrinetecVedioActivity> controller;
	private BrinetecVedioActivity activity;

	private Button button(String name) {
		return activity.findViewById(ResourceUtils.getId(activity, name));
	}

	private BrinetecVedioActivity start() {
		// PluginUtil's environment is set before the activity is built, and vedioTime 2 sets the
		// recording length that the toast reports later.
		PluginUtil.initEnv(null, "02", "127.0.0.1", "80");
		Intent intent = new Intent().putExtra("vedioTime", 2);
		controller = Robolectric.buildActivity(BrinetecVedioActivity.class, intent).setup();
		activity = controller.get();
		SurfaceView surface = activity.findViewById(ResourceUtils.getId(activity, "surfaceview"));
		// Robolectric's fake holder never creates a surface, so every registered callback gets
		// surfaceCreated and an 800x480 surfaceChanged by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
			callback.surfaceChanged(surface.getHolder(), 0, 800, 480);
		}
		return activity;
	}

	@Test
	public void recordingStopsByItselfThenConfirmGivesOk() {
		start();
		assertFalse(button("queren").isEnabled());
		button("luXiang_bt").performClick();
		assertFalse(button("cancel").isEnabled());
		// The file exists right after the start click, under PluginUtil's file directory for the
		// app's external files path.
		File video = new File(PluginUtil.getFileDir(activity.getExternalFilesDir(null).getPath()), "brinetecVedio.mp4");
		assertTrue(video.exists());

		// Three seconds of clock pass the 2-second limit, so the activity's own timer stops the
		// recording and enables playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("您录制了 2 秒钟的视频", ShadowToast.getTextOfLatestToast());
		assertTrue(button("bofang_bt").isEnabled());

		button("bofang_bt").performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(video.getPath(), play.getData().getPath());

		button("queren").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void cancelGivesCanceledAlsoAfterAFailedRecording() {
		// prepare fails on this click, so recording never starts; the camera is kept for another
		// try and cancel is enabled again.
		DeviceRecorder.broken = true;
		start();
		button("luXiang_bt").performClick();
		DeviceRecorder.broken = false;
		assertEquals("视频录制失败...", ShadowToast.getTextOfLatestToast());
		assertTrue(button("cancel").isEnabled());
		assertNotNull(activity.mCamera);
		button("luXiang_bt").performClick();
		// Set only after the second start has succeeded, so just the timed stop fails and the
		// record button is enabled again.
		DeviceRecorder.broken = true;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("视频停止失败...", ShadowToast.getTextOfLatestToast());
		assertTrue(button("luXiang_bt").isEnabled());
		button("cancel").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// destroy runs while broken is still true, so teardown also meets the failing recorder;
		// the flag is cleared last because no @After does it.
		controller.destroy();
		DeviceRecorder.broken = false;
	}
}
