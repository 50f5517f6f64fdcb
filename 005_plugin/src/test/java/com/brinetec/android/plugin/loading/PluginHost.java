/*
 * Drives BrinetecPluginLoadingActivity under Robolectric in the merchant app's place. It grants
 * permissions, builds the launch Intent, starts the Activity and pumps the main looper until the
 * page is loaded. It then acts as the page: it calls the JsBridge, posts forms in the plug-in's
 * session and supplies camera pictures and SMS broadcasts. PageShadow keeps every script the
 * plug-in runs in one static list, which scripts() and callback() search; open() clears that list,
 * so results cover only the page opened last. The static server starts once and is shared by every
 * test that passes it to intent().
 */
package com.brinetec.android.plugin.loading;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import com.brinetec.stubs.PlatformServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The merchant app's part, for the tests and Example005: starts the plug-in's Activity with its extras pointed at
 * the in-process stand-in, and plays the page, whose JavaScript Robolectric's WebView doesn't run.
 */
public class PluginHost {
    /**
     * The action handed to the plug-in as its Broadcast extra; a test that removes the extra
     * expects PES0019.
     */
    public static final String BROADCAST = "com.example.merchant.PAY_RESULT";
    /** The stand-in platform the tests' plug-in talks to. */
    public static final PlatformServer server = PlatformServer.start(0);

    /** Robolectric's WebView keeps only the last URL: this one keeps every script the plug-in runs in the page. */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * A static list shared by every WebView, so it holds all scripts since the last open(),
         * whatever page ran them.
         */
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Recorded before the super call, so the ShadowWebView below still keeps its own last
            // URL as usual.
            scripts.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Built by string concatenation with no escaping, so neither argument may hold a quote or a
     * backslash. For example, jsonOrder("R1001", "6222021000000011") gives
     * {"MerchOrderId":"R1001","Amount":"0.01","CardNo":"6222021000000011"}; the amount is always
     * 0.01.
     */
    public static String jsonOrder(String merchOrderId, String card) {
        return "{\"MerchOrderId\":\"" + merchOrderId + "\",\"Amount\":\"0.01\",\"CardNo\":\"" + card + "\"}";
    }

    public static Intent intent(PlatformServer server, String upPayReq) {
        // Mounted storage and the granted permissions are set before the Activity exists, so any
        // check it makes on start already sees them.
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Environment 02 is the value the tests accept (07 gives PES0021). dev_ip and dev_port aim
        // the plug-in at the given server, with the port passed as a string.
        return new Intent(app, BrinetecPluginLoadingActivity.class)
                .putExtra("upPay.Req", upPayReq)
                .putExtra("Broadcast", BROADCAST)
                .putExtra("Environment", "02")
                .putExtra("dev_ip", "127.0.0.1")
                .putExtra("dev_port", String.valueOf(server.port()));
    }

