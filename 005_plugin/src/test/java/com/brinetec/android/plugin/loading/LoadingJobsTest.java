/*
 * Each test opens its own loading Activity through PluginHost with a new merchant order id and
 * makes the page's bridge calls the way the page would. It then checks the pad, picker, camera,
 * recorder or broadcast the call triggers, together with the JSON the page's callback receives.
 * Callback ids are strings chosen by each test and read back with callback(id); null means the
 * page was not called back.
 */
package com.brinetec.android.plugin.loading;

import static com.brinetec.android.plugin.loading.PluginHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.brinetec.android.plugin.BrinetecVedioActivity;
import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.location.OrgLocationService;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.OneTwo;
import com.brinetec.android.plugin.util.ResourceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * 005's jobs, each run from the Activity's start against the stand-in platform: init and the page, the PIN, card
 * number and credit pads, photo upload, voice and video, the pay result with repay and Back, restoring saved state,
 * the location fix and the SDK log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.PageShadow.class)
public class LoadingJobsTest {
    @Test
    public void startInitsWithKeyUpdateAndShowsThePage() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M1001", "6222021000000011"))).get();
        // The loaded page shows the order title text, the order echoes the merchant order id, and
        // no dialog is left showing.
        assertTrue(page(activity).contains("订单支付"));
        assertEquals("M1001", order(activity).getString("MerchOrderId"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void pinPadHandsThePageItsBlockAndRefusesShortInput() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2001", "6222021000000011"))).get();
        String orderId = order(activity).getString("OrderId");
        call(activity, "startPasswordKeyBoard", "{\"minlen\":6,\"maxlen\":6,\"orderId\":\"" + orderId + "\"}", "3");
        View pad = topWindow();
        // Five digits are below minlen 6, so confirm shows the short-PIN toast and the page gets
        // no callback.
        click(pad, "1", "2", "3", "4", "5", "确定");
        assertEquals("密码位数不能少于6位", ShadowToast.getTextOfLatestToast());
        assertNull(callback("3"));
        // The pad keeps its five digits, so one more makes six and confirm succeeds.
        click(pad, "6", "确定");
        JSONArray answer = callback("3");
        // The answer holds code 0, the PIN length 6 at index 2, and the PIN block at index 3,
        // longer than 100 characters.
        assertEquals(0, answer.getInt(0));
        assertEquals(6, answer.getInt(2));
        assertTrue(answer.getString(3).length() > 100);
    }

    @Test
    public void cardNumberPadHandsThePageTheGroupedNumber() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2002", "6222021000000011"))).get();
        call(activity, "startNumberKeyboard", "{\"minlen\":8,\"maxlen\":19,\"title\":\"卡号\",\"xEnabled\":false,"
                + "\"formatFlag\":true,\"defaultVal\":\"6222\"}", "4");
        View pad = topWindow();
        // With defaultVal 6222 already typed, 02 makes six digits, under minlen 8, so the
        // short-input toast shows.
        click(pad, "0", "2", "确定");
        assertEquals("输入位数不能少于8位", ShadowToast.getTextOfLatestToast());
        click(pad, "1", "0", "确定");
        // 10 completes 62220210, eight digits, and formatFlag groups them by four as 6222 0210.
        assertEquals("[0,\"成功\",\"6222 0210\"]", callback("4").toString());
    }

