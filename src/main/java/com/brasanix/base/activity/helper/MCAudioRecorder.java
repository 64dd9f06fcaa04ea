package com.brasanix.base.activity.helper;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * Records one voice clip at a time with MediaRecorder into a new file in the app's cache dir.
 */
public class MCAudioRecorder {

	private Context context;
	private MediaRecorder recorder;
	private String path;
	private long startTime;
	private int time;

	public MCAudioRecorder(Context context) {
		this.context = context;
	}

	public boolean start() {
		try {
			// Each start records into a new temp file.
			path = File.createTempFile("mc_voice", ".amr", context.getCacheDir()).getAbsolutePath();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(path);
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
			return true;
		} catch (Exception e) {
			if (recorder != null) {
				// A recorder that failed part way is released so it holds no resources.
				recorder.release();
				recorder = null;
			}
			return false;
		}
	}

	/**
	 * Ends the recording; null when none runs or the recorder failed to finish the file.
	 */
	public String stop() {
		if (recorder == null) {
			return null;
		}
		String result = path;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			result = null;
		}
		recorder.release();
		recorder = null;
		// Whole seconds, rounded down but at least 1: 2.7 s gives 2, and 0.4 s gives 1.
		time = Math.max(1, (int) ((System.currentTimeMillis() - startTime) / 1000));
		return result;
	}

	public int getTime() {
		return time;
	}
}
