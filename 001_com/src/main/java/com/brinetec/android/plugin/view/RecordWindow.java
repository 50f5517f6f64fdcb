/*
 * Shows a full-screen popup for recording a short microphone clip to a temporary file, playing it
 * back, and handing its path to a callback. popBrinetecRecord keeps a single static window; its
 * constructor looks up the buttons and wires them to startRecord, startPlay, the callback and
 * dismiss. A background thread stops the recorder after recordTime seconds, while the timeRun
 * runnable on the handler counts seconds on screen and re-enables the buttons once the count
 * passes recordTime. isRecording and isPlaying keep recording and playback from overlapping.
 */
package com.brinetec.android.plugin.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brinetec.android.plugin.pub.PluginUtil;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.SystemUtil;

import java.io.IOException;

@SuppressLint("ViewConstructor")
public class RecordWindow extends PopupWindow {

	private static RecordWindow recordWindow;

	/**
	 * Only one window exists at a time. While it is open, later calls from the same context return
	 * it without showing it again or replacing its callback. dismiss clears it so the next call
	 * builds a new one; so does a call from another context, as a window left open by a destroyed
	 * activity never shows again.
	 */
	public static RecordWindow popBrinetecRecord(Context context,View filterView,int recordTime,IRecordWindowCallBack callBack) {
		View view = ResourceUtils.inflateLayout(context,"brinetec_plugin_record");
		if (recordWindow == null || recordWindow.mContext != context) {
			recordWindow = new RecordWindow(view,
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false,
					context,recordTime);
			recordWindow.setBackgroundDrawable(new BitmapDrawable());
			recordWindow.update();// 更新弹出的popupWindow的状态
			recordWindow.showAtLocation(filterView, Gravity.BOTTOM, 0, 0);
			recordWindow.setRecordWindowCallBack(callBack);
		}
		return recordWindow;
	}

	/** 获得父Activity的上下文环境 */
	Context mContext;
	/** 弹出窗口布局 */
	private View mView;
	/** 录音时间 */
	int time;
	/** 录音允许的最大时间 */
	int recordTime = 5;
	/** 是否正在录音中 */
	public boolean isRecording;
	/** 是否正在播放录音 */
	public boolean isPlaying;
	/**
	 * Created in initViews on the thread that builds the window and set to null by dismiss, so
	 * timeRun must not be posted after dismissal.
	 */
	Handler handler;
	Button btnStart;
	Button btnPlay;
	Button btnFinish;
	Button btnCancel;
	TextView lblTime;
	/** 录制音频 */
	private MediaRecorder mRecorder;
	/** 播放声音 */
	private MediaPlayer mPlayer;
	IRecordWindowCallBack mCallBack;
	/**
	 * Ticks once per second: it posts itself again before checking the limit, and stop then
	 * removes that pending tick. With recordTime 5 the count shows 1 to 6 seconds, stops when time
	 * becomes 6, and the toast reports 6 - 1 = 5.
	 */
	Runnable timeRun = new Runnable() {
		@Override
		public void run() {
			time += 1;
			lblTime.setText(time+"秒");
			handler.postDelayed(timeRun, 1000); 
			if (time > recordTime) {
				stop();
			}
		}

		// Resets time to 0 so the next recording counts from zero, and re-enables all four buttons
		// that the start click disabled.
		private void stop() {
			lblTime.setVisibility(View.GONE); 
			handler.removeCallbacks(timeRun);
			Toast.makeText(mContext, "您录制了 " + (time - 1) + " 秒钟的音频", Toast.LENGTH_LONG).show();
			time = 0;
			btnFinish.setEnabled(true);
			btnPlay.setEnabled(true);
			btnStart.setEnabled(true);;
			btnCancel.setEnabled(true);;
		}
	};

	private RecordWindow(View contentView, int width, int height,
			boolean focusable, Context context, int recordTime) {
		super(contentView, width, height, focusable); 
		this.mContext = context; 
		this.mView = contentView;
		this.recordTime = recordTime;
		initViews();
	}

