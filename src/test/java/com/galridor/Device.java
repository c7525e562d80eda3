package com.galridor;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.recorder.RecorderController;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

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

	/** The media framework can play the file at this path, lasting millis. */
	public static void addMedia(String path, int millis) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		ShadowMediaPlayer.addMediaInfo(toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	/** Taps the navigation drawer's row with this title. */
	public static void openDrawerItem(MainActivity activity, String title) {
		ListView drawer = activity.findViewById(R.id.left_drawer_listview);
		for (int i = 0; i < drawer.getCount(); i++) {
			if (title.equals(((Map<?, ?>) drawer.getItemAtPosition(i)).get("listview_title"))) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
