/*
 * Hosts the app's screens as fragments in one container. The drawer list picks a fragment, and
 * showFragment reuses back-stack entries by tag instead of stacking duplicates. A local broadcast
 * receiver is registered in onResume and unregistered in onPause. While it is registered, it
 * forwards timer, level-graph, button, Bluetooth and save-name events to the main fragment cached
 * in mainFragment. onCreate applies the auto-start and Bluetooth-enable preferences and, for
 * non-premium users, opens a billing connection. Billing results, like onPurchasesUpdated, can
 * switch the drawer to the list without the upgrade item. onActivityResult passes a Google sign-in
 * server auth code to GoogleDriveAuth.
 */
package com.galridor.audiorecorder;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridor.audio.AudioRecorder;
import com.galridor.fragments.AboutFragment;
import com.galridor.fragments.AudioSettingsFragment;
import com.galridor.fragments.BluetoothSettingsFragment;
import com.galridor.fragments.FaqFragment;
import com.galridor.fragments.FeedbackFragment;
import com.galridor.fragments.FragmentMain;
import com.galridor.fragments.MainFragmentDismissListener;
import com.galridor.fragments.GeneralSettingsFragment;
import com.galridor.fragments.PlaySessionFragment;
import com.galridor.fragments.SaveRecordingDialog;
import com.galridor.fragments.UpgradeToProFragment;
import com.galridor.fragments.UploadSettingsFragment;
import com.galridor.googledrive.GoogleDriveAuth;
import com.galridor.graph.DataPoint;
import com.galridor.graph.GraphView;
import com.galridor.services.AudioService;
import com.galridor.util.Logger;
import com.galridor.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main activity of the app. It has a navigation drawer which switches between the
 * fragments for the different functionalities of the app, and it sets up the billing
 * for the in-app purchase of the pro version.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Static, so trackScreen can reach it; it stays null until the first onCreate assigns it,
	 * which trackScreen checks before use.
	 */
	private static FirebaseAnalytics firebaseAnalytics;
	com.google.android.gms.analytics.h analyticsTracker;
	/**
	 * Cast from getApplication() in onCreate and used there to fetch the analytics tracker.
	 */
	ApplicationClass application;
		
	Resources resources;
	/**
	 * Default shared preferences, read for the auto-start flag and the Bluetooth enable and
	 * disable flags.
	 */
	public SharedPreferences preferences;
	
	/**
	 * currentFragment records the last fragment actually added by showFragment. mainFragment is
	 * looked up by tag only in onResume, and every receiver branch, onPause and showUpgradeDialog
	 * act on it, so it can be null or stale until the next resume.
	 */
	Fragment currentFragment, mainFragment;
	/**
	 * Taken from the delegate in onCreate; refreshActionBar hides and shows it on every
	 * showFragment call, so showFragment must not run before this is assigned.
	 */
	public ActionBar actionBar;
	
	/**
	 * Both start as the upper-cased activity title in onCreate.
	 */
	private CharSequence title, drawerTitle;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * The drawer panel passed to closeDrawer and isDrawerOpen, rather than the list itself.
	 */
	private RelativeLayout drawerPanel;
	private ActionBarDrawerToggle drawerToggle;
	String bluetoothActionsLabel = "Bluetooth Actions";
	
	// sign in client to get google sign in details
	public GoogleSignInClient signInClient;
	/**
	 * Created in onCreate only when the premium flag is false at startup, so it stays null for
	 * users already premium.
	 */
	public BillingClient billingClient;
	
	/**
	 * Drawer list shown while the premium flag is false: ten items with Pro Only labels and
	 * Upgrade to PRO at index 6. Titles double as the keys DrawerItemClickListener compares with
	 * equals, so a renamed title needs the matching comparison changed too.
	 */
	private String[] proDrawerTitles = {"Home", "Recordings", "Settings", "Upload Settings [Pro Only]",
			"Bluetooth Settings [Pro Only]", "Advanced Settings", "Upgrade to PRO",	"About", "FAQs", "Feedback"};
	/**
	 * Icon ids paired with proDrawerTitles by index; populateDrawer indexes icons by the title
	 * count, so fewer icons than titles throws ArrayIndexOutOfBoundsException.
	 */
	private int[] proDrawerIcons = new int[] {R.mipmap.home, R.mipmap.sessions, R.mipmap.settings, R.mipmap.upload_settings,
			R.mipmap.bluetooth_settings, R.mipmap.audio_settings, R.mipmap.upgrade_to_pro, R.mipmap.about_us,
			R.mipmap.faq, R.mipmap.feedback};

	/**
	 * Drawer list shown when the premium flag is true and after a purchase: nine items, no upgrade
	 * entry, and plain Upload and Bluetooth labels.
	 */
	private String[] freeDrawerTitles = {"Home", "Recordings", "Settings", "Upload Settings", "Bluetooth Settings",
		"Advanced Settings", "About", "FAQs", "Feedback"};
	/**
	 * Paired with freeDrawerTitles by index, under the same length rule as the other icon array.
	 */
	private int[] freeDrawerIcons = new int[]{R.mipmap.home, R.mipmap.sessions, R.mipmap.settings, R.mipmap.upload_settings,
		R.mipmap.bluetooth_settings,R.mipmap.audio_settings, R.mipmap.about_us,	R.mipmap.faq, R.mipmap.feedback};
	
	/**
	 * Built once for each activity instance, when the instance is constructed.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	
	// Broadcast Receiver to get the broadcasts from the audio service & notification
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions reach this receiver only through the filters registered in onResume, so
			// getAction is non-null here. The branches are separate ifs, but at most one matches
			// because the action strings differ.
			String action = intent.getAction();

			// Asks the user to name a finished recording, but only when the main fragment exists,
			// has a view and is visible; otherwise the request is dropped.
			if (action.equals("set_recording_name"))
			{
				// Indexes 0, 1 and 2 are read as path, name and detail without a length check, so
				// the sender must put all three entries.
				String[] recordingDetails = intent.getStringArrayExtra("string_array_to_put_values");

				if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
				{
					FragmentMain fragmentMain = (FragmentMain) mainFragment;
					File recordingFile = new File(recordingDetails[0]);
					String recordingName = recordingDetails[1];
					String recordingDetail = recordingDetails[2];

					// A hidden main fragment, such as one behind a settings screen, gets no
					// dialog.
					if (fragmentMain.isVisible())
					{
						SaveRecordingDialog dialog = new SaveRecordingDialog(fragmentMain.getActivity(), recordingFile,
								recordingName, recordingDetail, "Set Recording Name");
						dialog.setOnDismissListener(new MainFragmentDismissListener(fragmentMain));

						// Skips showing the dialog while the activity is finishing.
						if (!fragmentMain.getActivity().isFinishing())
						{
							dialog.show();
						}
					}
				}
			}
			
			if (action.equals("update_timer_on_notification_and_mainUI"))
			{
				// The timer text arrives already formatted and is set as is;
				// updateAvailableDuration also runs on every timer broadcast.
				String timerValue = intent.getStringExtra("timer_value_key");

				if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
				{
					((FragmentMain)mainFragment).timerText.setText(timerValue);
					((FragmentMain) mainFragment).updateAvailableDuration();
				}
			}

			// Level samples for the live graph; a missing value defaults to 1.
			if(action.equals("SEND_BROADCAST_GRAPH"))
			{
				if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
				{
					FragmentMain fragmentMain = (FragmentMain) mainFragment;
					int graphValue = intent.getIntExtra("SEND_BROADCAST_GRAPH_VALUE_KEY", 1);
					GraphView.PlotView plotView = fragmentMain.graphView.plotView;
					// Throttle: a sample is stored only when more than 100 ms have passed since
					// the last stored one. For example, with the last point stored at 1000, a
					// sample at 1080 is dropped and one at 1101 is added and becomes the new
					// reference; dropped samples are lost, not averaged.
					long currentTime = System.currentTimeMillis();

					// add at most one point every 100 ms
					if (currentTime - plotView.lastUpdateTime > 100L)
					{
						// The time is updated before the point is added, so a burst of broadcasts
						// inside one window adds a single point.
						plotView.lastUpdateTime = currentTime;
						DataPoint point = new DataPoint(currentTime, graphValue);
						fragmentMain.graphView.points.add(point);
						plotView.refresh();
					}
				}
				else {
					// Logged when a sample arrives while the main fragment is absent or has no
					// view; the sample is discarded.
					Logger.error("Main Activity", "Not Calling the Fragment");
				}
			}

			// The broadcast carries no extras; the button state is read from
			// AudioRecorder.isRecording at delivery time.
			if(action.equals("send_broadcast_change_ui"))
			{
				if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
				{
					((FragmentMain)mainFragment).updateButtons(AudioRecorder.isRecording(getApplicationContext()));
					((FragmentMain)mainFragment).updateStatus();
				}
				else {
					Logger.error("Main Activity", "Not calling the buttons UI Method");
				}
			}

			if(action.equals("SENT_BT_STATE_BROADCAST"))
			{
				// Bluetooth state broadcasts carry nothing read here; only the fragment's icon
				// refresh is triggered.
				if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
				{
					((FragmentMain) mainFragment).updateBluetoothIcon();
				}
			}
		}
	};

	/**
	 * Sets up the navigation drawer, the action bar, the auto recording and the billing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		resources = getResources();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.application = (ApplicationClass) this.getApplication();
		analyticsTracker = application.getTracker();
		firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
		// Google sign-in for the Drive link: a server auth code with Drive file access
		signInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestServerAuthCode(getString(R.string.gdrive_client_id))
				.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build());

		// Title and drawer title start equal; onResume later replaces the shown title with the
		// full app name.
		title = drawerTitle = getTitle().toString().toUpperCase();
		// This must be set before showFragment runs later in this method, because showFragment
		// calls refreshActionBar on it.
		actionBar = getDelegate().getSupportActionBar();

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerPanel = findViewById(R.id.left_drawer);
		drawerList = findViewById(R.id.left_drawer_listview);

		// set the drawer shadow
		Drawable mScrimDrawable = ContextCompat.getDrawable(drawerLayout.getContext(), R.drawable.drawer_shadow);
	    drawerLayout.setDrawerShadow(mScrimDrawable, Gravity.START);

	    // A true premium flag picks the nine-item list without the upgrade entry; a false flag
	    // picks the ten-item list. The click listener reads the same flag on each click to map
	    // positions, so both must agree.
	    if (Settings.isPremiumSubscription(getApplicationContext())) {
	    	populateDrawer(freeDrawerTitles, freeDrawerIcons);
	     }
	    else {
	    	populateDrawer(proDrawerTitles, proDrawerIcons);
	    }

		drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// ActionBarDrawerToggle ties together the proper interactions between the drawer layout and the action bar
		drawerToggle = new ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), R.string.drawer_open, R.string.drawer_close)
		{
			@Override
			public void onDrawerClosed(View view)
			{
				// Rebuilding the options menu makes onPrepareOptionsMenu run for the new drawer
				// state.
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View view)
			{
				//hide keyboard
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    // Hides the soft keyboard, using the drawer view's window token.
			    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

				invalidateOptionsMenu();
			}
		};
		// Routes drawer open, close and slide events to the toggle, which drives the home icon and
		// the two overrides above.
		drawerLayout.setDrawerListener(drawerToggle);

		// Marks Home as checked; index 0 is Home in both title arrays.
		drawerList.setItemChecked(0, true);

		// Returns null on a device without Bluetooth, which the check below guards.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Bluetooth is turned on at launch only if it exists, is off, and the enable preference is
		// set.
		if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled() &&
				preferences.getBoolean(getString(R.string.bt_enable_key), false))
		{
			bluetoothAdapter.enable();
		}

		// Shows the home button used as the drawer toggle; onPostCreate later syncs its icon.
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getDelegate().getSupportActionBar().setHomeButtonEnabled(true);
		getDelegate().getSupportActionBar();

		// Auto-start needs microphone, storage and phone-state permissions all granted. If any is
		// missing, nothing is requested here; the failure is only logged.
		if(preferences.getBoolean(getString(R.string.auto_start_key), false))
		{
			if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
			{
				// As the service's start command, so that it reaches the service after its receivers are registered
				startService(new Intent(this, AudioService.class).setAction("SEND_BROADCAST_START_RECORDING"));
			}
			else
			{
				Logger.debug("Main Activity", "Error while starting auto record due to permissions");
			}
		}

		// Display the Main Fragment
		showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");

		// Billing for the in-app purchase, only needed when the user is not premium yet
		if(!Settings.isPremiumSubscription(getApplicationContext()))
		{
			Context context = getApplicationContext();
			BillingClient.Builder billingBuilder = new BillingClient.Builder(context, (byte) 0);
			// The activity is passed as the PurchasesUpdatedListener, so purchase results arrive
			// in onPurchasesUpdated.
			billingBuilder.b = this;

			if (billingBuilder.a == null)
			{
				// Either null check throws IllegalArgumentException before BillingClientImpl is
				// constructed, ending onCreate with an exception.
				throw new IllegalArgumentException("Please provide a valid Context.");
			}
			if (billingBuilder.b == null)
			{
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}

			this.billingClient = new BillingClientImpl(billingBuilder.a, billingBuilder.b);

			// The connection is asynchronous, so onBillingSetupFinished and the product query
			// result can arrive after onCreate has returned.
			this.billingClient.startConnection(new BillingClientStateListener()
			{
				@Override
				public void onBillingServiceDisconnected()
				{
					// A disconnect is only logged; no reconnect is attempted here.
					Logger.debug("Billing Service", "Service Disconnected");
				}

				@Override
				public void onBillingSetupFinished(int responseCode)
				{
					// 0, which the product response logs as OK, is the only setup result that
					// leads to the product query.
					if (responseCode == 0)
					{
						// The query covers the single in-app product upgrade_to_pro.
						final List<String> skuList = new ArrayList<>();
						skuList.add("upgrade_to_pro");
						SkuDetailsParams.Builder skuBuilder = new SkuDetailsParams.Builder((byte) 0);
						skuBuilder.b = skuList;
						skuBuilder.a = "inapp";

						BillingClient client = MainActivity.this.billingClient;
						SkuDetailsParams skuParams = new SkuDetailsParams();
						skuParams.a = skuBuilder.a;
						skuParams.b = new ArrayList<>(skuBuilder.b);

						// The response comes back asynchronously on the anonymous listener below.
						client.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener()
						{
							@Override
							public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
							{
								// A successful query is only logged; the returned product details
								// are not kept.
								if (responseCode == 0 && skuDetailsList != null)
								{
									Logger.debug("Billing Response: ", "OK.");
								}

								// 7, logged as item already owned, switches the drawer to the
								// nine-item list and stops; Settings is not written in this
								// branch.
								if (responseCode == 7)
								{
									Logger.debug("Billing Response: ", "Item Already Owned");
									MainActivity.this.setFreeDrawerItems();
									return;
								}
								// 6 and 3 are only logged; 3 is checked last and has no other
								// effect.
								if (responseCode == 6)
								{
									Logger.debug("Billing Response: ", "Error Occured");
									return;
								}

								if (responseCode == 3)
								{
									Logger.debug("Billing Response: ", "Billing Unavailable");
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Changes only the list contents, not the premium flag or the checked row; onPurchasesUpdated
	 * sets both after calling it.
	 */
	private void setFreeDrawerItems()
	{
		populateDrawer(freeDrawerTitles, freeDrawerIcons);
	}

	// When pressed back home, it takes to the FragmentMain if it is not visible already
	@Override
	public void onBackPressed()
	{
		// Back on a visible main fragment opens the home screen instead of finishing, so the
		// activity goes to the background. From any other fragment, Back returns to the main one
		// and checks Home.
		Fragment fragMain = getFragmentManager().findFragmentByTag("com.galridor.fragments.FragmentMain");

		if (fragMain != null && fragMain.isVisible())
		{
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startMain);
		}
		else
		{
			showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
			drawerList.setItemChecked(0, true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		drawerLayout.isDrawerOpen(drawerPanel);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The click listener for ListView in the navigation drawer.
	 * When the user clicks on the item, the fragment is set to show in
	 * frame layout
	 */
	final class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Positions are mapped through the title array matching the premium flag at click
			// time, so it must be the array populateDrawer was last given. Index 6 is About in the
			// nine-item list but Upgrade to PRO in the ten-item list. Matching is by title text,
			// so a title with no branch only closes the drawer.
			if(Settings.isPremiumSubscription(getApplicationContext())) {
				if (freeDrawerTitles[position].equals("Settings")) {
					//go to the general settings fragment if it is not already showing

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					// Every branch that switches fragments first hides the keyboard using the
					// clicked row's window token.
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					// These tags are what showFragment, onBackPressed and onResume use for
					// lookups. Several differ from the class names, for example
					// GeneralSettingsFragment under FragmentSettings, so callers must reuse the
					// exact strings.
					showFragment(new GeneralSettingsFragment(), "com.galridor.fragments.FragmentSettings");
				} else if (freeDrawerTitles[position].equals("Recordings")) {
					//go to play session fragment
					if (AudioRecorder.isRecording(getApplicationContext())) {
						// Recordings are blocked while recording is active; the drawer still
						// closes below.
						Toast.makeText(getApplicationContext(), "Previous recordings cannot be accessed while app is recording",
								Toast.LENGTH_SHORT).show();
					} else {

						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

						showFragment(new PlaySessionFragment(), "com.galridor.fragments.FragmentPlaySession");
					}
				} else if (freeDrawerTitles[position].equals("Advanced Settings")) {
					//go to audio settings fragment if the user not recording

					if (AudioRecorder.isRecording(getApplicationContext())) {
						// Audio settings stay blocked for the whole recording, as judged by
						// AudioRecorder.isRecording at click time.
						Toast.makeText(getApplicationContext(), "You cannot change the Audio Settings while recording",
								Toast.LENGTH_SHORT).show();
					} else {

						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

						showFragment(new AudioSettingsFragment(), "com.galridor.fragments.FragmentAdvancedSettings");
					}
				} else if (freeDrawerTitles[position].equals("Upload Settings")) {
					//goes to upload settings tab

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new UploadSettingsFragment(), "com.galridor.fragments.FragmentUploadSettings");

				} else if (freeDrawerTitles[position].equals("Home")) {

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
				} else if (freeDrawerTitles[position].equals("Bluetooth Settings")) {
					//goes to bluetooth settings tab

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new BluetoothSettingsFragment(), "com.galridor.fragments.FragmentBluetoothSettings");
				} else if (freeDrawerTitles[position].equals("About")) {

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new AboutFragment(), "com.galridor.fragments.FragmentAbout");
				} else if (freeDrawerTitles[position].equals("FAQs")) {

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FaqFragment(), "com.galridor.fragments.FragmentFAQ");
				} else if (freeDrawerTitles[position].equals("Feedback")) {

					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FeedbackFragment(), "com.galridor.fragments.FragmentFeedback");
				}
			}
			else
			{
				// The ten-item list matches Upload and Bluetooth by their Pro Only labels. They
				// open the same fragments as in the other list, with no premium check here.
				if (proDrawerTitles[position].equals("Settings"))
				{
					//go to the general settings fragment if it is not already showing

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new GeneralSettingsFragment(), "com.galridor.fragments.FragmentSettings");
				}
				else if(proDrawerTitles[position].equals("Recordings"))
				{
					//go to play session fragment
					if(AudioRecorder.isRecording(getApplicationContext()))
					{
						Toast.makeText(getApplicationContext(), "Previous recordings cannot be accessed while app is recording",
								Toast.LENGTH_SHORT).show();
					}
					else {

						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

						showFragment(new PlaySessionFragment(), "com.galridor.fragments.FragmentPlaySession");
					}
				}
				else if(proDrawerTitles[position].equals("Advanced Settings"))
				{
					//go to audio settings fragment if the user not recording

					if(AudioRecorder.isRecording(getApplicationContext()))
					{
						Toast.makeText(getApplicationContext(), "You cannot change the Audio Settings while recording",
								Toast.LENGTH_SHORT).show();
					}
					else {

						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

						showFragment(new AudioSettingsFragment(), "com.galridor.fragments.FragmentAdvancedSettings");
					}
				}
				else if(proDrawerTitles[position].equals("Upload Settings [Pro Only]"))
				{
					//goes to upload settings tab

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new UploadSettingsFragment(), "com.galridor.fragments.FragmentUploadSettings");

				}
				else if(proDrawerTitles[position].equals("Home"))
				{

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
				}
				else if(proDrawerTitles[position].equals("Bluetooth Settings [Pro Only]"))
				{
					//goes to bluetooth settings tab

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new BluetoothSettingsFragment(), "com.galridor.fragments.FragmentBluetoothSettings");
				}
				else if(proDrawerTitles[position].equals("Upgrade to PRO"))
				{

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					// Reachable only from the ten-item list, the one holding Upgrade to PRO.
					showFragment(new UpgradeToProFragment(), "com.galridor.fragments.FragmentUpgradeToPro");
				}
				else if(proDrawerTitles[position].equals("About"))
				{

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new AboutFragment(), "com.galridor.fragments.FragmentAbout");
				}
				else if(proDrawerTitles[position].equals("FAQs"))
				{

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FaqFragment(), "com.galridor.fragments.FragmentFAQ");
				}
				else if(proDrawerTitles[position].equals("Feedback"))
				{

					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

					showFragment(new FeedbackFragment(), "com.galridor.fragments.FragmentFeedback");
				}
			}

			// Runs after every click, including blocked items and titles with no branch.
			drawerLayout.closeDrawer(drawerPanel);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Toggle the drawer when the app icon is touched
		if (drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		// Handle your other action bar items...
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Aligns the toggle icon with the drawer's open state once the state restored in onCreate
		// is applied.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes to the toggle so its icon follows them.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the given fragment in the fragment container, unless it can be
	 * popped from the back stack or is already added.
	 */
	public  final void showFragment(Fragment fragment, String fragTag)
	{
		FragmentManager fm = getFragmentManager();
		// The transaction is begun before the pop but committed only on the add path; on the pop
		// path it is left uncommitted.
		FragmentTransaction ft = fm.beginTransaction();

		// Runs on every call, even when the wanted fragment is already on top.
		refreshActionBar();
		boolean isPopped = false;
		try {
			// Flag 0 pops entries above the one named fragTag and keeps that entry. For example,
			// with stack Main, Settings, About and fragTag Main, About and Settings are popped and
			// true is returned, so the passed fragment goes unused.
			isPopped = getFragmentManager().popBackStackImmediate(fragTag, 0);
		} catch (IllegalStateException e) {

			// If the pop throws IllegalStateException, the message is stored in Crashlytics keyed
			// by the tag and isPopped stays false, so the add path still runs when no fragment has
			// that tag.
			Crashlytics.setString(fragTag, e.getMessage());
		}

		// A fragment present under the tag but not poppable is left as it is, and the passed
		// instance is discarded.
		if (!isPopped && fm.findFragmentByTag(fragTag) == null)
		{
			currentFragment = fragment;
			// Replace clears the container. The back-stack entry is named with the tag, which is
			// what later pops match.
			ft.replace(R.id.fragment_container, fragment, fragTag);
			ft.addToBackStack(fragTag);
			// commitAllowingStateLoss lets this run after state is saved, for example from billing
			// or broadcast callbacks; the change may then be lost if the activity is recreated.
			ft.commitAllowingStateLoss();
		}
	}

	//***** Used as part of the billing library for in-app-Purchase *****//

	@Override
	public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases)
	{
		// Each response code is interpreted by the text its branch shows.
		Logger.info("onPurchasesUpdated", "");
		// 0 with a non-null list counts as a purchase. The drawer switches, the premium flag is
		// stored, and the view returns to Main with Home checked, so later clicks map through the
		// nine-item list.
		if (responseCode == 0 && purchases != null) {

			Toast.makeText(getApplicationContext(), "You made a sucessful purchase", Toast.LENGTH_SHORT).show();

			setFreeDrawerItems();
			Settings.setPremiumSubscription(getApplicationContext(), Boolean.TRUE);
			showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
			drawerList.setItemChecked(0, true);
		}
		else if (responseCode == 1) {

			Toast.makeText(getApplicationContext(), "You cancelled the purchase", Toast.LENGTH_SHORT).show();
		}
		// 7 takes the same steps as a purchase, so an item bought earlier restores premium state
		// on this device.
		if (responseCode == 7)
		{
			Toast.makeText(getApplicationContext(), "You already owned the item", Toast.LENGTH_SHORT).show();

			setFreeDrawerItems();
			Settings.setPremiumSubscription(getApplicationContext(), Boolean.TRUE);
			showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
			drawerList.setItemChecked(0, true);

			return;
		}
		// 3, 6 and 5 each show one toast and change nothing else; any other code is ignored.
		if (responseCode == 3)
		{
			Toast.makeText(getApplicationContext(), "Billing Unavailable", Toast.LENGTH_SHORT).show();

			return;
		}

		if (responseCode == 6)
		{
			Toast.makeText(getApplicationContext(), "Billing Error", Toast.LENGTH_SHORT).show();

			return;
		}

		if (responseCode == 5)
		{
			Toast.makeText(getApplicationContext(), "Billing Developer Error", Toast.LENGTH_SHORT).show();
		}
	}

	// Connection failures are ignored
	@Override
	public final void onConnectionFailed(ConnectionResult connectionResult)
	{

	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Mirrors the title onto the support action bar, which is where the app name set in
		// onResume appears.
		getDelegate().getSupportActionBar().setTitle(title);
	}

	//used to refresh the actionbar before the fragment is transacted
	private void refreshActionBar()
	{
		// Hide, show, then invalidateOptionsMenu run before every fragment switch; this needs
		// actionBar set by onCreate.
		actionBar.hide();
		actionBar.show();
		actionBar.invalidateOptionsMenu();
	}

	//turns the keep screen on flag off when the activity stops
	@Override
	public void onStop()
	{
		super.onStop();
		Logger.debug("Main Activity", "Stop");
		// Pairs with onResume, which sets the flag from the keep-screen preference, so the screen
		// may sleep while the activity is hidden.
		setKeepScreenOn(false);
	}

	// When this activity is in foreground, start the service in the background if
	// the audio service is not started, then start the service. Next, set the title
	// and if the app is recording audio at this moment, replace the fragment container
	// with the main fragment
	@Override
	public void onResume()
	{
		super.onResume();

		// On Android P and newer, the service is started only when the first listed app process
		// reports foreground importance or a smaller value. Older versions start it whenever it is
		// not already running.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

			if (appProcesses != null)
			{
				// Only the first entry of the list is read; a null list skips the start entirely.
				int importance = appProcesses.get(0).importance;

				Logger.debug("Main Activity", String.valueOf(importance));
				if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					// isServiceRunning scans the running services, so an already started
					// AudioService is not started again.
					if(!isServiceRunning(AudioService.class))
					{
						startService(new Intent(this, AudioService.class));
					}
				}
				else
				{
					Logger.error("Audio Service", "Importance less than foreground");
				}
			}
		}
		else
		{
			if(!isServiceRunning(AudioService.class))
			{
				startService(new Intent(this, AudioService.class));
			}
		}
			
		Logger.debug("main activity", "resumed");
		// Refreshed on each resume; if no fragment carries the main tag it becomes null and the
		// receiver branches and onPause skip their work.
		mainFragment = getFragmentManager().findFragmentByTag("com.galridor.fragments.FragmentMain");
		// Overrides the title on every resume, whatever fragment is showing.
		setTitle(getResources().getString(R.string.app_name_full).toUpperCase());
		
		// While a recording runs, resuming brings the main fragment back, whatever was shown
		// before.
		if(AudioRecorder.isRecording(getApplicationContext()))
		{
			showFragment(new FragmentMain(), "com.galridor.fragments.FragmentMain");
			drawerList.setItemChecked(0, true);
		}
		
		//Instantiate the filters
		IntentFilter serviceToMainActivityFilter = new IntentFilter("set_recording_name");
		IntentFilter timerFilter = new IntentFilter("update_timer_on_notification_and_mainUI");
		IntentFilter graphFilter = new IntentFilter("SEND_BROADCAST_GRAPH");
		IntentFilter closeFilter = new IntentFilter("send_broadcast_clear_resources");
		IntentFilter changeFilter = new IntentFilter("send_broadcast_change_ui");
		IntentFilter btFilter = new IntentFilter("SENT_BT_STATE_BROADCAST");

		/**
		 * registering local broadcast that receives broadcasts from notification and main
		 * activity. The following filters should be called
		 */
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, serviceToMainActivityFilter);
		// Each call adds another filter for the same receiver. The single unregister in onPause
		// removes all of them, which keeps registration balanced across resume and pause.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, timerFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, graphFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, closeFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, changeFilter);
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, btFilter);

		// Reads the keep-screen preference on each resume; onStop clears the flag again.
		setKeepScreenOn(
				androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.keep_screen_key), false));
	}

	private void populateDrawer(String[] titles, int [] icons)
	{
		// Each row is a map holding the title and the icon id as a decimal string. SimpleAdapter
		// treats a numeric string bound to an ImageView as a resource id.
		List<HashMap<String, String>> drawerItemList = new ArrayList<>();
		
		// adding each child node to HashMap key => value
		for (int i = 0; i < titles.length; i++) 
		{
            HashMap<String, String> map = new HashMap<>();
            map.put("listview_title", titles[i]);			// Item Name
            // icons[i] is read for every title index, which is why the icon array must be at least
            // as long as the titles.
            map.put("listview_image",  Integer.toString(icons[i])); //icon resource id
            
            drawerItemList.add(map);
        }
        
        //keys which are going to be populated
        String[] from = {"listview_image","listview_title"};

        // Ids of views in listview_layout
        int[] to = { R.id.drawer_image, R.id.drawer_text};
        
		SimpleAdapter simpleAdapter = new SimpleAdapter(this.getBaseContext(), drawerItemList,
                R.layout.drawer_list_item, from, to) ;	        
		// Setting a new adapter replaces the whole list, which is how the drawer swaps between the
		// two item sets.
		drawerList.setAdapter(simpleAdapter);
		simpleAdapter.notifyDataSetChanged();
	}

	public final void setKeepScreenOn(boolean isOn)
	{
		// Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window only.
		if (isOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (!isOn) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	//returns true if the background service is running
	public final boolean isServiceRunning(Class<?> serviceClass)
	{
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for all entries, and matching is by fully qualified class name;
		// since Android O the list covers only the caller's own services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				Logger.debug("Audio Service", "Running");
				return true;
			}
		}

		Logger.debug("Audio Service", "Not Running");
		return false;
	}

	// Send the broadcast to the audio service to start recording
	public final void sendStartRecording()
	{
		// Sent with sendBroadcast, so a receiver registered only with LocalBroadcastManager does
		// not get it.
		Intent broadcastIntent = new Intent("SEND_BROADCAST_START_RECORDING");
		sendBroadcast(broadcastIntent);
	}

	public final void sendStartForegroundService()
	{
		// Delivered the same way as sendStartRecording, as a plain sendBroadcast.
		Intent intent = new Intent("SEND_NOTIFICATION_TO_START_SERVICE_FOREGROUND");
		sendBroadcast(intent);
	}

	@Override
	public void onPause()
	{
		// unregister the local broadcast receiver from all its filters
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);

		// Runs after the receiver is unregistered, so no graph broadcast can reach the plot while
		// it is being stopped and resized to the graph view's current size.
		if(mainFragment instanceof FragmentMain && mainFragment.getView() != null)
		{
			FragmentMain fragmentMain = (FragmentMain) this.mainFragment;
			Logger.debug("FragmantMain", "Stop Graph Plotting");
			fragmentMain.graphView.plotView.stopPlotting();

			GraphView.PlotView plotView = fragmentMain.graphView.plotView;
			plotView.setLayoutParams(new FrameLayout.LayoutParams(fragmentMain.graphView.getWidth(),
					fragmentMain.graphView.getHeight()));
		}
		// super.onPause runs last, after the receiver and graph are dealt with.
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		Logger.debug("Main Activity", "Destroy");

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The counterpart of the onCreate check: Bluetooth is turned off on destroy only if it
		// exists, is on, and the disable preference is set.
		if(bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
				preferences.getBoolean(getString(R.string.bt_disable_key), false))
		{
			bluetoothAdapter.disable();
		}

		super.onDestroy();
	}	
	
	/**
	 * Shows the dialog box that displays the benefits for the user to buy the
	 * pro version of the application
	 */
	public final void showUpgradeDialog()
	{	
		// Built on the main fragment's activity, so mainFragment must be non-null, which needs
		// onResume to have found it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mainFragment.getActivity());
		builder.setTitle("Upgrade to Pro Version");
		String message = "This feature is available only in Pro Version. Click on " +
				"'Upgrade to Pro' button to check pro features and buy subscription.";
		
		builder.setMessage(message);
		
		builder.setPositiveButton("Upgrade to Pro", new DialogInterface.OnClickListener()
		{
			@Override
          	public void onClick(DialogInterface dialog, int id) 
          	{
				dialog.dismiss();
				// Opens the upgrade screen through the same tag lookup the drawer uses.
				showFragment(new UpgradeToProFragment(), "com.galridor.fragments.FragmentUpgradeToPro");
    		}
          });
          
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
          	@Override
          	public void onClick(DialogInterface dialog, int id) 
          	{			
             	dialog.dismiss();
            }
		});

		// The created dialog is not kept; show() below builds and shows its own dialog from the
		// builder.
		builder.create();

		if(!isFinishing())
		{
			builder.show();
		}
	}

	// uses firebase for analytics
	public final void trackScreen(String screenName)
	{
		// Null only before the first onCreate, since the field is static.
		if(firebaseAnalytics != null)
		{
			firebaseAnalytics.setCurrentScreen(MainActivity.this,
				"Fragment", screenName);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 200 is handled as a sign-in result; other codes get just the super
		// call above.
		if (requestCode == 200)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			// A cancelled sign-in screen returns no data and so no result
			if (result == null)
			{
				return;
			}
			Logger.debug("GDrive", "onActivityResult:GET_AUTH_CODE:success:" + result.getStatus().isSuccess());

			if (result.getStatus().isSuccess())
			{
				// The server auth code was requested with the client id in onCreate;
				// GoogleDriveAuth exchanges it for a token.
				String authCode = result.getSignInAccount().getServerAuthCode();

				Logger.debug("GDrive auth code", String.valueOf(authCode));

				GoogleDriveAuth.exchangeCodeForToken(MainActivity.this, authCode);
				// Calling onResume directly re-runs the service check, the title, the recording
				// check and the receiver registration.
				onResume();
			}
			else
			{
				// A failed sign-in status is only logged; nothing is retried.
				Logger.error("GDrive", "Error Success Code: " + result.getStatus().toString());
			}
		}
	}
}
