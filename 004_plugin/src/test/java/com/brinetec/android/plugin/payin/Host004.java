package com.brinetec.android.plugin.payin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
 * The merchant app's side of 004, for its tests and Example004: a plain Activity calls doPay with the params
 * pointed at the in-process stand-in platform, and presses the plug-in's own keys as a user does.
 */
public class Host004 {
	public static final PlatformServer server = PlatformServer.start(0);
	public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/** The callback's arguments: result, errCode, errMsg. */
	public String[] callBack;

	public Host004() {
		activity.setContentView(new FrameLayout(activity));
	}

	/** The params of a merchant order paid with the card (the stand-in's accounts.json), at the port given. */
	public Map<String, Object> params(String card, int port) {
		Map<String, Object> params = new HashMap<>();
		// nanoTime makes each MerchOrderId new, so orders repeated within one test never share an
		// id.
		params.put("upPay.Req", "{\"MerchOrderId\":\"M" + System.nanoTime() + "\",\"Amount\":\"12.34\",\"CardNo\":\"" + card + "\"}");
		params.put("Environment", "02");
		params.put("dev_ip", "127.0.0.1");
		params.put("dev_port", String.valueOf(port));
		return params;
	}

	public void pay(Map<String, Object> params) {
		// Cleared first, so a callback that doPay makes before returning, as for bad params, is
		// the one read right after.
		callBack = null;
		BrinetecPluginPayIn.doPay(activity, params, (result, errCode, errMsg) -> callBack = new String[] {result, errCode, errMsg});
	}

	/** Opens the card's payment popup and waits for it (or for an early callback). */
	public void open(String card) {
		open(params(card, server.port()));
	}

	public void open(Map<String, Object> params) {
		// The popup shown before this order, so a popup left over from an earlier order can't
		// satisfy the wait.
		PopupWindow before = popup();
		pay(params);
		waitUntil(() -> callBack != null || (popup() != before && popup().isShowing()));
	}

	/** Runs the UI thread and its clock, 100 ms a step, while the stand-in answers on its own threads (30 s at most). */
	public void waitUntil(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Checked once more after the loop, so a condition met right at the deadline still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; the screen shows: " + screen());
		}
	}

	public void waitForCallBack() {
		waitUntil(() -> callBack != null);
	}

	public PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	public Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** A view of the showing dialog, else of the popup. */
	public View view(String name) {
		// Resolves the resource name to an id in the app's package; a dialog view wins over a
		// popup view with the same id, and with neither a dialog nor a popup this throws
		// NullPointerException.
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		View view = dialog() != null ? dialog().findViewById(id) : null;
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
		// Runs what the click posted to the UI thread before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the pad key that shows each digit. */
	public void keys(String digits) {
		for (char c : digits.toCharArray()) {
			// The pad is shuffled, so each digit is found by searching the ten keys for the one
			// that shows it; a character shown on no key is skipped.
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

	/** Types the PIN on the popup's pad, whose keys are shuffled. */
	public void pin(String pin) {
		// The password field is clicked first, so the following keys go to it.
		click("brinetec_pwkeyboard_passwordview");
		keys(pin);
	}

	/** Types the SMS code that the stand-in sent, once it has sent one and the resend countdown runs. */
	public void sms() {
		// A getCapt text starting with "(" is the resend countdown, which shows the request went
		// out; waiting for both keeps the code from being typed before it exists.
		waitUntil(() -> server.lastSmsCode() != null && text("brinetec_ckn_getCapt").startsWith("("));
		click("brinetec_ckb_captchas");
		keys(server.lastSmsCode());
	}

	/** Picks the expiry (yyyy-MM) in the popup's date picker: drags each wheel to its value, then OK. */
	public void expiry(String yearMonth) {
		click("brinetec_ckb_secLine");
		View root = dialog().getWindow().getDecorView();
		// Wheel 0 is the year and wheel 1 the month: "2030-12" gives "2030" and "12".
		drag(find(root, "wheel", 0), yearMonth.substring(0, 4));
		drag(find(root, "wheel", 1), yearMonth.substring(5));
		// The OK button is found by the platform's own OK string, not by an id.
		click(find(root, activity.getString(android.R.string.ok), 0));
	}

	private static void drag(View wheel, String value) {
		long t = SystemClock.uptimeMillis();
		float y = 0;
		// Target and current value are compared as strings: going from "2025" to "2030" gives a
		// step of -4, so the finger moves up 4 px per move. The cap of 5000 moves keeps a value
		// the wheel never shows from looping forever.
		float step = value.compareTo(wheel.getContentDescription().toString()) > 0 ? -4 : 4;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
		for (int i = 0; i < 5000 && !value.equals(wheel.getContentDescription().toString()); i++) {
			y += step;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, y, 0));
	}

	/** The n-th view under root that is a wheel (text "wheel"), or the first TextView with the text. */
	private static View find(View root, String text, int n) {
		// A one-element array lets the recursive search share one countdown across all its
		// branches.
		int[] count = {n};
		return find(root, text, count);
	}

	private static View find(View view, String text, int[] count) {
		boolean match = "wheel".equals(text) ? view.getClass().getSimpleName().equals("WheelView")
				: view instanceof TextView && text.equals(((TextView) view).getText().toString());
		// Counts matches in depth-first order: with n = 1 the first wheel turns the count to 0 and
		// is passed over, and the second wheel is returned.
		if (match && count[0]-- == 0) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, count);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The texts that the showing popup and dialog show. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		PopupWindow popup = popup();
		if (popup != null && popup.isShowing()) {
			texts(popup.getContentView(), out);
		}
		if (dialog() != null) {
			out.append(" | dialog:");
			texts(dialog().getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden views are left out together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof MyPasswordView) {
			// The password view shows one dot per character typed, never its text.
			out.append(" [").append("●".repeat(((TextView) view).length())).append("]");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append("]");
		} else if (view instanceof TextView && ((TextView) view).getHint() != null) {
			out.append(" [(").append(((TextView) view).getHint()).append(")]");
		} else if (view.getContentDescription() != null) {
			out.append(" [").append(view.getContentDescription()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
