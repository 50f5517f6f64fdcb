/*
 * Sends the init, order query, exit and upload requests through HttpTask to a local HttpServer,
 * then checks the form fields each one posted and the reply that came back. The server keeps the
 * last request body, answers 200 with JSON naming the request path, and sets a JSESSIONID cookie
 * that init must store as the session id. @Before brings PluginUtil up in a fixed order against
 * the server's port, so every request's URL points at it.
 */
package com.brinetec.android.plugin.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brinetec.android.plugin.crypto.Base64;
import com.brinetec.android.plugin.http.biz.ExitSession;
import com.brinetec.android.plugin.http.biz.OrderQuery;
import com.brinetec.android.plugin.http.biz.PluginInit;
import com.brinetec.android.plugin.http.biz.UploadFile;
import com.brinetec.android.plugin.http.comm.HttpTask;
import com.brinetec.android.plugin.http.itf.IHttpCallBack;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;
import com.brinetec.android.plugin.pub.PluginUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/** The requests go through the runner to a small server on this machine that records what it got. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String body;
	private Object reply;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below for PluginUtil.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// body is overwritten by each request, so form() always parses the latest one.
			body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = ("{\"path\":\"" + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		String port = String.valueOf(server.getAddress().getPort());
		PluginUtil.initEnv(ctx, "02", "127.0.0.1", port);
		PluginUtil.initAppPath(ctx);
		PluginUtil.initAppConfig(ctx);
		PluginUtil.initDomainIndex(ctx);
		PluginUtil.initAppKey(ctx);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Object run(IHttpEntity request) throws Exception {
		reply = null;
		HttpTask task = new HttpTask();
		task.setRequest(request);
		task.setCallBack(new IHttpCallBack() {
			public void success(String data) {
				reply = data;
			}

			public void fail(Exception e) {
				reply = e;
			}
		});
		task.execute();
		// The worker thread posts to the main looper, which Robolectric runs only when idled, so
		// this polls every 20 ms for up to 500 rounds, about 10 s, and gives null on timeout.
		for (int i = 0; i < 500 && reply == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reply;
	}

	private Map<String, String> form() throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			// Keys are not URL-decoded, and a pair without "=" maps to null.
			fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
		}
		return fields;
	}

	@Test
	public void initQueryExitAndUploadReachTheServerAndTheReplyComesBack() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// The public half of a fresh key pair becomes CommPKey, so the private half can later
		// decrypt the CommDesKey that init sends.
		PluginUtil.updateAppKey(new JSONObject().put("CommPKey", Base64.encodeLines(keys.getPublic().getEncoded())), ctx);

		PluginInit init = new PluginInit();
		init.setContext(ctx);
		init.setUpPayReq("<order id=\"1\"/>");
		init.setMerchOrderId("M1");
		// The test copies the fields into the Http itself before run sends it.
		init.getHttp().setHttpParams(init.getHttpParams(false));
		assertEquals("{\"path\":\"/ppi/plugin/itf.do\"}", run(init));
		Map<String, String> fields = form();
		assertEquals("pluginInitDispatcher", fields.get("tradeId"));
		assertEquals("M1", fields.get("MerchOrderId"));
		// OrderInfo carries the order text base64-encoded, and SoundTime comes from the
		// initialised config without the test setting it.
		assertEquals("<order id=\"1\"/>", new String(Base64.decodeLines(fields.get("OrderInfo")), StandardCharsets.UTF_8));
		assertEquals("10", fields.get("SoundTime"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		// Decrypting with the private key gives back PluginData's key, which shows that init sends
		// it RSA-encrypted with PKCS#1 padding.
		assertArrayEquals(PluginData.getCommDesKey(), rsa.doFinal(Base64.decodeLines(fields.get("CommDesKey"))));
		// The server's JSESSIONID cookie reached PluginData as the session id.
		assertEquals("s1", PluginData.getSessionId());

		OrderQuery query = new OrderQuery();
		query.setUpPayReq("<order id=\"1\"/>");
		query.setMerchOrderId("M1");
		query.getHttp().setHttpParams(query.getHttpParams());
		assertEquals("{\"path\":\"/ppi/plugin/itf.do\"}", run(query));
		assertEquals("crashQueryOrder", form().get("tradeId"));
		assertEquals("M1", form().get("MerchOrderId"));

		assertEquals("{\"path\":\"/ppi/plugin/itf.do\"}", run(new ExitSession()));
		// ExitSession needs no setup, and its body is tradeId alone.
		assertEquals("tradeId=exitSession", body);

		File photo = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write("JPEGDATA".getBytes(StandardCharsets.UTF_8));
		}
		// getDomainUrl plus "/upload" arrives as the path /upload, so the domain URL carries no
		// path, while the other requests go to /ppi/plugin/itf.do.
		UploadFile upload = new UploadFile(PluginUtil.getDomainUrl() + "/upload");
		upload.addParams("fileType", "photo");
		upload.addFile("file", photo);
		assertEquals("{\"path\":\"/upload\"}", run(upload));
		// The body is multipart and is checked by substrings: the text field's part name and
		// value, then the file's name and bytes.
		assertTrue(body.contains("name=\"fileType\"") && body.contains("photo"));
		assertTrue(body.contains("filename=\"" + photo.getName() + "\"") && body.contains("JPEGDATA"));
	}
}
