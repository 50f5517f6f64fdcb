/*
 * Counts down a payment's order polling in one-second ticks.
 */
package com.brinetec.android.plugin;

import android.os.CountDownTimer;

/**
 * 定时查询订单: counts down waitTime seconds, queries the order every queryTime seconds and
 * once more at the end, after which the query's answer is final even if it says to wait.
 */
final class OrderQueryTimer extends CountDownTimer {

	final BrinetecPluginPayIn payIn;
	private final long totalSeconds;
	private final long intervalSeconds;

	OrderQueryTimer(BrinetecPluginPayIn in, long waitTime, long queryTime) {
		super(waitTime * 1000, 1000);
		this.payIn = in;
		this.totalSeconds = waitTime;
		this.intervalSeconds = queryTime;
	}

	@Override
	public final void onTick(long millisUntilFinished) {
		long second = millisUntilFinished / 1000;
		// Example: waitTime 60 and queryTime 5 query at 55, 50 and so on seconds left, and the
		// first tick at 60 is skipped. A queryTime of 0 would make the modulo throw.
		if (second != this.totalSeconds && (this.totalSeconds - second) % this.intervalSeconds == 0) {
			this.payIn.queryOrder();
		}
	}

	@Override
	public final void onFinish() {
		// Set before the last query, so that its answer cannot be treated as a wait.
		this.payIn.setQueryTimedOut();
		this.payIn.queryOrder();
	}
}
