/*
 * Builds a styled confirmation dialog with a title, a message and either one button or a pair of
 * buttons. Its theme, layout and views are looked up by resource name at runtime. Callers set the
 * texts through the setters after construction and then call show(). Every button click goes to
 * one DialogClickListener, which tells the buttons apart by comparing the clicked view's id with
 * the resource ids of the button names.
 */
package com.brinetec.android.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.ResourceUtils;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
	
	private DialogClickListener listener;
	
	private Context context;
	private AnimationDrawable animation;
	private TextView titleTxtView;
	private ImageView topLine;
	private TextView textView;
	private Button okButton;
	private Button cancelButton;
	private Button oneButton;
	/**
	 * Holds the instance most recently built by create(); constructing a dialog directly does not
	 * set it.
	 */
	private static ConfirmDialog myDialog = null;
	private View rootView;
	private LinearLayout oneBtnLayout;
	private LinearLayout twoBtnLayout;
	/**
	 * Builds a dialog with the same arguments as the constructor and also keeps it in myDialog.
	 */
	public static ConfirmDialog create(Context ctx,boolean cancelFlag,int btnCount,DialogClickListener listener) {
		myDialog = new ConfirmDialog(ctx,cancelFlag,btnCount,listener);
		return myDialog;
	}
	
	public ConfirmDialog(Context ctx,boolean cancelFlag,int btnCount,DialogClickListener listener) {
		super(ctx, ResourceUtils.getResourceId(ctx, "Brinetec_MyDialog", "style"));
		this.context = ctx;
		this.listener = listener;
		Resources resources = ctx.getResources();
		String packageName = AppInfo.getPackageName();
		// getIdentifier returns 0 when the package named by AppInfo has no layout of this name.
		int rootViewId = resources.getIdentifier("brinetec_com_dialog", "layout", packageName);
		rootView = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(rootViewId,null);
		this.setContentView(rootView);
		this.setCancelable(cancelFlag);
		titleTxtView = (TextView) findView("brinetec_dia_title");
		topLine = (ImageView) findView("brinetec_dialog_topline");
		textView = (TextView) findView("brinetec_dia_text");
		cancelButton = (Button) findView("brinetec_dia_cancel");
		// All three buttons share this dialog as their click handler, so onClick must pass the
		// view on for the listener to tell them apart.
		cancelButton.setOnClickListener(this);
		okButton = (Button) findView("brinetec_dia_ok");
		okButton.setOnClickListener(this);
		oneButton = (Button) findView("brinetec_dia_onebtn");
		oneButton.setOnClickListener(this);
		oneBtnLayout = (LinearLayout) findView("brinetec_dia_onebtn_lay");
		twoBtnLayout = (LinearLayout) findView("brinetec_dia_twobtn_lay");
		// btnCount 0 shows the single-button bar, anything else the two-button bar
		if(btnCount == 0){
			oneBtnLayout.setVisibility(View.VISIBLE);
			twoBtnLayout.setVisibility(View.GONE);
		}else{
			oneBtnLayout.setVisibility(View.GONE);
			twoBtnLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The top line is hidden and shown together with the title, so no separator is left above the
	 * message when the title is gone.
	 */
	public void setTitleVisible(boolean isTitle) {
		if (isTitle) {
			this.titleTxtView.setVisibility(View.VISIBLE);
			this.topLine.setVisibility(View.VISIBLE);
		} else {
			this.titleTxtView.setVisibility(View.GONE);
			this.topLine.setVisibility(View.GONE);
		}
	}
	public void setTitle(String title) {
		this.titleTxtView.setText(title);
	}
	public void setMessage(String message) {
		this.textView.setText(message);
	}
	public void setCancelText(String message) {
		this.cancelButton.setText(message);
	}
	public void setConfirmText(String message) {
		this.okButton.setText(message);
	}
	public void setConfirmEnabled(boolean flag) {
		this.okButton.setEnabled(flag);
	}
	
	/**
	 * Sets the same confirm button text as setConfirmText.
	 */
	public void setConfirmLabel(String message) {
		this.okButton.setText(message);
	}
	
	/**
	 * Forwards every click from any of the three buttons to the listener given at construction.
	 * The dialog does not close itself, so the listener must cancel or dismiss it.
	 */
	public void onClick(View v) {
		listener.onDialogClick(v);
	}
	
	/**
	 * Finds a view by resource name inside rootView. The cast is unchecked, so a name whose view
	 * has another type fails with ClassCastException where the result is assigned.
	 */
	private <T extends View> T findView(String resName) {
		return (T) ResourceUtils.findViewByName(rootView, context, resName);
	}
	
	public interface DialogClickListener{
		void onDialogClick(View v);
	}
}
