/*
 * Receives the page's reply to a JsBridge.execJsMethod call.
 */
package com.brinetec.android.plugin.js;

public abstract interface JsCallBack
{
    public abstract void call(String arg);
}
