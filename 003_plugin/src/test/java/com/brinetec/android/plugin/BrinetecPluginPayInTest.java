/*
 * Runs the payment end to end under Robolectric. Each test calls doPay against a PlatformServer on
 * a free local port, drives the popups and dialogs the plug-in shows, and checks the single
 * callback, the ErrorInfo preference and the server's printed log. System.out is redirected into
 * serverLog for the whole class, so checks on what the server received are substring checks on
 * that log. await() idles the main looper in 20 ms steps while the plug-in's HTTP threads run, and
 * every helper that waits for a screen or a result goes through it.
 */
package com.brinetec.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.CacheFile;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.view.ConfirmDialog;
import com.brinetec.stubs.PlatformServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 003's jobs from doPay against the stand-in platform, then its error paths. */
@RunWith(RobolectricTestRunner.class)
public class BrinetecPluginPayInTest {
	/**
	 * One server for the whole class, started on port 0; each payment's params read the actual
	 * port back through port().
	 */
	private static PlatformServer server;
	/**
	 * Holds everything printed since the class started, so checks use contains, or counts taken
	 * before and after an action, rather than the whole text.
	 */
	private static final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private static PrintStream out;
	private Activity activity;
	private String[] result;
	/**
	 * Together with System.nanoTime, gives each params() call a different MerchOrderId;
	 * initRefusalsAndNetworkFailures reuses one map to repeat an id.
	 */
	private static int orders;

	@BeforeClass
	public static void startPlatform() {
		out = System.out;
		// Redirected before the server starts, so all of its output lands in serverLog.
		System.setOut(new PrintStream(serverLog, true));
		server = PlatformServer.start(0);
	}

	@AfterClass
	public static void stopPlatform() {
		server.stop();
		System.setOut(out);
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// InitCallback anchors its popups to the content view's first child, so each activity is
		// given a FrameLayout.
		activity.setContentView(new FrameLayout(activity));
		result = null;
	}

	@After
	public void tearDown() {
		// Without this reset, getLatestDialog could return a dialog from an earlier test, and
		// awaitDialog would match it.
		ShadowDialog.reset();
	}

	private Map<String, Object> params(String card) {
		Map<String, Object> params = new HashMap<>();
		params.put("thePackageName", activity.getPackageName());
		// CardNo picks the server's account and so the path the payment takes. Environment "02"
		// with dev_ip and dev_port points the plug-in at the local server, as initEnv does in the
		// last test.
		params.put("upPay.Req", "{\"MerchOrderId\":\"P3-" + (++orders) + "-" + System.nanoTime() + "\",\"Amount\":\"1.00\",\"CardNo\":\"" + card + "\"}");
		params.put("Environment", "02");
		params.put("dev_ip", "127.0.0.1");
		params.put("dev_port", String.valueOf(server.port()));
		return params;
	}

	private void doPay(Map<String, Object> params) {
		BrinetecPluginPayIn.doPay(activity, params, new BrinetecPluginPayCallBack() {
			public void callBack(String r, String errCode, String errMsg) {
				// Fails if the plug-in calls back twice for one payment.
				assertNull("one callback a payment", result);
				result = new String[] { r, errCode, errMsg };
			}
		});
	}

