package com.galridor;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.widget.ListView;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.recorder.RecorderController;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The device the app runs on in tests: permissions, storage, WorkManager, then the launcher start. */
public final class Device {
	public static final long GB = 1024L * 1024 * 1024;

	/** Sets up the device as a phone with the app's permissions granted and 1 GB free. */
	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		setFreeSpace(GB);
		WorkManagerTestInitHelper.initializeTestWorkManager(app);
		AudioRecorder.instance = null;
		RecorderController.mp3Recorder = null;
		RecorderController.encoderType = 0;
		return app;
	}

	public static void setFreeSpace(long bytes) {
		int blocks = (int) (bytes / 4096);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
	}

	/** Starts the launcher activity as the manifest declares it. */
	public static ActivityController<MainActivity> start() {
		prepare();
		return launch();
	}

	/** Starts the launcher activity on a device already prepared. */
	public static ActivityController<MainActivity> launch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** A microphone for WAV recordings: a 440 Hz tone as 16-bit little-endian bytes, given at the pace of a real one. */
	public static void wavMicrophone() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 500L / record.getSampleRate() / record.getChannelCount());
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 2 / record.getSampleRate()));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	/** Opens the drawer item with this title, as a tap on it does. */
	public static void pickDrawerItem(MainActivity activity, String title) {
		ListView list = activity.findViewById(R.id.left_drawer_listview);
		int i = 0;
		while (!title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("listview_title"))) {
			i++;
		}
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		ShadowLooper.idleMainLooper();
	}
}
