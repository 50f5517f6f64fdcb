/*
 * Cancel button for the video screen: ends the activity with RESULT_CANCELED whether or not a clip
 * was recorded.
 */
package com.brinetec.android.plugin;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;

class VedioCancelClickListener implements OnClickListener {

	final BrinetecVedioActivity activity;
	
	VedioCancelClickListener(BrinetecVedioActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

}
