package com.galridor;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListView;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.recorder.RecorderController;
import com.galridor.services.AudioService;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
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

	/** Whether the app's fragment with this tag (after "com.galridor.fragments.") is on screen. */
	public static boolean showing(MainActivity activity, String tag) {
		Fragment fragment = activity.getFragmentManager().findFragmentByTag("com.galridor.fragments." + tag);
		return fragment != null && fragment.isVisible();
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

	/** Samples the microphone has given since toneMicrophone(). */
	public static final AtomicLong samplesHeard = new AtomicLong();

	/** A microphone giving a 440 Hz tone, each read taking the real time its samples last. */
	public static void toneMicrophone() {
		samplesHeard.set(0);
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(size * 1000L / (record.getSampleRate() * record.getChannelCount()));
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samplesHeard.getAndIncrement() / record.getSampleRate()));
				}
				return size;
			}

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				short[] samples = new short[size / 2];
				int read = readInShortArray(samples, 0, samples.length, blocking);
				ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, read);
				return read * 2;
			}
		});
	}

	/** An AAC encoder, listed and for MediaCodec, that hands its input on unchanged. */
	public static void aacEncoder() {
		MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(true).build())
				.build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
	}

	/** Runs the service that the app last started, as the system would: created, then started. */
	public static AudioService runStartedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits up to 5 s each for the recorders' threads to end. */
	public static void awaitRecorders() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.galridor") || thread.getName().equals("AudioRecorder Thread")) {
				thread.join(5000);
			}
		}
	}

	/** The threads running now whose names start with this. */
	public static Set<Thread> threads(String name) {
		Set<Thread> threads = new HashSet<>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(name) && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	/** The media framework can play the file at this path, lasting millis. */
	public static void addMedia(String path, int millis) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
		ShadowMediaPlayer.addMediaInfo(toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

}
