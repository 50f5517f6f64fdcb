package com.brinetec.android.plugin.pub;

import android.os.Looper;

/**
 * Hosts a Looper for location callbacks; loop() blocks until the listener quits it.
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
		Looper.loop();
	}
}
