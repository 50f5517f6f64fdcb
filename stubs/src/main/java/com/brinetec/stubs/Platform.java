// A stand-in for the payment platform (the real server can't be had): its orders, sessions and trade rules
// (init with key update, pay, order query, SMS code, exit, upload), answered with the fields the plug-ins read.
package com.brinetec.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class Platform {
    /** Client versions that are the WebView plug-in, which gets its payment page instead of the order `package`. */
    private static final List<String> WEB_VERSIONS = List.of("2.2.3");

    enum State { NEW, PENDING, PAID, FAILED }

    static final class Order {
        String merchOrderId, orderId, amount, smsCode, respCode = "", respDesc = "";
        Accounts.Account account;
        State state = State.NEW;
        int wrongTries, queries;
        boolean web;
    }

    static final class Session {
        final String id;
        byte[] desKey;
        Order order;
        String location;

        Session(String id) {
            this.id = id;
        }
    }

    /** What the server sends back: a JSON or HTML body, and the session whose JSESSIONID it sets. */
    static final class Reply {
        final String body;
        final boolean html;
        /** The pay reply of a `lostReply` account: the connection closes without it. */
        boolean lost;
        Session session;

        Reply(String body, boolean html) {
            this.body = body;
            this.html = html;
        }
    }

    final Accounts accounts = new Accounts();
    final Keys keys = new Keys();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger serial = new AtomicInteger();
    private volatile String lastSmsCode;

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    String lastSmsCode() {
        return lastSmsCode;
    }

    /** pluginInitDispatcher: the key update for a client without this platform's keys, else the order. */
    synchronized Reply init(Map<String, String> params, Session session) {
        if (session == null) {
            session = new Session(Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
            sessions.put(session.id, session);
        }
        Reply reply = initReply(params, session);
        reply.session = session;
        return reply;
    }

    private Reply initReply(Map<String, String> params, Session session) {
        byte[] desKey = keys.index.equals(params.get("CommPKeyIndex")) ? keys.commDesKey(params.get("CommDesKey")) : null;
        if (desKey == null) {
            JsonObject pkg = config();
            pkg.addProperty("CommPKeyIndex", keys.index);
            pkg.addProperty("CommPKey", keys.commPublicKey());
            pkg.addProperty("PinPKeyIndex", keys.index);
            pkg.addProperty("PinPKey", keys.pinPublicKey());
            pkg.addProperty("ReSend", "1");
            log("init: key update " + keys.index + " to session " + session.id);
            return json(wrap(pkg));
        }
        session.desKey = desKey;
        Accounts.MerchantOrder merchant = accounts.parse(decode(params.get("OrderInfo")), params.get("MerchOrderId"));
        if (merchant.orderId == null || merchant.orderId.isEmpty()) {
            return error("PI01", "无法获取商户订单号！");
        }
        Accounts.Account account = accounts.find(merchant.card);
        if (account == null) {
            return error("PI02", "卡号不存在：" + merchant.card);
        }
        Order order = orders.get(merchant.orderId);
        if (order == null) {
            order = new Order();
            order.merchOrderId = merchant.orderId;
            order.orderId = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format("%04d", serial.incrementAndGet() % 10000);
            order.amount = merchant.amount;
            order.account = account;
            orders.put(order.merchOrderId, order);
        }
        session.order = order;
        order.web = WEB_VERSIONS.contains(String.valueOf(params.get("AppVer")));
        log("init: order " + order.merchOrderId + " -> " + order.orderId + ", card " + account.card + ", " + order.state);
        if (order.web) {
            return page(order);
        }
        JsonObject pkg = config();
        if (order.state != State.NEW) {
            pkg.addProperty("retCode", order.state == State.FAILED ? "0003" : "0002");
            pkg.addProperty("retMsg", order.state == State.FAILED ? "订单支付失败，请重新下单！" : "订单已处理，请勿重复支付！");
            return json(wrap(pkg));
        }
        Accounts.Account a = order.account;
        pkg.addProperty("retCode", "0000");
        pkg.addProperty("retMsg", "");
        pkg.addProperty("OrderId", order.orderId);
        pkg.addProperty("AccType", a.type);
        pkg.addProperty("Amount", order.amount);
        pkg.addProperty("BankName", a.bank);
        pkg.addProperty("BankAcc4", a.card.substring(a.card.length() - 4));
        pkg.addProperty("BankId", "");
        pkg.addProperty("IconUrl", "");
        pkg.addProperty("IconExt", "");
        pkg.addProperty("SMSFlag", a.sms ? "1" : "0");
        pkg.addProperty("Mobile", a.mobile);
        pkg.addProperty("MobileNo4", a.mobile.substring(Math.max(0, a.mobile.length() - 4)));
        pkg.addProperty("SMSSendFlag", a.sms ? "0" : "1");
        pkg.addProperty("CountDownTime", accounts.data.get("countDownTime").getAsString());
        pkg.addProperty("KeyPayFlag", a.quickPay ? "2" : "1");
        pkg.addProperty("OrderType", a.settlesLater ? "1" : "0");
        pkg.addProperty("TipMessage", a.settlesLater ? "本笔交易需要银行处理，请稍候查询结果" : " ");
        pkg.addProperty("BtnTitle", "支付");
        pkg.addProperty("ClientVersion", "2.0.0");
        pkg.addProperty("SystemTimeStamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return json(wrap(pkg));
    }

    /** The pay request: SMS code, then the PIN or card block (or none for password-free pay) against the account. */
    synchronized Reply pay(Map<String, String> params, Session session) {
        Order order = session != null ? session.order : null;
        if (order == null) {
            order = orderById(params.get("OrderId"));
        }
        JsonObject result = new JsonObject();
        if (order == null) {
            result.addProperty("Status", "02");
            result.addProperty("RePay", "0");
            result.addProperty("respCode", "0096");
            result.addProperty("respDesc", "会话已失效，请重新发起支付！");
            return json(result);
        }
        if (order.state != State.NEW) {
            return json(payResult(order, "02", "0", "0094", "订单已处理，请勿重复支付！"));
        }
        Accounts.Account account = order.account;
        if (account.sms && (order.smsCode == null || !order.smsCode.equals(params.get("SmsCode")))) {
            return json(payResult(order, "01", "1", "0057", "短信验证码错误，请重新输入！"));
        }
        String block = params.get("PayData");
        if (block == null || block.isEmpty()) {
            if (!account.quickPay) {
                return json(payResult(order, "01", "1", "0055", "请输入" + (account.isDebit() ? "银行卡密码" : "有效期和CVN2") + "！"));
            }
        } else {
            String text = keys.pinBlock(block);
            String secret = secretOf(text, order.orderId);
            if (secret == null) {
                return json(payResult(order, "01", "1", "0030", "支付数据格式错误，请重新支付！"));
            }
            if (!secret.equals(account.secret())) {
                order.wrongTries++;
                int left = accounts.data.get("maxPinTries").getAsInt() - order.wrongTries;
                String what = account.isDebit() ? "密码" : "有效期或CVN2";
                if (left <= 0) {
                    order.state = State.FAILED;
                    log("pay: order " + order.merchOrderId + " refused, " + what + " wrong too often");
                    return json(payResult(order, "02", "0", "0075", what + "错误次数超限，交易失败！"));
                }
                return json(payResult(order, "01", "1", "0055", what + "错误，还可以输入" + left + "次！"));
            }
        }
        if (account.settlesLater || account.lostReply) {
            order.state = State.PENDING;
            log("pay: order " + order.merchOrderId + " accepted, settles later");
            JsonObject pending = payResult(order, "06", "0", "0000", "交易处理中，请稍候！");
            JsonObject times = accounts.data.getAsJsonObject("settleLater");
            pending.addProperty("WaitTime", times.get("WaitTime").getAsString());
            pending.addProperty("QueryTime", times.get("QueryTime").getAsString());
            return json(pending);
        }
        order.state = State.PAID;
        log("pay: order " + order.merchOrderId + " paid");
        return json(payResult(order, "00", "0", "0000", "支付成功！"));
    }

    /** crashQueryOrder / internetFinanceOrderQuery: the order's state; an order that settles later settles now. */
    synchronized Reply query(Map<String, String> params, Session session, boolean fromPage) {
        Order order = session != null ? session.order : null;
        if (order == null) {
            order = orders.get(params.get("MerchOrderId"));
        }
        if (order == null) {
            order = orders.get(accounts.parse(decode(params.get("OrderInfo")), null).orderId);
        }
        if (order == null) {
            JsonObject none = new JsonObject();
            none.addProperty("OrderType", "0");
            none.addProperty("QueryEndFlag", "1");
            none.addProperty("Action", "4");
            none.addProperty("respCode", "0025");
            none.addProperty("respDesc", "订单不存在！");
            none.addProperty("NotifyString", new Gson().toJson(none));
            return json(none);
        }
        if (order.state == State.PENDING && (order.account.settlesLater || order.queries++ > 0)) {
            order.state = State.PAID;
            order.respCode = "0000";
            order.respDesc = "支付成功！";
            log("query: order " + order.merchOrderId + " settled");
        }
        if (order.web && !fromPage) {
            return page(order);
        }
        JsonObject answer = notifyResult(order);
        answer.addProperty("OrderType", order.account.settlesLater ? "1" : "0");
        answer.addProperty("QueryEndFlag", "1");
        answer.addProperty("NotifyString", new Gson().toJson(notifyResult(order)));
        if (order.state == State.PAID) {
            answer.addProperty("Action", "3");
        } else if (order.state == State.FAILED) {
            answer.addProperty("Action", "4");
        } else if (order.state == State.PENDING) {
            answer.addProperty("Action", "2");
        } else {
            answer.addProperty("Action", "1");
            answer.addProperty("ActionTip", "订单尚未支付，是否重新支付？");
        }
        return json(answer);
    }

    /** The SMS code request: a new code for the session's order, "sent" to its mobile (logged). */
    synchronized Reply smsCode(Session session) {
        JsonObject answer = new JsonObject();
        Order order = session != null ? session.order : null;
        if (order == null || order.state != State.NEW) {
            answer.addProperty("status", "n");
            answer.addProperty("errCode", order == null ? "SM01" : "SM02");
            answer.addProperty("info", order == null ? "会话已失效，请重新发起支付" : "订单已处理");
            return json(answer);
        }
        order.smsCode = String.format("%06d", random.nextInt(1000000));
        lastSmsCode = order.smsCode;
        log("SMS to " + order.account.mobile + ": 验证码:" + order.smsCode + " (order " + order.merchOrderId + ")");
        answer.addProperty("status", "y");
        answer.addProperty("countDownTime", accounts.data.get("countDownTime").getAsString());
        return json(answer);
    }

    /** exitSession: the session ends; the order keeps its state. */
    synchronized Reply exit(Session session) {
        if (session != null) {
            sessions.remove(session.id);
            log("exit: session " + session.id + " closed");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("respCode", "0000");
        answer.addProperty("respDesc", "会话已关闭");
        return json(answer);
    }

    /** An upload: its text fields and files are taken in (logged), the first file's name answered. */
    Reply upload(Map<String, String> fields, Map<String, byte[]> files, Session session) {
        JsonObject answer = new JsonObject();
        if (files.isEmpty()) {
            answer.addProperty("errCode", "UP01");
            answer.addProperty("errMsg", "没有收到文件");
            answer.addProperty("fileName", "");
            return json(answer);
        }
        String name = files.keySet().iterator().next();
        log("upload: " + files.size() + " file(s), " + name + " " + files.get(name).length + " bytes, fields "
                + fields.keySet() + (session != null && session.order != null ? ", order " + session.order.merchOrderId : ""));
        answer.addProperty("errCode", "0");
        answer.addProperty("errMsg", "上传成功");
        answer.addProperty("fileName", name);
        return json(answer);
    }

    /** The location a plug-in sends in the PPI_location cookie, hex of 3DES with the session key. */
    synchronized void location(Session session, String cookie) {
        if (session != null && session.desKey != null && cookie != null) {
            String location = Keys.tripleDes(session.desKey, cookie);
            if (location != null) {
                session.location = location;
                log("location of session " + session.id + ": " + location);
            }
        }
    }

    Reply error(String errCode, String info) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errCode", errCode);
        answer.addProperty("info", info);
        return json(answer);
    }

    /** The secret of a block `LL` + secret + OrderId; null if the block isn't one for this order. */
    private static String secretOf(String text, String orderId) {
        if (text == null || text.length() < 2 || !text.substring(0, 2).chars().allMatch(Character::isDigit)) {
            return null;
        }
        int length = Integer.parseInt(text.substring(0, 2));
        if (text.length() != 2 + length + orderId.length() || !text.endsWith(orderId)) {
            return null;
        }
        return text.substring(2, 2 + length);
    }

    private Order orderById(String orderId) {
        for (Order order : orders.values()) {
            if (order.orderId.equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private JsonObject payResult(Order order, String status, String rePay, String respCode, String respDesc) {
        order.respCode = respCode;
        order.respDesc = respDesc;
        JsonObject result = notifyResult(order);
        result.addProperty("Status", status);
        result.addProperty("RePay", rePay);
        result.addProperty("OrderType", order.account.settlesLater ? "1" : "0");
        result.addProperty("ClientVersion", "2.0.0");
        return result;
    }

    /** The result that goes to the merchant's app. */
    private static JsonObject notifyResult(Order order) {
        JsonObject result = new JsonObject();
        result.addProperty("Status", order.state == State.PAID ? "00" : order.state == State.PENDING ? "06" : "02");
        result.addProperty("respCode", order.respCode);
        result.addProperty("respDesc", order.respDesc);
        result.addProperty("MerchOrderId", order.merchOrderId);
        result.addProperty("OrderId", order.orderId);
        result.addProperty("Amount", order.amount);
        return result;
    }

    private JsonObject config() {
        return accounts.data.getAsJsonObject("config").deepCopy();
    }

    private static JsonObject wrap(JsonObject pkg) {
        JsonObject answer = new JsonObject();
        answer.add("package", pkg);
        return answer;
    }

    private static Reply json(JsonObject body) {
        return new Reply(body.toString(), false);
    }

    /** The WebView plug-in's payment page, with the order written into it. */
    private static Reply page(Order order) {
        JsonObject o = notifyResult(order);
        o.addProperty("AccType", order.account.type);
        o.addProperty("BankName", order.account.bank);
        o.addProperty("BankAcc4", order.account.card.substring(order.account.card.length() - 4));
        o.addProperty("SMSFlag", order.account.sms ? "1" : "0");
        o.addProperty("MobileNo4", order.account.mobile.substring(Math.max(0, order.account.mobile.length() - 4)));
        o.addProperty("KeyPayFlag", order.account.quickPay ? "2" : "1");
        o.addProperty("State", order.state.name());
        try (InputStream in = Platform.class.getResourceAsStream("/page.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new Reply(html.replace("/*ORDER*/null", o.toString()), true);
        } catch (IOException e) {
            throw new IllegalStateException("page.html can't be read", e);
        }
    }

    /** upPay.Req out of `OrderInfo` (base64, maybe with line breaks). */
    private static String decode(String orderInfo) {
        if (orderInfo == null) {
            return null;
        }
        try {
            return new String(Keys.base64(orderInfo), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void log(String line) {
        System.out.println("[stubs] " + line);
    }
}
