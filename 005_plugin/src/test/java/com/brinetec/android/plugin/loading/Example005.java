package com.brinetec.android.plugin.loading;

import static com.brinetec.android.plugin.loading.PluginHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.brinetec.android.plugin.util.ResourceUtils;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 005 as a merchant app starts it, under Robolectric: the Activity with its extras pointed at the stand-in platform
 * started in-process. Prints what the screen shows, makes the page's calls named in -Dcalls (Robolectric's WebView
 * runs no JavaScript), and prints the result broadcast. -Dcard=… picks the stand-in's account. Calls:
 * startPasswordKeyBoard=123456, startCreditKeyboard=1230/123 (expiry MMYY / CVN2), startNumberKeyboard=123456,
 * startCamera, upFile, startRecord, startVedio, notifyPayResult, back (the Back key), any other mybridge sync call
 * by its name (getLbsInfo, getKey, repay, exitPlugin, …), and the page's own requests: sms (asks for the SMS code,
 * which then arrives on the phone) and pay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.PageShadow.class)
public class Example005 {
    private Activity activity;
    private JSONObject order;
    private String payData = "", smsCode = "", lastPay;
    private int callBackId = 0;

    @Test
    public void run() throws Exception {
        String card = System.getProperty("card", "6222021000000011");
        String calls = System.getProperty("calls", "startPasswordKeyBoard=123456 pay notifyPayResult");
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + ": upPay.Rsp=" + intent.getStringExtra("upPay.Rsp"));
            }
        }, new IntentFilter(BROADCAST));
        System.out.println("start: card " + card + ", stand-in on port " + server.port());
        activity = open(intent(server, jsonOrder("E" + System.currentTimeMillis(), card))).get();
        order = order(activity);
        System.out.println("page: " + page(activity).replaceAll("(?s).*<title>(.*?)</title>.*", "$1") + ", order " + order);
        for (String call : calls.trim().split("[\\s,]+")) {
            System.out.println("> " + call);
            String[] c = call.split("=", 2);
            step(c[0], c.length > 1 ? c[1] : null);
            idle();
            show();
        }
    }

    private void step(String name, String value) throws Exception {
        String id = String.valueOf(++callBackId);
        String orderArgs = "{\"minlen\":%d,\"maxlen\":%d,\"orderId\":\"" + order.getString("OrderId") + "\"}";
        switch (name) {
            case "startPasswordKeyBoard":
                call(activity, name, String.format(orderArgs, 6, 6), id);
                click(topWindow(), keys(value));
                payData = answer(id).optString(3, payData);
                break;
            case "startCreditKeyboard":
                call(activity, name, String.format(orderArgs, 3, 3), id);
                View pad = topWindow();
                pad.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_vail")).performClick();
                idle();
                View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                first(picker, NumberPicker.class).setValue(2000 + Integer.parseInt(value.substring(2, 4)));
                click(picker, "OK");
                click(pad, keys(value.substring(5)));
                payData = answer(id).optString(3, payData);
                break;
            case "startNumberKeyboard":
                call(activity, name, "{\"minlen\":6,\"maxlen\":6,\"title\":\"短信验证码\",\"xEnabled\":false,"
                        + "\"formatFlag\":false,\"defaultVal\":\"\"}", id);
                click(topWindow(), keys(value));
                smsCode = answer(id).optString(2, smsCode);
                break;
            case "startCamera":
                call(activity, name, "{}", id);
                takePicture(activity);
                await(() -> scripts("javascript:funcs[" + id + "](") > 0);
                answer(id);
                break;
            case "upFile":
                call(activity, name, "{\"url\":\"" + com.brinetec.android.plugin.pub.PluginConfig.getBaseUrl()
                        + "/ppi/plugin/upload.do\",\"fileName\":\"photo.jpg\",\"OrderId\":\"" + order.getString("OrderId") + "\"}", id);
                await(() -> scripts("javascript:funcs[" + id + "](") > 0);
                answer(id);
                break;
            case "startRecord":
                call(activity, name, "{}", id);
                View record = topWindow();
                click(record, "录音");
                int seconds = Integer.parseInt(com.brinetec.android.plugin.pub.PluginConfig.getConfigValue(activity, "SoundTime"));
                System.out.println("  recording " + seconds + " s");
                Thread.sleep(seconds * 1000L + 500);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 2));
                show();
                click(record, "完成");
                answer(id);
                break;
            case "startVedio":
                call(activity, name, "{}", id);
                Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("  video screen " + video.getComponent().getShortClassName() + ", vedioTime " + video.getIntExtra("vedioTime", 0));
                shadowOf(activity).receiveResult(video, Activity.RESULT_OK, null);
                answer(id);
                break;
            case "sms":
                System.out.println("  smsCode.do: " + post("smsCode.do", ""));
                activity.sendBroadcast(smsIntent("1069000000000000", "验证码:" + server.lastSmsCode()));
                idle();
                String script = PageShadow.scripts.get(PageShadow.scripts.size() - 1);
                System.out.println("  page: " + script);
                smsCode = script.replaceAll("\\D", "");
                break;
            case "pay":
                JSONObject answer = post("itf.do", "tradeId=pluginPay&OrderId=" + order.getString("OrderId") + "&SmsCode=" + smsCode
                        + "&PayData=" + java.net.URLEncoder.encode(payData, "utf-8"));
                System.out.println("  itf.do pluginPay: " + answer);
                lastPay = answer.toString();
                break;
            case "notifyPayResult":
                System.out.println("  " + bridge(activity).syn(name, value != null ? value : lastPay));
                break;
            case "back":
                long before = scripts("javascript:pageBack()");
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                idle();
                System.out.println(scripts("javascript:pageBack()") > before ? "  page: javascript:pageBack()" : "  the open pad closes");
                break;
            default:
                System.out.println("  " + (value == null ? bridge(activity).syn(name) : bridge(activity).syn(name, value)));
                if ("repay".equals(name)) {
                    String shown = page(activity);
                    await(() -> page(activity) != shown);
                    order = order(activity);
                    System.out.println("  page again, order " + order);
                }
        }
    }

    /** The digits, then the pad's confirm key. */
    private static String[] keys(String digits) {
        return (String.join(" ", digits.split("")) + " 确定").split(" ");
    }

    /** What the page's callback got. */
    private JSONArray answer(String id) throws Exception {
        JSONArray answer = callback(id);
        String text = String.valueOf(answer);
        System.out.println("  page callback: " + (text.length() > 200 ? text.substring(0, 200) + "…" : text));
        return answer == null ? new JSONArray() : answer;
    }

    /** A dialog, popup or toast on the screen. */
    private void show() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()).replace('\n', ' '));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        if (activity.isFinishing()) {
            System.out.println("  the plug-in has finished");
        }
    }
}
