/*
 * Confirm button for the video screen: closes the activity with RESULT_OK when the last stop
 * completed, else with result code 1, based on isOk.
 */
package com.brinetec.android.plugin;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

class FinishClickListener implements OnClickListener {
		final BrinetecVedioActivity activity;

		FinishClickListener(BrinetecVedioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Log.i("brinetec", "BrinetecVedioActivity -btnFinish onClick");
			activity.setResult(activity.isOk ? Activity.RESULT_OK : 1);
        	activity.finish();
		}

	}