	/** Runs the UI thread until the condition holds, while the HTTP threads talk to the platform. */
	private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds; the failure message carries the server's
		// log.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out; the platform said:\n" + serverLog);
	}

	private void awaitResult() throws InterruptedException {
		await(() -> result != null);
	}

	private View screen() throws InterruptedException {
		// Waits for the latest popup to be showing, not merely created, before returning its
		// content view.
		await(() -> RuntimeEnvironment.getApplication() != null && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView();
	}

	private View find(View root, String name) {
		return ResourceUtils.findViewByName(root, activity, name);
	}

	private void enter(View root, String field, String text) {
		((TextView) find(root, field)).setText(text);
	}

	private <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	private JSONObject resultJson() throws Exception {
		// A result counts as a payment answer only when errCode is null.
		assertNull(result[1]);
		return new JSONObject(result[0]);
	}

	private JSONArray errorInfo() throws Exception {
		return new JSONArray(ResourceUtils.getPrefString(activity, PluginUtil.getSharedPreferencesName(), "ErrorInfo", "[]"));
	}

	private void assertError(String code) throws Exception {
		// An error needs the code in the callback, no result, and the same code in the newest
		// ErrorInfo entry.
		assertEquals(code, result[1]);
		assertNull(result[0]);
		JSONArray errors = errorInfo();
		assertEquals(code, errors.getJSONObject(errors.length() - 1).getString("errCode"));
	}

	@Test
	public void debitCardPaysWithThePin() throws Exception {
		LocationManager lm = activity.getSystemService(LocationManager.class);
		// The simulated GPS location is expected in the pay request, where the server logs it as
		// latitude,longitude.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.25);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		doPay(params("6222021000000011"));
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "123456");
		find(pin, "brinetec_ckb_payBtn").performClick();
		awaitResult();
		assertEquals("00", resultJson().getString("Status"));
		assertEquals("0000", resultJson().getString("respCode"));
		// The field names the server logged for the debit pay request.
		assertTrue(serverLog.toString().contains("[tradeId, OrderId, PayData, DeviceInfo]"));
		assertTrue(serverLog.toString().contains(": 31.25,121.5"));
	}

	@Test
	public void creditCardPaysWithExpiryAndCvn2() throws Exception {
		doPay(params("6225881000000037"));
		View card = screen();
		find(card, "brinetec_ckb_secLine").performClick();
		DatePickerDialog picker = awaitDialog(DatePickerDialog.class);
		// Months are zero-based, so 11 is December and the expiry is December 2030.
		picker.updateDate(2030, 11, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the picker's result reach the card screen before the CVN2 is entered.
		shadowOf(Looper.getMainLooper()).idle();
		enter(card, "brinetec_ckb_cvvEdit", "123");
		find(card, "brinetec_ckb_payBtn").performClick();
		awaitResult();
		assertEquals("00", resultJson().getString("Status"));
	}

	@Test
	public void passwordFreePayWithTheSmsCodeAlone() throws Exception {
		doPay(params("6222021000000045"));
		View quick = screen();
		// Waits until the server has sent an SMS code and logged the mobile, so that lastSmsCode
		// belongs to this payment.
		await(() -> server.lastSmsCode() != null && serverLog.toString().contains("13800000045"));
		enter(quick, "brinetec_ckb_captchas", server.lastSmsCode());
		find(quick, "brinetec_ckb_payBtn").performClick();
		awaitResult();
		assertEquals("00", resultJson().getString("Status"));
		assertTrue(serverLog.toString().contains("[tradeId, OrderId, DeviceInfo, Mobile, SmsCode]"));

		// no SMS code and no mobile on file: the pay button alone pays
		result = null;
		doPay(params("6222021000000078"));
		find(screen(), "brinetec_ckb_payBtn").performClick();
		awaitResult();
		assertEquals("00", resultJson().getString("Status"));
	}

	@Test
	public void wrongPinOffersRetryAndCancelEndsWithW101() throws Exception {
		doPay(params("6222021000000011"));
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "000000");
		find(pin, "brinetec_ckb_payBtn").performClick();
		Dialog retry = awaitDialog(ConfirmDialog.class);
		// The first wrong PIN brings a retry dialog; the PIN screen's input message stays hidden
		// until ok is pressed, and then shows.
		assertTrue(((TextView) find(retry.getWindow().getDecorView(), "brinetec_dia_text")).getText().toString().contains("密码错误"));
		assertEquals(View.GONE, find(pin, "brinetec_inputMsg").getVisibility());
		find(retry.getWindow().getDecorView(), "brinetec_dia_ok").performClick();
		assertEquals(View.VISIBLE, find(pin, "brinetec_inputMsg").getVisibility());

		enter(pin, "brinetec_pwkeyboard_passwordview", "000001");
		find(pin, "brinetec_ckb_payBtn").performClick();
		// Waits for a second ConfirmDialog, distinct from the retry one, after the second wrong
		// PIN.
		await(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog() != retry);
		// Counted before cancel, so the wait below sees the exit line that this cancel causes.
		int exits = count("exit: session");
		find(awaitDialog(ConfirmDialog.class).getWindow().getDecorView(), "brinetec_dia_cancel").performClick();
		// A user exit arrives as a result holding respCode W101, with the exit text as errMsg, not
		// as an error code.
		assertEquals("W101", resultJson().getString("respCode"));
		assertEquals("用户主动退出插件！", result[2]);
		// The exit reaches the server after the callback, so it is awaited separately.
		await(() -> count("exit: session") > exits);

		// the next payment's popup, closed, still reaches the caller
		result = null;
		doPay(params("6222021000000011"));
		find(screen(), "brinetec_ckb_closeBtn").performClick();
		awaitResult();
		assertEquals("W101", resultJson().getString("respCode"));
	}

	/**
	 * split with limit -1 keeps trailing empty parts, so parts minus one equals the number of
	 * occurrences: "x exit: session y exit: session" splits into 3 parts, which gives 2. The line
	 * is used as a regular expression.
	 */
	private int count(String line) {
		return serverLog.toString().split(line, -1).length - 1;
	}

	@Test
	public void payWithNoReplyQueriesTheOrder() throws Exception {
		doPay(params("6222021000000060"));
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "123456");
		find(pin, "brinetec_ckb_payBtn").performClick();
		// the order is still in process (Action 2): the user queries again
		Dialog again = awaitDialog(ConfirmDialog.class);
		assertEquals("是否继续查询", ((TextView) find(again.getWindow().getDecorView(), "brinetec_dia_text")).getText().toString());
		find(again.getWindow().getDecorView(), "brinetec_dia_ok").performClick();
		awaitResult();
		assertEquals("00", resultJson().getString("Status"));
		// The query request logged only tradeId.
		assertTrue(serverLog.toString().contains("[tradeId]"));
	}

	@Test
	public void payWithNoReplyOfAWrongPinOffersRetryAndCancelEndsWithW101() throws Exception {
		doPay(params("6222021000000060"));
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "000000");
		find(pin, "brinetec_ckb_payBtn").performClick();
		find(awaitDialog(ConfirmDialog.class).getWindow().getDecorView(), "brinetec_dia_cancel").performClick();
		assertEquals("W101", resultJson().getString("respCode"));
	}

	@Test
	public void orderThatSettlesLaterIsPolledUntilDone() throws Exception {
		doPay(params("6222021000000052"));
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "123456");
		find(pin, "brinetec_ckb_payBtn").performClick();
		// The server logs this once the order is paid. The sleep and idle let the first query
		// answer arrive, and there must still be no callback, because that answer says to wait.
		await(() -> serverLog.toString().contains("settles later"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(result);
		// Moving the UI clock on two seconds lets the timer's ticks send further queries until one
		// ends with QueryEndFlag "1".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		awaitResult();
		assertEquals("1", resultJson().getString("QueryEndFlag"));
		assertEquals("00", resultJson().getString("Status"));
	}

	@Test
	public void parameterErrorsReachTheCallbackAndErrorInfo() throws Exception {
		// Each block checks one parameter failure in turn: no request, a null Environment, a
		// request without MerchOrderId and CardNo, a null callback, and an unreadable config file.
		Map<String, Object> params = params("6222021000000011");
		params.remove("upPay.Req");
		doPay(params);
		assertError("1001");

		result = null;
		params = params("6222021000000011");
		params.put("Environment", null);
		doPay(params);
		assertError("1002");

		result = null;
		params = params("6222021000000011");
		params.put("upPay.Req", "{\"Amount\":\"1.00\"}");
		doPay(params);
		assertError("1004");

		// With no callback, the error can only be seen in ErrorInfo.
		BrinetecPluginPayIn.doPay(activity, params("6222021000000011"), null);
		JSONArray errors = errorInfo();
		assertEquals("1006", errors.getJSONObject(errors.length() - 1).getString("errCode"));

		result = null;
		// Overwrites the plug-in's cached config with unparsable JSON, which the next doPay
		// reports as 1010.
		CacheFile.write(PluginUtil.getFileDir(activity.getFilesDir().getAbsolutePath()) + "/brinetec_plugin_config.js", "{broken".getBytes("utf-8"));
		doPay(params("6222021000000011"));
		assertError("1010");
	}

	@Test
	public void initRefusalsAndNetworkFailures() throws Exception {
		Map<String, Object> params = params("6222021000000011");
		// The first payment with these params completes; sending the same MerchOrderId again is
		// refused at init with 0002.
		doPay(params);
		View pin = screen();
		enter(pin, "brinetec_pwkeyboard_passwordview", "123456");
		find(pin, "brinetec_ckb_payBtn").performClick();
		awaitResult();
		result = null;
		doPay(params);
		awaitResult();
		assertError("0002");

		result = null;
		// The server answers a card it does not know with errCode, which InitCallback ends as
		// 2003.
		doPay(params("6222029999999999"));
		awaitResult();
		assertError("2003");

		result = null;
		params = params("6222021000000011");
		// Binding and then closing a socket yields a local port nothing listens on, so the init
		// gets no HTTP status and, with no other domain, ends with 2011.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		params.put("dev_port", String.valueOf(closed.getLocalPort()));
		doPay(params);
		awaitResult();
		assertError("2011");
	}

	@Test
	public void payAnswersThatAreNotResultsEndWith3002And3003() throws Exception {
		HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] answer = new String[1];
		// Answers every request with answer[0]: a 200 reply holding only respCode in the 3002
		// round, and a 500 with no body in the 3003 round.
		platform.createContext("/", exchange -> {
			byte[] body = answer[0] == null ? new byte[0] : answer[0].getBytes("utf-8");
			exchange.sendResponseHeaders(answer[0] == null ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		platform.start();
		try {
			for (String code : new String[] { "3002", "3003" }) {
				answer[0] = "3002".equals(code) ? "{\"respCode\":\"0000\"}" : null;
				result = null;
				doPay(params("6222021000000011"));
				View pin = screen();
				// the pay request goes to the platform that answers badly
				PluginUtil.initEnv(activity, "02", "127.0.0.1", String.valueOf(platform.getAddress().getPort()));
				enter(pin, "brinetec_pwkeyboard_passwordview", "123456");
				find(pin, "brinetec_ckb_payBtn").performClick();
				awaitResult();
				assertError(code);
				// After either error the pay popup must be closed.
				assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
			}
		} finally {
			platform.stop(0);
		}
	}
}
