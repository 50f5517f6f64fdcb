// A stand-in for the payment platform (the real server can't be had): a plain-HTTP server on 127.0.0.1 that the
// plug-ins reach with Environment "02" and dev_ip/dev_port. Start: PlatformServer.start(port), or main(port).
package com.brinetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under /ppi/plugin/: itf.do and pwdItf.do (form POST, by `tradeId`), smsCode.do (the SMS code request) and
 * upload.do (any multipart POST is an upload). The session is the JSESSIONID cookie that init sets.
 */
public final class PlatformServer {
    private final Platform platform = new Platform();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/ppi/plugin/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the platform on 127.0.0.1 at `port` (0: a free port). */
    public static PlatformServer start(int port) {
        try {
            return new PlatformServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in platform can't listen on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code the platform "sent" (also logged), or null. */
    public String lastSmsCode() {
        return platform.lastSmsCode();
    }

    public static void main(String[] args) {
        PlatformServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in payment platform listening on http://127.0.0.1:" + server.port()
                + "/ppi/plugin/itf.do (Environment \"02\", dev_ip 127.0.0.1, dev_port " + server.port() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Platform.Reply reply = answer(exchange);
            if (reply != null && reply.lost) {
                Platform.log("pay: the reply is lost");
                return;
            }
            byte[] body = reply == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            if (reply != null) {
                exchange.getResponseHeaders().set("Content-Type", (reply.html ? "text/html" : "application/json") + ";charset=utf-8");
                if (reply.session != null) {
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + reply.session.id + "; Path=/");
                }
            }
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            Platform.log("error: " + e);
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Platform.Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> cookies = cookies(exchange.getRequestHeaders().get("Cookie"));
        Platform.Session session = platform.session(cookies.get("JSESSIONID"));
        platform.location(session, cookies.get("PPI_location"));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            multipart(body, contentType, fields, files);
            return platform.upload(fields, files, session);
        }
        Map<String, String> params = new LinkedHashMap<>();
        form(exchange.getRequestURI().getRawQuery(), params);
        form(new String(body, StandardCharsets.UTF_8), params);
        Platform.log(exchange.getRequestMethod() + " " + path + " " + params.keySet());
        if (path.endsWith("/smsCode.do")) {
            return platform.smsCode(session);
        }
        if (!path.endsWith("/itf.do") && !path.endsWith("/pwdItf.do")) {
            return null;
        }
        String tradeId = params.get("tradeId");
        if (tradeId == null) {
            return platform.error("TR01", "缺少交易类型tradeId！");
        }
        switch (tradeId) {
            case "pluginInitDispatcher":
                return platform.init(params, session);
            case "pluginPay":
                Platform.Reply paid = platform.pay(params, session);
                paid.lost = session != null && session.order != null && session.order.account.lostReply;
                return paid;
            case "crashQueryOrder":
            case "internetFinanceOrderQuery":
                return platform.query(params, session, "XMLHttpRequest".equals(exchange.getRequestHeaders().getFirst("X-Requested-With")));
            case "smsCode":
                return platform.smsCode(session);
            case "exitSession":
                return platform.exit(session);
            default:
                return platform.error("TR02", "不支持的交易类型：" + tradeId);
        }
    }

    /** Every `name=value` of the Cookie headers; the first of a name wins. */
    private static Map<String, String> cookies(List<String> headers) {
        Map<String, String> cookies = new LinkedHashMap<>();
        if (headers != null) {
            for (String header : headers) {
                for (String item : header.split(";")) {
                    int eq = item.indexOf('=');
                    if (eq > 0) {
                        cookies.putIfAbsent(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                    }
                }
            }
        }
        return cookies;
    }

    /** A url-encoded form; a bare name (a null value on the plug-in's side) is left out. */
    private static void form(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** The text fields and files of a multipart/form-data body. */
    private static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) {
            return;
        }
        // ISO-8859-1 keeps one char per byte, so file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (file.find()) {
                files.put(file.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
