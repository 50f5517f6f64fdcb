/*
 * Runs one payment by hand under Robolectric and prints what happens. run reads a card number and
 * a step list from system properties and opens the pay screen through Host002. For each step it
 * presses the matching view, then lets the main looper and the server advance while printing every
 * change of screen text and every toast. At the end it prints the callback's three values, or that
 * no callback came.
 */
package com.brinetec.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * 002 as a merchant app calls it, under Robolectric: a plain Activity calls doPay against the in-process stand-in
 * platform, and the user's input comes from the command line. Prints what each screen shows and the callback.
 * -Dcard=… picks the stand-in's account (stubs/src/main/resources/accounts.json); -Dinput=… is a list of steps:
 * getcode, sms (the code the stand-in sent) or sms=123456, pin=123456, expiry=2030-12, cvn=123,
 * pay, close, reset, ok, cancel (the buttons of the screen or dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class Example002 {
	private final Host002 host = new Host002();
	/**
	 * The screen text printed last, so show prints only changes.
	 */
	private String shown = "";

	@Test
	public void run() {
		String card = System.getProperty("card", "6222021000000029");
		System.out.println("doPay: card " + card + ", stand-in on port " + Host002.server.port());
		host.open(card);
		show();
		// Steps are split on spaces or commas. The default reads the server's last SMS code,
		// enters PIN 123456 and pays.
		for (String step : System.getProperty("input", "sms pin=123456 pay").trim().split("[\\s,]+")) {
			System.out.println("> " + step);
			step(step);
			settle(20);
		}
		settle(300);
		if (host.callBack == null) {
			System.out.println("callBack: not called yet");
		} else {
			System.out.println("callBack(result=" + host.callBack[0] + ", errCode=" + host.callBack[1] + ", errMsg=" + host.callBack[2] + ")");
		}
	}

	private void step(String step) {
		// The split happens at the first = only, so sms=123456 gives the name sms and the value
		// 123456. A bare step leaves the value null.
		String[] parts = step.split("=", 2);
		String value = parts.length > 1 ? parts[1] : null;
		switch (parts[0]) {
		case "getcode":
			host.waitUntil(() -> host.view("brinetec_ckn_getCapt").isEnabled());
			host.click("brinetec_ckn_getCapt");
			break;
		case "sms":
			host.click("brinetec_ckb_captchas");
			// Without a value, the code is the last one the server recorded as sent.
			host.keys(value != null ? value : Host002.server.lastSmsCode());
			break;
		case "pin":
			host.click("brinetec_pwkeyboard_passwordview");
			host.keys(value);
			break;
		case "cvn":
			host.click("brinetec_ckb_cvvEdit");
			host.keys(value);
			break;
		case "expiry":
			host.click("brinetec_ckb_secLine");
			DatePickerDialog picker = (DatePickerDialog) host.dialog();
			// For expiry=2030-12, the year is 2030 and the month is 12 - 1 = 11, because
			// DatePicker months count from 0. The day is always 1.
			picker.updateDate(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5)) - 1, 1);
			host.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
			break;
		case "pay":
		case "close":
			// The pay and close buttons share one name pattern: the step name followed by Btn.
			host.click("brinetec_ckb_" + parts[0] + "Btn");
			break;
		case "reset":
			host.click("brinetec_ckb_resetQuick");
			break;
		case "ok":
		case "cancel":
			host.click("brinetec_dia_" + parts[0]);
			break;
		default:
			System.out.println("unknown step " + step);
		}
	}

	/** Lets the plug-in and the stand-in work for a while, printing each new screen. */
	private void settle(int steps) {
		// Stops early once the callback arrives. Each pass advances the UI clock by 100 ms and
		// sleeps 10 ms so the server threads can answer; 300 steps is 30 s of UI time.
		for (int i = 0; i < steps && host.callBack == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends settling early rather than failing the run.
				return;
			}
			show();
		}
		show();
	}

	private void show() {
		String now = host.screen();
		// After printing, reset clears the latest toast, so each toast is printed once and later
		// calls see null until a new one appears.
		String toast = ShadowToast.getTextOfLatestToast();
		if (!now.equals(shown)) {
			System.out.println("screen:" + now);
			shown = now;
		}
		if (toast != null) {
			System.out.println("toast: " + toast);
			ShadowToast.reset();
		}
	}
}
