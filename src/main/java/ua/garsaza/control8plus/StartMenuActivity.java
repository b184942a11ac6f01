/*
 * Decides what the entry screen shows, based on the stored account: the login screen,
 * authentication followed by the device list, or cancellation of an account-manager add-account
 * request. onStart registers the FCM receiver, then runs handleAccount and handleDeepLink, and
 * onStop undoes this unless openMenuActivity has set openingMainMenu. onNewIntent copies extras
 * and data from a later intent onto getIntent(), so code that reads the activity's own intent
 * afterwards sees them. In-app update progress reaches UpdateListener through the AppUpdateManager
 * created in onCreate, and finish reports the outcome to the AccountAuthenticatorResponse taken
 * from the launching intent.
 */
package ua.garsaza.control8plus;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import ua.garsaza.control8plus.auth.NovaAuthUtils;
import ua.garsaza.control8plus.ui.fragments.devices.DeviceListFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.garsaza.control8plus.ui.fragments.user.ForgottenPasswordFragment;
import ua.garsaza.control8plus.ui.fragments.user.NovaChangeEmailFragment;
import ua.garsaza.control8plus.ui.fragments.user.NovaLoginFragment;
import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.app.FcmListenerService;
import ua.zalvovik.control_core.app.NotificationUtils;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.auth.AuthProcessingActivity;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.fragments.MailVerificationDialog;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;

public class StartMenuActivity extends AuthProcessingActivity implements MenuDrawerUpdater, MailVerificationDialog.ClickListener {

    /**
     * Serves as the request code of the flexible update flow and also as the id of the update
     * notification that checkNewVersion and onNewIntent cancel.
     */
    public static final int NEW_VERSION_REQUEST_CODE = 24542;
    public static final int NOTIFICATIONS_PERMISSION_REQUEST_CODE=24543;
    private LottieAnimationView mAnimateIcon;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Present only when AccountManager launched this activity to add an account; finish reports to
     * it once and then clears it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * When this is still null at finish, the authenticator response receives ERROR_CODE_CANCELED
     * instead of a result; handleAccount resets it before cancelling.
     */
    private Bundle mResultBundle = null;
    /**
     * Set by openMenuActivity so that the onStop which follows finish leaves the socket connected
     * for MainMenuActivity; onStart resets it.
     */
    private boolean openingMainMenu = false;
    private FcmReceiver mFcmReceiver;
    private MenuDrawerController menuDrawerController;

