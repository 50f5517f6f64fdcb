/*
 * Fills the inherited parameter map with the init call's fields and returns itself as the
 * RequestParams to send. Because it overrides build, the tradeId set is pluginInitDispatcher, not
 * the parent's crashQueryOrder. setOrderInfo and setMerchOrderId from the parent add their fields
 * to the same map.
 */
package com.brinetec.android.plugin.request;

import android.content.Context;
import android.os.Build;

import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.pub.AppConstants;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.util.SystemUtil;

/**
 * The init request (pluginInitDispatcher): the merchant's order, the device, the keys' indexes, the current
 * configs, and the session 3DES key sealed with the communication public key.
 */
public class RequestBuilder extends SimpleRequestBuilder {
    /**
     * Each of these keys is sent under its own name with the value PluginConfig holds at build
     * time, so the server sees the client's current settings.
     */
    private static final String[] CONFIG_KEYS = {AppConstants.LBS_TIME_KEY, AppConstants.PHOTO_SIZE_KEY,
            AppConstants.SOUND_TIME_KEY, AppConstants.IS_FETCH_SMS_KEY, AppConstants.SMS_NUMBER_KEY,
            AppConstants.SMS_PATTERN_KEY, AppConstants.CLIENT_PAY_OUT_TIME_KEY,
            AppConstants.CLIENT_TRADE_OUT_TIME_KEY, AppConstants.DNS_SWITCH_TIME_KEY};
    private final Context context;

    public RequestBuilder(Context context) {
        this.context = context;
    }

    @Override
    public RequestParams build() {
        putParam("tradeId", "pluginInitDispatcher");
        putParam("TradeCode", "pluginInitDispatcher");
        putParam("MobileOS", "2");
        putParam("OsVer", Build.VERSION.RELEASE);
        putParam("Factory", Build.MANUFACTURER);
        putParam("Model", Build.MODEL);
        putParam("Imei", SystemUtil.getIMEI(context));
        putParam("Imsi", SystemUtil.getIMSI(context));
        putParam("Mac", SystemUtil.getLocalMacAddress(context));
        // Sent as the string 1 or 0 from SystemUtil.isRoot.
        putParam("IsRoot", SystemUtil.isRoot() ? "1" : "0");
        putParam("Channel", "100");
        putParam("AppVer", AppConstants.VERSION_NAME);
        putParam(AppConstants.COMM_PKEY_INDEX_KEY, PluginConfig.getKeyValue(context, AppConstants.COMM_PKEY_INDEX_KEY));
        putParam(AppConstants.PIN_PKEY_INDEX_KEY, PluginConfig.getKeyValue(context, AppConstants.PIN_PKEY_INDEX_KEY));
        for (String key : CONFIG_KEYS) {
            putParam(key, PluginConfig.getConfigValue(context, key));
        }
        // The session key bytes are sealed by RSA.encryptForConfigLines with the key stored under
        // COMM_PKEY_KEY, while that key's index goes out separately above.
        putParam("CommDesKey", RSA.encryptForConfigLines(PluginConfig.getKeyBytes(),
                PluginConfig.getKeyValue(context, AppConstants.COMM_PKEY_KEY)));
        putParam("DomainIndex", String.valueOf(PluginConfig.getDomainIndex()));
        return this;
    }
}
