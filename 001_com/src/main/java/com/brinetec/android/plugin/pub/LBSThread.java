package com.brinetec.android.plugin.pub;

import android.os.Handler;
import android.os.Looper;

/**
 * Hosts a Looper for location callbacks; loop() blocks until the listener quits it, or until no
 * fix has come in the ten seconds that LBSTool's last-known poll takes at most.
 */
class LBSThread extends Thread {
	final LBSTool tool;

	LBSThread(LBSTool tool) {
		this.tool = tool;
	}

	public void run() {
		Looper.prepare();
		// Must be set before registering listeners.
		tool.mLooper = Looper.myLooper();
		tool.registerLocationListener();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tool.unRegisterLocationListener();
				tool.mLooper.quit();
			}
		}, 10000);
		Looper.loop();
	}
}
