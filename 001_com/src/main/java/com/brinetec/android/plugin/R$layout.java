/*
 * Names the layout resources by integer ID. The keyboard layouts come in pairs whose _land variant
 * is one above its base, e.g. brinetec_plugin_keyboard 2130903044 and
 * brinetec_plugin_keyboard_land 2130903045.
 */
package com.brinetec.android.plugin;

public final class R$layout {
    public static final int brinetec_plugin_credit_keyboard = 2130903040;
    public static final int brinetec_plugin_credit_keyboard_land = 2130903041;
    public static final int brinetec_plugin_hxkeyboard = 2130903042;
    public static final int brinetec_plugin_hxkeyboard_land = 2130903043;
    public static final int brinetec_plugin_keyboard = 2130903044;
    public static final int brinetec_plugin_keyboard_land = 2130903045;
    public static final int brinetec_plugin_record = 2130903046;
    public static final int brinetec_plugin_spinner_itme = 2130903047;
    public static final int brinetec_plugin_vedio = 2130903048;
    public static final int brinetec_plugin_wait_dialog = 2130903049;
}
