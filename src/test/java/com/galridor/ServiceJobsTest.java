/*
 * Runs the recorder end to end: a tone microphone feeds recordings into a temporary folder while
 * tests press MainActivity buttons, fire the foreground notification's intents, click widget views
 * and send system broadcasts. The tests then compare the timer, the notification text, the widget
 * text and the files left behind. Each test first calls device() and only then launch() or
 * runStartedService(), because a start request is merely recorded until runStartedService hands it
 * to AudioService, whose instance later checks read. Timer values follow the virtual seconds
 * passed to idle(), while file checks poll in real time for the writer thread.
 */
package com.galridor;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.BootUp;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.MyAppWidgetProvider;
import com.galridor.audiorecorder.R;
import com.galridor.fragments.SaveRecordingDialog;
import com.galridor.recorder.RecorderController;
import com.galridor.services.AudioService;
import com.galridor.util.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * A new folder for each test, so recording() can treat listFiles()[0] as the only recording.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by device(), launch() and runStartedService(); widget keeps the id from createWidget and
	 * stays 0 in tests that create none.
	 */
	Application app;
	MainActivity activity;
	AudioService service;
	int widget;

	/** A phone with a microphone, recording WAV into a fresh folder. */
	void device() {
		app = Device.prepare();
		Device.toneMicrophone();
		Settings.setAudioFormat(app, "5");
		Settings.setSaveAudioPath(app, folder.getRoot().getPath());
	}

	/** The app's start; its onResume asks for AudioService, which is then run. */
	void launch() throws Exception {
		activity = Device.launch().get();
		runStartedService();
	}

	/** Robolectric records startService/startForegroundService but runs no service: run the one asked for, as the system would. */
	void runStartedService() throws Exception {
		service = Device.runStartedService();
	}

	static void set(int key, boolean on) {
		Context context = RuntimeEnvironment.getApplication();
		// apply() writes to disk later but updates the in-memory preferences at once, so code that
		// runs right after this call sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(key), on).apply();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Runs only tasks already due on the main looper, without moving the clock, so work posted
		// by the click handler is done before the next check.
		idle(0);
	}

	static void idle(int seconds) {
		// Moves the virtual clock forward and runs the delayed tasks that fall due, so the timers
		// count these seconds: record then idle(3) reads "00:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	Notification notification() {
		// Reads the notification posted under id 1 and returns null when there is none, which the
		// widget-removal test relies on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	String notificationText() {
		// Fails with a NullPointerException if no notification is posted.
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	String actions() {
		String titles = "";
		for (Notification.Action action : notification().actions) {
			// Joins the action titles with spaces and drops the last one, giving for example
			// "Pause Stop".
			titles += action.title + " ";
		}
		return titles.trim();
	}

	/** Fires the notification's action as a tap on it would. */
	void tapAction(int index) throws Exception {
		notification().actions[index].actionIntent.send();
		idle(0);
	}

	View widgetView(int id) {
		// The shadow inflates the views the provider last set for this id, so each read shows the
		// latest update.
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
	}

	String widgetText() {
		return ((TextView) widgetView(R.id.timer_widget)).getText().toString();
	}

	/** The one recording in the folder, once its writer thread has put the WAV header on it after the stop (a rename before that races it). */
	File recording() throws Exception {
		// With an empty folder the index throws, so this must only follow a stop that produced a
		// file.
		File file = folder.getRoot().listFiles()[0];
		// Checks 44 bytes, the size of a canonical WAV header, and the RIFF tag; up to 100 polls
		// of 50 ms, about five seconds, after which the file is returned anyway and later asserts
		// fail.
		for (int i = 0; i < 100 && !(file.length() >= 44 && new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII").equals("RIFF")); i++) {
			Thread.sleep(50);
		}
		return file;
	}

	@Test
	public void pauseAndResumeFromHomeAndNotificationKeepTheTimer() throws Exception {
		device();
		// The widget exists before launch, so the started service finds it and keeps the widget
		// updated.
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
		launch();
		click(R.id.record_btn);
		idle(3);
		assertEquals("00:03", text(R.id.timer));
		assertEquals("00:03", notificationText());
		// The widget shows hours, so the same three seconds read "00:00:03" there.
		assertEquals("00:00:03", widgetText());

		click(R.id.pause_btn);
		// Five paused seconds leave the timer at "00:03".
		idle(5);
		assertEquals("Recording Paused", notificationText());
		assertEquals("Paused", widgetText());
		assertEquals("00:03", text(R.id.timer));

		// While paused, action 0 resumes, and two seconds later the timer goes from 3 to 5.
		tapAction(0);
		idle(2);
		assertEquals("00:05", text(R.id.timer));
		assertEquals("00:00:05", widgetText());

		// Action 0 now pauses again. After four paused seconds pause_btn resumes, and one more
		// second gives 5 + 1 = 6.
		tapAction(0);
		idle(4);
		assertEquals("Paused: ", text(R.id.bt_mic_textview).substring(0, 8));
		click(R.id.pause_btn);
		idle(1);
		assertEquals("00:06", text(R.id.timer));
		// Stops the recorder so the test does not leave it running.
		click(R.id.fragment_main_stop);
	}

	/** A one-second recording stopped with "ask for recording name" on. */
	File recordAskingName() throws Exception {
		set(R.string.name_recording_stop_key, true);
		device();
		launch();
		click(R.id.record_btn);
		idle(1);
		click(R.id.fragment_main_stop);
		return recording();
	}

	@Test
	public void nameAskedAfterStopRenamesTheRecording() throws Exception {
		File recorded = recordAskingName();
		SaveRecordingDialog dialog = (SaveRecordingDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.paragraph_textview)).setText("Meeting");
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		// The recording is renamed to the typed name, not copied.
		assertFalse(recorded.exists());
		assertTrue(new File(folder.getRoot(), "Meeting.wav").exists());
	}

	@Test
	public void nameDialogRefusesATakenNameAndCancelKeepsTheDefault() throws Exception {
		File recorded = recordAskingName();
		// Made after the recording so that only this empty file holds the name the dialog is
		// given.
		File taken = folder.newFile("Taken.wav");
		SaveRecordingDialog dialog = (SaveRecordingDialog) ShadowDialog.getLatestDialog();

		((EditText) dialog.findViewById(R.id.paragraph_textview)).setText("Taken");
		dialog.findViewById(R.id.btn_save).performClick();
		assertEquals("File Already Exist", ShadowToast.getTextOfLatestToast());
		// The save is refused and the dialog stays open for another name.
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.btn_discard).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(recorded.exists());
		// The existing file is left at 0 bytes, so it was not overwritten.
		assertEquals(0, taken.length());
	}

	@Test
	public void quickStartNotificationStartsRecordingAndCarriesItsActions() throws Exception {
		set(R.string.quick_start_key, true);
		device();
		launch();
		// With quick start on, the service posts its notification before any recording exists.
		assertEquals("Tap to start recording", notificationText());

		// The content intent alone starts a recording, without pressing record_btn.
		notification().contentIntent.send();
		idle(1);
		assertEquals("Recording: ", text(R.id.bt_mic_textview).substring(0, 11));
		assertEquals("00:01", notificationText());
		assertEquals("Pause Stop", actions());

		// Action 0 pauses and the labels become "Resume Stop"; action 1 then stops, and the
		// notification and the activity return to their ready state.
		tapAction(0);
		assertEquals("Resume Stop", actions());
		tapAction(1);
		assertEquals("Tap to start recording", notificationText());
		assertEquals("Ready to Start", text(R.id.bt_mic_textview));
	}

	@Test
	public void widgetStartsTheServiceAndDrivesTheRecording() throws Exception {
		device();
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
		// No activity is launched, so only the widget's presence makes the service run and post
		// "Widget is active".
		runStartedService();
		assertEquals("Widget is active", notificationText());

		widgetView(R.id.start_rec_widget).performClick();
		idle(2);
		assertEquals("00:00:02", widgetText());
		// an update that carries the time alone, to a new provider as the system makes for each broadcast, keeps the button pausing
		new MyAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}).putExtra("EXTRA_STRING_TIME", "00:00:02"));
		// With the button still pausing after that update, this click pauses and the next one
		// resumes from 2 to 3 seconds.
		widgetView(R.id.start_rec_widget).performClick();
		idle(2);
		assertEquals("Paused", widgetText());
		widgetView(R.id.start_rec_widget).performClick();
		idle(1);
		assertEquals("00:00:03", widgetText());
		widgetView(R.id.stop_rec_widget).performClick();
		idle(0);
		// Waits for the header to be written before checking that the notification is back to its
		// idle text.
		recording();
		assertEquals("Widget is active", notificationText());

		// Robolectric cannot remove a widget: binding its id to another provider takes it off this app's list.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widget, new ComponentName(app, BootUp.class));
		// The disabled broadcast goes straight to the provider. With no widget left, the service
		// drops its foreground state and its notification.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, MyAppWidgetProvider.class)));
		idle(0);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(notification());
	}

	@Test
	public void widgetDeleteStopsTheRecordingAndLeavesNoFile() throws Exception {
		device();
		Device.aacEncoder();
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAppWidgetProvider.class, R.layout.widget_layout);
		ActivityController<MainActivity> controller = Device.launch();
		activity = controller.get();
		runStartedService();
		// Two passes, one per audio format; each must end with an empty folder after the widget's
		// delete.
		for (String format : new String[] {"1", "5"}) {
			Settings.setAudioFormat(app, format);
			click(R.id.record_btn);
			idle(1);
			// Sends the activity to the background, so the delete comes only from the widget;
			// restart().resume() brings it back at the end of the pass.
			controller.pause().stop();
			if (format.equals("5")) {
				// a busy machine: the WAV writer's thread is slow to take each chunk
				CountDownLatch taking = new CountDownLatch(1);
				// Swaps in a queue whose remove() releases the latch and then sleeps 300 ms, so
				// the delete below happens while the writer thread still holds a chunk.
				RecorderController.wavWriter.pendingBuffers = new LinkedList<byte[]>() {
					@Override
					public byte[] remove() {
						taking.countDown();
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							throw new IllegalStateException(e);
						}
						return super.remove();
					}
				};
				RecorderController.wavWriter.pendingBuffers.add(new byte[2]);
				// Waits up to five seconds for the writer thread to start taking the added chunk,
				// so the delay is really in effect.
				assertTrue(taking.await(5, TimeUnit.SECONDS));
			}
			widgetView(R.id.delete_rec_widget).performClick();
			idle(0);
			// Lets the recorder threads finish, so no late write can create the file again after
			// the delete.
			Device.awaitRecorders();
			// The format is the failure message, so a failure names the pass.
			assertEquals(format, 0, folder.getRoot().list().length);
			controller.restart().resume();
			assertEquals("Ready to Start", text(R.id.bt_mic_textview));
		}
	}

	/** The app opened again while its service runs: the system hands the service each start request. */
	void relaunch() {
		activity = Device.launch().get();
		// Drains every start request made since the last check and delivers each one to the
		// running service instance, as the system would; startId is fixed at 2.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(start, 0, 2);
		}
		idle(1);
	}

	@Test
	public void autoStartRecordsOnLaunchWithOrWithoutTheServiceRunning() throws Exception {
		set(R.string.auto_start_key, true);
		device();
		launch();
		// With auto start on, the launch alone records, so one second later the timer reads
		// "00:01".
		idle(1);
		assertEquals("00:01", text(R.id.timer));
		click(R.id.fragment_main_stop);
		// A second launch while the service is still running also starts a recording.
		relaunch();
		assertEquals("00:01", text(R.id.timer));
		click(R.id.fragment_main_stop);
		assertTrue(recording().getName().endsWith(".wav"));

		set(R.string.auto_start_key, false);
		// With auto start off, a relaunch does not record.
		relaunch();
		assertFalse(AudioRecorder.isRecording(app));
		set(R.string.auto_start_key, true);
		// With READ_PHONE_STATE denied, a relaunch records nothing even though auto start is on.
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		relaunch();
		assertFalse(AudioRecorder.isRecording(app));
	}

	@Test
	public void bootStartsTheServiceOnlyForAWidgetOrQuickStart() throws Exception {
		device();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		app.sendBroadcast(boot);
		idle(0);
		// With no widget and no quick start, boot asks for no service.
		assertNull(shadowOf(app).getNextStartedService());

		set(R.string.quick_start_key, true);
		app.sendBroadcast(boot);
		idle(0);
		runStartedService();
		assertEquals("Tap to start recording", notificationText());

		set(R.string.quick_start_key, false);
		// Binding an id to the provider stands for an installed widget without inflating any view.
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(3, new ComponentName(app, MyAppWidgetProvider.class));
		app.sendBroadcast(boot);
		idle(0);
		runStartedService();
		assertEquals("Widget is active", notificationText());
	}

	@Test
	public void incomingCallPausesAndItsEndResumes() throws Exception {
		set(R.string.pause_recording_on_incoming_call_key, true);
		device();
		Settings.setPremiumSubscription(app, true);
		launch();
		click(R.id.record_btn);
		idle(2);

		// A ringing state pauses the recording, so after three seconds the timer still reads
		// "00:02".
		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
		idle(3);
		assertEquals("Recording Paused", notificationText());
		assertEquals("00:02", text(R.id.timer));

		app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		idle(1);
		// An idle state resumes it, and one second later the timer reads 2 + 1 = 3.
		assertEquals("00:03", text(R.id.timer));
		assertEquals("Recording: ", text(R.id.bt_mic_textview).substring(0, 11));
		click(R.id.fragment_main_stop);
	}
}
