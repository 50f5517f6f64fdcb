package com.brinetec.android.plugin;

/**
 * What a plug-in's presenter offers its screen (loading.Loading.PayPresenter).
 */
public interface BasePresenter {
}
