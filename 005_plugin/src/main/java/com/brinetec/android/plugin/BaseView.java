package com.brinetec.android.plugin;

/**
 * What a plug-in's screen offers its presenter (loading.Loading.PayView).
 */
public interface BaseView {
}
