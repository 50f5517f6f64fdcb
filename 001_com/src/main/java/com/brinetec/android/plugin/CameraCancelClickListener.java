/*
 * Cancel button for the photo screen: ends the activity with result code 2, distinct from the 1
 * used for camera errors.
 */
package com.brinetec.android.plugin;

import android.view.View;
import android.view.View.OnClickListener;

class CameraCancelClickListener implements OnClickListener {

	final BrinetecCameraActivity activity;
	
	CameraCancelClickListener(BrinetecCameraActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.setResult(2);
		activity.finish();
	}

}
