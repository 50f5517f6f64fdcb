/*
 * Keeps at most one waiting dialog in the static field current, shown with a message and sized to
 * the display. The static show, updateMessage and dismissProgress manage that instance, so callers
 * never hold it. isProgressShowing also drops the reference to a dialog that is no longer showing,
 * so the next show builds a fresh one.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ResourceUtils;

public class ProgressDialog extends Dialog {
	private TextView messageView;
	private ImageView iconView;
	private int layoutHeight;
	private static ProgressDialog current = null;
	
	public static void show(Context ctx, String msg, boolean cancelFlag) {
		// While a dialog is showing, a second show returns at once and its message and cancel flag
		// are ignored. updateMessage changes the text instead.
		if(isProgressShowing()) return;
		// isProgressShowing just set current to null when it returned false, so every call that
		// gets here builds a new dialog.
		if(current == null) 
			current = new ProgressDialog(ctx, ResourceUtils.getStyleId(ctx, "brinetec_fullHeightDialog"));
		
		current.setMessageText(msg);
		current.setCancelable(cancelFlag);
		current.show();
		// Sized after show() to 70% of the display width and 27% of its height, e.g. 756 by 518 on
		// 1080 by 1920. ctx must be an Activity for this cast.
		Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = current.getWindow().getAttributes();
		params.width = (int)(display.getWidth() * 0.7);
		params.height = (int)(display.getHeight() * 0.27);
		current.getWindow().setAttributes(params);
		Log.d("brinetec", "ProgressDialog -show " + msg + " -cancelFlag=" + cancelFlag);
	}
	
	public static void dismissProgress() {
		if(current != null && current.isShowing()){
			current.dismiss();
		}
		// Cleared even when nothing was showing, so the next show starts from a new dialog.
		current = null;
		Log.d("brinetec", "ProgressDialog -close");
	}
	
	public static void updateMessage(String msg) {
		if(current != null && current.isShowing()) {
			current.setMessageText(msg);
		}
	}
	
	public static boolean isProgressShowing() {
		if(current != null && current.isShowing()){
			return true;
		}
		// Clearing here drops a dialog that was dismissed some other way.
		current = null;
		return false;
	}
	
	public ProgressDialog(Context ctx, int themeResId) {
		super(ctx, themeResId);
		View rootView = ResourceUtils.inflateLayout(ctx, "brinetec_plugin_wait_dialog");
		int layoutId = ResourceUtils.getId(ctx, "brinetec_waitHttpResDialog");
		LinearLayout layout = (LinearLayout)rootView.findViewById(layoutId);
		int messageViewId = ResourceUtils.getId(ctx, "brinetec_loading_text");
		messageView = (TextView)rootView.findViewById(messageViewId);
		// The content view is the inner layout found by id, not the inflated root.
		setContentView(layout);
	}

	public void setMessageText(String msg) {
		this.messageView.setText(msg);
	}
}
