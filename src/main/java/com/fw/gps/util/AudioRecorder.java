/*
 * Wraps one MediaRecorder at a time: start sets up microphone capture to an AMR narrow-band file,
 * and stop ends it, releases the recorder and reports whether the recording is usable.
 * RecordButton calls the two in that order.
 */
package com.fw.gps.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AMR file.
 */
public class AudioRecorder {
	private MediaRecorder recorder;

	/**
	 * Starts recording into path, creating its directory.
	 */
	public void start(String path) throws IOException {
		// getParentFile is the directory part of path; it is created first so the recorder can
		// open the output file.
		new File(path).getParentFile().mkdirs();
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
	}

	/**
	 * Returns false when nothing usable was recorded (MediaRecorder.stop throws then, e.g. when
	 * released right after the start).
	 */
	public boolean stop() {
		if (recorder == null) {
			return false;
		}
		boolean ok = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
			ok = false;
		}
		recorder.release();
		recorder = null;
		return ok;
	}
}
