/*
 * Tests RecordWindow's record, play, finish and cancel paths under Robolectric. Before each test,
 * pop selects environment 02, marks external storage as mounted and opens the window; its callback
 * stores the file name it receives. Playback needs no real audio: ShadowMediaPlayer is given a
 * 1000 ms entry for the fixed recording path, so startPlay succeeds.
 */
package com.brinetec.android.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordWindowTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final String[] result = new String[1];
	private RecordWindow window;

	@Before
	public void pop() {
		PluginUtil.initEnv(activity, "02", "127.0.0.1", "80");
		// The recording path sits under the external files directory, so storage must read as
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		window = RecordWindow.popBrinetecRecord(activity, activity.getWindow().getDecorView(), 1,
				new RecordWindow.IRecordWindowCallBack() {
					public void callBack(String filename) {
						result[0] = filename;
					}
				});
	}

	private View button(String name) {
		return ResourceUtils.findViewByName(window.getContentView(), activity, name);
	}

	@Test
	public void finishHandsTheRecording() throws Exception {
		button("btnStart").performClick();
		assertTrue(window.isRecording);
		// Finish stays disabled while a recording is running.
		assertFalse(button("btnFinish").isEnabled());
		// Recording ends off the test thread. The loop waits up to 5 s of real time (100 × 50 ms)
		// for isRecording to clear. Idling the main looper then lets the toast about the
		// one-second clip appear.
		for (int i = 0; i < 100 && window.isRecording; i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("您录制了 1 秒钟的音频", ShadowToast.getTextOfLatestToast());

		// The path is the plugin file directory under external files plus a fixed name. The test
		// computes the same path so it can register media info and compare it with the callback's
		// argument.
		String path = PluginUtil.getFileDir(activity.getExternalFilesDir(null).getPath()) + File.separator + "brinetecRecord.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertEquals(0, window.startPlay());
		window.stopPlay();

		button("btnFinish").performClick();
		assertEquals(path, result[0]);
		assertFalse(window.isShowing());
	}

	@Test
	public void cancelDuringPlaybackStopsItAndHandsNothing() {
		String path = PluginUtil.getFileDir(activity.getExternalFilesDir(null).getPath()) + File.separator + "brinetecRecord.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertEquals(0, window.startPlay());
		// Cancel during playback stops it, closes the window and never runs the callback.
		button("btnCancel").performClick();
		assertFalse(window.isPlaying);
		assertNull(result[0]);
		assertFalse(window.isShowing());
	}
}
