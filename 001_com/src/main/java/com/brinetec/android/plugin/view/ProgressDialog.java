package com.brinetec.android.plugin.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ResourceUtils;

/**
 * Keeps one shared waiting dialog, shown and closed through the static methods.
 */
public class ProgressDialog extends Dialog {

	private static ProgressDialog progressDialog;
	private TextView textView;
	
    /**
     * While a dialog is showing, a second call is ignored, so its message and cancel flag never
     * appear. A hidden instance (one the user cancelled) is replaced by a new one with this call's
     * context, as the activity it was built with may be gone.
     */
    public static void showDialog(Context mContext,String msg,boolean cancelFlag) {  
        if(progressDialog != null && progressDialog.isShowing()) return;
        progressDialog = new ProgressDialog(mContext,ResourceUtils.getStyleId(mContext,"brinetec_fullHeightDialog")); 
    	progressDialog.setText(msg);
    	progressDialog.setCancelable(cancelFlag); 
    	progressDialog.show();
    	Log.i("brinetec", "ProgressDialog -show "+ msg +" -cancelFlag="+ cancelFlag);   
    } 
       
    /**
     * Clearing the static reference makes the next showDialog build a fresh dialog with the
     * caller's context.
     */
    public static void closeDialog() { 
    	if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
    	progressDialog = null;
    	Log.i("brinetec", "ProgressDialog -close");
    } 

	public ProgressDialog(Context context,int theme) {
		super(context, theme);
		View view = ResourceUtils.inflateLayout(context,"brinetec_plugin_wait_dialog");
		LinearLayout layout = (LinearLayout)view.findViewById(ResourceUtils.getId(context,"brinetec_waitHttpResDialog"));
		textView = (TextView)view.findViewById(ResourceUtils.getId(context,"brinetec_loading_text")); 
		// Only the inner layout becomes the content view. The text view is taken from the same
		// inflated view.
		this.setContentView(layout);
	} 
	
	public void setText(String text) {
		this.textView.setText(text); 
	}
    
}