    @Test
    public void creditPadHandsThePageExpiryAndCvn2Block() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2003", "6225881000000037"))).get();
        call(activity, "startCreditKeyboard", "{\"minlen\":3,\"maxlen\":3,\"orderId\":\"" + order(activity).getString("OrderId") + "\"}", "5");
        View pad = topWindow();
        // Confirm without a chosen expiry shows the choose-expiry toast.
        click(pad, "1", "2", "3", "确定");
        assertEquals("请选择有效期", ShadowToast.getTextOfLatestToast());
        pad.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_vail")).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // 2030 goes to the first NumberPicker in the dialog, then OK closes it.
        first(picker.getWindow().getDecorView(), NumberPicker.class).setValue(2030);
        click(picker.getWindow().getDecorView(), "OK");
        // the picker opens at this month
        assertTrue(texts(pad).contains((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月 / 2030年"));
        click(pad, "确定");
        JSONArray answer = callback("5");
        // The answer holds code 0 and the CVN2 length 3 at index 2.
        assertEquals(0, answer.getInt(0));
        assertEquals(3, answer.getInt(2));
    }

    @Test
    public void photoGoesToThePageAndUploadsToThePlatform() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M3001", "6222021000000011"))).get();
        // Sets PhotoSize to 1 through the bridge before the camera step.
        bridge(activity).syn("setConfig", "{\"key\":\"PhotoSize\",\"value\":\"1\"}");
        call(activity, "startCamera", "{}", "6");
        // The camera opens with the standard image capture action, and takePicture answers it.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        takePicture(activity);
        await(() -> PluginHost.scripts("javascript:funcs[6](") > 0);
        JSONArray photo = callback("6");
        assertEquals(0, photo.getInt(0));
        // Index 3 is the photo as a data URI and index 2 its file path, which is used below to
        // check the uploaded size.
        assertTrue(photo.getString(3).startsWith("data:image/jpg;base64,"));

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stdout is captured during the upload, since the check below reads the file name and byte
        // count printed while it runs. It is restored once the callback has arrived.
        System.setOut(new PrintStream(log, true));
        call(activity, "upFile", "{\"url\":\"http://127.0.0.1:" + server.port() + "/ppi/plugin/upload.do\","
                + "\"fileName\":\"photo.jpg\",\"OrderId\":\"x\"}", "7");
        await(() -> PluginHost.scripts("javascript:funcs[7](") > 0);
        System.setOut(out);
        // The upload answer's code is the string "0", unlike the numeric codes the pads return.
        assertEquals("[\"0\",\"上传成功\",\"photo.jpg\"]", callback("7").toString());
        assertTrue(log.toString().contains("photo.jpg " + new File(photo.getString(2)).length() + " bytes"));
    }

    @Test
    public void voiceAndVideoHandThePageTheirFiles() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M4001", "6222021000000011"))).get();
        // Sets SoundTime to 1 second.
        bridge(activity).syn("setConfig", "{\"key\":\"SoundTime\",\"value\":\"1\"}");
        call(activity, "startRecord", "{}", "8");
        View popup = topWindow();
        click(popup, "录音");
        // One and a half seconds of real time pass, then the main looper is advanced three seconds
        // so delayed posts run before the finish button is clicked.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(popup, "完成");
        assertTrue(callback("8").getString(2).endsWith("brinetecPluginDev/brinetecRecord.mp3"));

        call(activity, "startVedio", "{}", "9");
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The video screen is started for a result with vedioTime 1, and receiveResult answers it
        // with RESULT_OK and no data.
        assertEquals(BrinetecVedioActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("vedioTime", 0));
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
        assertTrue(callback("9").getString(2).endsWith("brinetecPluginDev/brinetecVedio.mp4"));
    }

    @Test
    public void payResultGoesToTheHostRepayReinitsAndBackClosesThePadOrCallsPageBack() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M5001", "6222021000000011"))).get();
        String orderId = order(activity).getString("OrderId");
        call(activity, "startPasswordKeyBoard", "{\"minlen\":6,\"maxlen\":6,\"orderId\":\"" + orderId + "\"}", "3");
        View pad = topWindow();
        // With the PIN pad open, the first Back only detaches the pad.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(pad.isAttachedToWindow());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // With no pad open, the second Back reaches the page as pageBack.
        assertEquals("javascript:pageBack()", PageShadow.scripts.get(PageShadow.scripts.size() - 1));

