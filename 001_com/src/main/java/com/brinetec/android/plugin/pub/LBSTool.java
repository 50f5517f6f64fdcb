/*
 * Finds the device's latitude and longitude along two concurrent paths. LBSThread runs a Looper on
 * which network and GPS listeners receive updates, while a second thread polls the last known
 * location. Each path, on its fix, writes the static locationData, saves the coordinates to shared
 * preferences and sets an encrypted "lon,lat" cookie. The poll writes only if isGet is still
 * false, and it checks this under the tool's lock, the same lock the listener holds while storing.
 * getLbsLocal reads back the saved coordinates from an earlier run.
 */
package com.brinetec.android.plugin.pub;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brinetec.android.plugin.util.ResourceUtils;

public class LBSTool {

	/**
	 * Static, so it is shared by every instance and written from both worker threads. It stays
	 * null until a fix is stored, and getLocation returns that null.
	 */
	static LocationData locationData;
	/** 上下文 */
	private Context context;
	/** 位置管理器 */
	private LocationManager locationManager;
	/** GPS */
	private LocationListener GPSListener;
	/** LBS */
	private LocationListener networkListner;
	/** 获取经纬度线程 */
	private Thread LBSThread;
	/** 循环次数 */
	private int number;
	/** 监听线程的Looper */
	Looper mLooper;
	/** 是否已获取LBS */
	boolean isGet;

	/**
	 * 设置lbs信息到cookieStore
	 * 
	 * @param lnglat
	 */
	public static void setLbsToCookieStore(String lnglat) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is scoped to the URL from PluginUtil.getCommUrl and named PPI_location. Its
		// value is the 3DES-encrypted "lon,lat" text built by each caller.
		cookieManager.setCookie(PluginUtil.getCommUrl(),
				"PPI_location=" + lnglat);
		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance has
		// been called earlier in the process.
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 读取经纬度信息
	 * 
	 * @return
	 */
	public static LocationData getLocation() {
		return locationData;
	}

	/**
	 * 本地获取lbs信息
	 * 
	 * @param context
	 * @return
	 */
	public static LocationData getLbsLocal(Context context) {
		LocationData data = null;
		String lat = ResourceUtils.getPrefString(context,
				PluginUtil.getSharedPreferencesName(), "brinetecLat", null);
		String lon = ResourceUtils.getPrefString(context,
				PluginUtil.getSharedPreferencesName(), "brinetecLon", null);
		// Both keys must be present or the method returns null. The restored data is not copied
		// into locationData, so getLocation is unaffected.
		if (lat != null && lon != null) {
			data = new LocationData();
			data.lat = Double.parseDouble(lat);
			data.lon = Double.parseDouble(lon);
			// Longitude comes first, the same order the listener and the poll use.
			setLbsToCookieStore(PluginUtil.encryptWith3Des(data.lon + ","
					+ data.lat));
		}
		return data;
	}

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public LBSTool(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 开始查询经纬度
	 */
	public void startQuryLocation() {
		// The listener thread and the poller run at the same time. number is never reset, so a
		// second call on the same instance shares the 1000-try budget left by the first.
		LBSThread = new LBSThread(this);
		LBSThread.start();
		new Thread(new Runnable() {
			public void run() {
				pollLastKnownLocation();

			}
		}).start();
	}

	/**
	 * GPS是否可使用
	 * 
	 * @return
	 */
	private boolean isGPSEnabled() {
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * LBS是否可使用
	 * 
	 * @return
	 */
	private boolean isLBSEnabled() {
		return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * 其他获取经纬度方法
	 */
	final void pollLastKnownLocation() {
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_LOW);
		// With enabledOnly true, getBestProvider returns null when no enabled provider fits. GPS
		// then serves as the fallback, and GPS is also used whenever it is enabled.
		String provider = locationManager.getBestProvider(c, true);
		if (provider == null || isGPSEnabled()) {
			provider = LocationManager.GPS_PROVIDER;
		}
		Location location = null;
		// It tries at most 1000 times with a 10 ms sleep between tries, about 10 seconds in all,
		// the same length as LBSThread's timeout. The loop stops on the first non-null location.
		while (location == null && number < 1000) {
			location = locationManager.getLastKnownLocation(provider);
			number++;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The listener stores its fix under the same lock, so a fix it has already stored is
		// never overwritten here.
		synchronized (this) {
			// A null location after every try stores nothing.
			if (location != null && !isGet) {
				locationData = new LocationData();
				locationData.lon = location.getLongitude();
				locationData.lat = location.getLatitude();
				setLbsToCookieStore(PluginUtil.encryptWith3Des(locationData.lon
						+ "," + locationData.lat));
				saveLbsToLocal(locationData);
			}
		}
	}

	/**
	 * 注册lbs
	 */
	final void registerLocationListener() {
		// Uses 1000 ms unless the configured LbsTime parses. The empty catch absorbs a
		// NumberFormatException and anything getConfigValue throws.
		int time = 1000;
		try {
			time = Integer.parseInt(PluginUtil
					.getConfigValue(Constant.COMM_LBS_TIME));
		} catch (Exception e) {
		}
		// Each enabled provider gets its own listener, and both deliver on mLooper. This method
		// must therefore run on LBSThread after mLooper is set. The first fix from either provider
		// removes both listeners.
		if (isLBSEnabled()) {
			networkListner = new LBSLocationListner(this);
			// The third argument, 1.0f, is a minimum distance of one metre between updates.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, time, 1.0f,
					networkListner, mLooper);
		}
		if (isGPSEnabled()) {
			GPSListener = new LBSLocationListner(this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					time, 1.0f, GPSListener, mLooper);
		}
	}

	/**
	 * 取消注册
	 */
	final void unRegisterLocationListener() {
		// Each listener is nulled after removal, so later calls from the other listener or from
		// the timeout runnable do nothing.
		if (GPSListener != null) {
			locationManager.removeUpdates(GPSListener);
			GPSListener = null;
		}
		if (networkListner != null) {
			locationManager.removeUpdates(networkListner);
			networkListner = null;
		}
	}

	/**
	 * 保存经纬度到本地
	 */
	final void saveLbsToLocal(LocationData data) {
		// Values are stored as decimal strings built by concatenation, e.g. 31.2 becomes "31.2",
		// which getLbsLocal reads back with parseDouble.
		ResourceUtils.setPrefString(context,
				PluginUtil.getSharedPreferencesName(), "brinetecLat",
				data.lat + "");
		ResourceUtils.setPrefString(context,
				PluginUtil.getSharedPreferencesName(), "brinetecLon",
				data.lon + "");
	}

}
