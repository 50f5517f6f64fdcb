// The test of the stand-in for the payment platform (stubs/): one order sent the way the plug-ins send it.
package com.brinetec.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

    private JsonObject init(String req) throws Exception {
        return post("itf.do", "tradeId", "pluginInitDispatcher", "TradeCode", "pluginInitDispatcher", "OrderInfo", mime(req),
                "CommPKeyIndex", keys.get("CommPKeyIndex").getAsString(), "PinPKeyIndex", keys.get("PinPKeyIndex").getAsString(),
                "CommDesKey", mime(rsa("CommPKey", desKey))).getAsJsonObject("package");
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
        return JsonParser.parseString(send(path, fields)).getAsJsonObject();
    }

    /** A form POST in the session, with the location cookie (hex of 3DES with the session key) as 002 sends it. */
    private String send(String path, String... fields) throws Exception {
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
            request.header("Cookie", "PPI_location=" + where + ";" + "JSESSIONID=" + sessionId);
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
