/*
 * A RequestParams whose setters add order fields to its own map, and whose build adds the tradeId
 * and returns the same object.
 */
package com.brinetec.android.plugin.request;

import com.brinetec.android.plugin.crypto.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The order query (crashQueryOrder) after the process was killed.
 */
public class SimpleRequestBuilder extends RequestParams {

    public SimpleRequestBuilder() {
        super(-1, -1);
    }

    /** upPay.Req, sent as OrderInfo. */
    public void setOrderInfo(String upPayReq) {
        // The request string's UTF-8 bytes are Base64-encoded, so any characters survive the trip
        // as OrderInfo.
        putParam("OrderInfo", Base64.encodeLines(upPayReq.getBytes(StandardCharsets.UTF_8)));
    }

    public void setMerchOrderId(String merchOrderId) {
        putParam("MerchOrderId", merchOrderId);
    }

    public RequestParams build() {
        putParam("tradeId", "crashQueryOrder");
        return this;
    }
}
