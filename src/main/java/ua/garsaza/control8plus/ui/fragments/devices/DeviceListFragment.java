/*
 * Shows the signed-in account's devices in a swipe-to-refresh list, filtered by a toolbar search,
 * and runs the connect flow when a row is tapped. When the socket is connected the list comes from
 * UpdateDeviceListTask and is merged into DataManager's device cache; when it is not, the list is
 * read from that cache alone. Socket events then patch single rows in place or refetch them.
 * Tapping an online device asks for an access code, then runs DeviceSidSocketTask and
 * DeviceConfigTask in that order; on success it stores the device, may save the code for biometric
 * login, and opens the menu activity. A custom touch helper scrolls a row left to reveal its info
 * and delete buttons, and the adapter remembers which row is open.
 */
package ua.garsaza.control8plus.ui.fragments.devices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.garsaza.control8plus.tasks.DeviceConfigTask;
import ua.garsaza.control8plus.tasks.DeviceSidSocketTask;
import ua.garsaza.control8plus.tasks.UpdateDeviceListTask;
import ua.garsaza.control8plus.tasks.UpdateDeviceTask;
import ua.garsaza.control8plus.ui.ClickListener;
import ua.garsaza.control8plus.ui.PartlyDrawable;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.user.UserProfileFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.NotificationUtils;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.fragments.EnterCodeDialog;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.RemoveDeviceTask;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Acts as the refresh listener for its own SwipeRefreshLayout and as a socket connection-state
 * listener. Both sources end in the same refresh path through onRefresh.
 */
