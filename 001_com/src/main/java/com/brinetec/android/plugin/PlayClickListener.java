package com.brinetec.android.plugin;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Play button. It opens brinetecVedio.mp4 in an outside viewer through ACTION_VIEW.
 */
class PlayClickListener implements OnClickListener {
		final BrinetecVedioActivity activity;

		PlayClickListener(BrinetecVedioActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startPlay();
		}

	}
