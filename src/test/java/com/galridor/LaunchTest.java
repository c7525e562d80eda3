/*
 * Launches with a stored format code and checks the first screen: the ready status text, the WAV
 * format label derived from code "5", and an "Upgrade to PRO" item somewhere in the drawer.
 */
package com.galridor;

import android.widget.ListView;
import android.widget.TextView;

import com.galridor.audiorecorder.MainActivity;
import com.galridor.audiorecorder.R;
import com.galridor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsOnHomeWithStoredFormatAndUpgradeOffered() {
		// The code has to be stored between prepare and launch, because prepare reinitialises the
		// device and the activity reads the format on creation.
		Settings.setAudioFormat(Device.prepare(), "5");
		MainActivity activity = Device.launch().get();

		assertEquals("Ready to Start", ((TextView) activity.findViewById(R.id.bt_mic_textview)).getText().toString());
		assertEquals("WAV", ((TextView) activity.findViewById(R.id.format)).getText().toString());
		ListView drawer = activity.findViewById(R.id.left_drawer_listview);
		boolean offered = false;
		// Every row is scanned instead of one fixed position, so a reordered drawer still passes
		// as long as the item is present.
		for (int i = 0; i < drawer.getCount(); i++) {
			offered |= "Upgrade to PRO".equals(((Map<?, ?>) drawer.getItemAtPosition(i)).get("listview_title"));
		}
		assertTrue(offered);
	}
}
