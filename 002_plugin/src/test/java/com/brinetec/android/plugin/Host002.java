/*
 * Plays the merchant app around doPay for the tests and for Example002. A single static
 * PlatformServer is shared by all instances, and params points the plug-in at it through dev_ip
 * and dev_port. Views are found by resource name, first in a showing dialog and then in the latest
 * popup. Every click or key press is followed by idling the main looper, so its effects land
 * before the next check. waitUntil moves the UI clock forward in steps while the server answers on
 * its own threads, and screen flattens the visible texts for printing and for timeout messages.
 */
package com.brinetec.android.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The merchant app's side of 002, for its tests and Example002: a plain Activity calls doPay with the params
 * pointed at the in-process stand-in platform, and presses the plug-in's own keys as a user does.
 */
public class Host002 {
	/**
	 * Being static, this one server is used by every Host002 in the run; port() supplies its port
	 * for the params.
	 */
	public static final PlatformServer server = PlatformServer.start(0);
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/** The callback's arguments: result, errCode, errMsg. */
	public String[] callBack;

	public Host002() {
		activity.setContentView(new FrameLayout(activity));
	}

	/** The params of a merchant order paid with the card (the stand-in's accounts.json). */
	public Map<String, Object> params(String card) {
		Map<String, Object> params = new HashMap<>();
		params.put("thePackageName", activity.getPackageName());
		// The order id comes from nanoTime, so each call creates a new order. Reusing one params
		// map repeats the id, which is how the duplicate-payment test works.
		params.put("upPay.Req", "{\"MerchOrderId\":\"M" + System.nanoTime() + "\",\"Amount\":\"12.34\",\"CardNo\":\"" + card + "\"}");
		// Environment 02 with dev_ip and dev_port builds a plain http URL on that host and port,
		// as PluginUtilTest shows, so requests go to the local server.
		params.put("Environment", "02");
		params.put("dev_ip", "127.0.0.1");
		params.put("dev_port", String.valueOf(server.port()));
		return params;
	}

	public void pay(Map<String, Object> params) {
		// Cleared first, so a result left over from an earlier pay is not taken as this call's
		// result.
		callBack = null;
		BrinetecPluginPayIn.doPay(activity, params, (result, errCode, errMsg) -> callBack = new String[] {result, errCode, errMsg});
	}

	/** Opens the card's payment screen and waits for it (or for an early callback). */
	public void open(String card) {
		open(params(card));
	}

	public void open(Map<String, Object> params) {
		// The popup shown before the call is remembered, so the wait ends only on a new, showing
		// popup or on a callback, never on a popup left from an earlier pay.
		PopupWindow before = popup();
		pay(params);
		waitUntil(() -> callBack != null || (popup() != before && popup().isShowing()));
	}

	/** Runs the UI thread and its clock, 100 ms a step, while the stand-in answers on its own threads. */
	public void waitUntil(BooleanSupplier condition) {
		// Allows up to 2000 steps of 100 ms, which is 200 s of UI time. Each step sleeps 5 ms of
		// real time so the server threads can run.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!condition.getAsBoolean()) {
			// On timeout, the failure message carries the visible texts, which show where the flow
			// stopped.
			throw new AssertionError("timed out; the screen shows: " + screen());
		}
	}

	public PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	public Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** A view of the showing dialog, else of the popup. */
	public View view(String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		Dialog dialog = dialog();
		// A showing dialog is searched first. If it lacks the id, the popup's content view is
		// searched, so names unique to the popup still resolve while a dialog is open.
		View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
		return view != null ? view : popup().getContentView().findViewById(id);
	}

	public String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	public void click(String name) {
		click(view(name));
	}

	public void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the pad key that shows each digit. */
	public void keys(String digits) {
		for (char c : digits.toCharArray()) {
			for (int i = 0; i < 10; i++) {
				TextView key = (TextView) view("brinetec_ckb_digit_" + i);
				if (key.getText().toString().equals(String.valueOf(c))) {
					key.performClick();
					// Stops at the first key showing the digit, so each digit is pressed once.
					break;
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts that the showing popup and dialog show. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		PopupWindow popup = popup();
		if (popup != null && popup.isShowing()) {
			texts(popup.getContentView(), out);
		}
		Dialog dialog = dialog();
		if (dialog != null && dialog.isShowing()) {
			out.append(" | dialog:");
			texts(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden subtrees are skipped. A MyPasswordView prints one dot per character, so the PIN
		// is never printed. Other TextViews print only non-empty text, and groups are walked in
		// child order.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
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
}