    /** Starts the plug-in and waits for its page (init, key update and re-init on the first start). */
    public static ActivityController<BrinetecPluginLoadingActivity> open(Intent intent) {
        // Clearing first means scripts() and callback() see only what this page runs.
        PageShadow.scripts.clear();
        ActivityController<BrinetecPluginLoadingActivity> controller =
                Robolectric.buildActivity(BrinetecPluginLoadingActivity.class, intent).setup();
        // The page counts as loaded once the WebView has received loadDataWithBaseURL data; plain
        // loadUrl calls don't satisfy this.
        await(() -> page(controller.get()) != null);
        // the page has loaded: the plug-in injects its bridge script and calls onPluginStart()
        WebView page = webView(controller.get());
        // The WebViewClient callbacks are fired by hand, started before finished as a real load
        // orders them, and idle() then runs what they leave on the main looper.
        shadowOf(page).getWebViewClient().onPageStarted(page, PluginConfig.getBaseUrl(), null);
        shadowOf(page).getWebViewClient().onPageFinished(page, PluginConfig.getBaseUrl());
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task queued on the main looper; work on other threads is not waited for,
        // which is what await() is for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread's work until done (the plug-in's HTTP runs on worker threads), 15 s at most. */
    public static void await(BooleanSupplier done) {
        // A 15 000 ms deadline. Idling before each check lets a condition met by queued work pass
        // with no sleep, and the 20 ms sleep gives worker threads time to post their results.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test fails instead of returning
                // as though the condition held.
                throw new AssertionError(e);
            }
        }
    }

    public static WebView webView(Activity activity) {
        // Expects the content view's first child to be a ViewGroup whose own first child is the
        // WebView; any other layout ends in a ClassCastException or a NullPointerException.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The HTML the WebView shows, or null. */
    public static String page(Activity activity) {
        // Only loadDataWithBaseURL content counts; a WebView given nothing, or only a loadUrl,
        // gives null.
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** The page's order (its ORDER object). */
    public static JSONObject order(Activity activity) throws Exception {
        // The '.' does not cross line breaks, so ORDER must sit on one line; the greedy match runs
        // to the last "};" on it. A line var ORDER = {"MerchOrderId":"R1002"}; yields
        // {"MerchOrderId":"R1002"}. A null page throws inside matcher().
        Matcher m = Pattern.compile("var ORDER = (\\{.*\\});").matcher(page(activity));
        return m.find() ? new JSONObject(m.group(1)) : null;
    }

    public static JsBridge bridge(Activity activity) {
        // The object the plug-in registered under the name mybridge, or null if it registered
        // none.
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("mybridge");
    }

    /** Calls mybridge.callHandler(name, data, id) as the page does, and runs what it posts. */
    public static void call(Activity activity, String name, String data, String callBackId) {
        // idle() runs only what the call left on the main looper; anything it handed to a worker
        // thread must be waited for with await().
        bridge(activity).callHandler(name, data, callBackId);
        idle();
    }

    /** How many scripts the plug-in ran in the page that start with head. */
    public static long scripts(String head) {
        return PageShadow.scripts.stream().filter(s -> s.startsWith(head)).count();
    }

    /** A form the page posts under /ppi/plugin/ in the plug-in's session: the platform's JSON answer. */
    public static JSONObject post(String path, String form) throws Exception {
        // getInputStream() throws an IOException for an HTTP error status, so only a successful
        // answer is parsed as JSON.
        HttpURLConnection conn = (HttpURLConnection) new URL(PluginConfig.getBaseUrl() + "/ppi/plugin/" + path).openConnection();
        conn.setDoOutput(true);
        // The access token is sent as the JSESSIONID cookie, so the request runs in the plug-in's
        // own session.
        conn.setRequestProperty("Cookie", "JSESSIONID=" + PluginConfig.getAccessToken());
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("utf-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "utf-8"));
        }
    }

    /** The page's pay request with the block a pad handed it. */
    public static JSONObject pay(String orderId, String payData) throws Exception {
        // payData is URL-encoded so that an & or + inside it can't split or change the form;
        // orderId is sent raw and must already be form-safe, and SmsCode is always empty.
        return post("itf.do", "tradeId=pluginPay&OrderId=" + orderId + "&SmsCode=&PayData=" + URLEncoder.encode(payData, "utf-8"));
    }

    /** The arguments the plug-in last handed to the page's funcs[callBackId], or null. */
    public static JSONArray callback(String callBackId) throws Exception {
        String head = "javascript:funcs[" + callBackId + "](";
        // Searches newest first, so a callback id used twice gives its latest call.
        for (int i = PageShadow.scripts.size() - 1; i >= 0; i--) {
            String script = PageShadow.scripts.get(i);
            if (script.startsWith(head)) {
                // Cuts the head and the last two characters, which expects each script to end with
                // two characters after its arguments, such as ");". The argument list is then
                // wrapped in brackets and parsed as a JSON array:
                // javascript:funcs[8]("PES0015","x"); gives ["PES0015","x"], whose getString(0) is
                // PES0015.
                return new JSONArray("[" + script.substring(head.length(), script.length() - 2) + "]");
            }
        }
        return null;
    }

    /** The root view of the window on top (a pad's popup, a dialog). */
    public static View topWindow() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        // The last window view is the most recently added one; with no window at all, get()
        // throws.
        return views.get(views.size() - 1);
    }

    /** Clicks, one after the other, the views under root that show each of the texts. */
    public static void click(View root, String... texts) {
        for (String text : texts) {
            // Each text is looked up only after the previous click has been idled, so a text that
            // the previous click brings up, such as a popup's button, can be clicked next.
            View view = find(root, text);
            if (view == null) {
                // The failure lists every text under root, so a wrong label shows what was there
                // instead.
                throw new AssertionError("no " + text + " in\n" + texts(root));
            }
            view.performClick();
            idle();
        }
    }

    /** The first view of that type under root. */
    public static <T extends View> T first(View root, Class<T> type) {
        // A depth-first, pre-order search in which root itself counts; the first match in that
        // order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View root, String text) {
        // contentEquals compares the whole text, so "确定 " or "确定确定" would not match "确定".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text on the screen under root (a dialog's or a popup's too). */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        // Empty texts are skipped and each text ends in '\n' in depth-first order. A code and its
        // message therefore read as "PES0017\n错误信息…" whether they share one TextView across a line
        // break or sit in two neighbouring ones.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            sb.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The camera app's part: it writes a picture where the plug-in asked and answers RESULT_OK. */
    public static void takePicture(Activity activity) throws Exception {
        // Takes the next activity the plug-in started for a result, so it must be called after the
        // camera launch; with none pending, the .intent access throws.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is named by EXTRA_OUTPUT's last path segment and written into
        // FileUtils.getImageDir(activity).
        try (OutputStream out = new FileOutputStream(new File(FileUtils.getImageDir(activity), output.getLastPathSegment()))) {
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 40 * 30; i++) {
                // Index i walks the 40×30 grid row by row, so i = 41 lands on x = 1, y = 1. The OR
                // sets the alpha byte, so every pixel is opaque whatever the product's top byte
                // is.
                picture.setPixel(i % 40, i / 40, 0xff000000 | i * 7919 * 7919);     // a photo's detail, not a blank
            }
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the plug-in can only reach the picture through the
        // file just written.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** An SMS_RECEIVED broadcast of one GSM SMS-DELIVER in UCS-2. */
    public static Intent smsIntent(String from, String text) {
        // The address length field counts digits, not bytes, and is followed by the address type
        // 81; a 16-digit number gives 1081.
        StringBuilder pdu = new StringBuilder("0004").append(String.format("%02X81", from.length()));
        // Digits are swapped in pairs, so 1069000000000000 is written as 0196000000000000. Reading
        // charAt(i + 1) means the number must have an even count of digits.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.append(from.charAt(i + 1)).append(from.charAt(i));
        }
        // UTF-16BE matches the UCS-2 coding set by the 0008 that follows.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The body length is counted in bytes: 验证码:999999 is 10 UTF-16 units, so 20 bytes, written
        // 14.
        pdu.append("0008").append("62215161000000").append(String.format("%02X", body.length));
        for (byte b : body) {
            pdu.append(String.format("%02X", b));
        }
        // The hex text is turned into bytes two digits at a time.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        // pdus holds one PDU, and format 3gpp makes it parse as a GSM message.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{bytes}).putExtra("format", "3gpp");
    }
}
