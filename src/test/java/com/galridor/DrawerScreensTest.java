/*
 * Drives the launcher activity's navigation drawer and checks four things: which fragment each
 * item shows, what the drawer refuses while a recording runs, how the Pro-only Bluetooth switches
 * react, and what the Feedback, About and FAQ screens produce. Each test builds its own device
 * through Device.start, or through Device.prepare followed by Device.launch, so the static
 * recorder fields that Device.prepare clears start fresh in every test. Every drawer tap goes
 * through Device.pickDrawerItem, which idles the main looper, so the fragment change has been
 * applied before Device.showing looks the fragment up by tag.
 */
package com.galridor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galridor.audio.AudioRecorder;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
	@Test
	public void drawerOpensEachScreenAndBackReturnsHome() {
		MainActivity activity = Device.start().get();
		// Each pair holds a drawer title and the fragment tag suffix it must bring up. Home comes
		// last so the loop ends back on the main screen.
		String[][] items = {{"Recordings", "FragmentPlaySession"}, {"Settings", "FragmentSettings"},
				{"Upload Settings [Pro Only]", "FragmentUploadSettings"}, {"Bluetooth Settings [Pro Only]", "FragmentBluetoothSettings"},
				{"Advanced Settings", "FragmentAdvancedSettings"}, {"Upgrade to PRO", "FragmentUpgradeToPro"},
				{"About", "FragmentAbout"}, {"FAQs", "FragmentFAQ"}, {"Feedback", "FragmentFeedback"}, {"Home", "FragmentMain"}};
		for (String[] item : items) {
			Device.pickDrawerItem(activity, item[0]);
			assertTrue(item[0], Device.showing(activity, item[1]));
		}
		// About is opened again so that back has a screen to leave. The check then expects back to
		// return to FragmentMain, not to close the activity.
		Device.pickDrawerItem(activity, "About");
		activity.onBackPressed();
		// Idling runs whatever the back press posted to the main thread before visibility is
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(Device.showing(activity, "FragmentMain"));
	}

	@Test
	public void recordingsAndAdvancedSettingsAreRefusedWhileRecording() throws Exception {
		Application app = Device.prepare();
		// The format is stored after prepare and before launch, so the activity reads it when
		// created. LaunchTest shows this code as WAV.
		Settings.setAudioFormat(app, "5");
		Settings.setSaveAudioPath(app, app.getFilesDir().getPath());
		// The fake microphone must be in place before record is pressed, because the recorder's
		// AudioRecord reads go through the installed source.
		Device.toneMicrophone();
		MainActivity activity = Device.launch().get();
		// The launch asks for AudioService to be started. Running it here makes the service exist
		// before the record button is pressed.
		Device.runStartedService();
		activity.findViewById(R.id.record_btn).performClick();
		ShadowLooper.idleMainLooper();
		// Recording is confirmed first, so the refusal toasts below are known to come from the
		// recording guard.
		assertTrue(AudioRecorder.isRecording(app));

		Device.pickDrawerItem(activity, "Recordings");
		assertEquals("Previous recordings cannot be accessed while app is recording", ShadowToast.getTextOfLatestToast());
		Device.pickDrawerItem(activity, "Advanced Settings");
		assertEquals("You cannot change the Audio Settings while recording", ShadowToast.getTextOfLatestToast());
		// Both refused items must leave the home fragment on screen.
		assertTrue(Device.showing(activity, "FragmentMain"));
		// Stop is pressed and checked so the recording does not carry on past the test.
		activity.findViewById(R.id.fragment_main_stop).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(AudioRecorder.isRecording(app));
	}

	@Test
	public void bluetoothSwitchesChangeOnlyWithPro() {
		MainActivity activity = Device.start().get();
		Device.pickDrawerItem(activity, "Bluetooth Settings [Pro Only]");
		ListView list = activity.findViewById(android.R.id.list);
		// The keys are string resource names, matched by position to the first four rows of the
		// preference list. This array must follow the screen's row order.
		String[] keys = {"bt_enable_key", "bt_disable_key", "bt_default_headset_key", "bt_headset_disconnect_key"};
		// The first pass runs without Pro and the second with Pro. The switches are expected to
		// stay off through the first pass, so one tap each in the second turns them on.
		for (boolean pro : new boolean[] {false, true}) {
			Settings.setPremiumSubscription(activity, pro);
			for (int i = 0; i < keys.length; i++) {
				// Clearing the last dialog means a null result below proves this tap opened none.
				ShadowAlertDialog.reset();
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				ShadowLooper.idleMainLooper();
				// The resource name is turned into the actual preference key through the string
				// resource, then read from activity.preferences.
				String key = activity.getString(activity.getResources().getIdentifier(keys[i], "string", activity.getPackageName()));
				assertEquals(keys[i], pro, activity.preferences.getBoolean(key, false));
				AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
				// Without Pro each tap must show the upgrade dialog and leave the switch off. With
				// Pro no dialog may appear.
				assertEquals(pro ? null : "Upgrade to Pro Version", upgrade == null ? null : shadowOf(upgrade).getTitle());
			}
		}
	}

	@Test
	public void feedbackMailCarriesTextAndCheckedSectionsAndInfoDialogsShow() {
		MainActivity activity = Device.start().get();
		// The access token is stored before Feedback opens. The App Settings dialog checked at the
		// end is expected to report sign-in as true because of it.
		Settings.setAccessToken(activity, "token");
		Device.pickDrawerItem(activity, "Feedback");
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		// A handler for mailto intents is registered with the package manager so the SENDTO intent
		// can resolve. The intent the screen then starts is read back.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);

		((EditText) activity.findViewById(R.id.feedback_edittext)).setText("Great app");
		// After one click on the app settings checkbox, the body must leave out the APP SETTINGS
		// section while keeping SYSTEM LOGS.
		activity.findViewById(R.id.app_settings_checkbox).performClick();
		activity.findViewById(R.id.sendFeedBackViaEmailButton).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		String body = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The typed text must open the body, ahead of the appended sections.
		assertTrue(body, body.startsWith("Great app") && body.contains("SYSTEM LOGS") && !body.contains("APP SETTINGS"));
		assertEquals("developer@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// a phone without Bluetooth has no paired devices
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// The System Logs dialog is built from device facts: the model, and the paired Bluetooth
		// devices, which read None on the unsupported adapter above.
		activity.findViewById(R.id.show_system_logs_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("System Logs", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Phone Model"));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Bluetooth Paired devices: None"));
		activity.findViewById(R.id.show_app_settings_button).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Settings", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains("Dropbox SignIn: true"));
	}

	@Test
	public void aboutShowsVersionAndFaqLoadsItsPage() {
		MainActivity activity = Device.start().get();
		Device.pickDrawerItem(activity, "About");
		// The About paragraph must hold exactly the version string, with no surrounding text.
		assertEquals("1.12.14", ((TextView) activity.findViewById(R.id.about_paragraph)).getText().toString());
		Device.pickDrawerItem(activity, "FAQs");
		// The WebView shadow only records the last URL and renders nothing. The identifier check
		// below therefore confirms that the raw page the URL points at really exists.
		String url = shadowOf((WebView) activity.findViewById(R.id.faq_webView)).getLastLoadedUrl();
		assertEquals("file:///android_res/raw/faqs.html", url);
		assertTrue(activity.getResources().getIdentifier("faqs", "raw", activity.getPackageName()) != 0);
	}
}
