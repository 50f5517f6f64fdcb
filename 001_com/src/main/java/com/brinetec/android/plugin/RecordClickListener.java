/*
 * Record button for the video screen; each click calls startRecord, which ignores clicks made
 * while already recording.
 */
package com.brinetec.android.plugin;

import android.view.View;
import android.view.View.OnClickListener;

class RecordClickListener implements OnClickListener {
		final BrinetecVedioActivity activity;

		RecordClickListener(BrinetecVedioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startRecord();
		}

	}
