/*
 * Defines the plugin's error codes, each pairing a fixed code string with the name of an Android
 * string resource. The displayed text is not stored in the enum. getMessage and getDetailText look
 * the resource up by name through ResourceUtils, using the context held by AppContext, so the text
 * is resolved only when it is asked for.
 */
package com.brinetec.android.plugin.pub;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.util.ResourceUtils;

/**
 * 错误码枚举定义
 */
public enum ErrorCode {
    /**
     * Each code string equals its constant name, and the constants run from PES0001 to PES0028
     * without gaps. A new entry needs a string resource under exactly the given name.
     */
    PES0001("PES0001", "brinetec_error_init1"),
    PES0002("PES0002", "brinetec_error_init2"),
    PES0003("PES0003", "brinetec_error_init3"),
    PES0004("PES0004", "brinetec_error_init4"),
    PES0005("PES0005", "brinetec_error_init5"),
    PES0006("PES0006", "brinetec_error_init6"),
    PES0007("PES0007", "brinetec_error_init7"),
    PES0008("PES0008", "brinetec_error_init8"),
    PES0009("PES0009", "brinetec_error_init9"),
    PES0010("PES0010", "brinetec_error_orderquery1"),
    PES0011("PES0011", "brinetec_error_orderquery2"),
    PES0012("PES0012", "brinetec_error_upfile1"),
    PES0013("PES0013", "brinetec_error_upfile2"),
    PES0014("PES0014", "brinetec_error_upfile3"),
    PES0015("PES0015", "brinetec_error_upfile4"),
    PES0016("PES0016", "brinetec_error_upfile5"),
    PES0017("PES0017", "brinetec_error_params1"),
    PES0018("PES0018", "brinetec_error_params2"),
    PES0019("PES0019", "brinetec_error_params3"),
    PES0020("PES0020", "brinetec_error_params4"),
    PES0021("PES0021", "brinetec_error_params5"),
    PES0022("PES0022", "brinetec_error_params6"),
    PES0023("PES0023", "brinetec_error_secure1"),
    PES0024("PES0024", "brinetec_error_secure2"),
    PES0025("PES0025", "brinetec_error_secure3"),
    PES0026("PES0026", "brinetec_error_secure4"),
    PES0027("PES0027", "brinetec_error_jsbrige"),
    PES0028("PES0028", "brinetec_error_view");

    /**
     * Only the constructor sets these; nothing in the enum changes them afterwards.
     */
    private String code;
    private String messageKey;

    private ErrorCode(String code, String messageKey) {
        this.code = code;
        this.messageKey = messageKey;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the messageKey
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * 获取错误信息提示
     */
    public String getMessage() {
        // AppContext must already hold a context. The text comes from that context's current
        // resources.
        return ResourceUtils.getString(AppContext.getContext(), messageKey);
    }

    /**
     * 获取详细错误提示
     */
    public String getDetailText() {
        // For PES0003 this gives the brinetec_tip_errcode text, "PES0003", a newline, the
        // brinetec_tip_errmsg text, then the brinetec_error_init3 text.
        return ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_errcode") + this.code + "\n" + ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_errmsg") + ResourceUtils.getString(AppContext.getContext(), this.messageKey);
    }

    /**
     * 获取枚举定义数量
     */
    public int countValues() {
        // Any constant gives the same result, 28, because values() returns the whole enum. Each
        // call builds a fresh array.
        return ErrorCode.values().length;
    }
}
