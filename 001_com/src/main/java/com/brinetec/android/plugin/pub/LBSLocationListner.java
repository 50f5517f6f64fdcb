package com.brinetec.android.plugin.pub;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * One-shot listener: the first fix unregisters both listeners, stores and publishes the
 * coordinates, then stops LBSThread's looper.
 */
class LBSLocationListner implements LocationListener {
	final LBSTool tool;

	LBSLocationListner(LBSTool tool) {
		this.tool = tool;
	}

	public void onLocationChanged(Location location) {
		// Removed first so that no further fixes arrive while this one is handled.
		tool.unRegisterLocationListener();
		try {
			synchronized (tool) {
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				LBSTool.locationData = new LocationData();
				LBSTool.locationData.lat = lat;
				LBSTool.locationData.lon = lon;
				tool.saveLbsToLocal(LBSTool.locationData);
				LBSTool.setLbsToCookieStore(PluginUtil
						.encryptWith3Des(LBSTool.locationData.lon + ","
								+ LBSTool.locationData.lat));
				// Ends Looper.loop() so that LBSThread exits. isGet is set, under the tool's lock,
				// after the data is stored, which keeps pollLastKnownLocation from writing over it.
				tool.mLooper.quit();
				tool.isGet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
