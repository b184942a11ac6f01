/*
 * Activity that hosts the control screen for a single device, which it takes from DataManager or
 * rebuilds from a saved or intent device id. It sends the user back to StartMenuActivity when
 * there is no user, the device id is 0, or the intent names a different device. onStart
 * authenticates, connects the shared SocketIOHandler and registers the state, online and
 * connection listeners; onStop removes them and disconnects unless finish() ran first. An
 * access-code dialog tagged "password_fragment" can open from four places: returning after onStop,
 * the device coming online, the socket reconnecting after a loss, and a dialog restored with the
 * activity. EnterPassListener checks the entered code against the stored password, or else through
 * DeviceSidSocketTask followed by DeviceConfigTask.
 */
package ua.garsaza.control8plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import ua.garsaza.control8plus.auth.NovaAuthUtils;
import ua.garsaza.control8plus.tasks.DeviceConfigTask;
import ua.garsaza.control8plus.tasks.DeviceSidSocketTask;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.garsaza.control8plus.ui.fragments.managing.MainFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.auth.AuthProcessingActivity;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.fragments.EnterCodeDialog;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

/**
 * Receives three kinds of change: device-state changes through Observer, device online changes
 * through Device.OnlineListener, and socket state changes through SocketIOHandler.StateListener.
 * Each one updates the toolbar, the menu or the connection banner.
 */
