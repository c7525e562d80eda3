/*
 * Records end to end on a simulated device. start installs a 440 Hz tone microphone and a
 * pass-through AAC encoder, stores the save folder and format, launches the activity and runs the
 * AudioService the launch requested. record presses the record button, then advances real time and
 * the main looper's clock together. The recorder threads therefore write real samples while the
 * service timer ticks. recording waits for the recorder threads, requires exactly one
 * timestamp-named file in the TemporaryFolder, and the tests compare its bytes with
 * Device.samplesHeard.
 */
package com.galridor;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.graph.GraphView;
import com.galridor.recorder.RecorderController;
import com.galridor.util.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording from the home screen through the service, in each format, and what stops it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Both fields are set by start, so every test calls start before any other helper.
	 */
	private Application app;
	private ActivityController<MainActivity> controller;

	/** Starts the app with a microphone and an AAC encoder, the format given, and the service it started. */
	private void start(String format) throws Exception {
		// prepare runs first because it resets the static recorder fields and the free space. The
		// microphone and encoder shadows are installed after it.
		app = Device.prepare();
		Device.toneMicrophone();
		Device.aacEncoder();
		Settings.setSaveAudioPath(app, folder.getRoot().getPath());
		Settings.setAudioFormat(app, format);
		controller = Device.launch();
		// The service must be running before any record press.
		Device.runStartedService();
	}

	/** Presses record, then lets the given seconds pass in real time and on the service timer. */
	private void record(int seconds) throws InterruptedException {
		click(R.id.record_btn);
		// The steps pair 100 ms of sleep with 100 ms of looper time. For record(2) that is 20
		// steps, 2 s of each, so the timer at the next check reads 00:02.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The one recording in the save folder, once its recorders have finished. */
	private File recording(String extension) throws InterruptedException {
		Device.awaitRecorders();
		File[] files = folder.getRoot().listFiles();
		assertEquals(1, files.length);
		// The name must be four digits, then five underscore-led two-digit groups, then the
		// extension. The backslash makes the extension's dot literal.
		assertTrue(files[0].getName(), files[0].getName().matches("\\d{4}(_\\d\\d){5}\\" + extension));
		return files[0];
	}

	@Test
	public void recordsM4aFromHomeButton() throws Exception {
		start("1");
		// The count is read before recording, so the check after stop proves exactly one increment
		// per saved recording.
		int count = PreferenceManager.getDefaultSharedPreferences(app).getInt("INCREMENT_RECORDING_COUNT_PREF_KEY", 0);
		record(2);
		assertEquals("00:02", ((TextView) controller.get().findViewById(R.id.timer)).getText().toString());
		click(R.id.fragment_main_stop);

		assertTrue(recording(".m4a").length() > 0);
		assertEquals("Recording saved in destination folder", ShadowToast.getTextOfLatestToast());
		assertEquals(count + 1, PreferenceManager.getDefaultSharedPreferences(app).getInt("INCREMENT_RECORDING_COUNT_PREF_KEY", 0));
	}

	@Test
	public void recordsWavWithStoredChannelsAt44100() throws Exception {
		start("5");
		// Stereo is stored after launch but before record, so the header's channel count of 2
		// comes from the setting read when recording starts.
		Settings.setStereoEnabled(app, true);
		// Recorder threads that already exist are remembered, so only threads started by this
		// recording are checked after stop.
		Set<Thread> before = Device.threads("AudioRecorder Thread");
		record(1);
		// a busy machine: the writer gets to its queue again only after the stop, with chunks still queued
		CountDownLatch stopped = new CountDownLatch(1);
		// Any call to size() on this queue blocks until the latch opens. The writer cannot work
		// through its queue until the stop click has returned.
		Queue<byte[]> slow = new LinkedList<byte[]>() {
			@Override
			public int size() {
				try {
					stopped.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.size();
			}
		};
		// The queued chunks are copied and the queue is swapped while holding the writer's
		// monitor. Code that synchronizes on the writer then sees the same chunks in either queue.
		synchronized (RecorderController.wavWriter) {
			slow.addAll(RecorderController.wavWriter.pendingBuffers);
			RecorderController.wavWriter.pendingBuffers = slow;
		}
		// The extra half second lets the microphone queue more chunks behind the blocked writer.
		Thread.sleep(500);
		click(R.id.fragment_main_stop);
		// The latch opens only after the stop click has returned, so the writer resumes with
		// chunks still waiting.
		stopped.countDown();
		Set<Thread> running = Device.threads("AudioRecorder Thread");
		running.removeAll(before);
		// Comparing the leftover set's text puts any surviving thread names into the failure
		// message.
		assertEquals("[]", running.toString());

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(recording(".wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// These are canonical 44-byte WAV header offsets: channels at 22, sample rate at 24, data
		// size at 40. The data size must equal the bytes after the header and twice the samples
		// heard, at 2 bytes per 16-bit sample. For example, 44100 samples give 88200 bytes.
		assertEquals(2, wav.getShort(22));
		assertEquals(44100, wav.getInt(24));
		assertEquals(wav.capacity() - 44, wav.getInt(40));
		// every sample heard is in the file, after the header
		assertEquals(Device.samplesHeard.get() * 2, wav.getInt(40));
	}

	@Test
	public void recordsMp3AtChosenBitrateForPro() throws Exception {
		start("4");
		Settings.setPremiumSubscription(app, true);
		Settings.setAudioBitrate(app, "64000");
		record(2);
		click(R.id.fragment_main_stop);

		// Frame by frame: MPEG-1 layer III without CRC, 64 kbit/s at 44100 Hz, 1152 samples each.
		byte[] mp3 = Files.readAllBytes(recording(".mp3").toPath());
		int frames = 0;
		for (int i = 0; i < mp3.length; frames++) {
			// Masking the third byte with 0xFC drops its padding and private bits, so every frame
			// must carry the same fixed header.
			assertEquals(0xFFFB50, (mp3[i] & 0xFF) << 16 | (mp3[i + 1] & 0xFF) << 8 | mp3[i + 2] & 0xFC);
			// The frame length is 144 * 64000 / 44100, which is 208 in integer division, plus 1
			// when the padding bit (bit 1 of the third byte) is set. That jumps to the next frame.
			i += 144 * 64000 / 44100 + (mp3[i + 2] >> 1 & 1);
		}
		// Each frame holds 1152 samples, so the frame count must match samples heard / 1152 to
		// within 2 frames.
		assertEquals(Device.samplesHeard.get() / 1152.0, frames, 2);
	}

	@Test
	public void aFolderThatCannotBeMadeCrashesNoRecorder() throws Exception {
		start("5");
		Settings.setPremiumSubscription(app, true);
		// The save path points two folder levels below the temporary root, under folders that do
		// not exist yet.
		Settings.setSaveAudioPath(app, new File(folder.getRoot(), "gone/inner").getPath());
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// The default handler collects exceptions thrown on any thread, so a recorder thread dying
		// is caught, not just failures on the test thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Both the WAV and MP3 recorders are tried against the same path, each one waited out
			// before the next.
			for (String format : new String[] {"5", "4"}) {
				Settings.setAudioFormat(app, format);
				record(1);
				click(R.id.fragment_main_stop);
				Device.awaitRecorders();
			}
		} finally {
			// The handler is cleared in finally so later tests do not inherit it, even when the
			// loop fails.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals("[]", crashes.toString());
		// After both attempts the home screen must be back to its ready status.
		assertEquals("Ready to Start", ((TextView) controller.get().findViewById(R.id.bt_mic_textview)).getText().toString());
	}

	@Test
	public void lowSpaceRefusesStartAndStopsRunningRecording() throws Exception {
		start("1");
		// 25 MB free must already be too little to start. After the 1 GB recording has begun, 20
		// MB must be too little to continue.
		Device.setFreeSpace(25 * 1024 * 1024);
		click(R.id.record_btn);
		assertEquals("Not enough space available to record audio", ShadowToast.getTextOfLatestToast());
		assertFalse(AudioRecorder.isRecording(app));

		Device.setFreeSpace(Device.GB);
		record(1);
		Device.setFreeSpace(20 * 1024 * 1024);
		// Advancing the looper by a second gives the service's space check the chance to run and
		// stop the recording.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowToast.showedToast("Recording stopped due to insufficient space"));
		assertFalse(AudioRecorder.isRecording(app));
		// The stopped recording must still be saved as one m4a file.
		recording(".m4a");
	}

	@Test
	public void levelGraphPlotsWhileRecordingAndStopsOnPause() throws Exception {
		start("1");
		GraphView graph = controller.get().findViewById(R.id.graph_view);
		// Before recording, the graph draws no lines in its colour.
		assertEquals(0, graphLines(graph));
		record(1);
		assertFalse(graph.points.isEmpty());
		assertTrue(graphLines(graph) > 0);

		// Pausing the activity must leave the graph drawing no lines in its colour. Stop is
		// pressed afterwards so the file is still finished.
		controller.pause();
		assertEquals(0, graphLines(graph));
		click(R.id.fragment_main_stop);
		recording(".m4a");
	}

	/** Lines in the graph's colour that the graph draws now. */
	private int graphLines(GraphView graph) {
		// A one-element array lets the anonymous Canvas update the count.
		int[] lines = {0};
		// The Canvas subclass only counts drawLine calls whose paint has the graph colour, so
		// nothing is rendered.
		graph.draw(new Canvas() {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines[0] += paint.getColor() == app.getColor(R.color.graph_color) ? 1 : 0;
			}
		});
		return lines[0];
	}
}
