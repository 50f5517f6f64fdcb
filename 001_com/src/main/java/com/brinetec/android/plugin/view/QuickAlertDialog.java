/*
 * Builds a dialog from a layout found by name, with two buttons. Each button click is passed, with
 * the clicked view, to one AlertClickListener, which tells the buttons apart by view id.
 */
package com.brinetec.android.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.ResourceUtils;

public class QuickAlertDialog extends Dialog implements View.OnClickListener {
	/**
	 * Holds the most recently built dialog. show replaces it on every call and does not display
	 * it; the caller has to call show() on the returned dialog.
	 */
	private static QuickAlertDialog instance = null;
	private View contentView;
	private Context context;
	private Button okButton;
	private Button resetButton;
	private AlertClickListener clickListener;
	
	public static QuickAlertDialog show(final Context context, boolean cancelable, AlertClickListener clickListener) {
		instance = new QuickAlertDialog(context, cancelable, clickListener);
		return instance;
	}
	
	public QuickAlertDialog(final Context context, boolean cancelable, AlertClickListener clickListener) {
		// The dialog theme is looked up by style name at run time.
		super(context, ResourceUtils.getStyleId(context, "brinetec_fullHeightDialog"));
		this.context = context;
		this.clickListener = clickListener;
		Resources r = context.getResources();
		String packageName = AppInfo.getPackageName();
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(r.getIdentifier("brinetec_quick_alert", "layout", packageName), null);
		this.setContentView(contentView);
		this.setCancelable(cancelable);
		okButton = findView("brinetec_alert_ok");
		okButton.setOnClickListener(this);
		resetButton = findView("brinetec_alert_reset");
		resetButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Passes the clicked button straight through, so clickListener has to be non-null.
		clickListener.onButtonClick(v);
	}
	
	public interface AlertClickListener {
		public void onButtonClick(View v);
	}
	
	@SuppressWarnings("unchecked")
	private <T extends View> T findView(String idName){
		return (T) ResourceUtils.findViewByName(contentView, context, idName);
	}

}
