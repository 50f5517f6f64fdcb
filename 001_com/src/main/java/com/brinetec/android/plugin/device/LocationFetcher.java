/*
 * Picks the most recent cached fix across the enabled providers and delivers it as JSON through
 * the handler. start runs on the caller's thread and asks for no new fix, so it returns at once.
 */
package com.brinetec.android.plugin.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Reads the newest last-known fix of the enabled providers and posts message 0 with
 * {"lat","lng","errCode","errMsg"} to the handler; lat 0 means no fix.
 */
public class LocationFetcher {
	private Context context;
	private Handler handler;

	public LocationFetcher(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		JSONObject result = new JSONObject();
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			// getProviders(true) lists only enabled providers, and comparing getTime keeps the
			// newest fix: one taken 10 s ago beats one taken 5 min ago.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			result.put("lat", best == null ? 0d : best.getLatitude());
			result.put("lng", best == null ? 0d : best.getLongitude());
			result.put("errCode", best == null ? 1 : 0);
			result.put("errMsg", best == null ? "no location" : "");
		} catch (Exception e) {
			// If anything throws, such as a SecurityException when location permission is refused,
			// start returns without sending, so the handler gets no message.
			return;
		}
		handler.obtainMessage(0, result).sendToTarget();
	}
}
