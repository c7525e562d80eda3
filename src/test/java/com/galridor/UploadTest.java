/*
 * Each test gets a prepared app from prepare(); most then call open(), which launches MainActivity
 * and reaches the upload PreferenceFragment through the drawer. tap() clicks a preference by
 * finding its row in the screen's list, and confirm() presses the positive button of the latest
 * dialog. Queued uploads are found through WorkManager by tag and by the file name stored in their
 * input data, so state, constraints and attempt counts can be read for each file. Account links
 * are simulated by setting the Dropbox auth result before a pause and resume, or by feeding
 * results to the Google sign-in request.
 */
package com.galridor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dropbox.core.android.AuthActivity;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.dropbox.DropboxUploadWorker;
import com.galridor.util.RecordingUtils;
import com.galridor.util.Settings;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload settings screen (Dropbox and Google Drive links, upload options) and the Dropbox upload worker. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PreferenceFragment screen;

	@Before
	public void prepare() {
		app = Device.prepare();
	}

	/** Starts the app, pro or not, and opens the upload settings from the drawer. */
	private void open(boolean pro) {
		Settings.setPremiumSubscription(app, pro);
		controller = Device.launch();
		activity = controller.get();
		Device.pickDrawerItem(activity, pro ? "Upload Settings" : "Upload Settings [Pro Only]");
		// A framework fragment, looked up in the platform fragment manager under its class name.
		screen = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("com.galridor.fragments.FragmentUploadSettings");
	}

	private Preference pref(int key) {
		return screen.findPreference(activity.getString(key));
	}

	/** Taps the preference in the screen's list. */
	private void tap(int key) {
		ListView list = screen.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Compares by identity to find the row holding the preference; if no row matches,
			// nothing is clicked and the test goes on.
			if (adapter.getItem(i) == pref(key)) {
				// Clicks with no view, using the position as the item id, which is enough to reach
				// the preference's click handling.
				list.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Presses Unlink / Yes in the dialog on screen. */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String stored(String key) {
		// The default "0" is the same value the tests expect once an account is unlinked.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(key, "0");
	}

	/** The upload queued for this file. */
	private WorkInfo upload(String path) throws Exception {
		for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosByTag(DropboxUploadWorker.class.getName()).get()) {
			// WorkInfo does not expose the input data, so the work spec is read from the
			// WorkManager database to compare its UploadFileName. When nothing matches the method
			// returns null, and the caller's getState() throws.
			if (path.equals(WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input.getString("UploadFileName"))) {
				return work;
			}
		}
		return null;
	}

	@Test
	public void dropboxLinksThroughAuthActivityAndUnlinks() {
		open(true);
		tap(R.string.dropbox_signin_key);
		// Tapping while unlinked starts the Dropbox auth activity.
		assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		linkReturns("tok-1");
		assertEquals("tok-1", Settings.getAccessToken(app));
		assertEquals(activity.getString(R.string.dropbox_account_connected), pref(R.string.dropbox_signin_key).getSummary());

		// Tapping while linked asks whether to unlink, and confirm() accepts.
		tap(R.string.dropbox_signin_key);
		confirm();
		// leave the screen and open it again, then leave the app and come back
		activity.onBackPressed();
		Device.pickDrawerItem(activity, "Upload Settings");
		screen = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("com.galridor.fragments.FragmentUploadSettings");
		controller.pause().resume();
		// After the screen is reopened and the app resumed, the token is still "0" and the summary
		// shows sign-in again.
		assertEquals("0", Settings.getAccessToken(app));
		assertEquals(activity.getString(R.string.dropbox_signin_summary), pref(R.string.dropbox_signin_key).getSummary());
		// Upload options stay disabled while no account is linked.
		assertFalse(pref(R.string.dropbox_upload_new_recordings_key).isEnabled());

		tap(R.string.dropbox_signin_key);
		linkReturns("tok-2");
		assertEquals("tok-2", Settings.getAccessToken(app));
		// unlinked again, so that no auth result is kept for the next test
		tap(R.string.dropbox_signin_key);
		confirm();
	}

	/** The Dropbox auth activity finishes with this token, and the app comes back. */
	private void linkReturns(String token) {
		// The token goes under ACCESS_SECRET, and the assert later reads it as the stored access
		// token; the result is picked up when the activity resumes.
		AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", token).putExtra("UID", "7");
		controller.pause().resume();
	}

	@Test
	public void stopQueuesUploadOfNewRecording() throws Exception {
		Device.toneMicrophone();
		Settings.setAudioFormat(app, "5");
		Settings.setSaveAudioPath(app, folder.getRoot().getPath());
		Settings.setAccessToken(app, "tok");
		open(true);
		// Turns on uploading new recordings before leaving the screen.
		tap(R.string.dropbox_upload_new_recordings_key);
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// The service must run before record_btn can start a recording.
		Device.runStartedService();

		activity.findViewById(R.id.record_btn).performClick();
		ShadowLooper.idleMainLooper();
		// One real second lets the writer thread write audio, and one virtual second moves the
		// timer.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.fragment_main_stop).performClick();
		ShadowLooper.idleMainLooper();

		File[] files = folder.getRoot().listFiles();
		assertEquals(1, files.length);
		// The stop queues an upload for the single new file, which waits because its work has not
		// been run.
		assertEquals(WorkInfo.State.ENQUEUED, upload(files[0].getPath()).getState());
	}

	@Test
	public void uploadWaitsForConditionsChosenInSettings() throws Exception {
		Settings.setAccessToken(app, "tok");
		open(true);
		// The paths are only labels: the "any" upload is queued before the four options are
		// switched on, and the "wifi" upload after.
		RecordingUtils.startDropboxUpload(app, "any");
		for (int key : new int[] {R.string.dropbox_upload_wifi_key, R.string.dropbox_upload_requires_charging_key,
				R.string.dropbox_upload_requires_device_idle_key, R.string.dropbox_upload_doze_mode_key}) {
			tap(key);
		}
		RecordingUtils.startDropboxUpload(app, "wifi");

		Constraints any = upload("any").getConstraints();
		// Queued with the options off, the upload needs only some network and none of the other
		// conditions.
		assertEquals(NetworkType.CONNECTED, any.getRequiredNetworkType());
		assertFalse(any.requiresCharging() || any.requiresDeviceIdle() || any.requiresBatteryNotLow());
		Constraints wifi = upload("wifi").getConstraints();
		// With all four options on, the upload needs an unmetered network, charging, an idle
		// device and a battery that is not low.
		assertEquals(NetworkType.UNMETERED, wifi.getRequiredNetworkType());
		assertTrue(wifi.requiresCharging() && wifi.requiresDeviceIdle() && wifi.requiresBatteryNotLow());
	}

	@Test
	public void workerRetriesWithoutNetworkAndFailsOnMissingFile() throws Exception {
		Settings.setAccessToken(app, "tok");
		File file = folder.newFile("take.wav");
		// A real 4096-byte file next to a path that does not exist.
		Files.write(file.toPath(), new byte[4096]);
		String missing = new File(folder.getRoot(), "gone.wav").getPath();
		RecordingUtils.startDropboxUpload(app, file.getPath());
		RecordingUtils.startDropboxUpload(app, missing);

		TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
		// Marks every constraint met so that each work item runs.
		driver.setAllConstraintsMet(upload(file.getPath()).getId());
		driver.setAllConstraintsMet(upload(missing).getId());

		WorkInfo retried = upload(file.getPath());
		assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
		// The existing file's upload fails for want of a network and is queued again, having run
		// once.
		assertEquals(1, retried.getRunAttemptCount());
		// A missing file fails the work instead of retrying it.
		assertEquals(WorkInfo.State.FAILED, upload(missing).getState());
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Uploading to DropBox", notifications.getNotificationChannel("DROPBOX_NOTIFICATION").getName());
		// The channel is created, yet no notification is left under id 2 after these runs.
		assertNull(shadowOf(notifications).getNotification(2));
	}

	@Test
	public void cancelAllLeavesNoPendingUpload() throws Exception {
		Settings.setAccessToken(app, "tok");
		RecordingUtils.startDropboxUpload(app, "any");
		open(true);
		tap(R.string.dropbox_upload_cancel_all_key);
		confirm();
		// Confirming "cancel all" cancels the upload queued before the screen was opened.
		assertEquals(WorkInfo.State.CANCELLED, upload("any").getState());
	}

	@Test
	public void driveSignInFailedOrUnreachableLinksNothing() throws Exception {
		open(true);
		tap(R.string.gdrive_signin_key);
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// The sign-in runs as an activity for result with request code 200.
		assertEquals(200, signIn.requestCode);
		assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
		// A cancelled result carrying a status links nothing.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
		assertFalse(Settings.isGdriveLinked(app));
		// the sign-in screen closed with back returns no data
		tap(R.string.gdrive_signin_key);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(Settings.isGdriveLinked(app));

		// signed in, but the token server cannot be reached
		tap(R.string.gdrive_signin_key);
		signIn = shadowOf(activity).getNextStartedActivityForResult();
		// A signed-in account with a server auth code makes the app exchange that code for tokens.
		// The exchange cannot succeed here, so the test polls the log for up to about ten seconds.
		GoogleSignInAccount account = GoogleSignInAccount.zaa("{serverAuthCode:'code-1',expirationTime:'0',obfuscatedIdentifier:'u',grantedScopes:[]}");
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
		for (int i = 0; i < 100 && !failed(); i++) {
			Thread.sleep(100);
		}
		assertTrue(failed());
		// After the failed exchange neither token has been stored.
		assertEquals("0", stored("gdrive_access_token"));
		assertEquals("0", stored("gdrive_refresh_token"));
	}

	private static boolean failed() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GDrive")) {
			// Looks for an error under the GDrive tag whose message starts with the exchange
			// failure text.
			if (item.type == Log.ERROR && item.msg.startsWith("Token exchange failed")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void driveTokensEnableOptionsUntilDisconnect() {
		Settings.setGdriveAccessToken(app, "access");
		Settings.setGdriveRefreshToken(app, "refresh");
		open(true);
		// Both stored Drive tokens are enough to enable the upload options, with no Dropbox token
		// set.
		assertTrue(pref(R.string.dropbox_upload_new_recordings_key).isEnabled() && pref(R.string.dropbox_upload_cancel_all_key).isEnabled());

		tap(R.string.gdrive_signin_key);
		confirm();
		// Confirming the disconnect resets both tokens and disables the options again.
		assertEquals("0", stored("gdrive_access_token"));
		assertEquals("0", stored("gdrive_refresh_token"));
		assertFalse(pref(R.string.dropbox_upload_new_recordings_key).isEnabled() || pref(R.string.dropbox_upload_cancel_all_key).isEnabled());
	}

	@Test
	public void withoutProLinksOfferUpgrade() {
		open(false);
		for (int key : new int[] {R.string.dropbox_signin_key, R.string.gdrive_signin_key}) {
			// Clears earlier dialogs, so the title read below belongs to this tap.
			ShadowAlertDialog.reset();
			tap(key);
			assertEquals("Upgrade to Pro Version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// Without pro, neither tap starts a sign-in activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