public class DeviceListFragment extends NovaFragment implements SwipeRefreshLayout.OnRefreshListener,
        SocketIOHandler.StateListener {

    /**
     * Used as a boolean Intent extra on the host activity. onStop sets it, and the next successful
     * server refresh reads it to auto-click NovaApp's auto-connect device. The extra is removed
     * once that click happens.
     */
    public static final String AUTO_CONNECT_DEVICE_ID = "auto_connect_device_id";
    /**
     * Name of the private SharedPreferences file that holds encrypted access codes, one entry per
     * device under obtainPrefsKey(deviceId). A wrong code entered through biometric login clears
     * the whole file, not just one entry.
     */
    public static final String ENCR_DEV = "encr_dev";

    /**
     * Full, unfiltered device list. onCreate starts it as a CopyOnWriteArrayList, but a refresh
     * replaces it with whatever the list task or the cache returns. It is assigned from a
     * background thread in the offline refresh path and read on the main thread.
     */
    private List<Device> mList;

    /**
     * Adapter fed by updateItems. Its editingDeviceId field is shared with the touch helper so
     * that an opened row stays open across rebinds.
     */
    private DeviceAdapter mAdapter;
    private RecyclerView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Current search text. Null means no search is active, and then the toolbar shows its normal
     * title. An empty string blanks the toolbar title but filters nothing.
     */
    private String mSearchFilter;
    private OnSocketListener mSocketListener;
    private ViewGroup connectionMessageLayout;
    private SearchView searchView;
    /**
     * Static formatter shared by every adapter instance; it is only used while binding rows, on
     * the UI thread. It renders hour:minute, then day.month.year.
     */
    private static final SimpleDateFormat lastConnectedFormat = new SimpleDateFormat("HH:mm, dd.MM.yyyy", Locale.US);
    /**
     * Kept in a field because editingChanged detaches and reattaches this same helper to reset its
     * touch state.
     */
    private CustomItemTouchHelper itemTouchHelper;

    /**
     * Factory that returns a plain instance. No arguments are set; the fragment reads its inputs
     * from the host activity's Intent instead.
     */
    public static DeviceListFragment createFragment() {
        return new DeviceListFragment();
    }

    /**
     * Encrypts the code on a new background thread with CryptUtils.encrypt and stores the result
     * under the device's prefs key. apply() writes asynchronously and nothing reports completion,
     * so a caller cannot wait for the save to finish.
     */
    public static void encryptCodeAndSave(FragmentActivity activity, String id, String code) {
        (new Thread(() -> {
            String encrCode = CryptUtils.encrypt(activity, id, code);
            activity.getSharedPreferences(ENCR_DEV, Context.MODE_PRIVATE)
                    .edit().putString(NovaApp.getInstance().obtainPrefsKey(id), encrCode).apply();
        })).start();
    }

    /**
     * Drops both the CryptUtils entry for the device and its stored encrypted code. It runs after
     * a successful delete and before a code prompt when the device's password has changed.
     */
    private static void removePrefsForDevice(FragmentActivity activity, int deviceId) {
        String id = String.valueOf(deviceId);
        CryptUtils.removeEntry(id);
        activity.getSharedPreferences(ENCR_DEV, Context.MODE_PRIVATE)
                .edit().remove(NovaApp.getInstance().obtainPrefsKey(id)).apply();
    }

    /**
     * The list and the socket listener are created here rather than in onCreateView, so they
     * outlive view recreation. setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new CopyOnWriteArrayList<>();
        mSocketListener = new OnSocketListener();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices_list, container, false);
        FloatingActionButton btOpenAddObj = view.findViewById(R.id.floating_add_button);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.green_light);
        mRefreshLayout.setOnRefreshListener(this);
        connectionMessageLayout = view.findViewById(R.id.connection_state_layout);
        mListView = view.findViewById(R.id.devices_list);
        // Attached before the adapter is set. The helper only drives scrollX on rows; it never
        // removes items.
        itemTouchHelper = new CustomItemTouchHelper();
        itemTouchHelper.attachToRecyclerView(mListView);
        // A vertical linear layout. Setting the orientation explicitly keeps it vertical even if
        // the default changes.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        mListView.setLayoutManager(layoutManager);
        // Rows are matched by device id. Their contents are compared only on the fields
        // onBindViewHolder renders, so a device changed in some other field is not redrawn by
        // submitList.
        mAdapter = new DeviceAdapter(new DiffUtil.ItemCallback<Device>() {
            @Override
            public boolean areItemsTheSame(@NonNull Device oldItem, @NonNull Device newItem) {
                return oldItem.getId() == newItem.getId();
            }

            @Override
            public boolean areContentsTheSame(@NonNull Device oldItem, @NonNull Device newItem) {
                // getLastConnected() must be non-null for both devices here. The title is resolved
                // through the inflater's context so that localized titles compare the same way
                // they display.
                return oldItem.isOnline() == newItem.isOnline() &&
                        oldItem.getTitle(inflater.getContext()).equals(newItem.getTitle(inflater.getContext())) &&
                        oldItem.getLastConnected().getTime() == newItem.getLastConnected().getTime() &&
                        oldItem.isBanned() == newItem.isBanned() &&
                        oldItem.hasFaults() == newItem.hasFaults() &&
                        Objects.equals(oldItem.getStatus(), newItem.getStatus());
            }
        }, new DeviceAdapter.DeviceClickListener() {
            // Lists the device's getAboutList strings in a dismissible dialog. Items have no click
            // handler, so tapping one does nothing beyond the dialog's default behavior.
            @Override
            public void onInfoClicked(Device device) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                        device.getAboutList(inflater.getContext()));
                new AlertDialog.Builder(inflater.getContext(), R.style.NovaAlertDialogStyleMaterial)
                        .setAdapter(adapter, null)
                        .setCancelable(true)
                        .show();
            }

            // Asks for confirmation, then removes the device on the server with RemoveDeviceTask
            // while a loading dialog shows. A non-null task result is treated as success.
            @Override
            public void onDeleteClicked(Device device) {
                new AlertDialog.Builder(inflater.getContext(), R.style.NovaAlertDialogStyleMaterial)
                        .setMessage(R.string.r_u_shure_del)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The activity is captured when OK is pressed. The dismiss and cleanup
                            // later in this flow use this reference, not the fragment.
                            FragmentActivity activity = getActivity();
                            LoadingDialog loadingDialog = LoadingDialog.show(activity);
                            RemoveDeviceTask task = new RemoveDeviceTask(String.valueOf(device.getId()));
                            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                                @Override
                                public void onTaskPrepare(AbstractSocketTask<Boolean> abstractSocketTask) {

                                }

                                @Override
                                public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                                    // The loading dialog is dismissed only while the activity is
                                    // alive, so the window is not touched after the activity has
                                    // finished.
                                    if (!activity.isFinishing()) {
                                        loadingDialog.dismiss();
                                    }
                                    // Runs whether or not the delete succeeded, so the list is
                                    // reloaded from the server in both cases.
                                    updateDeviceList();
                                    if (task.getResult() != null) {
                                        int deviceId = device.getId();
                                        // On success the stored code is removed. The remote photo
                                        // is then deleted at images/devicesV2/<local photo file
                                        // name>, the same path setImageFile downloads from. The
                                        // outcome of that delete is not observed.
                                        removePrefsForDevice(activity, deviceId);
                                        FirebaseStorage.getInstance()
                                                .getReferenceFromUrl(getString(ua.zalvovik.nova.R.string.storage_url))
                                                .child("images").child("devicesV2")
                                                .child(Device.getPhoto(NovaApp.getContext(),
                                                        NovaApp.getInstance().getCredentials().getUidExternal(),
                                                        String.valueOf(deviceId)).getName())
                                                .delete();
                                    } else {
                                        Toast.makeText(NovaApp.getContext(), R.string.error_delete, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            task.execute();
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }

            // Tap flow. A banned device only gets a warning dialog. An online device, with the
            // socket connected, gets the access-code prompt. An offline device that has connected
            // before and has a current user in its state gets the offline warning. Any other case
            // does nothing.
            @Override
            public void onItemClicked(Device device) {
                StartMenuActivity activity = ((StartMenuActivity) getActivity());
                if (activity != null && !activity.isFinishing()) {
                    if (device.isBanned()) {
                        new AlertDialog.Builder(activity, ua.zalvovik.nova.R.style.MyAlertDialogStyle)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.error_device_banned)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                                .show();
                        return;
                    }
                    if (SocketIOHandler.INSTANCE.isConnected() && device.isOnline()) {
                        // The "password_fragment" tag check stops a second prompt from opening
                        // when a manual tap and an auto-click arrive close together.
                        if (activity.getSupportFragmentManager().findFragmentByTag("password_fragment") == null) {
                            // changedPass is true when the device reports a changed password, or
                            // when the Intent names this device with access_code_changed set. For
                            // example, with device_id=12 and the flag set, tapping device 12
                            // counts as changed, while tapping device 13 depends only on its own
                            // flag.
                            boolean changedPass = false;
                            int deviceIdFromIntent = activity.getIntent()
                                    .getIntExtra("device_id", 0);
                            boolean accessCodeChanged = activity.getIntent()
                                    .getBooleanExtra("access_code_changed", false);
                            if (device.isPasswordChanged() || (accessCodeChanged && deviceIdFromIntent == device.getId())) {
                                changedPass = true;
                            }
                            // With biometrics available, a changed password invalidates the stored
                            // code, so it is removed before the prompt. That keeps biometric login
                            // from replaying the old code.
                            if (changedPass && ((NovaApp) activity.getApplication()).isBiometricAvailable()) {
                                removePrefsForDevice(activity, device.getId());
                            }
                            String title = changedPass ? getString(R.string.error_password_changed) : getString(R.string.enter_access_code);
                            // showNow commits at once, so the prompt is shown only in the RESUMED
                            // state. In any other state the tap is ignored.
                            if (activity.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                new EnterCodeDialog.Builder()
                                        .setCancelable(true)
                                        .setCallback(new EnterCodeDialog.DialogCallback() {
                                            @Override
                                            public void onConfirmPressed(EnterCodeDialog dialog, String code, boolean isBiometricLogin) {
                                                // dismissAllowingStateLoss lets the dialog close
                                                // even if state has already been saved. The connect
                                                // tasks then run behind the loading dialog.
                                                dialog.dismissAllowingStateLoss();
                                                DeviceSidSocketTask deviceSidSocketTask = new DeviceSidSocketTask(device, code);
                                                deviceSidSocketTask.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                                                    // Assigned in onTaskPrepare and used in
                                                    // onTaskFinished, so this code relies on the task
                                                    // calling prepare before finished.
                                                    LoadingDialog loadingDialog;

                                                    @Override
                                                    public void onTaskPrepare(AbstractSocketTask<Boolean> abstractSocketTask) {
                                                        loadingDialog = LoadingDialog.show(activity);
                                                    }

                                                    @Override
                                                    public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                                                        // Only a Boolean.TRUE result continues. A null or
                                                        // false result goes to the error branch below with
                                                        // the task's status code.
                                                        if (task.getResult() != null && task.getResult()) {
                                                            // The config task is given the same code the user
                                                            // entered. A non-null SystemState result means the
                                                            // connection succeeded.
                                                            DeviceConfigTask deviceConfigTask = new DeviceConfigTask(device, code);
                                                            deviceConfigTask.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<SystemState>>() {
                                                                @Override
                                                                public void onTaskPrepare(AbstractSocketTask<SystemState> abstractSocketTask) {

                                                                }

                                                                @Override
                                                                public void onTaskFinished(AbstractSocketTask<SystemState> task) {
                                                                    if (task.getResult() != null) {
                                                                        // The device's state is refreshed, and then it
                                                                        // becomes the current device in DataManager before
                                                                        // the menu activity opens.
                                                                        device.updateState(activity, null);
                                                                        DataManager.INSTANCE.setDevice(device);
                                                                        // When biometrics are available, the code is
                                                                        // re-encrypted and saved on every successful login.
                                                                        // The user is asked once per device whether to use
                                                                        // fingerprint login. Answering yes or no stores
                                                                        // use_fingerprint_ or skip_fingerprint_prompt_, and
                                                                        // either key suppresses the question next time.
                                                                        if (((NovaApp) activity.getApplication()).isBiometricAvailable()) {
                                                                            String id = String.valueOf(device.getId());
                                                                            encryptCodeAndSave(activity, id, code);
                                                                            String key = NovaApp.getInstance().obtainPrefsKey("use_fingerprint_" + id);
                                                                            //prompt for biometric
                                                                            String skipKey = NovaApp.getInstance().obtainPrefsKey("skip_fingerprint_prompt_" + id);
                                                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                                                            if (prefs.getBoolean(key, false) || prefs.getBoolean(skipKey, false)) {
                                                                                if (!activity.isFinishing()) {
                                                                                    loadingDialog.dismiss();
                                                                                }
                                                                                activity.openMenuActivity();
                                                                            } else {
                                                                                // The question dialog is posted to the main looper
                                                                                // so it is built on the UI thread. Both of its
                                                                                // buttons store the answer and then open the menu.
                                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                                handler.post(() -> new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                                                                                        .setMessage(R.string.should_use_fingerprint_for_device)
                                                                                        .setTitle(R.string.attention)
                                                                                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                                                                                            prefs.edit().putBoolean(key, true).apply();
                                                                                            activity.openMenuActivity();
                                                                                        })
                                                                                        .setNegativeButton(R.string.no, (dialog, which) -> {
                                                                                            prefs.edit().putBoolean(skipKey, true).apply();
                                                                                            activity.openMenuActivity();
                                                                                        })
                                                                                        .show());
                                                                            }
                                                                        } else {
                                                                            if (!activity.isFinishing()) {
                                                                                loadingDialog.dismiss();
                                                                            }
                                                                            activity.openMenuActivity();
                                                                        }
                                                                    }
                                                                    // Runs for every config outcome, so a null
                                                                    // SystemState just closes the loading dialog and
                                                                    // leaves the user on the list with no message.
                                                                    if (!activity.isFinishing()) {
                                                                        loadingDialog.dismiss();
                                                                    }
                                                                }
                                                            });
                                                            deviceConfigTask.execute();
                                                        } else {
                                                            loadingDialog.dismiss();
                                                            if (task.getStatusCode() == NovaStatusCode.WRONG_ACCESS_CODE) {
                                                                // A rejected code that came from biometric login
                                                                // means the stored codes are unusable, so the whole
                                                                // ENCR_DEV file is cleared.
                                                                if (isBiometricLogin) {
                                                                    activity.getSharedPreferences(ENCR_DEV, Context.MODE_PRIVATE)
                                                                            .edit().clear().apply();
                                                                }
                                                                // getAttempts() above -1 appends the remaining
                                                                // attempts. For example, 2 yields the status text
                                                                // followed by the attempts_left string filled with
                                                                // 2. A value of -1 shows the status text alone.
                                                                String attempts = task.getStatusCodeString(activity);
                                                                if (deviceSidSocketTask.getAttempts() > -1) {
                                                                    attempts += " " + activity.getString(R.string.attempts_left, deviceSidSocketTask.getAttempts());
                                                                }
                                                                Toast.makeText(activity, attempts, Toast.LENGTH_LONG).show();
                                                            } else {
                                                                Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                                                            }
                                                        }

                                                    }
                                                });
                                                deviceSidSocketTask.execute();
                                            }

                                            @Override
                                            public boolean onBackPressed() {
                                                // Returns true for every back press while the code
                                                // prompt is open. How that value is handled is up to
                                                // EnterCodeDialog.
                                                return true;
                                            }

                                            @Override
                                            public void onClosed() {

                                            }
                                        })
                                        .setTitle(title)
                                        .setMaxLength(device.getMaxAccessCodeLength())
                                        .setActiveBiometric(true)
                                        .setDeviceId(device.getId())
                                        .setDeviceName(device.getTitle(activity))
                                        .setShowForgotHint(true)
                                        .setObjectImage(Device.getPhoto(activity,
                                                NovaApp.getInstance().getCredentials().getUidExternal(),
                                                String.valueOf(device.getId())))
                                        .build()
                                        .showNow(activity.getSupportFragmentManager(), "password_fragment");
                            }
                        }
                    } else if (device.getLastConnected().getTime() > 0 && device.getState().getCurrentUser() != null) {
                        // The Device is passed as a Serializable argument, so the warning fragment
                        // works on a copy once its arguments are restored.
                        OfflineDeviceWarningFragment offlineDeviceWarningFragment = new OfflineDeviceWarningFragment();
                        Bundle args = new Bundle();
                        args.putSerializable(OfflineDeviceWarningFragment.DEVICE_KEY, device);
                        offlineDeviceWarningFragment.setArguments(args);
                        offlineDeviceWarningFragment.show(getParentFragmentManager(), "OfflineDeviceWarningFragment");
                    }
                }
            }
        });
        // Stable ids come from getItemId: the device id for real rows and Long.MAX_VALUE for the
        // trailing footer row.
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);
        // The button opens AddDeviceFragment in place of this one on the back stack, so Back
        // returns to the list.
        btOpenAddObj.show();
        btOpenAddObj.setOnClickListener(v -> getParentFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, new AddDeviceFragment(), "AddDeviceFragment")
                .addToBackStack("add_device")
                .commit());
        return view;
    }

    /**
     * The search view's close listener resets the filter. Each text change stores the new filter,
     * blanks the toolbar title, and refilters the adapter. Submitting returns false, so the view
     * keeps its default submit behavior.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);
        MenuItem menuItem = menu.findItem(R.id.appSearchBar);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnCloseListener(() -> {
            closeSearching();
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The filter is stored before updateItems reads it. Because a non-null filter
                // blanks the toolbar, even an empty query hides the title until the search is
                // closed.
                mSearchFilter = newText;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    updateToolbar(activity);
                }
                updateItems();
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shared TransactionManager is cleared each time the list starts, before the listeners
        // are registered.
        TransactionManager.INSTANCE.clear();
        // Connection-state callbacks call onRefresh, so state changes after registration reload
        // the list. The second argument's meaning comes from SocketIOHandler.
        SocketIOHandler.INSTANCE.addConnectionStateListener(this, true);
        SocketIOHandler.INSTANCE.addListener(mSocketListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires StartMenuActivity as the host. The drawer is unlocked and the
        // drawer_all_objects view is hidden on every resume.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
            ((StartMenuActivity) activity).unlockDrawer();
            activity.findViewById(R.id.drawer_all_objects).setVisibility(View.GONE);
        }
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.DEVICE_LIST;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The connection banner is hidden and both socket listeners are removed, so no row updates
        // arrive while the fragment is stopped.
        connectionMessageLayout.setVisibility(View.GONE);
        SocketIOHandler.INSTANCE.removeListener(mSocketListener);
        SocketIOHandler.INSTANCE.removeConnectionStateListener(this);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Setting this flag on the host Intent makes the first successful server refresh after
            // returning auto-click NovaApp's auto-connect device, if that device is online.
            activity.getIntent().putExtra(AUTO_CONNECT_DEVICE_ID, true);
        }
    }

    @Override
    public void onDestroyView() {
        // The search is reset before the view goes away, so a recreated view starts unfiltered.
        closeSearching();
        super.onDestroyView();
    }

    /**
     * The filter is always cleared and the list refiltered. Focus, the toolbar title and the soft
     * keyboard are handled only when the search view currently has focus.
     */
    private void closeSearching() {
        mSearchFilter = null;
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                updateToolbar(activity);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        }
        updateItems();
    }

    /**
     * Does nothing without a view. Connected: fetches the list from the server, refilters it, may
     * auto-click a device, and merges the result into the cache. Disconnected: loads the cached
     * list on a background thread.
     */
    private void updateDeviceList() {
        if (mRefreshLayout != null) {
            if (SocketIOHandler.INSTANCE.isConnected()) {
                UpdateDeviceListTask task = new UpdateDeviceListTask();
                task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<Device>>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<List<Device>> abstractSocketTask) {
                        mRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<List<Device>> task) {
                        mRefreshLayout.setRefreshing(false);
                        if (task.getResult() != null) {
                            // The fresh list replaces mList. Its Device objects are the ones later
                            // mutated and cached by the merge below.
                            mList = task.getResult();
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    updateItems();
                                    Intent intent = activity.getIntent();
                                    // A device_id extra takes precedence over the auto-connect
                                    // flag. For example, device_id=7 targets 7. With no device_id
                                    // but the flag set, NovaApp.getAutoConnectId() is used. With
                                    // neither, nothing is clicked.
                                    int autoClickedDeviceId = -1;
                                    if (intent.getIntExtra("device_id", -1) != -1) {
                                        autoClickedDeviceId = intent.getIntExtra("device_id", -1);
                                    } else {
                                        if (intent.getBooleanExtra(AUTO_CONNECT_DEVICE_ID, false)) {
                                            autoClickedDeviceId = NovaApp.getInstance().getAutoConnectId();
                                        }
                                    }
                                    // The target must be in the fresh list and online. Both extras
                                    // are removed before the click so it fires only once. If the
                                    // device is missing or offline, the extras stay and the next
                                    // refresh tries again.
                                    if (autoClickedDeviceId != -1) {
                                        for (int i = 0; i < mList.size(); i++) {
                                            Device device = mList.get(i);
                                            if (autoClickedDeviceId == device.getId() && device.isOnline()) {
                                                intent.removeExtra("device_id");
                                                intent.removeExtra(AUTO_CONNECT_DEVICE_ID);
                                                mAdapter.listener.onItemClicked(device);
                                                return;
                                            }
                                        }
                                    }
                                });
                                // Each fresh device takes over its cached entry's state and
                                // replaces that entry; unknown devices are appended, and cached
                                // devices the server no longer returns are dropped. For example,
                                // cache [1,2] with server [2,3] becomes [1,2,3] and then [2,3],
                                // where 2 keeps its cached state.
                                List<Device> cachedDevices = DataManager.INSTANCE.getCachedUserDevices(activity);
                                if (!cachedDevices.isEmpty()) {
                                    for (Device newDevice : mList) {
                                        boolean newFound = true;
                                        for (int i = 0; i < cachedDevices.size(); i++) {
                                            if (cachedDevices.get(i).getId() == newDevice.getId()) {
                                                newDevice.updateState(cachedDevices.get(i).getState());
                                                cachedDevices.set(i, newDevice);
                                                newFound = false;
                                                break;
                                            }
                                        }
                                        if (newFound) {
                                            cachedDevices.add(newDevice);
                                        }
                                    }
                                    for (Iterator<Device> iterator = cachedDevices.iterator(); iterator.hasNext(); ) {
                                        Device cachedDevice = iterator.next();
                                        boolean notFoundInNew = true;
                                        for (int i = 0; i < mList.size(); i++) {
                                            if (mList.get(i).getId() == cachedDevice.getId()) {
                                                notFoundInNew = false;
                                                break;
                                            }
                                        }
                                        if (notFoundInNew) {
                                            iterator.remove();
                                        }
                                    }
                                } else {
                                    // With an empty cache, the fresh list is cached as it is, with
                                    // no state carried over.
                                    cachedDevices = mList;
                                }
                                DataManager.INSTANCE.cacheUserDevices(activity, cachedDevices);
                            }
                        }
                    }
                });
                task.execute();
            } else {
                // The cache is read off the main thread. The spinner stop and the refilter are
                // posted back to the main looper.
                mRefreshLayout.setRefreshing(true);
                (new Thread(() -> {
                    mList = DataManager.INSTANCE.getCachedUserDevices(NovaApp.getContext());
                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                        mRefreshLayout.setRefreshing(false);
                        updateItems();
                    });
                })).start();
            }
        }
    }

    /**
     * Only runs while connected. The fetched device replaces the entry with the same id. A device
     * that is not in mList is ignored rather than added.
     */
    private void updateDevice(int deviceId) {
        if (SocketIOHandler.INSTANCE.isConnected()) {
            UpdateDeviceTask task = new UpdateDeviceTask(deviceId);
            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Device>>() {
                @Override
                public void onTaskPrepare(AbstractSocketTask<Device> abstractSocketTask) {

                }

                @Override
                public void onTaskFinished(AbstractSocketTask<Device> task) {
                    FragmentActivity activity = getActivity();
                    if (task.getResult() == null || activity == null) {
                        return;
                    }
                    // replace the matching device in the list
                    Device device = task.getResult();
                    Device found = null;
                    for (int i = 0; i < mList.size(); i++) {
                        if (mList.get(i).getId() == device.getId()) {
                            found = device;
                            mList.set(i, device);
                            break;
                        }
                    }
                    // The list is redrawn first. Then, on a background thread, the cached state is
                    // copied onto the new object and saved, but only when the device already
                    // exists in the cache.
                    if (found != null) {
                        updateItems();
                        new Thread(() -> {
                            Device devFromCache = DataManager.INSTANCE.getCachedDevice(activity, String.valueOf(deviceId));
                            if (devFromCache != null) {
                                device.updateState(devFromCache.getState());
                                DataManager.INSTANCE.saveCachedDevice(activity, device);
                            }
                        }).start();
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Without credentials the user is logged out, so the spinner is just stopped. Otherwise the
     * refresh is queued through the layout's post.
     */
    @Override
    public void onRefresh() {
        if (NovaApp.getInstance().getCredentials() != null) {
            mRefreshLayout.post(this::updateDeviceList);
        } else if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The adapter receives a fresh copy of mList, never the live list. The filter matches the
     * title ignoring case, or the digits of the id. For example, "12" matches id 112 as well as a
     * title containing "12". A null or empty filter keeps every device.
     */
    private void updateItems() {
        List<Device> filteredList = new ArrayList<>(mList);
        if (!TextUtils.isEmpty(mSearchFilter)) {
            filteredList = CollectionUtils.filterItems(new ArrayList<>(mList.size()), mList,
                    device -> device.getTitle(NovaApp.getContext()).toLowerCase().contains(mSearchFilter.toLowerCase()) ||
                            (String.valueOf(device.getId()).contains(mSearchFilter)));
        }
        mAdapter.submitList(filteredList);
    }

    /**
     * The host toolbar is made visible. While any filter is set, its title and subtitle are
     * blanked so the search field has the space.
     */
    private void updateToolbar(FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(mSearchFilter == null ? activity.getString(R.string.app_name) : "");
        TextView toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(mSearchFilter == null ? activity.getString(R.string.objects) : "");
    }

    /**
     * Sets the banner for the new state: hidden for CONNECTED and DISCONNECTED, grey with
     * "connecting" and no icon, or orange with "no network" and the icon. Every change then goes
     * through onRefresh, which loads from the server or the cache. The banner belongs to the view,
     * so this must only run while the view exists.
     */
    @Override
    public void onConnectionStateChanged(@NonNull SocketIOHandler.State state) {
        View imageView = connectionMessageLayout.findViewById(R.id.connection_state_icon);
        TextView messageView = connectionMessageLayout.findViewById(R.id.connection_state_message);
        switch (state) {
            case CONNECTED:
            case DISCONNECTED:
                connectionMessageLayout.setVisibility(View.GONE);
                break;
            case CONNECTING: {
                connectionMessageLayout.setBackgroundColor(ContextCompat.getColor(connectionMessageLayout.getContext(),
                        R.color.background_grey_dark));
                messageView.setText(R.string.connecting);
                connectionMessageLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
            }
            break;
            case NO_CONNECTION:
            case UNKNOWN: {
                connectionMessageLayout.setVisibility(View.VISIBLE);
                connectionMessageLayout.setBackgroundColor(ContextCompat.getColor(connectionMessageLayout.getContext(),
                        R.color.system_orange_dark));
                messageView.setText(R.string.no_network);
                imageView.setVisibility(View.VISIBLE);
                break;
            }
        }
        onRefresh();
    }

    /**
     * ONLINE and OFFLINE events flip the flag on the matching device in mList without a server
     * call. Every other event refetches that one device through updateDevice.
     */
    private class OnSocketListener extends SocketIOHandler.SimpleOnSocketListener {
        @Override
        public void onEventReceived(int deviceId, long timestamp, JSONArray paramsArray, @NonNull Action action, @NonNull IJournalItem.Source source, int objectId, NotificationUtils.NotificationContent content) {
            if (action == Action.ONLINE || action == Action.OFFLINE) {
                if (CollectionUtils.doIfFoundOnce(mList, device -> deviceId == device.getId(),
                        device -> device.setOnline(action == Action.ONLINE))) {
                    // the item changed in place: the adapter's diff cannot see it
                    mListView.post(() -> mAdapter.notifyDataSetChanged());
                }
            } else {
                // Any non-online event, such as arming, a fault or a rename, leads to a full fetch
                // of that one device rather than a change made here.
                updateDevice(deviceId);
            }
        }
    }

    /**
     * Adds one invisible footer row after the devices, so positions run from 0 to size, and the
     * last position never maps to a Device. An empty list still has one row.
     */
    private static class DeviceAdapter extends ListAdapter<Device, DeviceViewHolder> {
        interface DeviceClickListener extends ClickListener<Device> {
            void onDeleteClicked(Device device);

            void onInfoClicked(Device device);
        }

        /**
         * Id of the row that is scrolled open to show info and delete; 0 means none is open. The
         * touch helper sets it, and any tap on a row's controls resets it.
         */
        private long editingDeviceId = 0;
        private final DeviceClickListener listener;

        protected DeviceAdapter(@NonNull DiffUtil.ItemCallback<Device> diffCallback, DeviceClickListener listener) {
            super(diffCallback);
            this.listener = listener;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View deviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device_new, parent, false);
            return new DeviceViewHolder(deviceView);
        }

        /**
         * Rebinding restores the open row at 2 × device_list_info_width pixels, the same offset
         * the touch helper snaps to, so an open row stays open when it is recycled.
         */
        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            final Context context = holder.itemView.getContext();
            if (position == getItemCount() - 1) {
                // it's dummy view
                holder.itemView.setVisibility(View.INVISIBLE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                Device device = getItem(position);
                if (device.getId() == editingDeviceId) {
                    holder.itemView.setScrollX(2 * (holder.itemView.getResources().getDimensionPixelSize(R.dimen.device_list_info_width)));
                } else {
                    holder.itemView.setScrollX(0);
                }
                holder.indicator.setVisibility(View.VISIBLE);
                // PARTIALLY_GUARDED draws a PartlyDrawable as the indicator. Every other status
                // fills the indicator with that status's color.
                if (device.getStatus() != Device.DeviceStatus.PARTIALLY_GUARDED) {
                    holder.indicator.setBackgroundColor(ContextCompat.getColor(context, device.getStatus().colorId));
                } else {
                    holder.indicator.setBackground(new PartlyDrawable(context));
                }
                setImageFile(holder.icon, device);
                holder.title.setText(device.getTitle(context));
                holder.faultsIndicator.setVisibility(device.hasFaults() ? View.VISIBLE : View.GONE);
                // Offline rows use the ALARM_ON color and 70% alpha. Their text reads "offline"
                // when lastConnected is 0, and otherwise "offline from" with the formatted time.
                if (device.isOnline()) {
                    holder.onlineIndicator.setImageResource(R.color.green_light);
                    holder.status.setText(device.getStatus().stringId);
                    holder.status.setTextColor(ContextCompat.getColor(context, device.getStatus().colorId));
                    holder.cardView.setAlpha(1.0f);
                } else {
                    holder.onlineIndicator.setImageResource(R.color.red_alarm);
                    holder.status.setText(device.getLastConnected().getTime() == 0 ? context.getString(R.string.offline) :
                            context.getString(R.string.offline_from, lastConnectedFormat.format(device.getLastConnected())));
                    holder.status.setTextColor(ContextCompat.getColor(context,
                            Device.DeviceStatus.ALARM_ON.colorId));
                    holder.cardView.setAlpha(0.7f);
                }
                // Each tap closes the row, then debounces through a time stored in the view tag. A
                // tap at t=1000 ms fires, one at 1300 is ignored, and one at 1600 fires because
                // 600 ≥ 500. Only taps that fire update the stored time.
                holder.itemView.setOnClickListener((v) -> {
                    holder.itemView.setScrollX(0);
                    editingDeviceId = 0;
                    Long lastClickedTime = (Long) holder.itemView.getTag(R.id.list_last_clicked_time);
                    long curTime = System.currentTimeMillis();
                    if (lastClickedTime == null || curTime - lastClickedTime >= 500) {
                        holder.itemView.setTag(R.id.list_last_clicked_time, curTime);
                        listener.onItemClicked(device);
                    }
                });
                // Info and delete also close the row and clear editingDeviceId before calling
                // back. This runs without notifying the adapter, because the row's scroll is reset
                // directly.
                holder.info.setOnClickListener((v) -> {
                    holder.itemView.setScrollX(0);
                    editingDeviceId = 0;
                    listener.onInfoClicked(device);
                });
                holder.delete.setOnClickListener((v) -> {
                    holder.itemView.setScrollX(0);
                    editingDeviceId = 0;
                    listener.onDeleteClicked(device);
                });
            }
        }

        /**
         * The footer gets Long.MAX_VALUE, which the touch helper checks so the footer can't be
         * swiped. A null item maps to -1.
         */
        @Override
        public long getItemId(int position) {
            if (position == getItemCount() - 1) {
                //last dummy view
                return Long.MAX_VALUE;
            } else {
                Device device = getItem(position);
                return device != null ? device.getId() : -1;
            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer that onBindViewHolder hides and getItemId marks with
            // Long.MAX_VALUE.
            return super.getItemCount() + 1;
        }

        /**
         * The icon is tagged with the device id so that late callbacks only draw on a view still
         * bound to this device.
         */
        private void setImageFile(ImageView iconImage, Device device) {
            String id = String.valueOf(device.getId());
            iconImage.setTag(id);
            if (NovaApp.getInstance().getCredentials() == null) {
                return; // logged out while shown (a refused server token): the list goes with the account
            }
            String accUid = NovaApp.getInstance().getCredentials().getUidExternal();
            final File imgFile = Device.getPhoto(iconImage.getContext(), accUid, id);
            StorageReference storageRef = FirebaseStorage.getInstance()
                    .getReferenceFromUrl(iconImage.getContext().getString(ua.zalvovik.nova.R.string.storage_url))
                    .child("images").child("devicesV2")
                    .child(imgFile.getName());
            // A local photo is shown as it is while the socket is disconnected or the device is
            // offline. Otherwise its MD5 is compared with the storage object's MD5; a mismatch
            // downloads the remote file over it first.
            if (imgFile.exists()) {
                if (!SocketIOHandler.INSTANCE.isConnected() || !device.isOnline()) {
                    new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                } else {
                    storageRef.getMetadata().addOnSuccessListener(storageMetadata -> {
                        try (FileInputStream fileInputStream = new FileInputStream(imgFile)) {
                            // The whole file is read into one array sized by its length. The MD5
                            // digest is Base64-encoded to match the format of getMd5Hash.
                            int size = (int) imgFile.length();
                            byte[] bytes = new byte[size];
                            if (fileInputStream.read(bytes) != -1) {
                                byte[] digest = MessageDigest.getInstance("md5")
                                        .digest(bytes);
                                // Base64.DEFAULT ends its output with a line break, so trim() is
                                // needed before comparing with the metadata hash.
                                String hash_calc = Base64.encodeToString(digest, Base64.DEFAULT).trim();
                                if (!hash_calc.equals(storageMetadata.getMd5Hash())) {
                                    storageRef.getFile(imgFile).addOnCompleteListener(task -> {
                                        new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                                    });
                                } else {
                                    new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                                }
                            }
                        } catch (NoSuchAlgorithmException | IOException e) {
                            e.printStackTrace();
                            new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof StorageException) {
                                // A missing remote object means the photo was removed, so the
                                // local copy is deleted. The default icon is then set if the view
                                // still shows this device. Other storage errors fall back to the
                                // local file.
                                if (((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                    if (imgFile.delete()) {
                                        if (iconImage.getTag().equals(id)) {
                                            iconImage.setImageResource(R.drawable.ic_object);
                                        }
                                        Log.d(getClass().getCanonicalName(), "Img file deleted");
                                    }
                                } else {
                                    new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                                }
                            }
                        }
                    });
                }
            } else {
                // With no local copy, the remote photo is downloaded into the device's photo path.
                // A failed download shows the default icon when the tag still matches.
                storageRef.getFile(imgFile)
                        .addOnSuccessListener(taskSnapshot -> {
                            new UserProfileFragment.BitmapAsyncTask(iconImage, id).execute(imgFile);
                        }).addOnFailureListener(exception -> {
                    if (Objects.equals(iconImage.getTag(), id)) {
                        iconImage.setImageResource(R.drawable.ic_object);
                    }
                });
            }
        }
    }

    /**
     * Turns horizontal swipes into the row's scrollX instead of moving the row, with a range from
     * 0 to two info-button widths. The swipe thresholds are set out of reach, so the helper never
     * completes a swipe.
     */
    private class CustomItemTouchHelper extends ItemTouchHelper {
        public CustomItemTouchHelper() {
            super(new Callback() {
                // Full reveal width, in pixels, for the info and delete buttons. It matches the
                // offset onBindViewHolder applies to the open row.
                final int maxScrollLeftX = ((2 * NovaApp.getContext()
                        .getResources().getDimensionPixelSize(R.dimen.device_list_info_width)));
                // Last dX seen per item id, so each frame can tell whether the finger moved left
                // or right since the previous one.
                final Map<Long, Float> idToScroll = new HashMap<>();

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Swipes are allowed in both directions and dragging is disabled.
                    return makeMovementFlags(0, LEFT | RIGHT);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // Not needed, but this method is defined as abstract on Callback class.
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                    System.out.println("");
                }

                // super is not called, so the row itself is never translated. Left drags set
                // scrollX, rightward dX values are only recorded, and on release the row snaps to
                // open or closed.
                @Override
                public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                                        @NonNull RecyclerView.ViewHolder viewHolder,
                                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    long id = viewHolder.getItemId();
                    // Skips rows with no stable id and the footer row.
                    if (id != RecyclerView.NO_ID && id != Long.MAX_VALUE) {
                        Float cachedDx = idToScroll.get(id);
                        if (cachedDx == null) {
                            cachedDx = 0f;
                        }
                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            if (isCurrentlyActive) {
                                if (dX == 0) {
                                    viewHolder.itemView.setScrollX(0);
                                } else if (dX < 0) {
                                    float dXPos = Math.abs(dX);
                                    int currentScrollX = viewHolder.itemView.getScrollX();
                                    // dX above the cached value means the finger moved back right,
                                    // so the scroll shrinks by that difference. For example, a
                                    // scroll of 200 with cached -250 and dX -180 gives 200 - 70 =
                                    // 130. Reaching 0 closes the row.
                                    if (dX > cachedDx) {
                                        float newScroll = currentScrollX - (dX - cachedDx);
                                        if (newScroll > 0) {
                                            viewHolder.itemView.setScrollX((int) newScroll);
                                        } else {
                                            viewHolder.itemView.setScrollX(0);
                                            editingChanged(0);
                                        }
                                    } else if (dX != cachedDx) {
                                        // A further left drag sets the scroll to |dX|, capped at
                                        // the maximum. With a maximum of 200, dX -120 scrolls to
                                        // 120, while dX -250 clamps to 200 and marks the row open.
                                        if (dXPos < maxScrollLeftX) {
                                            viewHolder.itemView.setScrollX((int) dXPos);
                                        } else {
                                            viewHolder.itemView.setScrollX(maxScrollLeftX);
                                            editingChanged(id);
                                        }
                                    }
                                }
                            } else if (dX <= 0) {
                                // On release the row snaps by half the reveal width. With a
                                // maximum of 200, a scroll of 99 closes and a scroll of 100 opens.
                                if (viewHolder.itemView.getScrollX() < (maxScrollLeftX / 2f)) {
                                    viewHolder.itemView.setScrollX(0);
                                    editingChanged(0);
                                } else {
                                    viewHolder.itemView.setScrollX(maxScrollLeftX);
                                    editingChanged(id);
                                }
                            }
                        }
                        // Records this frame's dX so the next frame can compare against it.
                        idToScroll.put(id, dX);
                    }
                }

                // The adapter is notified only when the open row changes, so the previously open
                // row rebinds and closes.
                private void editingChanged(long newId) {
                    if (mAdapter.editingDeviceId != newId) {
                        mAdapter.editingDeviceId = newId;
                        mAdapter.notifyDataSetChanged();
                    }
                    // reattach to reset the helper's touch tracking
                    itemTouchHelper.attachToRecyclerView(null);
                    itemTouchHelper.attachToRecyclerView(mListView);
                }

                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Keeps the final scroll within 0 to maxScrollLeftX after the helper finishes
                    // with the view.
                    super.clearView(recyclerView, viewHolder);
                    if (viewHolder.itemView.getScrollX() > maxScrollLeftX) {
                        viewHolder.itemView.scrollTo(maxScrollLeftX, 0);
                    } else if (viewHolder.itemView.getScrollX() < 0) {
                        viewHolder.itemView.scrollTo(0, 0);
                    }
                }

                @Override
                public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                    //disable auto scroll
                    return Float.MAX_VALUE;
                }

                @Override
                public float getSwipeVelocityThreshold(float defaultValue) {
                    //disable auto scroll
                    return Float.MAX_VALUE;
                }
            });
        }
    }

    /**
     * Holds the views of one list_device_new row. info and delete are the buttons revealed when
     * the row is scrolled left.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView status;
        private final CircleImageView icon;
        private final View faultsIndicator;
        private final CircleImageView onlineIndicator;
        private final View indicator;
        private final View info;
        private final View delete;
        /**
         * The whole card is faded to 70% alpha for offline devices.
         */
        private final View cardView;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.device_card);
            icon = itemView.findViewById(R.id.device_item_icon);
            title = itemView.findViewById(R.id.device_item_title);
            status = itemView.findViewById(R.id.device_item_status);
            faultsIndicator = itemView.findViewById(R.id.device_item_fault_icon);
            onlineIndicator = itemView.findViewById(R.id.device_item_online_indicator);
            indicator = itemView.findViewById(R.id.device_item_indicator);
            info = itemView.findViewById(R.id.device_item_info);
            delete = itemView.findViewById(R.id.device_item_del);
        }
    }
}
