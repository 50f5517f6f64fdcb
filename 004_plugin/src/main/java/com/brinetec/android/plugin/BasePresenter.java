package com.brinetec.android.plugin;

/**
 * The presenter side of an MVP contract: what a screen hands its user's actions to.
 */
public interface BasePresenter {
}
