/*
 * Photo button: shows a focusing toast, disables the button against repeat clicks, and starts
 * auto-focus; AutoFocusListener then takes the picture and re-enables the button.
 */
package com.brinetec.android.plugin;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

class TakePhotoClickListener implements OnClickListener {
	
	final BrinetecCameraActivity activity;
	private final Button btnClap;
	
	TakePhotoClickListener(BrinetecCameraActivity activity, Button btnClap){
		this.activity=activity;
		this.btnClap=btnClap;
	}
	
	@Override
	public void onClick(View v) {
		Toast.makeText(activity.getApplicationContext(), "正在聚焦,请稍等...", Toast.LENGTH_LONG).show();
		btnClap.setEnabled(false);
		activity.mCamera.autoFocus(new AutoFocusListener(this, btnClap));
	}
	
}
