/*
 * Covers the home screen options, the recordings list and player, the settings, the folder picker
 * and the advanced audio settings. Each test builds a device with start and launches either at
 * once or after its test files exist. The helpers click, tapPreference, choose and pick idle the
 * main looper after each tap, so dialogs, toasts and fragment changes are visible to the next
 * assertion. Recordings are zero-filled files with a fixed modification time; Device.addMedia
 * registers their durations. activity, app, dir and list are shared fields set by start and
 * openRecordings, so those must run before the helpers that read them.
 */
package com.galridor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;

import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	MainActivity activity;
	Application app;
	ListView list;
	File dir;
	/**
	 * Filled by the create listener installed in openRecordings, in creation order, so the last
	 * entry is the newest player.
	 */
	final List<MediaPlayer> players = new ArrayList<>();

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks a row of the option's dialog; returns the row checked on opening. */
	int choose(int button, int row) {
		click(button);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_listview);
		int checked = rows.getCheckedItemPosition();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		ShadowLooper.idleMainLooper();
		return checked;
	}

	/** The upgrade dialog shows; it is closed for the next check. */
	void assertUpgradeOffered() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Upgrade to Pro Version", shadowOf(dialog).getTitle().toString());
		// Dismissing matters: getLatestAlertDialog would otherwise return this same showing
		// dialog, and the next call could pass without a new one.
		dialog.dismiss();
	}

	Preference tapPreference(int key) {
		ListView rows = activity.findViewById(android.R.id.list);
		// Rows are matched by preference key, not by position. An AssertionError is thrown when no
		// row has the key.
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItemAtPosition(i);
			if (item instanceof Preference && activity.getString(key).equals(((Preference) item).getKey())) {
				rows.performItemClick(rows.getChildAt(i), i, i);
				ShadowLooper.idleMainLooper();
				return (Preference) item;
			}
		}
		throw new AssertionError();
	}

	/** Taps the list preference, then its dialog's row. */
	Preference pick(int key, int row) {
		Preference preference = tapPreference(key);
		// clickOnItem picks the row of the list dialog that the preference just opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		ShadowLooper.idleMainLooper();
		return preference;
	}

	Fragment shown(String name) {
		// The name gets the tag prefix, so "Settings" finds the fragment tagged
		// "com.galridor.fragments.FragmentSettings". Hidden or missing fragments give null.
		Fragment fragment = activity.getFragmentManager().findFragmentByTag("com.galridor.fragments.Fragment" + name);
		return fragment != null && fragment.isVisible() ? fragment : null;
	}

	/** A device with this save folder; the app is launched now or after recordings are made. */
	void start(String folder, boolean pro, boolean launch) {
		app = Device.prepare();
		Settings.setPremiumSubscription(app, pro);
		// The folder sits under the shadow external storage. mkdirs also creates nested names such
		// as "Recs/Sub".
		dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		Settings.setSaveAudioPath(app, dir.getPath());
		if (launch) {
			activity = Device.launch().get();
		}
	}

	/** A recording dated 5 March 2024 14:mm; playable when millis > 0. */
	void record(String name, int bytes, int minute, int millis) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Files are zero bytes of the given length. That length is what the list shows as
			// size, for example 999 B or 1.5 kB.
			out.write(new byte[bytes]);
		}
		// Calendar months count from zero, so month index 2 is the third month.
		file.setLastModified(new GregorianCalendar(2024, 2, 5, 14, minute).getTimeInMillis());
		// With millis 0 the media shadows know nothing of the file. It then lists with "--" as its
		// time and cannot be played.
		if (millis > 0) {
			Device.addMedia(file.getPath(), millis);
		}
	}

	void openRecordings() throws Exception {
		// The listener is set before launch so every player the recordings screen creates is kept.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		activity = Device.launch().get();
		Device.pickDrawerItem(activity, "Recordings");
		list = activity.findViewById(R.id.playlist_sessions);
		// The loop polls up to 200 times at 50 ms (10 s) until the adapter exists and row 0 shows
		// a duration instead of "--". Durations arrive later through an AsyncTask, as the
		// duration-loading test shows.
		for (int i = 0; i < 200 && (list.getAdapter() == null || row(0).endsWith("--")); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	String row(int row) {
		// A fresh row view is built from the adapter, and its name, date, size and time texts are
		// joined with single spaces.
		View view = list.getAdapter().getView(row, null, list);
		String text = "";
		for (int id : new int[] {R.id.listview_session_name, R.id.listview_session_date, R.id.listview_session_size, R.id.listview_session_time}) {
			text += " " + ((TextView) view.findViewById(id)).getText();
		}
		return text.trim();
	}

	MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	void select(int... rows) {
		for (int row : rows) {
			// Each call flips the row's checked state, so selecting a row that is already checked
			// unchecks it.
			list.setItemChecked(row, !list.isItemChecked(row));
		}
		ShadowLooper.idleMainLooper();
	}

	/** Taps Share, which the selection bar keeps under its overflow button. */
	void share() {
		// The overflow button is taken to be the last child of the bar that holds the play action.
		ViewGroup bar = (ViewGroup) activity.findViewById(R.id.play_menu_actionbar).getParent();
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		ShadowLooper.idleMainLooper();
		// The overflow opens a popup whose content is a ListView of MenuItems. Share is found
		// there by title.
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getCount(); i++) {
			if ("Share".equals(((MenuItem) menu.getItemAtPosition(i)).getTitle())) {
				menu.performItemClick(menu.getChildAt(i), i, i);
			}
		}
	}

	void saveName(String name) {
		// Types the name into the rename dialog's text field, then saves.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.paragraph_textview)).setText(name);
		dialog.findViewById(R.id.btn_save).performClick();
	}

	@Test
	public void homeOptionsAndTimeLeft() throws Exception {
		start("Home", true, false);
		// Both free-space displays are switched on before launch, so the home screen shows time
		// left and bytes free.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.free_space_bytes_key), true)
				.putBoolean(app.getString(R.string.free_space_duration_key), true).apply();
		activity = Device.launch().get();
		// 1 GiB at 128 kb/s lasts 67108 s
		assertEquals("18:38:28/1.0GB Available", text(R.id.available_duration_textview));
		assertEquals(2, choose(R.id.bitrate, 0)); // 128 kbps was stored
		// Halving the bitrate doubles the time: 134217 s is 37:16:57.
		assertEquals("64 kbps 37:16:57/1.0GB Available", text(R.id.bitrate) + " " + text(R.id.available_duration_textview));
		choose(R.id.format, 1);
		// Switching to MP3 shows 128 kbps as the bitrate and changes the saved extension to .mp3.
		assertEquals(".mp3 MP3 128 kbps", Settings.getAudioFormatExtension(app) + " " + text(R.id.format) + " " + text(R.id.bitrate));
		// The stored bitrate is still 128 kbps after the format change. Row 5 is 320 kbps.
		assertEquals(2, choose(R.id.bitrate, 5));
		assertEquals("320 kbps", text(R.id.bitrate));

		// WAV: 44.1 kHz, 16 bit, per channel
		assertEquals(1, choose(R.id.format, 2));
		// WAV has no bitrate, so "--" shows. Mono needs 44100 * 2 = 88200 B/s, and 1073741824 /
		// 88200 is about 12173 s, shown as 03:22:53.
		assertEquals("-- 03:22:53/1.0GB Available", text(R.id.bitrate) + " " + text(R.id.available_duration_textview));
		assertEquals(0, choose(R.id.channel, 1));
		assertEquals(AudioFormat.CHANNEL_IN_STEREO, Settings.getChannelConfig(app));
		// Stereo doubles the byte rate to 176400 B/s, giving about 6086 s, shown as 01:41:26.
		assertEquals("Stereo 01:41:26/1.0GB Available", text(R.id.channel) + " " + text(R.id.available_duration_textview));
		Device.setFreeSpace(100L * 1024 * 1024);
		// Picking the stored Stereo row again makes the screen recompute. 100 MiB / 176400 B/s is
		// about 594 s, shown as 09:54 with no hour field.
		assertEquals(1, choose(R.id.channel, 1));
		assertEquals("09:54/100MB Available", text(R.id.available_duration_textview));

		click(R.id.gain_btn);
		SeekBar gain = activity.findViewById(R.id.gain_seekbar);
		assertTrue(gain.isShown());
		gain.setProgress(5);
		// The stored gain is the seek bar progress itself, while the labels show the text the
		// screen derives from it.
		assertEquals(5, Settings.getGain(app));
		assertEquals("2x Gain: 2", text(R.id.gain_seekbar_current_value) + " " + text(R.id.gain_btn));

		// The button flips the adapter's state, so the check compares against the state before the
		// click, not a fixed value.
		boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
		click(R.id.bt_button);
		assertNotEquals(enabled, BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void proOptionsOfferUpgradeAndHomeOptionsWaitWhileRecording() throws Exception {
		// Without Pro, every Pro option must open the upgrade dialog. With the recording flag set,
		// the home options must refuse with a toast. openRecordings does the launch here.
		start("Free", false, false);
		record("a.m4a", 10, 0, 1000);
		openRecordings();
		select(0);
		click(R.id.dropbox_menu_actionbar);
		assertUpgradeOffered();

		Device.pickDrawerItem(activity, "Home");
		// For this non-Pro user the test expects the format row to be both stored, shown as WAV
		// with code 5, and followed by the upgrade dialog.
		choose(R.id.format, 1);
		assertEquals("WAV 5", text(R.id.format) + " " + Settings.getAudioFormat(app));
		assertUpgradeOffered();
		for (int id : new int[] {R.id.bitrate, R.id.bt_button}) {
			click(id);
			assertUpgradeOffered();
		}
		// The flag is set on the instance the launch created, without starting a recorder, so only
		// the options' recording guard is exercised.
		AudioRecorder.instance.recording = true;
		for (int id : new int[] {R.id.format, R.id.channel, R.id.bitrate}) {
			// Clearing toasts ties each checked toast to this click.
			ShadowToast.reset();
			click(id);
			assertEquals("You cannot change the options while recordings", ShadowToast.getTextOfLatestToast());
		}
		// Had any of the three clicks opened its option dialog, that dialog would be the latest
		// and showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The flag is cleared so the later settings steps are not refused.
		AudioRecorder.instance.recording = false;

		Device.pickDrawerItem(activity, "Settings");
		for (int key : new int[] {R.string.preferred_location_key, R.string.quick_start_key, R.string.pause_recording_on_incoming_call_key}) {
			tapPreference(key);
			assertUpgradeOffered();
		}
		// The refused tap must not have turned quick start on.
		assertFalse(Settings.isQuickStart(app));

		Device.pickDrawerItem(activity, "Advanced Settings");
		pick(R.string.audio_format_key, 1);
		assertUpgradeOffered();
		assertEquals(1, Settings.getAudioFormat(app));
		pick(R.string.audio_bitrate_key, 0);
		assertUpgradeOffered();
		assertEquals(128000, Settings.getAudioBitrate(app));
	}

	@Test
	public void recordingsListAndPlayer() throws Exception {
		start("Recs", false, false);
		// Sizes and durations are chosen for the expected texts: 1500 B shows as 1.5 kB and
		// 3725000 ms as 01:02:05, while 65000 ms shows as 01:05. Under an hour no hour field
		// appears.
		record("a.m4a", 999, 10, 65000);
		record("b.wav", 1500, 20, 3725000);
		record("bad.m4a", 10, 5, 0);
		record("notes.txt", 10, 30, 0);
		// A text file and a subfolder sit alongside the recordings. notes.txt is the newest file,
		// yet row 0 must be b.wav, so it stays off the list.
		new File(dir, "sub").mkdir();
		// Timer threads are named "Timer-" plus a number. Those alive beforehand are excluded from
		// the final check.
		Set<Thread> timers = Device.threads("Timer-");
		openRecordings();
		// Rows run newest first by modification time, with a day/month/year date and a 12-hour
		// clock.
		assertEquals("b.wav 05/03/2024 02:20 PM 1.5 kB 01:02:05", row(0));
		assertEquals("a.m4a 05/03/2024 02:10 PM 999 B 01:05", row(1));
		assertEquals("bad.m4a 05/03/2024 02:05 PM 10 B --", row(2));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("a.m4a", text(R.id.file_name_session_fragment));
		assertTrue(player().isPlaying());
		SeekBar seekBar = activity.findViewById(R.id.sessions_seekbar);
		// The seek bar's maximum is the duration in milliseconds.
		assertEquals(65000, seekBar.getMax());
		click(R.id.play_session_fragment);
		assertFalse(player().isPlaying());
		// With no increment set, a key press moves the seek bar by max / 20, so 65000 / 20 = 3250
		// ms.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		ShadowLooper.idleMainLooper();
		assertEquals(3250, player().getCurrentPosition());
		// Forward adds 5000 ms, moving from 3250 to 8250.
		click(R.id.forward_session_fragment);
		assertEquals(8250, player().getCurrentPosition());
		click(R.id.backward_session_fragment);
		click(R.id.backward_session_fragment);
		assertEquals(3250, player().getCurrentPosition());
		click(R.id.play_session_fragment);
		assertTrue(player().isPlaying());

		// lend_session_fragment moves to b.wav in the row above. fend_session_fragment twice moves
		// down past a.m4a to bad.m4a, which has no media info and fails to play.
		click(R.id.lend_session_fragment);
		assertEquals("b.wav", text(R.id.file_name_session_fragment));
		click(R.id.fend_session_fragment);
		click(R.id.fend_session_fragment);
		assertEquals("Unable to play audio of bad.m4a", ShadowToast.getTextOfLatestToast());
		// each file's seek bar timer ended with it
		Set<Thread> left = Device.threads("Timer-");
		// A cancelled Timer's thread ends on its own schedule, so the set is polled for up to 20
		// times 50 ms before comparing.
		for (int i = 0; i < 20 && !timers.containsAll(left); i++) {
			Thread.sleep(50);
			left = Device.threads("Timer-");
		}
		left.removeAll(timers);
		assertEquals("[]", left.toString());
	}

	@Test
	public void durationsStayWithTheirRowsWhenOneIsDeletedWhileTheyLoad() throws Exception {
		start("Load", true, false);
		record("one.m4a", 10, 30, 1000);
		record("two.m4a", 10, 20, 2000);
		record("three.m4a", 10, 10, 3000);
		List<Runnable> tasks = new ArrayList<>();
		// AsyncTasks are queued in tasks and run only when the test runs them, so the deletion
		// happens between two loads.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		activity = Device.launch().get();
		Device.pickDrawerItem(activity, "Recordings");
		list = activity.findViewById(R.id.playlist_sessions);
		tasks.remove(0).run();
		ShadowLooper.idleMainLooper();
		select(0);
		click(R.id.delete_menu_actionbar);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_dialog).performClick();
		tasks.remove(0).run();
		ShadowLooper.idleMainLooper();
		// The greedy " .* " replacement keeps only the first and last words of a row, its name and
		// duration. two.m4a must still show 2 s and three.m4a 3 s after row 0 is gone.
		assertEquals("two.m4a 00:02 three.m4a 00:03", row(0).replaceAll(" .* ", " ") + " " + row(1).replaceAll(" .* ", " "));
	}

	@Test
	public void recordingsSelectionActions() throws Exception {
		start("Sel", true, false);
		Settings.setAccessToken(app, "token");
		record("one.m4a", 10, 30, 4000);
		record("two.wav", 10, 20, 4000);
		record("three.m4a", 10, 10, 6000);
		openRecordings();

		// Rows 2 and 0 are checked, in that order.
		select(2, 0);
		click(R.id.play_menu_actionbar);
		assertEquals("three.m4a", text(R.id.file_name_session_fragment));
		// Seven seconds is more than three.m4a's 6000 ms, so playback must have moved on to
		// one.m4a.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("one.m4a", text(R.id.file_name_session_fragment));

		share();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE + " audio/*", share.getAction() + " " + share.getType());
		String uri = "content://com.galridor.audiorecorder.provider/external/Sel/";
		// The shared content URIs follow the same order, three.m4a before one.m4a.
		assertEquals("[" + uri + "three.m4a, " + uri + "one.m4a]", share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
		click(R.id.dropbox_menu_actionbar);
		// One work item tagged DropboxUpload is expected per selected file.
		assertEquals(2, WorkManager.getInstance(app).getWorkInfosByTag("DropboxUpload").get().size());

		// The selection is still in place, so this unchecks row 0 and leaves three.m4a, in row 2,
		// as the file to rename.
		select(0);
		click(R.id.edit_menu_actionbar);
		saveName("one");
		// A name that clashes with one.m4a is refused. The second name is saved with the original
		// extension kept, and the file stays in row 2.
		assertEquals("File Already Exist", ShadowToast.getTextOfLatestToast());
		saveName("renamed");
		assertTrue(new File(dir, "renamed.m4a").exists());
		assertTrue(row(2).startsWith("renamed.m4a"));

		select(0, 1);
		click(R.id.delete_menu_actionbar);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_dialog).performClick();
		assertFalse(new File(dir, "one.m4a").exists() || new File(dir, "two.wav").exists());
		assertEquals(1, list.getCount());
		assertTrue(row(0).startsWith("renamed.m4a"));

		// With the stored token set to "0", the upload is refused and the upload settings screen
		// opens.
		Settings.setAccessToken(app, "0");
		select(0);
		click(R.id.dropbox_menu_actionbar);
		assertEquals("Your account is not connected with Dropbox", ShadowToast.getTextOfLatestToast());
		assertNotNull(shown("UploadSettings"));
	}

	boolean sent(String action) {
		// Matches the action name anywhere in the text of all broadcasts sent so far.
		return shadowOf(app).getBroadcastIntents().toString().contains(action);
	}

	@Test
	public void generalSettings() {
		start("Gen", true, true);
		Device.pickDrawerItem(activity, "Settings");
		Fragment settings = shown("Settings");
		tapPreference(R.string.keep_screen_key);
		// Tapping keep screen must set FLAG_KEEP_SCREEN_ON on the activity's window.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		tapPreference(R.string.quick_start_key);
		assertTrue(sent("SEND_NOTIFICATION_TO_START_SERVICE_FOREGROUND"));
		tapPreference(R.string.quick_start_key);
		assertTrue(sent("SEND_NOTIFICATION_TO_STOP_SERVICE_FOREGROUND"));
		// with the microphone alone granted, quick start waits for storage
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		// Earlier broadcasts are cleared, so the start-notification check that follows sees only
		// broadcasts from this tap.
		shadowOf(app).clearBroadcastIntents();
		assertFalse(((TwoStatePreference) tapPreference(R.string.quick_start_key)).isChecked());
		assertFalse(sent("SEND_NOTIFICATION_TO_START_SERVICE_FOREGROUND"));
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);

		shadowOf(app).denyPermissions(RECORD_AUDIO);
		TwoStatePreference autoStart = (TwoStatePreference) tapPreference(R.string.auto_start_key);
		assertFalse(autoStart.isChecked());
		// The dialog's positive button is pressed. Granting the permission and delivering the
		// result with code 103 by hand then stands in for the system's permission reply; 0 in the
		// results is PERMISSION_GRANTED.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		settings.onRequestPermissionsResult(103, new String[] {RECORD_AUDIO}, new int[] {0});
		assertTrue(autoStart.isChecked());

		shadowOf(app).denyPermissions(READ_PHONE_STATE);
		TwoStatePreference pauseOnCall = (TwoStatePreference) tapPreference(R.string.pause_recording_on_incoming_call_key);
		assertFalse(pauseOnCall.isChecked());
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		// The same pattern with code 105 turns on pause-on-call once phone state is granted.
		settings.onRequestPermissionsResult(105, new String[] {READ_PHONE_STATE}, new int[] {0});
		assertTrue(pauseOnCall.isChecked());

		tapPreference(R.string.preferred_location_key);
		// The save location preference opens the directory picker.
		assertNotNull(shown("Directory"));
	}

	/** The folder rows in name order; taps the one named open. */
	List<String> folders(String open) {
		// Each row view is built from the adapter, and the named folder is tapped during the scan.
		// Names are sorted so the adapter's order does not matter, and null taps nothing.
		ListView rows = activity.findViewById(R.id.fragment_directory_listview);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			names.add(((TextView) row.findViewById(R.id.listview_text_folder)).getText().toString());
			if (names.get(i).equals(open)) {
				rows.performItemClick(row, i, i);
			}
		}
		Collections.sort(names);
		return names;
	}

	void back() {
		// Both key down and key up are sent, as a real back press produces them.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void folderPicker() throws Exception {
		start("Recs/Sub", true, true);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Music").mkdirs();
		new File(root, "note.txt").createNewFile();
		Device.pickDrawerItem(activity, "Settings");
		Preference folder = tapPreference(R.string.preferred_location_key);
		// Only folders are listed, so note.txt is absent. Tapping Recs then shows its one
		// subfolder.
		assertEquals("[Music, Recs]", folders("Recs").toString());
		assertEquals("[Sub]", folders(null).toString());
		// Back climbs one folder level. A second back leaves the picker for Settings.
		back();
		assertEquals("[Music, Recs]", folders(null).toString());
		back();
		assertNotNull(shown("Settings"));

		tapPreference(R.string.preferred_location_key);
		folders("Recs");
		for (int i = 0; i < 2; i++) {
			// Saving the new-folder dialog twice with its default name: the second save finds New
			// Folder already there.
			click(R.id.fragment_directory_btn_new_folder);
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		}
		assertEquals("Folder Already Exist", ShadowToast.getTextOfLatestToast());
		assertEquals("[New Folder, Sub]", folders(null).toString());
		// OK stores the folder being shown, Recs, and updates the preference summary.
		click(R.id.fragment_directory_btn_ok);
		String recs = new File(root, "Recs").getPath();
		assertEquals(recs, Settings.getSaveAudioPath(app));
		assertEquals("Recordings will be saved in " + recs, ShadowToast.getTextOfLatestToast());
		assertEquals(recs, folder.getSummary());

		tapPreference(R.string.preferred_location_key);
		folders("Music");
		// Cancel keeps the stored path, even after entering Music.
		click(R.id.fragment_directory_btn_cancel);
		assertEquals(recs, Settings.getSaveAudioPath(app));
		tapPreference(R.string.preferred_location_key);
		click(R.id.fragment_directory_btn_default);
		assertEquals(RecordingUtils.RECORDINGS_DIR, Settings.getSaveAudioPath(app));

		// folders that cannot be listed show no rows: one removed after the listing, then the storage itself
		tapPreference(R.string.preferred_location_key);
		// Music is deleted after the listing is shown, so its row opens a folder that cannot be
		// listed and shows no rows.
		new File(root, "Music").delete();
		folders("Music");
		assertEquals("[]", folders(null).toString());
		back();
		back();
		// The whole storage tree is deleted in reverse path order, children before parents. The
		// picker's root listing is then empty.
		Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		tapPreference(R.string.preferred_location_key);
		assertEquals("[]", folders(null).toString());
	}

	/** Opens Advanced Settings afresh; returns its noise/echo category if shown. */
	Preference advanced() {
		// Going Home first makes Advanced Settings be built anew, so it sees the effects
		// registered since. findPreference returns null when the category is left out.
		Device.pickDrawerItem(activity, "Home");
		Device.pickDrawerItem(activity, "Advanced Settings");
		return ((PreferenceFragment) shown("AdvancedSettings")).findPreference(activity.getString(R.string.pref_category_noise_echo_key));
	}

	static void addEffect(UUID type) {
		// The effect's type and UUID are both set from the given type.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), type.toString(), "", "", ""));
	}

	@Test
	public void advancedAudioSettings() {
		start("Adv", true, true);
		addEffect(AudioEffect.EFFECT_TYPE_NS);
		// With only noise suppression registered, the category is absent. Once echo cancellation
		// is also registered, it shows.
		assertNull(advanced());
		addEffect(AudioEffect.EFFECT_TYPE_AEC);
		assertNotNull(advanced());

		assertEquals("MP3", pick(R.string.audio_format_key, 1).getSummary());
		Preference bitrate = pick(R.string.audio_bitrate_key, 5);
		assertEquals("320 kbps", bitrate.getSummary());
		// Picking WAV disables the bitrate preference and sets its summary to "--".
		pick(R.string.audio_format_key, 2);
		assertFalse(bitrate.isEnabled());
		assertEquals("--", bitrate.getSummary());
		tapPreference(R.string.audio_channel_key);
		// One tap on the channel preference stores two channels.
		assertEquals(2, Settings.getChannelCount(app));
		pick(R.string.audio_format_key, 0);
		// Returning to the first format shows 128 kbps, not the 320 kbps picked earlier.
		assertEquals("128 kbps", bitrate.getSummary());
	}
}
