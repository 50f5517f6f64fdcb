// A stand-in for the payment platform (the real server can't be had): its test accounts and how a merchant order
// (upPay.Req) maps to one of them, both read from accounts.json.
package com.brinetec.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Accounts {

    /** One test card and what its holder set up. */
    static final class Account {
        String card, type, bank, pin, cvn2, expiry, mobile;
        boolean sms, quickPay, settlesLater, lostReply;

        boolean isDebit() {
            return "01".equals(type);
        }

        /** The secret that a pay block holds: the PIN of a debit card, MMYY + CVN2 of a credit card. */
        String secret() {
            return isDebit() ? pin : expiry + cvn2;
        }
    }

    /** The fields of upPay.Req that the platform reads. */
    static final class MerchantOrder {
        String orderId, amount, card;
    }

    final JsonObject data;
    private final Map<String, Account> byCard = new LinkedHashMap<>();

    Accounts() {
        try (Reader in = new InputStreamReader(Accounts.class.getResourceAsStream("/accounts.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("accounts.json can't be read", e);
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = new Account();
            account.card = a.get("card").getAsString();
            account.type = a.get("type").getAsString();
            account.bank = a.get("bank").getAsString();
            account.pin = a.get("pin").getAsString();
            account.cvn2 = a.get("cvn2").getAsString();
            account.expiry = a.get("expiry").getAsString();
            account.mobile = a.get("mobile").getAsString();
            account.sms = a.get("sms").getAsBoolean();
            account.quickPay = a.get("quickPay").getAsBoolean();
            account.settlesLater = a.get("settlesLater").getAsBoolean();
            account.lostReply = a.has("lostReply") && a.get("lostReply").getAsBoolean();
            byCard.put(account.card, account);
        }
    }

    /** The account of a card number, or of the default card when none is given; null for an unknown card. */
    Account find(String card) {
        return byCard.get(card == null || card.isEmpty() ? data.get("defaultCard").getAsString() : card);
    }

    /**
     * Reads upPay.Req, JSON (`{"MerchOrderId":…}`) or XML (a child `<merchantOrderId>`), with the field names that
     * accounts.json gives. `merchOrderId` (the request's own MerchOrderId field) is used when the text has none.
     */
    MerchantOrder parse(String upPayReq, String merchOrderId) {
        MerchantOrder order = new MerchantOrder();
        String text = upPayReq == null ? "" : upPayReq.trim();
        if (text.startsWith("{")) {
            JsonObject names = data.getAsJsonObject("upPayReq").getAsJsonObject("json");
            try {
                JsonObject req = JsonParser.parseString(text).getAsJsonObject();
                order.orderId = field(req, names.get("orderId").getAsString());
                order.amount = field(req, names.get("amount").getAsString());
                order.card = field(req, names.get("card").getAsString());
            } catch (RuntimeException e) {
                // not JSON after all: no field is read
            }
        } else if (text.startsWith("<")) {
            JsonObject names = data.getAsJsonObject("upPayReq").getAsJsonObject("xml");
            order.orderId = element(text, names.get("orderId").getAsString());
            order.amount = element(text, names.get("amount").getAsString());
            order.card = element(text, names.get("card").getAsString());
        }
        if (order.orderId == null || order.orderId.isEmpty()) {
            order.orderId = merchOrderId;
        }
        if (order.amount == null || order.amount.isEmpty()) {
            order.amount = data.get("defaultAmount").getAsString();
        }
        return order;
    }

    private static String field(JsonObject req, String name) {
        JsonElement value = req.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }
}
