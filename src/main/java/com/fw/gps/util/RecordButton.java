/*
 * Turns touches into a recording. A press starts the shared AudioRecorder on a fixed file path, a
 * release stops it and passes the path and the elapsed seconds to OnFinish, and a cancelled touch
 * stops without passing anything on. setAudioRecord must be called first; without it presses do
 * nothing.
 */
package com.fw.gps.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Hold to record, release to finish: the recording goes to filesDir/TestRecord/SendVoice.amr and
 * OnFinish gets its path and length in seconds.
 */
public class RecordButton extends Button {

	public interface OnFinish {
		void Finish(String localPath, float recodetime);
	}

	private AudioRecorder mAudioRecorder;
	private OnFinish mOnFinish;
	private boolean recording = false;
	private long startTime;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAudioRecord(AudioRecorder audioRecorder) {
		this.mAudioRecorder = audioRecorder;
	}

	public void setOnFinish(OnFinish onFinish) {
		this.mOnFinish = onFinish;
	}

	private String getPath() {
		// The same path every time, so each recording overwrites the previous file.
		return getContext().getFilesDir().getAbsolutePath() + "/TestRecord/SendVoice.amr";
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
			finishRecord(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			finishRecord(false);
			break;
		default:
			break;
		}
		super.onTouchEvent(event);
		// Always true, so the button keeps receiving the rest of the gesture, including the
		// release.
		return true;
	}

	private void startRecord() {
		if (mAudioRecorder == null || recording) {
			return;
		}
		try {
			mAudioRecorder.start(getPath());
			recording = true;
			startTime = SystemClock.uptimeMillis();
		} catch (Exception e) {
			// No microphone or no permission: nothing is recorded.
			e.printStackTrace();
			// stop releases a recorder left half set up; recording stays false, so the later
			// release is ignored.
			mAudioRecorder.stop();
		}
	}

	/**
	 * send false (a cancelled touch) stops without handing the recording on.
	 */
	private void finishRecord(boolean send) {
		if (!recording) {
			return;
		}
		recording = false;
		// Measured before stopping: a 2300 ms hold gives 2.3.
		float seconds = (SystemClock.uptimeMillis() - startTime) / 1000f;
		if (mAudioRecorder.stop() && send && mOnFinish != null) {
			mOnFinish.Finish(getPath(), seconds);
		}
	}
}