        call(activity, "startPasswordKeyBoard", "{\"minlen\":6,\"maxlen\":6,\"orderId\":\"" + orderId + "\"}", "3");
        click(topWindow(), "1", "2", "3", "4", "5", "6", "确定");
        // pay posts the PIN block from index 3 for this order to the server.
        JSONObject answer = pay(orderId, callback("3").getString(3));
        assertEquals("支付成功！", answer.getString("respDesc"));
        bridge(activity).syn("notifyPayResult", answer.toString());
        // The first broadcast with the result action carries the answer JSON unchanged as
        // upPay.Rsp.
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> BROADCAST.equals(i.getAction())).findFirst().get();
        assertEquals(answer.toString(), result.getStringExtra("upPay.Rsp"));

        String paid = page(activity);
        bridge(activity).syn("repay");
        // repay reloads the page. The test waits until page() returns a different object, then the
        // order reads PAID.
        await(() -> page(activity) != paid);
        assertEquals("PAID", order(activity).getString("State"));
    }

    @Test
    public void restoreQueriesTheOrderOrEndsAnExpiredPayment() throws Exception {
        ActivityController<BrinetecPluginLoadingActivity> first = open(intent(server, jsonOrder("M6001", "6222021000000011")));
        Bundle state = new Bundle();
        // The saved Bundle, the starting Intent and the session key from getCommDesKey are kept
        // before the first Activity is destroyed.
        first.saveInstanceState(state);
        Intent intent = first.getIntent();
        String sessionKey = PluginConfig.getCommDesKey();
        first.pause().stop().destroy();

        BrinetecPluginLoadingActivity restored = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent)
                .create(state).start().resume().get();
        await(() -> page(restored) != null);
        assertEquals("M6001", order(restored).getString("MerchOrderId"));
        assertEquals(sessionKey, PluginConfig.getCommDesKey());

        // A save time 31 minutes back makes the restore end the payment. It shows the timeout
        // toast, finishes the Activity and never loads a page.
        state.putLong("saveStateTime", System.currentTimeMillis() - 31 * 60 * 1000);
        BrinetecPluginLoadingActivity expired = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent)
                .create(state).get();
        assertEquals("支付已超时，请重新发起支付", ShadowToast.getTextOfLatestToast());
        assertTrue(expired.isFinishing());
        idle();
        assertNull(page(expired));
    }

    @Test
    public void locationFixReachesGetLbsInfo() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M7001", "6222021000000011"))).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(10);
        Location coarse = new Location(LocationManager.NETWORK_PROVIDER);
        coarse.setLatitude(31.2);
        coarse.setLongitude(121.5);
        coarse.setAccuracy(1000);
        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        // Both a GPS fix with accuracy 10 and a network fix with accuracy 1000 at another place
        // are known; the service is then started once.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, coarse);
        ServiceController<OrgLocationService> service = Robolectric.buildService(OrgLocationService.class).create().startCommand(0, 1);
        // Polls until getLbsInfo stops reporting errCode 1, then stops the service.
        await(() -> !bridge(activity).syn("getLbsInfo").contains("\"errCode\":1"));
        service.destroy();

        JSONObject lbs = new JSONObject(bridge(activity).syn("getLbsInfo"));
        assertEquals(39.9, lbs.getDouble("LbsLat"), 0.01);
        // LbsLat is within 0.01 of the GPS fix but not exactly 39.9. So the GPS fix was chosen,
        // and the value reported differs from the raw one.
        assertNotEquals(39.9, lbs.getDouble("LbsLat"), 0.0);
        // The lbs field, converted by OneTwo.two2one and decrypted with the session key bytes,
        // reads "lon,lat" and matches the two plain fields.
        String plain = new String(TripleDesCipher.decrypt(PluginConfig.getKeyBytes(), OneTwo.two2one(lbs.getString("lbs"))), "utf-8");
        assertEquals(lbs.getDouble("LbsLon") + "," + lbs.getDouble("LbsLat"), plain);
    }

    @Test
    public void openSdkLogTurnsTheLogOnAndOff() {
        ShadowLog.clear();
        BrinetecPluginLoadingActivity.openSdkLog(false);
        Logger.error("hidden");
        BrinetecPluginLoadingActivity.openSdkLog(true);
        Logger.error("shown");
        // Only the message logged while openSdkLog was true appears under the SDK's log tag.
        assertEquals("[shown]", ShadowLog.getLogsForTag("brinetec").stream().map(l -> l.msg).toList().toString());
    }
}