	private void initViews() {
		handler = new Handler();
		lblTime = (TextView)findViewById("time"); 
		btnStart = (Button) findViewById("btnStart");
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a result of 0 locks the buttons and starts the counter; for codes 1 to 4
				// the click changes nothing on screen.
				if (startRecord(recordTime) == 0) {
					btnFinish.setEnabled(false);
					btnPlay.setEnabled(false);
					btnStart.setEnabled(false);;
					btnCancel.setEnabled(false);;
					lblTime.setVisibility(View.VISIBLE);
					handler.post(timeRun);
				}
			}
		});
		btnPlay = (Button) findViewById("btnPlay");
		btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlay();
			}
		});
		// Play and Finish start disabled and are first enabled by the timer's stop, so neither can
		// be used before a recording has run.
		btnPlay.setEnabled(false);
		btnFinish = (Button) findViewById("btnFinish");
		btnFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing is ignored while the recorder or player is active; otherwise the
				// callback receives the same temp path that startRecord writes and startPlay
				// reads.
				if (isRecording) {
					return;
				}
				if (isPlaying) {
					return;
				}
				if (mCallBack != null) {
					mCallBack.callBack(PluginUtil.getTempFilePath(mContext, "brinetecRecord.mp3"));
				}
				dismiss();
			}
		});
		btnFinish.setEnabled(false);
		btnCancel = (Button) findViewById("btnCancel");
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		// Pending ticks are removed before the handler is dropped, and a playback still running
		// is released. Clearing the static lets popBrinetecRecord create a new window.
		handler.removeCallbacks(timeRun);
		stopPlay();
		handler = null;
		recordWindow = null;
		super.dismiss();
	}

	/**
	 * Returns 0 when recording started, 1 when the SD card can't be used, 2 while playing, 3 while
	 * already recording, and 4 on IOException. The parameter time shadows the field of the same
	 * name.
	 */
	final int startRecord(final int time) {
		if (!SystemUtil.isCanUseSdCard()) {
			return 1;
		}
		if (isPlaying) {
			return 2;
		}
		if (isRecording) {
			return 3;
		}
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setOutputFile(PluginUtil.getTempFilePath(mContext, "brinetecRecord.mp3"));
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.prepare();
			mRecorder.start();
			// 达到最大录音时间后自动停止录音
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(time * 1000);
						stopRecord();
					} catch (InterruptedException e) {
					}
				}
			}).start();
			// isRecording becomes true only after start succeeds, so a failed prepare leaves the
			// window able to try again.
			isRecording = true;
			return 0;
		} catch (IOException e) {
			mRecorder.release();
			mRecorder = null;
			isRecording = false;
			return 4;
		}
	}

	/**
	 * Returns 0 both after stopping and when nothing was recording, and 1 if stop or release
	 * throws.
	 */
	public int stopRecord() {
		try {
			if (isRecording) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				isRecording = false;
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Returns 0 when started, 1 while recording, 2 while already playing, and 3 on IOException.
	 * The completion listener releases the player and clears isPlaying when playback ends.
	 */
	public int startPlay() {
		if (isRecording) {
			return 1;
		}
		if (isPlaying) {
			return 2;
		}
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(PluginUtil.getTempFilePath(mContext, "brinetecRecord.mp3"));
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
				}
			});
			isPlaying = true;
			return 0;
		} catch (IOException e) {
			mPlayer.release();
			mPlayer = null;
			isPlaying = false;
			return 3;
		}
	}

	/**
	 * Releases the player without stopping it first. It is reached from the completion listener
	 * and from dismiss, and returns 0 when nothing was playing.
	 */
	public int stopPlay() {
		try {
			if (isPlaying) {
				mPlayer.release();
				mPlayer = null;
				isPlaying = false;
			}
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Looks views up by resource name within this window's own inflated layout.
	 */
	private View findViewById(String id) {
		return ResourceUtils.findViewByName(mView,mContext,id);
	}

	public void setRecordWindowCallBack(IRecordWindowCallBack mCallBack) {
		this.mCallBack = mCallBack;
	}

	public interface IRecordWindowCallBack {
		public void callBack(String filename);
	}

}