    private AppUpdateManager appUpdateManager;
    private UpdateListener updateListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_container);

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        // The loading animation runs until launchDeviceListFragment, showLoginFragment or
        // onChangeMailClicked hides it.
        mAnimateIcon = findViewById(R.id.start_loading_img);
        mAnimateIcon.setVisibility(View.VISIBLE);
        mAnimateIcon.playAnimation();

        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.start_menu_drawer);

        menuDrawerController = new MenuDrawerController(this, mDrawerLayout);
        menuDrawerController.lobbyMode(true);

        // Ties the toolbar's drawer indicator to the drawer; its icon state is synced in
        // onPostCreate, after any restored drawer state is applied.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_opened, R.string.drawer_closed);

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        // Tells AccountManager that this UI is still handling the request, so the caller waits for
        // the result that finish sends.
        if (mAccountAuthenticatorResponse != null) { mAccountAuthenticatorResponse.onRequestContinued(); }

        mFcmReceiver = new FcmReceiver();

        // The listener is registered inside checkNewVersion before update info is queried, so
        // DOWNLOADED and FAILED states of a flexible download are reported while this activity
        // lives.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        updateListener = new UpdateListener();
        checkNewVersion();

        // The SDK check limits the runtime prompt to API 33 and later, where POST_NOTIFICATIONS is
        // a runtime permission.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)!= PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= 33){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_PERMISSION_REQUEST_CODE);
        }

    }

    /**
     * Takes one of two paths. An intent carrying install_update installs the already downloaded
     * update and cancels its notification. Otherwise the update info is queried asynchronously and
     * either starts a flexible update flow or, if a download already finished, shows the install
     * notification again.
     */
    private void checkNewVersion() {
        appUpdateManager.registerListener(updateListener);
        if (getIntent().getBooleanExtra("install_update", false)) {
            appUpdateManager.completeUpdate();
            // The extra is removed so that code reading this intent later does not call
            // completeUpdate a second time.
            getIntent().removeExtra("install_update");
            NotificationManagerCompat.from(NovaApp.getContext()).cancel(NEW_VERSION_REQUEST_CODE);
        } else {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, NEW_VERSION_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        // If the flow cannot be started, the exception is only logged and no
                        // update is offered in this session.
                        e.printStackTrace();
                    }
                } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        && info.installStatus() == InstallStatus.DOWNLOADED) {
                    Application application = (Application) getApplication();
                    String action = NovaApp.getContext().getString(ua.zalvovik.nova.R.string.common_google_play_services_install_button);
                    NotificationUtils.INSTANCE.showAppUpdateNotification(application, action);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persists the SMS verification flag of the base class; onRestoreInstanceState reads it
        // back after super, so a recreated activity resumes the same verification state.
        outState.putBoolean("sms_in_progress", isSmsVerificationInProgress());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setSmsVerificationInProgress(savedInstanceState.getBoolean("sms_in_progress", false));
    }

    /**
     * Runs after authentication; the tag check stops a second DeviceListFragment from stacking
     * when handleAccount runs again on a later onStart.
     */
    public void launchDeviceListFragment() {
        mAnimateIcon.pauseAnimation();
        mAnimateIcon.setVisibility(View.GONE);

        if (getSupportFragmentManager().findFragmentByTag("DeviceListFragment") == null) {
            DeviceListFragment fragment = DeviceListFragment.createFragment();

            Intent intent = getIntent();
            // Writes the flag back with a default of true, e.g. absent becomes true and an
            // explicit false stays false. commitAllowingStateLoss lets the transaction run from an
            // auth callback that may arrive after state was saved.
            intent.putExtra("auto_connect_device_id", intent.getBooleanExtra("auto_connect_device_id", true));
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, fragment, "DeviceListFragment").commitAllowingStateLoss();
        }
    }

    /**
     * With a stored account in add-account mode, the activity finishes cancelled. With a stored
     * account otherwise, it authenticates and then shows the device list. Without an account, it
     * shows login unless a register or forgotten-password fragment is already present.
     */
    private void handleAccount() {
        final Context context = getApplicationContext();

        final Account account = AuthUtils.getAccount(context);
        if (account != null) {
            if (isAddingAccountMode()) {
                getIntent().removeExtra("adding_new_account");
                // Clearing the bundle makes finish send ERROR_CODE_CANCELED to the waiting
                // authenticator response.
                mResultBundle = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                Intent intent = getIntent();
                intent.removeExtra("adding_new_account");

                AuthUtils.authenticate(this, account, new AuthUtils.AuthenticateListener() {
                    @Override
                    public void onSuccessTokenReceived(final UserCredentials credentials) {
                        // Order matters: credentials are stored and the socket is connected with
                        // the token before the drawer and the device list are shown. The same
                        // runnable serves both the direct path and the path after user data is
                        // refreshed.
                        Runnable runnable = () -> {
                            NovaApp.getInstance().setCredentials(credentials);
                            String url = NovaAuthUtils.getSocketIoUrl(context);
                            SocketIOHandler.INSTANCE.connect(credentials.getTokenInternal(), url);
                            updateDrawer(credentials);
                            launchDeviceListFragment();
                        };

                        // If either the uid or the token is missing, the account user data is
                        // updated first, and the list is only shown if that update succeeds.
                        if (credentials.getUidInternal() == null || credentials.getTokenInternal() == null) {
                            AuthUtils.updateAccountUserData(context, credentials, new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
                                @Override
                                public void onTaskFailed(AuthTask task) {
                                    // 272: the account e-mail is not verified yet
                                    if (task != null && task.getError() != null && task.getError().getCode() == 272) {
                                        // Both tag checks keep the verification dialog from
                                        // stacking or from covering the change-email screen;
                                        // isFinishing avoids adding it to an activity that is
                                        // closing.
                                        if (getSupportFragmentManager().findFragmentByTag("MailVerificationDialog") == null && getSupportFragmentManager().findFragmentByTag("change_email_fragment") == null) {
                                            if (!isFinishing()) {
                                                getSupportFragmentManager().beginTransaction()
                                                        .add(new MailVerificationDialog().setEmail(credentials.getEmail()).onChangeEmailClicked(StartMenuActivity.this), "MailVerificationDialog").commitAllowingStateLoss();
                                            }
                                        }
                                    } else {
                                        // Any other failure, including a null task or a null
                                        // error, logs the user out.
                                        NovaApp.getInstance().doLogout(StartMenuActivity.this);
                                    }
                                }

                                @Override
                                public void onTaskSucceeded(AuthTask task, UserCredentials newCredentials) {
                                    runnable.run();
                                }
                            });
                        } else {
                            runnable.run();
                        }

                    }
                    @Override
                    public void onFailReceiveToken() {
                        NovaApp.getInstance().doLogout(StartMenuActivity.this);
                    }
                });
            }
        } else {
            Fragment loginFragment = getSupportFragmentManager().findFragmentByTag("register_fragment");
            Fragment forgottenFragment = getSupportFragmentManager().findFragmentByTag("forgotten_password_fragment");
            if (loginFragment == null && forgottenFragment == null) {
                showLoginFragment();
            }
        }
    }

    public void lockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    protected void onStart() {
        // The receiver is registered before handleAccount, so FCM refreshes arriving while the
        // device list loads are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFcmReceiver, new IntentFilter(FcmListenerService.ACTION_FCM_RECEIVED));
        super.onStart();
        openingMainMenu = false;

        // handleAccount runs first; the deep-link lookup is asynchronous, and its handlers act on
        // whatever fragment that call put in place.
        handleAccount();
        handleDeepLink();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The socket is dropped whenever the screen stops for any reason other than handing over
        // to MainMenuActivity.
        if (!openingMainMenu) {
            SocketIOHandler.INSTANCE.disconnect();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFcmReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Mirrors the install_update branch of checkNewVersion for an intent delivered to the
        // running activity.
        if (intent.getBooleanExtra("install_update", false)) {
            appUpdateManager.completeUpdate();
            NotificationManagerCompat.from(NovaApp.getContext()).cancel(NEW_VERSION_REQUEST_CODE);
        }

        if (intent.getBooleanExtra("Exit me", false)) {
            // The return skips account handling and all the copying below.
            finish(); // finish activity
            return;
        }
        // This call still sees the previous intent's adding_new_account value; the copies below
        // only take effect on later calls, such as the one in onStart.
        handleAccount();

        if (intent.getBooleanExtra("adding_new_account", false)) {
            getIntent().putExtra("adding_new_account", true);
        }
        if (intent.getData() != null) {
            getIntent().setData(intent.getData()); // a mailed link: handleDeepLink reads it in onStart
        }
        if (intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) != null) {
            // popBackStack is asynchronous, so the count is read once and one pop is queued per
            // entry, e.g. a count of 3 queues three pops.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                getSupportFragmentManager().popBackStack();
            }

            showLoginFragment();
        }
        if (intent.getBooleanExtra("choose_device", false)) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                getSupportFragmentManager().popBackStack();
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, DeviceListFragment.createFragment())
                    .addToBackStack("device_list").commit();
        }

        // An id of 0 counts as absent; a non-zero id and its access_code_changed flag are kept on
        // getIntent() until openMenuActivity removes them.
        int deviceId = intent.getIntExtra("device_id", 0);
        if (deviceId != 0) {
            getIntent().putExtra("device_id", deviceId);
            getIntent().putExtra("access_code_changed", intent.getBooleanExtra("access_code_changed", false));
        }
    }

    @Override
    public void updateDrawer(final UserCredentials credentials) {
        menuDrawerController.updateDrawer(credentials);
    }

    @Override
    public void updateSelectedItem(MenuDrawerController.Group group) {
        menuDrawerController.updateSelectedItem(group);
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, the task moves to the background instead of finishing, so the
        // activity and its socket stay alive.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Routing every finish through here means any exit, including openMenuActivity, reports to a
     * waiting authenticator exactly once; clearing the field makes a second finish report nothing.
     */
    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, mAccountAuthenticatorResponse);
                mAccountAuthenticatorResponse.onResult(mResultBundle);
                setResult(Activity.RESULT_OK, intent);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    public boolean isAddingAccountMode() {
        return getIntent().getBooleanExtra("adding_new_account", false);
    }

    /**
     * The flag is set before posting, so it is already true when onStop follows the posted finish;
     * runOnUiThread lets this method be called from any thread.
     */
    public void openMenuActivity() {
        openingMainMenu = true;

        runOnUiThread(() -> {
            getIntent().removeExtra("device_id");
            getIntent().removeExtra("access_code_changed");
            startActivity(new Intent(StartMenuActivity.this, MainMenuActivity.class));
            finish();
        });
    }

    /**
     * Resolves a Firebase Dynamic Link from the current intent and dispatches on its last path
     * segment; other segments and lookup failures are ignored. For example, a link ending in
     * reset_password with code and email parameters opens the password recovery screen.
     */
    private void handleDeepLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        if (deepLink != null && deepLink.getLastPathSegment()!=null) {
                            String lastSegment = deepLink.getLastPathSegment();
                            switch (lastSegment) {
                                case "reset_password":
                                    handleRecoveryPasswordDeepLink(deepLink);
                                    break;
                                case "confirm_password":
                                    handleConfirmationDeepLink(deepLink);
                                    break;
                            }
                        }
                    }else {
                        Log.d("DEEPLINK", "getInvitation: no deep link found.");
                    }
                })
                .addOnFailureListener(e -> {
                });
    }

    /**
     * An open verification dialog triggers the same reload path as its refresh button. An email
     * parameter prefills the login screen only when LoginFragment is present, and any exception,
     * including a failed cast, is only logged.
     */
    private void handleConfirmationDeepLink(Uri uri) {
        try {
            MailVerificationDialog dialog = (MailVerificationDialog) getSupportFragmentManager().findFragmentByTag("MailVerificationDialog");
            if (dialog != null) {
                onRefreshClicked(dialog);
            }

            String email = uri.getQueryParameter("email");
            if (email != null) {
                NovaLoginFragment fragment = (NovaLoginFragment) getSupportFragmentManager().findFragmentByTag("LoginFragment");

                if (fragment != null) {
                    Toast.makeText(this, R.string.registered_successfully, Toast.LENGTH_LONG).show();
                    fragment.updateLastEmail(email);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRecoveryPasswordDeepLink(Uri deepLink) {
        try {
            // The back stack is cleared first, so the recovery screen is the only entry and Back
            // leaves it for the base screen.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < count; i++) {
                getSupportFragmentManager().popBackStack();
            }

            String oobCode = deepLink.getQueryParameter("code");
            String email = deepLink.getQueryParameter("email");
            // Without a code parameter nothing is shown; the email may be null and is passed on as
            // it is.
            if (oobCode != null) {
                Fragment fragment = ForgottenPasswordFragment.createFragment(oobCode, email);
                getSupportFragmentManager().beginTransaction().addToBackStack("forgotten_pass")
                        .replace(R.id.main_fragment, fragment).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoginFragment() {
        runOnUiThread(() -> {
            // popBackStackImmediate pops synchronously, so the count falls on each pass and the
            // loop ends with an empty stack before login replaces the container.
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            mAnimateIcon.pauseAnimation();
            mAnimateIcon.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, new NovaLoginFragment(), "LoginFragment").commitAllowingStateLoss();
        });
    }

    @Override
    public void onChangeMailClicked(MailVerificationDialog dialog) {
        mAnimateIcon.pauseAnimation();
        mAnimateIcon.setVisibility(View.GONE);

        // The tag check prevents duplicates, and the back stack entry lets Back return to the
        // previous screen.
        if (getSupportFragmentManager().findFragmentByTag("change_email_fragment") == null) {
            NovaChangeEmailFragment fragment = new NovaChangeEmailFragment();
            getSupportFragmentManager().beginTransaction().addToBackStack("change_email_fragment").replace(R.id.main_fragment, fragment, "change_email_fragment").commitAllowingStateLoss();
        }
    }

    @Override
    public void onRefreshClicked(MailVerificationDialog dialog) {
        // If no Firebase user is signed in, nothing happens and the dialog stays open.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            LoadingDialog loadingDialog = LoadingDialog.show(this);
            dialog.dismiss();
            // After the reload completes, successful or not, handleAccount runs the whole
            // authentication again, which either proceeds or shows the dialog once more if error
            // 272 recurs.
            user.reload().addOnCompleteListener(task -> {
                loadingDialog.dismiss();
                handleAccount();
            });
        }
    }

    @Override
    public void onSendAgainClicked(MailVerificationDialog dialog) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            // The toast is shown from the callback of sendConfirmationEmail.
            AuthUtils.sendConfirmationEmail(this, user, v -> {
                Toast.makeText(this, "Sended", Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * A static nested class that takes the application from NovaApp, so it holds no reference to
     * this activity; installation states other than DOWNLOADED and FAILED are ignored.
     */
    private static class UpdateListener implements InstallStateUpdatedListener {

        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                NovaApp application = NovaApp.getInstance();
                String action = application.getString(ua.zalvovik.nova.R.string.common_google_play_services_install_button);
                NotificationUtils.INSTANCE.showAppUpdateNotification(application, action);
            }else if (state.installStatus() == InstallStatus.FAILED) {
                Toast.makeText(NovaApp.getContext(),R.string.app_update_failed, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * An inner class because it needs this activity's fragment manager; every FCM broadcast
     * refreshes the device list if that fragment is attached.
     */
    private class FcmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceListFragment fragment = (DeviceListFragment) getSupportFragmentManager().findFragmentByTag("DeviceListFragment");

            if (fragment != null) {
                fragment.onRefresh();
            }
        }
    }

}
