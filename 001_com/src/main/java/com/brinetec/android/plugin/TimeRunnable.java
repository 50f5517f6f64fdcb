/*
 * Once-a-second recording timer: counts and shows seconds, reposts itself before checking the
 * limit, and calls stop once time exceeds recordTime.
 */
package com.brinetec.android.plugin;

class TimeRunnable implements Runnable {
		final BrinetecVedioActivity owner;

		TimeRunnable(BrinetecVedioActivity owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			owner.time++;
			owner.txtTime.setText(owner.time + "秒");
			// Reposting before stop matters: stop removes this pending tick, which ends the loop.
			owner.mHandler.postDelayed(owner.timeRun, 1000);
			if( owner.time>owner.recordTime){
				owner.stop();
			}
		}
		
	}
