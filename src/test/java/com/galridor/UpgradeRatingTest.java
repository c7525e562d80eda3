/*
 * Checks the pro upgrade path and the rating prompt. The upgrade test presses the button with
 * billing unavailable and then with no network, then passes a purchase straight to
 * onPurchasesUpdated and checks the premium flag, the fragment shown and the drawer entries. The
 * rating tests set the recording counter, the install time or the "later" date directly in
 * preferences, then record or press dialog buttons. They read the outcome from
 * RatingPrompt.shouldShowRatingPrompt, the next started activity or the fragment shown.
 */
package com.galridor;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.rating.RatingDialog;
import com.galridor.rating.RatingPrompt;
import com.galridor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRatingTest {
	/**
	 * The preference key of the recording counter the prompt reads; the tests set and read it
	 * directly.
	 */
	private static final String COUNT = "INCREMENT_RECORDING_COUNT_PREF_KEY";

	@Test
	public void upgradeButtonStartsBillingOnlineToastsOfflineAndAPurchaseMakesTheUserPro() {
		MainActivity activity = Device.start().get();
		Device.pickDrawerItem(activity, "Upgrade to PRO");
		View button = activity.findViewById(R.id.upgrade_to_pro_btn);
		button.performClick();
		// The first click has a network, so the toast reports that billing is unavailable. Only
		// after the network is removed does the offline toast appear.
		assertEquals("Billing Unavailable", ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		button.performClick();
		assertEquals("You are not connected to Internet", ShadowToast.getTextOfLatestToast());
		assertFalse(Settings.isPremiumSubscription(activity));

		// Response code 0 with one purchase. Idling lets the posted fragment switch run before the
		// checks.
		activity.onPurchasesUpdated(0, Collections.singletonList(new Purchase()));
		ShadowLooper.idleMainLooper();
		assertTrue(Settings.isPremiumSubscription(activity));
		assertTrue(Device.showing(activity, "FragmentMain"));
		assertFalse(Device.showing(activity, "FragmentUpgradeToPro"));
		ListView drawer = activity.findViewById(R.id.left_drawer_listview);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Each drawer item is a map; after the purchase no entry may carry the upgrade title.
			assertFalse("Upgrade to PRO".equals(((Map<?, ?>) drawer.getItemAtPosition(i)).get("listview_title")));
		}
		// A drawer entry that can now be reached is opened to show the new state took effect.
		Device.pickDrawerItem(activity, "Bluetooth Settings");
		assertTrue(Device.showing(activity, "FragmentBluetoothSettings"));
	}

	@Test
	public void ratingPromptFollowsTheFifthRecordingAfterFiveDaysAndHighRatingOpensTheStore() {
		Application app = Device.prepare();
		Settings.setAudioFormat(app, "5");
		Settings.setSaveAudioPath(app, app.getFilesDir().getPath());
		// Moves the install time six days back, so the wait since install is already over.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis() - Duration.ofDays(6).toMillis();
		// The counter starts at 4. The check at the top of each pass shows no prompt after the
		// first recording, and the prompt is only found after the second stop.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(COUNT, 4).apply();
		Device.toneMicrophone();
		MainActivity activity = Device.launch().get();
		Device.runStartedService();
		for (int recording = 0; recording < 2; recording++) {
			assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
			activity.findViewById(R.id.record_btn).performClick();
			ShadowLooper.idleMainLooper();
			activity.findViewById(R.id.fragment_main_stop).performClick();
			ShadowLooper.idleMainLooper();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
		// With five stars set, this button leads to the store page rather than postponing the
		// prompt.
		dialog.findViewById(R.id.btn_may_be_later).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.galridor.audiorecorder", store.getDataString());
		// Once the user has been sent to the store, the prompt stops coming up.
		assertFalse(RatingPrompt.shouldShowRatingPrompt(activity));
	}

	@Test
	public void laterWaitsFiveDaysAndFiveRecordingsNotInterestedStopsAndLowRatingOpensFeedback() {
		MainActivity activity = Device.start().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		RatingDialog dialog = new RatingDialog(activity);
		dialog.show();
		dialog.findViewById(R.id.btn_may_be_later).performClick();
		// "Later" resets the counter to 0 and stores the current time as the later date.
		assertEquals(0, prefs.getInt(COUNT, -1));
		prefs.edit().putInt(COUNT, 5).apply();
		// Even with the counter at 5, the recent later date holds the prompt back.
		assertFalse(RatingPrompt.shouldShowRatingPrompt(activity));
		long later = prefs.getLong("MAY_BE_LATER_DATE_PREF_KEY", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - later) < 60000);
		// Moving the later date six days back makes the prompt due again.
		prefs.edit().putLong("MAY_BE_LATER_DATE_PREF_KEY", later - Duration.ofDays(6).toMillis()).apply();
		assertTrue(RatingPrompt.shouldShowRatingPrompt(activity));

		dialog = new RatingDialog(activity);
		dialog.show();
		dialog.findViewById(R.id.btn_not_interested).performClick();
		// "Not interested" turns the prompt off while the counter and date are unchanged.
		assertFalse(RatingPrompt.shouldShowRatingPrompt(activity));

		// Clears all preferences so the last case starts with no counter or dates.
		prefs.edit().clear().apply();
		dialog = new RatingDialog(activity);
		dialog.show();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(2);
		// With two stars the same button opens the feedback fragment in the app, closes the dialog
		// and starts no activity.
		dialog.findViewById(R.id.btn_may_be_later).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Device.showing(activity, "FragmentFeedback"));
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(RatingPrompt.shouldShowRatingPrompt(activity));
	}
}
