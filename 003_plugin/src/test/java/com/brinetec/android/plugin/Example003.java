/*
 * Runs one payment as a script. The test starts a PlatformServer, calls doPay from a plain
 * activity, then replays the steps given in the input property one by one, letting the UI clock
 * run between them. settle() advances the main looper and prints the text of the popup, and of any
 * showing dialog, whenever it changes, along with any toasts. step() maps each step name to clicks
 * on the named views, and keys() types digits on the shuffled pad. At the end it prints the
 * callback's arguments, or a note that none came.
 */
package com.brinetec.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.view.MyPasswordView;
import com.brinetec.stubs.PlatformServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 003 as a merchant app calls it, under Robolectric: a plain Activity calls doPay against the in-process stand-in
 * platform, and the user's input comes from the command line. Prints what each screen shows and the callback.
 * -Dcard=… picks the stand-in's account (stubs/src/main/resources/accounts.json); -Dinput=… is a list of steps:
 * getcode, sms (the code the stand-in sent) or sms=123456, pin=123456, expiry=2030-12, cvn=123,
 * pay, close, reset, ok, cancel (the buttons of the screen or dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class Example003 {
	/**
	 * Started with each instance on a free port, which run() passes to the plug-in as dev_port.
	 */
	private final PlatformServer server = PlatformServer.start(0);
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private String[] callBack;
	private String shown = "";

	@Test
	public void run() {
		activity.setContentView(new FrameLayout(activity));
		String card = System.getProperty("card", "6222021000000029");
		Map<String, Object> params = new HashMap<>();
		params.put("thePackageName", activity.getPackageName());
		params.put("upPay.Req", "{\"MerchOrderId\":\"M" + System.nanoTime() + "\",\"Amount\":\"12.34\",\"CardNo\":\"" + card + "\"}");
		params.put("Environment", "02");
		params.put("dev_ip", "127.0.0.1");
		params.put("dev_port", String.valueOf(server.port()));
		System.out.println("doPay: card " + card + ", stand-in on port " + server.port());
		// The callback only stores its arguments; settle stops early once they are set.
		BrinetecPluginPayIn.doPay(activity, params, (result, errCode, errMsg) -> callBack = new String[] {result, errCode, errMsg});
		// Up to 100 steps, ten seconds of UI clock, for the first popup to show.
		settle(100, () -> popup() != null && popup().isShowing());
		// Steps are separated by whitespace or commas. The default types the sent SMS code and the
		// PIN 123456, then pays.
		for (String step : System.getProperty("input", "sms pin=123456 pay").trim().split("[\\s,]+")) {
			System.out.println("> " + step);
			step(step);
			// Two seconds of UI clock after each step, or less if the callback arrives.
			settle(20, () -> false);
		}
		settle(300, () -> false);
		System.out.println(callBack == null ? "callBack: not called yet"
				: "callBack(result=" + callBack[0] + ", errCode=" + callBack[1] + ", errMsg=" + callBack[2] + ")");
		server.stop();
	}

	private void step(String step) {
		// Limit 2 keeps any later "=" inside the value; a step without one has a null value.
		String[] s = step.split("=", 2);
		String value = s.length > 1 ? s[1] : null;
		switch (s[0]) {
		case "getcode":
			// Waits up to 100 seconds of UI clock for the get-code button to be enabled before
			// pressing it.
			settle(1000, () -> view("brinetec_ckn_getCapt").isEnabled());
			click(view("brinetec_ckn_getCapt"));
			break;
		case "sms":
			click(view("brinetec_ckb_captchas"));
			keys(value != null ? value : server.lastSmsCode());
			break;
		case "pin":
			click(view("brinetec_pwkeyboard_passwordview"));
			keys(value);
			break;
		case "cvn":
			click(view("brinetec_ckb_cvvEdit"));
			keys(value);
			break;
		case "expiry":
			click(view("brinetec_ckb_secLine"));
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// Example: "2030-12" gives year 2030 and month 11, the picker's zero-based December.
			// The picker must be the latest dialog after the click.
			picker.updateDate(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5)) - 1, 1);
			click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
			break;
		case "pay":
		case "close":
			// pay and close become brinetec_ckb_payBtn and brinetec_ckb_closeBtn.
			click(view("brinetec_ckb_" + s[0] + "Btn"));
			break;
		case "reset":
			click(view("brinetec_ckb_resetQuick"));
			break;
		case "ok":
		case "cancel":
			click(view("brinetec_dia_" + s[0]));
			break;
		default:
			System.out.println("unknown step " + step);
		}
	}

	/** Lets the plug-in and the stand-in work, 100 ms of the UI clock a step, printing each new screen. */
	private void settle(int steps, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < steps && callBack == null && !done.getAsBoolean(); i++) {
			// Each step moves the UI clock 100 ms, then sleeps 10 ms of real time so the HTTP
			// threads can answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			show();
		}
		show();
	}

	private void show() {
		StringBuilder now = new StringBuilder();
		if (popup() != null && popup().isShowing()) {
			texts(popup().getContentView(), now);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			texts(dialog.getWindow().getDecorView(), now.append(" | dialog:"));
		}
		// Prints only when the text has changed since the last print.
		if (!now.toString().equals(shown)) {
			System.out.println("screen:" + now);
			shown = now.toString();
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Checked before TextView, so the PIN field prints one dot per character instead of its
		// text.
		if (view instanceof MyPasswordView) {
			out.append(" [").append("●".repeat(((TextView) view).length())).append("]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	/** A view of the showing dialog, else of the popup. */
	private View view(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		// Falls back to the popup when the showing dialog lacks the view.
		return view != null ? view : popup().getContentView().findViewById(id);
	}

	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the pad key that shows each digit, wherever the shuffle put it. */
	private void keys(String digits) {
		for (char c : digits.toCharArray()) {
			// Each key's label is compared with the digit; a digit that no key shows is skipped.
			for (int i = 0; i < 10; i++) {
				TextView key = (TextView) view("brinetec_ckb_digit_" + i);
				if (key.getText().toString().equals(String.valueOf(c))) {
					key.performClick();
					break;
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
