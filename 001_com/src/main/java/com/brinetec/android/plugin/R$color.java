/*
 * Holds integer color resource IDs as compile-time constants, one per named color.
 */
package com.brinetec.android.plugin;

public final class R$color {
    /**
     * Because these are static final int literals, their values are copied into calling classes at
     * compile time, so callers see a changed ID only after they are recompiled.
     */
    public static final int brinetec_bgColor = 2130968584;
    public static final int brinetec_hintTextColor = 2130968583;
    public static final int brinetec_textColorBlack = 2130968578;
    public static final int brinetec_textColorBlue = 2130968580;
    public static final int brinetec_textColorGrayTwo = 2130968576;
    public static final int brinetec_textColorWhite = 2130968577;
    public static final int brinetec_textColorYellow = 2130968579;
    public static final int brinetec_tipsTextColor = 2130968582;
    public static final int brinetec_titleTextColor = 2130968581;
}
