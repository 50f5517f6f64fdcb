// Tests of the stand-in for the payment platform (stubs/): orders sent the way the plug-ins send them.
package com.brinetec.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Orders through the stand-in platform, sent the way the plug-ins send them (real RSA and 3DES). */
public class PlatformServerTest {
    private PlatformServer server;
    private final HttpClient http = HttpClient.newHttpClient();
    private final byte[] desKey = new byte[24];
    private String sessionId;
    private JsonObject keys;

    @Before
    public void setUp() {
        server = PlatformServer.start(0);
        new SecureRandom().nextBytes(desKey);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void orderGoesFromInitThroughPayToAPaidQuery() throws Exception {
        String req = "{\"MerchOrderId\":\"M1001\",\"Amount\":\"12.50\",\"CardNo\":\"6222021000000011\"}";
        JsonObject update = post("itf.do", "tradeId", "pluginInitDispatcher", "OrderInfo", mime(req), "CommPKeyIndex", "1",
                "CommDesKey", mime(new byte[128])).getAsJsonObject("package");
        assertEquals("1", update.get("ReSend").getAsString());
        assertNotNull(sessionId);
        keys = update;

        JsonObject order = init(req);
        assertEquals("0000", order.get("retCode").getAsString());
        assertEquals("01", order.get("AccType").getAsString());
        assertEquals("12.50", order.get("Amount").getAsString());
        assertEquals("0011", order.get("BankAcc4").getAsString());
        assertEquals("0", order.get("SMSFlag").getAsString());
        assertEquals("60", order.get("ClientTradeOutTime").getAsString());

        JsonObject paid = pay(pinBlock("123456", order), null);
        assertEquals("00", paid.get("Status").getAsString());
        assertEquals("0000", paid.get("respCode").getAsString());

        sessionId = null;
        JsonObject query = post("itf.do", "tradeId", "crashQueryOrder", "MerchOrderId", "M1001", "OrderInfo", mime(req));
        assertEquals("3", query.get("Action").getAsString());
        JsonObject notify = JsonParser.parseString(query.get("NotifyString").getAsString()).getAsJsonObject();
        assertEquals("0000", notify.get("respCode").getAsString());
        assertEquals(order.get("OrderId").getAsString(), notify.get("OrderId").getAsString());
    }

    @Test
    public void wrongPinAsksToPayAgainUntilTheTriesRunOut() throws Exception {
        JsonObject order = newOrder("M2001", "6222021000000011");
        for (int i = 0; i < 2; i++) {
            JsonObject refused = pay(pinBlock("654321", order), null);
            assertEquals("1", refused.get("RePay").getAsString());
            assertEquals("0055", refused.get("respCode").getAsString());
        }
        JsonObject failed = pay(pinBlock("654321", order), null);
        assertEquals("0", failed.get("RePay").getAsString());
        assertEquals("0075", failed.get("respCode").getAsString());
        assertEquals("4", post("itf.do", "tradeId", "crashQueryOrder").get("Action").getAsString());
        assertEquals("0094", pay(pinBlock("123456", order), null).get("respCode").getAsString());
    }

    @Test
    public void creditCardIsCheckedByExpiryAndCvn2() throws Exception {
        JsonObject order = newOrder("M3001", "6225881000000037");
        assertEquals("02", order.get("AccType").getAsString());
        assertEquals("1", pay(pinBlock("1230" + "321", order), null).get("RePay").getAsString());
        assertEquals("1", pay(pinBlock("1231" + "123", order), null).get("RePay").getAsString());
        assertEquals("00", pay(pinBlock("1230" + "123", order), null).get("Status").getAsString());
    }

    @Test
    public void orderThatSettlesLaterIsFoundSettledByTheNextQuery() throws Exception {
        JsonObject order = newOrder("M4001", "6222021000000052");
        assertEquals("1", order.get("OrderType").getAsString());
        JsonObject pending = pay(pinBlock("123456", order), null);
        assertEquals("06", pending.get("Status").getAsString());
        assertEquals("1", pending.get("OrderType").getAsString());
        assertTrue(Integer.parseInt(pending.get("WaitTime").getAsString()) > Integer.parseInt(pending.get("QueryTime").getAsString()));

        JsonObject query = post("itf.do", "tradeId", "internetFinanceOrderQuery");
        assertEquals("1", query.get("OrderType").getAsString());
        assertEquals("1", query.get("QueryEndFlag").getAsString());
        assertEquals("00", query.get("Status").getAsString());
    }

    @Test
    public void smsCodeIsCheckedOnPay() throws Exception {
        JsonObject order = newOrder("M5001", "6222021000000029");
        assertEquals("1", order.get("SMSFlag").getAsString());
        assertEquals("0057", pay(pinBlock("123456", order), "000000").get("respCode").getAsString());

        JsonObject sent = post("smsCode.do");
        assertEquals("y", sent.get("status").getAsString());
        assertEquals("60", sent.get("countDownTime").getAsString());
        assertEquals("00", pay(pinBlock("123456", order), server.lastSmsCode()).get("Status").getAsString());
        assertEquals("SM02", post("smsCode.do").get("errCode").getAsString());
        post("itf.do", "tradeId", "exitSession");
        assertEquals("SM01", post("smsCode.do").get("errCode").getAsString());
    }

    @Test
    public void initRefusesAnUnknownCardAndAnOrderAlreadyPaid() throws Exception {
        JsonObject order = newOrder("M8001", "6222021000000011");
        JsonObject unknown = initAnswer("{\"MerchOrderId\":\"M8002\",\"CardNo\":\"6222029999999999\"}");
        assertEquals("PI02", unknown.get("errCode").getAsString());
        assertNotNull(unknown.get("info"));

        pay(pinBlock("123456", order), null);
        JsonObject again = init("{\"MerchOrderId\":\"M8001\",\"CardNo\":\"6222021000000011\"}");
        assertEquals("0002", again.get("retCode").getAsString());
        assertNotNull(again.get("retMsg"));
    }

    @Test
    public void onlyPasswordFreePayGoesWithoutABlock() throws Exception {
        newOrder("M6001", "6222021000000011");
        assertEquals("1", pay(null, null).get("RePay").getAsString());

        JsonObject order = newOrder("M6002", "6222021000000045");
        assertEquals("2", order.get("KeyPayFlag").getAsString());
        post("smsCode.do");
        assertEquals("00", pay(null, server.lastSmsCode()).get("Status").getAsString());
    }

    @Test
    public void webViewPluginGetsThePageAndUploads() throws Exception {
        newOrder("M7000", null);
        String page = send("itf.do", false, "tradeId", "pluginInitDispatcher", "AppVer", "2.2.3", "CommPKeyIndex",
                keys.get("CommPKeyIndex").getAsString(), "CommDesKey", mime(rsa("CommPKey", desKey)),
                "OrderInfo", mime("<upPay><merchantOrderId>M7001</merchantOrderId><amount>3.00</amount></upPay>"));
        assertTrue(page.contains("function onPluginStart()"));
        assertTrue(page.contains("\"MerchOrderId\":\"M7001\",\"OrderId\":\""));

        String boundary = "b0undary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"OrderId\"\r\n\r\n1\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"photo.jpg\"; filename=\"photo.jpg\"\r\n\r\n\u00ff\u00d8data\r\n--"
                + boundary + "--\r\n";
        HttpResponse<String> upload = http.send(HttpRequest.newBuilder(uri("upload.do"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes(StandardCharsets.ISO_8859_1))).build(),
                HttpResponse.BodyHandlers.ofString());
        JsonObject answer = JsonParser.parseString(upload.body()).getAsJsonObject();
        assertEquals("0", answer.get("errCode").getAsString());
        assertEquals("photo.jpg", answer.get("fileName").getAsString());
    }

    /** Key update, then the order's init; returns its package. */
    private JsonObject newOrder(String merchOrderId, String card) throws Exception {
        keys = post("itf.do", "tradeId", "pluginInitDispatcher", "CommPKeyIndex", "1").getAsJsonObject("package");
        return init("{\"MerchOrderId\":\"" + merchOrderId + "\",\"Amount\":\"1.00\",\"CardNo\":\"" + card + "\"}");
    }

    private JsonObject init(String req) throws Exception {
        return initAnswer(req).getAsJsonObject("package");
    }

    private JsonObject initAnswer(String req) throws Exception {
        return post("itf.do", "tradeId", "pluginInitDispatcher", "TradeCode", "pluginInitDispatcher", "OrderInfo", mime(req),
                "CommPKeyIndex", keys.get("CommPKeyIndex").getAsString(), "PinPKeyIndex", keys.get("PinPKeyIndex").getAsString(),
                "CommDesKey", mime(rsa("CommPKey", desKey)));
    }

    private JsonObject pay(String block, String smsCode) throws Exception {
        return post("itf.do", "tradeId", "pluginPay", "PayData", block, "SmsCode", smsCode);
    }

    /** `LL` + secret + OrderId sealed with PinPKey, base64 without line breaks, as RSA.encryptForPin makes it. */
    private String pinBlock(String secret, JsonObject order) throws Exception {
        String text = String.format("%02d", secret.length()) + secret + order.get("OrderId").getAsString();
        return Base64.getEncoder().encodeToString(rsa("PinPKey", text.getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] rsa(String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get(key).getAsString()))));
        return cipher.doFinal(data);
    }

    private static String mime(String text) {
        return mime(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64 in 76-char lines, as the plug-ins' Base64.encodeLines sends it. */
    private static String mime(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data) + "\n";
    }

    private JsonObject post(String path, String... fields) throws Exception {
        return JsonParser.parseString(send(path, true, fields)).getAsJsonObject();
    }

    /** A form POST in the session, with the location cookie (hex of 3DES with the session key) as 002 sends it. */
    private String send(String path, boolean location, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        if (sessionId != null) {
            Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"));
            String where = HexFormat.of().withUpperCase().formatHex(des.doFinal("31.23,121.47".getBytes(StandardCharsets.UTF_8)));
            request.header("Cookie", (location ? "PPI_location=" + where + ";" : "") + "JSESSIONID=" + sessionId);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        response.headers().firstValue("Set-Cookie").ifPresent(c -> sessionId = c.substring("JSESSIONID=".length(), c.indexOf(';')));
        return response.body();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.port() + "/ppi/plugin/" + path);
    }
}
