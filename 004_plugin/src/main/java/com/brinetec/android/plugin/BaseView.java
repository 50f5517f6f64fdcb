package com.brinetec.android.plugin;

/**
 * The view side of an MVP contract: the screen a presenter drives.
 */
public interface BaseView {
}