public class MainMenuActivity extends AppCompatActivity
		implements Observer, MenuDrawerUpdater,
		Device.OnlineListener, OnAccountsUpdateListener, SocketIOHandler.StateListener {

	/**
	 * Resolved in onCreate and never null after that. EnterPassListener reads it directly as
	 * mActivity.device.
	 */
	private Device device;

	/**
	 * elapsedRealtime of the last back press that showed the exit toast. A second press within
	 * 2000 ms switches object.
	 */
	private long lastTimeBackPressed = 0;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageView mObjectIconImageView;
	private ImageView mObjectStateIndicator;
	/**
	 * Set to false only by finish(). When the activity closes itself, onStop then leaves the
	 * shared socket connected for the next screen.
	 */
	private boolean disconnectOnExit = true;
	private MenuDrawerController menuDrawerController;
	private ImageView vFaults;

	/**
	 * Both animators are inflated once on first need and then retargeted at the fresh action views
	 * on every menu preparation.
	 */
	private AnimatorSet animFaults;
	private AnimatorSet animAlarms;
	private TextView lastUpdated;
	/**
	 * Set when the socket reports UNKNOWN or NO_CONNECTION, and cleared on CONNECTED. A reconnect
	 * after a loss shows the code prompt again.
	 */
	private boolean isNoConnection = false;
	/**
	 * Fixed US locale, so the digits and layout of the last-updated text do not change with the
	 * device language.
	 */
	private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US);
	/**
	 * When true, onStart may ask for the access code. It is set by onStop or by an ACTION_SECURITY
	 * launch, and kept across recreation through the saved state.
	 */
	private boolean isAfterOnStop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The device is put into DataManager before super.onCreate, because that is where the
		// framework recreates restored fragments.
		device = DataManager.INSTANCE.getDevice();
		if (device == null) {
			// Id 0 means no id; a saved id takes priority over the intent extra.
			int deviceId = 0;
			if (savedInstanceState != null) {
				deviceId = savedInstanceState.getInt("device_id");
			} else {
				deviceId = getIntent().getIntExtra("device_id", 0);
			}

			if (deviceId != 0) {
				// try to get device from cache
				device = DataManager.INSTANCE.getCachedDevice(this, String.valueOf(deviceId));
			}

			// A Device(0) placeholder keeps the field non-null; its id of 0 then makes
			// closeAndOpenStartMenuIfNeed redirect.
			if (device == null) {
				device = new Device(0);
			}
			DataManager.INSTANCE.setDevice(device);
		}
		super.onCreate(savedInstanceState);
		// When this returns true the activity is already finishing. The rest of setup, which needs
		// the layout, is skipped.
		if (closeAndOpenStartMenuIfNeed()) return;

		// The false argument means no immediate callback with the current accounts; only later
		// changes are reported.
		AccountManager.get(this).addOnAccountsUpdatedListener(this, new Handler(), false);

		setContentView(R.layout.activity_main_menu_fragm);

		if (savedInstanceState != null) {
			isAfterOnStop = savedInstanceState.getBoolean("isAfterOnStop", false);
		}

		String action = getIntent().getAction();
		// An ACTION_SECURITY launch forces the access-code check in the first onStart.
		if (action != null && action.equals("ACTION_SECURITY")) isAfterOnStop = true;
		
		DrawerLayout drawerLayout = findViewById(R.id.main_menu_drawer);

		UserCredentials credentials = NovaApp.getInstance().getCredentials();
		menuDrawerController = new MenuDrawerController(this, drawerLayout, credentials);
		menuDrawerController.lobbyMode(false);
		TextView userName = findViewById(R.id.drawer_user_name);
		userName.setText(credentials.getName());

		File destFile = credentials.getImageFile(this);
		if (destFile.exists()) {
			ImageView imageIcon = findViewById(R.id.drawer_user_icon);
			imageIcon.setImageURI(Uri.fromFile(destFile));
		}

		TextView email = findViewById(R.id.drawer_email);
		email.setText(credentials.getEmail());

		Toolbar myToolbar = findViewById(R.id.main_toolbar);
		TextView toolbarTitle = findViewById(R.id.toolbar_title);
		toolbarTitle.setText(device.getTitle(this));
		mObjectIconImageView = myToolbar.findViewById(R.id.drawer_object_icon);
		mObjectStateIndicator = myToolbar.findViewById(R.id.toolbar_indicator);
		lastUpdated = findViewById(R.id.last_updated);
		((View) mObjectIconImageView.getParent()).setVisibility(View.VISIBLE);
		// The banner starts in the connecting state until the socket listener reports the real
		// state.
		showConnectionStateMessage(SocketIOHandler.State.CONNECTING);
		updateObjectIcon();

		setSupportActionBar(myToolbar);

		mDrawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, myToolbar, R.string.drawer_opened,
                R.string.drawer_closed);
		drawerLayout.addDrawerListener(mDrawerToggle);

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// On recreation the FragmentManager restores the fragment tagged "main_fragment". It is
		// only added fresh here; openAlarms and openFaults find it by that tag.
		if (savedInstanceState == null) {
			Fragment mFragment = new MainFragment();
			Bundle arguments = new Bundle();
			arguments.putInt("open_tab", 0);
			mFragment.setArguments(arguments);

			// Add the main fragment to its container
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.main_fragment, mFragment, "main_fragment").commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Device-state changes reach update(), which rebuilds the options menu.
		device.getState().addObserver(this);
		// Authentication is asynchronous. On success it stores the credentials, connects the
		// socket with the internal token and refreshes the drawer. On failure it logs out through
		// the drawer controller.
		AuthUtils.authenticate(this, AuthUtils.getAccount(getApplicationContext()),
				new AuthUtils.AuthenticateListener() {
					@Override
					public void onSuccessTokenReceived(UserCredentials credentials) {
						NovaApp.getInstance().setCredentials(credentials);
						SocketIOHandler.INSTANCE.connect(credentials.getTokenInternal(),
								NovaAuthUtils.getSocketIoUrl(MainMenuActivity.this));
						updateDrawer(credentials);
					}

					@Override
					public void onFailReceiveToken() {
						menuDrawerController.doLogout();
					}
				});
		SocketIOHandler.INSTANCE.addConnectionStateListener(this, true);
		device.addOnlineStatusListener(this);
		// Applies the current online state at once instead of waiting for the next change.
		onStateChanged(device.isOnline());

		if (isAfterOnStop) {
			// The skip flag is removed as soon as it is read, so it applies to one start only.
			boolean skipCodeCheck = getIntent().getBooleanExtra(AuthProcessingActivity.SKIP_PASSWORD_CHECK_KEY, false);
			getIntent().removeExtra(AuthProcessingActivity.SKIP_PASSWORD_CHECK_KEY);
			EnterCodeDialog dialog = (EnterCodeDialog) getSupportFragmentManager().findFragmentByTag("password_fragment");
			// A dialog restored by the FragmentManager gets a new callback bound to this instance
			// instead of a second dialog being shown.
			if (dialog != null) {
				dialog.setCallback(new EnterPassListener(this, String.valueOf(device.getId())));
			} else {
				User user = DataManager.INSTANCE.getCurrentUser();
				// A new prompt needs all four: a user, a stored password, no skip flag, and a
				// device that asks for the code every time.
				if (user != null && user.getPassword() != null && !skipCodeCheck && device.isEnterPassAlways()) {
					new EnterCodeDialog.Builder()
							.setCancelable(false)
							.setCallback(new EnterPassListener(this, String.valueOf(device.getId())))
							.setTitle(getString(R.string.enter_access_code))
							.setActiveBiometric(true)
							.setDeviceId(device.getId())
							.setDeviceName((device.getTitle(this)))
							.setMaxLength(device.getMaxAccessCodeLength())
							.setShowForgotHint(true)
							.setObjectImage(Device.getPhoto(this, NovaApp.getInstance().getCredentials().getUidExternal(), String.valueOf(device.getId())))
							.build()
							.show(getSupportFragmentManager(), "password_fragment");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// For example, open_tab 5 with a device_id equal to the current device's id opens alarms,
		// 4 opens faults, and other values do nothing. Only open_tab is removed, so a later resume
		// does not repeat it.
		int openTab = getIntent().getIntExtra("open_tab", -1);
		int deviceId = getIntent().getIntExtra("device_id", -1);
		if (openTab > -1 && deviceId > 0 && deviceId == device.getId()) {
			switch (openTab) {
				case 5: {
					openAlarms();
					break;
				}
				case 4: {
					openFaults();
					break;
				}
				default:
					break;
			}

			getIntent().removeExtra("open_tab");
		}

		// Checked on every resume because onNewIntent may have put a different device_id into the
		// intent.
		closeAndOpenStartMenuIfNeed();
	}

	@Override
	protected void onStop() {
		// Set before the listeners are removed, so the next onStart asks for the code.
		isAfterOnStop = true;
		super.onStop();
		device.getState().deleteObserver(this);
		device.removeOnlineStatusListener(this);
		SocketIOHandler.INSTANCE.removeConnectionStateListener(this);
		// The socket stays open when finish() cleared disconnectOnExit.
		if (disconnectOnExit) SocketIOHandler.INSTANCE.disconnect();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs after every invalidation from update(). The action views are set up again each
		// time and reflect the current fault and alarm flags.
		final boolean hasActiveFaults = device.getState().hasActiveFaults();
		final boolean hasActiveAlarms = device.getState().hasActiveAlarms();
		MenuItem alarms = menu.findItem(R.id.action_main_alarms);
		ImageView v = (ImageView) alarms.getActionView();
		v.setScaleType(ImageView.ScaleType.CENTER);
		v.setImageResource(R.drawable.ic_alarm);
		v.setOnClickListener(v1 -> openAlarms());
		v.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.dp_40));
		v.setBackground(null);

		MenuItem faults = menu.findItem(R.id.action_main_faults);
		// The animation on the previous faults view is cleared before the field points at the new
		// view.
		if (vFaults != null) vFaults.clearAnimation();
		vFaults = (ImageView) faults.getActionView();
		vFaults.setImageResource(R.drawable.ic_fault);
		vFaults.setOnClickListener(v1 -> openFaults());
		vFaults.setScaleType(ImageView.ScaleType.CENTER);
		vFaults.setBackground(null);
		vFaults.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.dp_40));

		// Items with nothing active are both hidden and disabled.
		alarms.setVisible(hasActiveAlarms);
		alarms.setEnabled(hasActiveAlarms);
		faults.setVisible(hasActiveFaults);
		faults.setEnabled(hasActiveFaults);

		if (hasActiveFaults) {
			if (animFaults == null) {
				animFaults = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.blinking);
			}
			// end() stops a run that is still going before the animator is pointed at the new view
			// and restarted.
			animFaults.end();
			animFaults.setTarget(vFaults);
			animFaults.start();
		}
		if (hasActiveAlarms) {
			if (animAlarms == null) {
				animAlarms = (AnimatorSet)AnimatorInflater.loadAnimator(this, R.animator.blinking);
			}
			animAlarms.end();
			animAlarms.setTarget(v);
			animAlarms.start();
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle is null when onCreate returned early for a redirect.
		if(mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These two values let onCreate rebuild the device and the security flag after recreation.
		outState.putBoolean("isAfterOnStop", isAfterOnStop);
		outState.putInt("device_id", device.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		AccountManager.get(this).removeOnAccountsUpdatedListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Only when no fragment is stacked; otherwise back pops as usual. For example, presses at
		// 1000 ms and 2500 ms switch object, while presses at 1000 ms and 3500 ms show the toast
		// twice.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			if(SystemClock.elapsedRealtime() - lastTimeBackPressed <= 2000) {
				menuDrawerController.changeObject();
			} else {
				Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_LONG).show();
				lastTimeBackPressed = SystemClock.elapsedRealtime();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Returns true after finishing this activity and starting StartMenuActivity. Callers must stop
	 * work when it does. For example, current device 7 with an intent device_id of 9 forwards 9
	 * and the access_code_changed flag.
	 */
	private boolean closeAndOpenStartMenuIfNeed() {
		User user = DataManager.INSTANCE.getCurrentUser();
		int currentObject = getIntent().getIntExtra("device_id", 0);
		boolean access_code_changed = getIntent().getBooleanExtra("access_code_changed", false);

		// An intent id of 0 means no request, so only a non-zero id that differs from the current
		// one counts as a mismatch.
		if (user == null || device == null || device.getId() == 0
				|| (currentObject != 0 && currentObject != device.getId())) {

			finish();

			Intent intent = new Intent(getApplicationContext(), StartMenuActivity.class);
			intent.putExtra("auto_connect_device_id", false);
			// A user or id check alone redirects without forwarding an id. Integer.MIN_VALUE is
			// never forwarded.
			if (currentObject != 0 && device != null
					&& currentObject != device.getId()
					&& currentObject != Integer.MIN_VALUE) {
				intent.putExtra("device_id", currentObject);
				intent.putExtra("access_code_changed", access_code_changed);
			}
			startActivity(intent);

			return true;
		}
		return false;
	}

	/**
	 * If the main fragment is covered and the top back-stack entry is not "info", tab 5 goes into
	 * its arguments and every entry is popped. Otherwise the tab is switched directly.
	 */
	public void openAlarms() {
		final FragmentManager mNotificationsFragmentManager = getSupportFragmentManager();
		String lastFragName = "";
		if (mNotificationsFragmentManager.getBackStackEntryCount() > 0) {
			lastFragName = mNotificationsFragmentManager
					.getBackStackEntryAt(mNotificationsFragmentManager.getBackStackEntryCount() - 1).getName();
		}
		MainFragment fragment = ((MainFragment) mNotificationsFragmentManager.findFragmentByTag("main_fragment"));
		if (fragment != null) {
			if (!fragment.isResumed() && !"info".equals(lastFragName)) {
				Bundle arguments = fragment.getArguments();
				if (arguments != null)
					arguments.putInt("open_tab", 5);
				final int backStackEntryCount = mNotificationsFragmentManager.getBackStackEntryCount();
				for (int i = 0; i < backStackEntryCount; i++) {
					// popBackStack only queues each pop, so the loop count is taken from the stack
					// size before popping.
					mNotificationsFragmentManager.popBackStack();
				}
			} else {
				fragment.setCurrentTab(5);
			}
		}
	}

	@Override
	public void finish() {
		disconnectOnExit = false;
		super.finish();
	}

	/**
	 * Same flow as openAlarms with tab 4, but popBackStackImmediate pops each entry synchronously.
	 */
	public void openFaults() {
		final FragmentManager mNotificationsFragmentManager = getSupportFragmentManager();
		String lastFragName = "";
		if (mNotificationsFragmentManager.getBackStackEntryCount() > 0) {
			lastFragName = mNotificationsFragmentManager
					.getBackStackEntryAt(mNotificationsFragmentManager.getBackStackEntryCount() - 1).getName();
		}
		MainFragment fragment = ((MainFragment) mNotificationsFragmentManager.findFragmentByTag("main_fragment"));
		if (fragment != null) {
			if (!fragment.isResumed() && !"info".equals(lastFragName)) {
				Bundle arguments = fragment.getArguments();
				if (arguments != null)
					arguments.putInt("open_tab", 4);
				final int backStackEntryCount = mNotificationsFragmentManager.getBackStackEntryCount();
				for (int i = 0; i < backStackEntryCount; i++) {
					mNotificationsFragmentManager.popBackStackImmediate();
				}
			} else {
				fragment.setCurrentTab(4);
			}
		}
	}

	/**
	 * Drives the banner, the tint over the content and the last-updated label for each socket
	 * state.
	 */
	private void showConnectionStateMessage(SocketIOHandler.State state) {
		View connection_state_layout = findViewById(R.id.connection_state_layout);
		View mprogress = connection_state_layout.findViewById(R.id.connection_state_icon);
		TextView message = connection_state_layout.findViewById(R.id.connection_state_message);
		View tintForeground = findViewById(R.id.tint_foreground);
		switch (state) {
			case UNKNOWN:
			case NO_CONNECTION: {
				connection_state_layout.setVisibility(View.VISIBLE);
				connection_state_layout.setBackgroundColor(ContextCompat
						.getColor(connection_state_layout.getContext(), R.color.system_orange_dark));
				message.setText(R.string.no_network);
				mprogress.setVisibility(View.VISIBLE);
				tintForeground.setVisibility(View.VISIBLE);
				lastUpdated.setText(getString(R.string.last_updated_1, mSimpleDateFormat.format(device.getState().getLastUpdatedDate())));
				lastUpdated.setVisibility(View.VISIBLE);
				break;
			}
			case DISCONNECTED:
			case CONNECTED: {
				connection_state_layout.setVisibility(View.GONE);
				// The tint and label stay visible while the device is offline, because
				// onStateChanged owns them in that case.
				if (device.isOnline()) {
					lastUpdated.setVisibility(View.GONE);
					tintForeground.setVisibility(View.GONE);
				}
				break;
			}
			case CONNECTING: {
				connection_state_layout.setBackgroundColor(ContextCompat
						.getColor(connection_state_layout.getContext(), R.color.background_grey_dark));
				message.setText(R.string.connecting);
				connection_state_layout.setVisibility(View.VISIBLE);
				mprogress.setVisibility(View.GONE);
				// The tint and last-updated time appear only if the socket is still connecting 2
				// seconds later. A quick connection shows no stale-data warning.
				lastUpdated.postDelayed(() -> {
					if (SocketIOHandler.INSTANCE.isConnecting()) {
						tintForeground.setVisibility(View.VISIBLE);
						lastUpdated.setText(getString(R.string.last_updated_1, mSimpleDateFormat.format(device.getState().getLastUpdatedDate())));
						lastUpdated.setVisibility(View.VISIBLE);
					}
				}, TimeUnit.SECONDS.toMillis(2));
				break;
			}
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Leads to onPrepareOptionsMenu, which shows or hides the fault and alarm icons.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void updateDrawer(UserCredentials credentials) {
		menuDrawerController.updateDrawer(credentials);
	}

	@Override
	public void updateSelectedItem(MenuDrawerController.Group group) {
		menuDrawerController.updateSelectedItem(group);
	}

	public void updateObjectIcon() {
		// The photo file is keyed by the external user id and the device id. Without it the
		// default object icon is used.
		File destFile = Device.getPhoto(this, NovaApp.getInstance().getCredentials().getUidExternal(), String.valueOf(device.getId()));
		if (destFile.exists()) {
			mObjectIconImageView.setImageBitmap(BitmapFactory.decodeFile(destFile.getPath()));
		} else {
			mObjectIconImageView.setImageResource(R.drawable.ic_object);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// getIntent() keeps returning the original intent, so the new extras are copied into it
		// for onResume and the redirect check. A missing device_id is removed and then reads as 0,
		// which means no request.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			int openTab = bundle.getInt("open_tab", -1);
			int deviceId = bundle.getInt("device_id", -1);
			getIntent().putExtra("open_tab", openTab);
			if (deviceId != -1) getIntent().putExtra("device_id", deviceId);
			else getIntent().removeExtra("device_id");

		}
	}

	@Override
	public void onStateChanged(boolean isOnline) {
		// The work is posted to the indicator's view queue so it runs on the main thread.
		mObjectStateIndicator.post(()-> {
			if (isOnline) {
				lastUpdated.setVisibility(View.GONE);
				findViewById(R.id.tint_foreground).setVisibility(View.GONE);
				mObjectStateIndicator.setImageResource(R.color.green_light);

				FragmentManager fragmentManager = getSupportFragmentManager();
				if (!isFinishing()
						&& fragmentManager.findFragmentByTag("password_fragment") == null) {
					User user = DataManager.INSTANCE.getCurrentUser();
					// Here the prompt appears only when the user has no stored password, unlike
					// onStart, which needs one.
					if (user != null && user.getPassword() == null) {
						new EnterCodeDialog.Builder()
								.setCancelable(false)
								.setCallback(new EnterPassListener(this, String.valueOf(device.getId())))
								.setTitle(getString(R.string.enter_access_code))
								.setActiveBiometric(true)
								.setDeviceId(device.getId())
								.setDeviceName((device.getTitle(this)))
								.setMaxLength(device.getMaxAccessCodeLength())
								.setShowForgotHint(true)
								.setObjectImage(Device.getPhoto(this, NovaApp.getInstance().getCredentials().getUidExternal(), String.valueOf(device.getId())))
								.build()
								.show(getSupportFragmentManager(), "password_fragment");
					}
				}
			} else {
				lastUpdated.setText(getString(R.string.last_updated_1, mSimpleDateFormat.format(device.getState().getLastUpdatedDate())));
				lastUpdated.setVisibility(View.VISIBLE);
				findViewById(R.id.tint_foreground).setVisibility(View.VISIBLE);
				mObjectStateIndicator.setImageResource(android.R.color.holo_red_dark);
			}
			mObjectStateIndicator.setVisibility(View.VISIBLE);
		});
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// If an account with the current email still exists, nothing changes.
		for (Account x : accounts) {
			if (x.name.equals(NovaApp.getInstance().getCredentials().getEmail())) return;
		}

		// Otherwise the account is gone. Each cached device's crypt entry and encrypted-preference
		// key are removed, the device list and credentials are cleared, and the task restarts at
		// StartMenuActivity.
		for (Device dev : DataManager.INSTANCE.getCachedUserDevices(this)) {
			String key = String.valueOf(dev.getId());
			CryptUtils.removeEntry(key);
			getSharedPreferences("encr_dev", MODE_PRIVATE)
					.edit().remove(NovaApp.getInstance().obtainPrefsKey(key))
					.apply();
		}

		DataManager.INSTANCE.clearUserDevices(this);

		NovaApp.getInstance().setCredentials(null);

		Intent startActivityIntent = new Intent(this, StartMenuActivity.class);
		startActivityIntent.putExtra("auto_connect_device_id", false);
		startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		getSharedPreferences("Auth", MODE_PRIVATE)
				.edit().remove("credentials").apply();
		startActivity(startActivityIntent);
	}

	public void returnToDeviceList() {
		menuDrawerController.changeObject();
	}

	@Override
	public void onConnectionStateChanged(SocketIOHandler.State state) {
		showConnectionStateMessage(state);
		// NO_CONNECTION falls through into DISCONNECTED, so both loss states also dismiss
		// in-progress operations.
		switch (state) {
			case UNKNOWN:
			case NO_CONNECTION: {
				isNoConnection = true;
			}
			case DISCONNECTED: {
				device.getState().dismissInProgress();
				break;
			}
			case CONNECTED: {
				FragmentManager fragmentManager = getSupportFragmentManager();
				// A code prompt follows only a reconnect that comes after a loss, and only when no
				// code dialog is showing.
				if (isNoConnection && !isFinishing()
						&& fragmentManager.findFragmentByTag("password_fragment") == null) {
					new EnterCodeDialog.Builder()
							.setCancelable(false)
							.setCallback(new EnterPassListener(this, String.valueOf(device.getId())))
							.setTitle(getString(R.string.enter_access_code))
							.setActiveBiometric(true)
							.setDeviceId(device.getId())
							.setDeviceName((device.getTitle(this)))
							.setMaxLength(device.getMaxAccessCodeLength())
							.setShowForgotHint(true)
							.setObjectImage(Device.getPhoto(this, NovaApp.getInstance().getCredentials().getUidExternal(), String.valueOf(device.getId())))
							.build()
							.show(getSupportFragmentManager(), "password_fragment");
				}
				isNoConnection = false;
				break;
			}
		}
	}

	/**
	 * Static, holding the activity explicitly, and keyed to one device id.
	 */
	private static class EnterPassListener implements EnterCodeDialog.DialogCallback {

		private final MainMenuActivity mActivity;
		private final String deviceId;

		EnterPassListener(MainMenuActivity activity, String deviceId) {
			mActivity = activity;
			this.deviceId = deviceId;
		}

		@Override
		public boolean onBackPressed() {
			// The dialog cannot be cancelled, so back closes the whole activity.
			mActivity.finish();
			return true;
		}

		@Override
		public void onConfirmPressed(EnterCodeDialog dialog, String password, boolean passwordHash) {
			// Empty input is ignored and the dialog stays open.
			if (password.length() > 0) {
				User user = DataManager.INSTANCE.getCurrentUser();
				if (user != null) {
					// A match with the stored password closes the dialog without any network call.
					// Any other code is checked by DeviceSidSocketTask.
					if (password.equals(user.getPassword())) {
						dialog.dismissAllowingStateLoss();
					} else {
						LoadingDialog loadingDialog = LoadingDialog.show(mActivity);
						new DeviceSidSocketTask(mActivity.device, password)
								.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
									@Override
									public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
										// The code dialog closes when the task starts; the loading
										// dialog stays until a result arrives.
										dialog.dismiss();
									}

									@Override
									public void onTaskFinished(AbstractSocketTask<Boolean> task) {
										// A non-OK status means the code was rejected. The user is
										// sent back to object selection.
										if (task.getStatusCode() != NovaStatusCode.OK) {
											loadingDialog.dismiss();
											Toast.makeText(mActivity, R.string.access_code_not_correct,
													Toast.LENGTH_LONG).show();
											mActivity.menuDrawerController.changeObject();
										} else {
											// After the code is accepted, the device configuration
											// is loaded with it, and then the device state is
											// refreshed.
											new DeviceConfigTask(mActivity.device, password)
													.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<SystemState>>() {
														@Override
														public void onTaskPrepare(AbstractSocketTask<SystemState> task) {
														}

														@Override
														public void onTaskFinished(AbstractSocketTask<SystemState> task) {
															loadingDialog.dismiss();
															mActivity.device.updateState(mActivity, null);
														}
													}).execute();
										}
									}
								}).execute();
					}
				} else {
					Toast.makeText(mActivity, R.string.access_code_not_correct,
							Toast.LENGTH_LONG).show();
					mActivity.menuDrawerController.changeObject();
				}
			}
		}

		@Override
		public void onClosed() {}
	}
}
