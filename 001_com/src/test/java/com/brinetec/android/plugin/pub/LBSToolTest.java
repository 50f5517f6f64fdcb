/*
 * Checks that LBSTool's listening thread stops on its own when no new location fix comes. The test
 * sets up the plugin environment and injects a recent GPS fix into the shadow LocationManager. It
 * then starts the query, waits for the tool to publish its looper, and advances that looper's
 * clock. Finally it expects the thread to have ended.
 */
package com.brinetec.android.plugin.pub;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.CookieSyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LBSToolTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void listeningEndsWhenNoFreshFixComes() throws Exception {
		PluginUtil.initEnv(ctx, "02", "127.0.0.1", "8080");
		PluginUtil.initAppPath(ctx);
		PluginUtil.initAppConfig(ctx);
		PluginUtil.initDomainIndex(ctx);
		PluginUtil.initAppKey(ctx);
		CookieSyncManager.createInstance(ctx);
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(31.2);
		last.setLongitude(121.5);
		last.setTime(System.currentTimeMillis());
		last.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(last);
		LBSTool tool = new LBSTool(ctx);
		tool.startQuryLocation();
		// mLooper is set on another thread after startQuryLocation returns, so the test polls
		// until it exists before driving it.
		while (tool.mLooper == null) {
			Thread.sleep(10);
		}
		// Advancing the looper's clock by 11 seconds replaces real waiting. The join then gives
		// the thread up to 5 s of real time to finish.
		shadowOf(tool.mLooper).idleFor(Duration.ofSeconds(11));
		tool.mLooper.getThread().join(5000);
		assertFalse(tool.mLooper.getThread().isAlive());
	}
}
