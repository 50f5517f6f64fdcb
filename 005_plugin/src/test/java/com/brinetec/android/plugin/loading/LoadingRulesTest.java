/*
 * Runs BrinetecPluginLoadingActivity under Robolectric through PluginHost's helpers and checks the
 * plug-in's error dialogs, page callbacks, SMS hand-off, synchronous bridge calls and progress
 * dialog. Each test builds an Intent aimed at PluginHost's shared server and starts the Activity.
 * It then either waits for a dialog's text or, after open(), plays the page by calling the
 * JsBridge and reading back the scripts PageShadow recorded. The class-level Config installs
 * PageShadow; without it, scripts() and callback() would find nothing.
 */
package com.brinetec.android.plugin.loading;

import static com.brinetec.android.plugin.loading.PluginHost.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.web.local.LocalResources;
import com.brinetec.stubs.PlatformServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.PageShadow.class)
public class LoadingRulesTest {
    /**
     * Reads only the newest dialog, and only while it is showing, so a dismissed or never-shown
     * dialog gives the empty string that the progress test compares against.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Waits, within await()'s 15 s, until the newest shown dialog carries the label 错误码, then
     * returns all of that dialog's text; the page itself is never awaited here.
     */
    private static String startError(Intent intent) {
        Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent).setup();
        await(() -> dialogText().contains("错误码"));
        return dialogText();
    }

    @Test
    public void missingOrWrongExtrasGiveTheirErrorDialogs() {
        // Each case starts from a copy of this valid intent, so it changes one extra only:
        // Intent's copy constructor takes the extras along.
        Intent good = intent(server, jsonOrder("R1001", "6222021000000011"));
        // The Bundle cast picks one replaceExtras overload for null, and that call clears every
        // extra.
        assertTrue(startError(new Intent(good).replaceExtras((android.os.Bundle) null)).contains("PES0017\n错误信息：缺少启动参数"));
        // Without the Broadcast extra the dialog shows PES0019; an Environment of 07 instead of 02
        // gives PES0021; an XML request holding only an orderId element gives PES0022.
        Intent noBroadcast = new Intent(good);
        noBroadcast.removeExtra("Broadcast");
        assertTrue(startError(noBroadcast).contains("PES0019"));
        assertTrue(startError(new Intent(good).putExtra("Environment", "07")).contains("PES0021"));
        assertTrue(startError(new Intent(good).putExtra("upPay.Req", "<upPay><orderId>R1</orderId></upPay>")).contains("PES0022"));
    }

    @Test
    public void anXmlOrderOpensThePage() throws Exception {
        String xml = "<upPay><merchantOrderId>R1002</merchantOrderId><cardNo>6222021000000011</cardNo></upPay>";
        // The page's ORDER gets MerchOrderId from the XML's merchantOrderId element, as read back
        // from the var ORDER line that order() parses.
        assertEquals("R1002", order(open(intent(server, xml)).get()).getString("MerchOrderId"));
    }

    @Test
    public void aPlatformErrorShowsItsInfoAndItsButtonEndsThePlugin() {
        // For this card number the dialog shows the platform's answer with the card in it, and a
        // click on its 确定 button must leave the Activity finishing.
        Activity activity = Robolectric.buildActivity(BrinetecPluginLoadingActivity.class,
                intent(server, jsonOrder("R1003", "6200000000000000"))).setup().get();
        await(() -> dialogText().contains("卡号不存在：6200000000000000"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachablePlatformGivesTheNetworkError() {
        // A server that is stopped before the plug-in starts leaves a port that answers nothing,
        // so the dialog must show PES0007.
        PlatformServer gone = PlatformServer.start(0);
        gone.stop();
        Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent(gone, jsonOrder("R1004", "6222021000000011"))).setup();
        await(() -> dialogText().contains("PES0007"));
    }

    @Test
    public void padWithoutItsArgumentsShowsItsError() {
        Activity activity = open(intent(server, jsonOrder("R1005", "6222021000000011"))).get();
        // The options hold minlen alone, and the error is looked for in a dialog as PES0025, not
        // in funcs[3].
        call(activity, "startPasswordKeyBoard", "{\"minlen\":6}", "3");
        assertTrue(dialogText().contains("PES0025\n错误信息：密码键盘的参数错误"));
    }

    @Test
    public void uploadErrorsReachThePageCallback() throws Exception {
        Activity activity = open(intent(server, jsonOrder("R1006", "6222021000000011"))).get();
        // Without a url the failure arrives at once: call() has already idled the looper, so
        // funcs[7] holds PES0016 as its first argument.
        call(activity, "upFile", "{\"fileName\":\"photo.jpg\"}", "7");
        assertEquals("PES0016", callback("7").getString(0));
        // With a real temp file as the photo path, the second call gets as far as a request to
        // /nothing.do. That answer comes from a worker thread, so the test waits for the funcs[8]
        // script before reading PES0015.
        PluginConfig.setPhotoPath(File.createTempFile("photo", ".jpg").getPath());
        call(activity, "upFile", "{\"url\":\"http://127.0.0.1:" + server.port() + "/nothing.do\",\"fileName\":\"a.jpg\"}", "8");
        await(() -> PluginHost.scripts("javascript:funcs[8](") > 0);
        assertEquals("PES0015", callback("8").getString(0));
    }

    @Test
    public void oldWebViewsFetchThePagesRequestsWithEmptyOrBareParams() throws Exception {
        open(intent(server, jsonOrder("R1010", "6222021000000011")));
        // The request goes straight through LocalResources.load, the way the WebView would fetch
        // it. SmsCode= has an empty value and retry has no '=' at all, yet the answer must still
        // name order R1010.
        WebResourceResponse answer = LocalResources.load(Uri.parse(PluginConfig.getBaseUrl()
                + "/ppi/plugin/itf.do?tradeId=crashQueryOrder&MerchOrderId=R1010&SmsCode=&retry"));
        assertTrue(new String(answer.getData().readAllBytes(), "utf-8").contains("R1010"));
    }

    @Test
    public void smsCodeFromTheSmsNumberReachesThePage() throws Exception {
        Activity activity = open(intent(server, jsonOrder("R1007", "6222021000000029"))).get();
        // A post to smsCode.do in the plug-in's session must answer status y, and lastSmsCode()
        // then gives the code the server issued.
        assertEquals("y", post("smsCode.do", "").getString("status"));
        String code = server.lastSmsCode();
        // The first message comes from another number but also holds a code. Expecting exactly one
        // receiveSMS script shows it was dropped, and that only the second message reached the
        // page, with its code cut out of the text.
        activity.sendBroadcast(smsIntent("1069000000000001", "验证码:999999"));
        activity.sendBroadcast(smsIntent("1069000000000000", "您的验证码:" + code + "，五分钟内有效"));
        idle();
        assertEquals(1, PluginHost.scripts("javascript:receiveSMS("));
        assertEquals("javascript:receiveSMS(\"" + code + "\")", PageShadow.scripts.get(PageShadow.scripts.size() - 1));
        // Sent through the handler, a text with an apostrophe and single quotes must arrive
        // unchanged inside the script's double quotes.
        bridge(activity).callHandler("receiveSMS", "it's 'a' code", null);
        idle();
        assertEquals("javascript:receiveSMS(\"it's 'a' code\")", PageShadow.scripts.get(PageShadow.scripts.size() - 1));
    }

    @Test
    public void syncCallsAnswerFromThePluginsSessionKeysAndConfigs() throws Exception {
        Activity activity = open(intent(server, jsonOrder("R1008", "6222021000000011"))).get();
        JsBridge bridge = bridge(activity);
        // encFlag 1 seals the text and encFlag 2 opens it, so the round trip must give back R1008;
        // the text 00 can't be opened and gives errCode 1.
        String sealed = new JSONObject(bridge.syn("data3DesEnc", "{\"pw\":\"R1008\",\"encFlag\":1}")).getString("data");
        assertEquals("R1008", new JSONObject(bridge.syn("data3DesEnc", "{\"pw\":\"" + sealed + "\",\"encFlag\":2}")).getString("data"));
        assertEquals(1, new JSONObject(bridge.syn("data3DesEnc", "{\"pw\":\"00\",\"encFlag\":2}")).getInt("errCode"));
        // An unknown call gives errCode 100 whether or not it is given an argument.
        assertEquals(100, new JSONObject(bridge.syn("noSuchCall")).getInt("errCode"));
        assertEquals(100, new JSONObject(bridge.syn("noSuchCall", "{}")).getInt("errCode"));
        // setConfig writes through to PluginConfig, so both getConfigValue and the getConfig call
        // must then read 300.
        bridge.syn("setConfig", "{\"key\":\"PhotoSize\",\"value\":\"300\"}");
        assertEquals("300", PluginConfig.getConfigValue(activity, "PhotoSize"));
        assertEquals("300", new JSONObject(bridge.syn("getConfig")).getString("PhotoSize"));
    }

    @Test
    public void progressFromThePagesBridgeThreadShowsAndCloses() throws Exception {
        Activity activity = open(intent(server, jsonOrder("R1009", "6222021000000011"))).get();
        // The bridge is called from another thread, as a WebView calls its JavaScript interface.
        // After join(), idle() runs whatever the call left on the main looper, and only then is
        // the dialog checked.
        Thread page = new Thread(() -> bridge(activity).syn("showProgress", "{\"text\":\"请稍候\",\"isCancel\":false}"));
        page.start();
        page.join();
        idle();
        assertTrue(dialogText().contains("请稍候"));
        // Closing from another thread too must leave no dialog showing, which dialogText() reports
        // as the empty string.
        page = new Thread(() -> bridge(activity).syn("closeProgress"));
        page.start();
        page.join();
        idle();
        assertEquals("", dialogText());
    }
}
