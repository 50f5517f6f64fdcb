/*
 * Gives integer IDs for the dialog, keyboard-button, spinner and text styles, stored as
 * compile-time constants.
 */
package com.brinetec.android.plugin;

public final class R$style {
    public static final int brinetec_datepPickDialog = 2131165184;
    public static final int brinetec_fullHeightDialog = 2131165187;
    public static final int brinetec_keyboardButton = 2131165186;
    public static final int brinetec_keyboardDigitButton_hx = 2131165185;
    public static final int brinetec_pluginNormalText = 2131165189;
    public static final int brinetec_pluginSpinnerButton = 2131165188;
}
