/*
 * Shows one device user's details to an admin and lets the admin rename them, change their role,
 * rights, access type and assigned groups, outs, scenarios and 24h zones, remove them, invite them
 * by email, set their access code and open their camera links. onCreate reads the user from the
 * arguments and the device from DataManager. onViewCreated wires the rows as click targets and
 * calls updateView, which fills every row from mUser. Edits go through a text dialog or through
 * ChangeUserPropertyFragment, whose fragment result feeds runChangeTask. A successful socket task
 * updates mUser in place and calls updateView again, so mUser is the single source for what the
 * screen shows.
 */
package ua.garsaza.control8plus.ui.fragments.users;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.DialogUtils;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.cameras.CameraListLinkFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.user.UserProfileFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.fragments.EnterCodeDialog;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.Group;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.Out;
import ua.zalvovik.control_core.models.Scenario;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.models.UserForAdmin;
import ua.zalvovik.control_core.models.Zone;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ChangeAccessCodeAdmin;

/**
 * Serves as its own click listener, so onClick dispatches on the clicked view's id. The lifecycle
 * runs onCreate, then onCreateView, then onViewCreated, and that order makes mUser and mDevice
 * exist before any row is drawn or clicked.
 */
public class UserForAdminFragment extends NovaFragment implements View.OnClickListener {
    public static final String TAG = UserForAdminFragment.class.getName();

    /**
     * Key for the user in this fragment's arguments. It is also used for the arguments handed to
     * ChangeUserPropertyFragment.
     */
    public static final String USER_KEY = "user_key";
    /**
     * Carries the property name, such as "groups" or "usertype". The same string is the fragment
     * result key and the key runChangeTask switches on.
     */
    public static final String REQUEST_KEY = "request_key";
    /**
     * Carries the AvailableSystemItems loaded by AvailableSystemItemsTask, passed to the property
     * editor.
     */
    public static final String AVAILABLE_KEY = "available_items";

    /**
     * Edited in place by every success handler. updateView rebuilds all rows from it, so the
     * screen follows each change.
     */
    private UserForAdmin  mUser;
    private Device        mDevice;

    private ImageView                mImageView;
    /**
     * Its id is compared in onClick. updateView hides it for registered users and for account type
     * 1.
     */
    private FloatingActionButton     mInviteButton;

    /**
     * Puts the user into the arguments bundle so onCreate can read it back, including after the
     * system recreates the fragment.
     */
    public static UserForAdminFragment createInstance(UserForAdmin user) {
        UserForAdminFragment fragment = new UserForAdminFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(USER_KEY, user);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments mUser stays null, and every handler below reads it, so instances
            // are meant to come from createInstance.
            mUser = (UserForAdmin) bundle.getSerializable(USER_KEY);
        }

        // The device is read once here and used for every request and every permission check in
        // this screen.
        mDevice = DataManager.INSTANCE.getDevice();

        // Needed so the fragment's menu callbacks run and the remove item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.remove, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentActivity activity = getActivity();
        int itemId = item.getItemId();
        // Removal goes ahead only when the remove item was tapped, the fragment is attached, the
        // user has a uid other than -1, the socket is connected and the device is online. In every
        // other case false is returned so the item stays unhandled.
        if (itemId == R.id.remove_item
                && activity != null
                && mUser.getUid() != -1
                && SocketIOHandler.INSTANCE.isConnected()
                && mDevice.isOnline())
        {
            new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                    .setCancelable(true)
                    .setMessage(getString(R.string.sure_to_delete_user, mUser.getName(activity)))
                    .setTitle(R.string.attention)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // The request is sent only after the user confirms. Success resets mUser
                        // and redraws the rows while this fragment stays open; failure shows the
                        // task's status text.
                        new RemoveUserTask(mDevice, mUser.getUid())
                                .setSuccessfulListener((task, result) -> {
                                    Toast.makeText(activity, R.string.successfully_done, Toast.LENGTH_LONG).show();
                                    mUser.reset();
                                    updateView();
                                })
                                .setFailedListener(task -> Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show())
                                .execute();
                    })
                    .show();

            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_for_admin, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both views are needed by updateView, which runs at the end of this method, so they must
        // be looked up first.
        mInviteButton = view.findViewById(R.id.invite_btn);
        mImageView = view.findViewById(R.id.profile_user_photo);

        mInviteButton.setOnClickListener(this);

        // The access code and video rows are clickable for every viewer. Only the rows below
        // depend on admin rights and device version.
        view.findViewById(R.id.admin_users_access_code).setOnClickListener(this);
        view.findViewById(R.id.admin_users_video_monitoring).setOnClickListener(this);

        // Editing is enabled only when the logged-in user of the device is an admin, not when
        // mUser is one.
        if (mDevice != null && mDevice.getState().getCurrentUser().isAdmin()) {
            int gen = mDevice.getGen();
            long version = mDevice.getVersionAsInt();
            // The config key is built from the generation. For example, gen 2 reads
            // "min_supported_version_for_user_edit_gen2". If the device reports version 20500
            // against a minimum of 20400, the rows become editable.
            long minVersion = NovaApp.getInstance().getConfigLongValue("min_supported_version_for_user_edit_gen" + gen);

            // A generation of 0 or less, or a version below the minimum, leaves the rows without
            // arrows and without click handling.
            if (gen > 0  && version >= minVersion) {
                View adminUsersName = view.findViewById(R.id.admin_users_name);
                adminUsersName.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersName.setOnClickListener(this);

                View adminUsersRole = view.findViewById(R.id.admin_users_role);
                adminUsersRole.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersRole.setOnClickListener(this);

                View adminUsersAccessType = view.findViewById(R.id.admin_users_access_type);
                adminUsersAccessType.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersAccessType.setOnClickListener(this);

                View adminUsersRights = view.findViewById(R.id.admin_users_rights);
                adminUsersRights.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersRights.setOnClickListener(this);

                View adminUsersGroups = view.findViewById(R.id.admin_users_groups);
                adminUsersGroups.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersGroups.setOnClickListener(this);

                View adminUsersOuts = view.findViewById(R.id.admin_users_outs);
                adminUsersOuts.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersOuts.setOnClickListener(this);

                View adminUsersScenarios = view.findViewById(R.id.admin_users_scenarios);
                adminUsersScenarios.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsersScenarios.setOnClickListener(this);

                View adminUsers24hZones = view.findViewById(R.id.admin_users_24h_zones);
                adminUsers24hZones.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                adminUsers24hZones.setOnClickListener(this);

                View adminUsersVideoMonitoring = view.findViewById(R.id.admin_users_video_monitoring);
                adminUsersVideoMonitoring.findViewById(R.id.admin_users_video_icon).setVisibility(View.VISIBLE);
                adminUsersVideoMonitoring.setOnClickListener(this);
            }
        }

        // Runs after the listeners are attached so the first drawing already reflects mUser.
        updateView();
    }

    /**
     * Redraws every row from mUser. It is called from onViewCreated and after each successful
     * task, and it returns early when the fragment is detached because getString and the view
     * lookups need an attached fragment.
     */
    private void updateView() {
        final FragmentActivity activity = getActivity();

        if (activity == null || !isAdded()) {
            return;
        }

        // The invite button is offered only for a user who is not registered and whose account
        // type is not 1.
        if (mUser.isRegistered() || mUser.getAccountType() == 1) {
            mInviteButton.hide();
        } else {
            mInviteButton.show();
        }

        // A null value passed to setAll hides the row, so rows for data the user lacks vanish
        // instead of showing empty.
        setAll(R.id.admin_users_name,        getString(R.string.name),         mUser.getName(activity));
        setAll(R.id.admin_users_email,       getString(R.string.email),        mUser.getEmail(activity));

        String phone = mUser.getPhone(activity);
        // An empty phone string becomes null so the phone row is hidden rather than shown blank.
        setAll(R.id.admin_users_phone,       getString(R.string.phone_number), phone.isEmpty() ? null : phone);
        setAll(R.id.admin_users_role,        getString(R.string.role),         mUser.userType(activity));

        setAll(R.id.admin_users_access_type, getString(R.string.access_type),  mUser.accessType(activity));
        setAll(R.id.admin_users_rights,      getString(R.string.authority),    mUser.getUserRights(activity));

        // This is the logged-in user's admin flag and decides whether the access code row is
        // shown.
        final boolean isAdmin = mDevice.getState().getCurrentUser().isAdmin();

        if (isAdmin) {
            final View root = getView();
            if (root != null) {
                // For an admin the row always shows the access code title. Its subtitle carries
                // the banned notice and is visible only when mUser is banned, so the row does not
                // depend on setAll's null rule.
                View accessCode = root.findViewById(R.id.admin_users_access_code);
                if (accessCode != null) {
                    accessCode.setVisibility(View.VISIBLE);
                    accessCode.findViewById(R.id.icon_arrow).setVisibility(View.VISIBLE);
                    TextView title = accessCode.findViewById(R.id.title);
                    TextView subTitle = accessCode.findViewById(R.id.subtitle);
                    if (title != null) {
                        title.setText(R.string.access_code);
                    }

                    if (subTitle != null) {
                        subTitle.setText(getString(R.string.access_banned));
                        subTitle.setVisibility(mUser.isBanned() ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } else {
            // Non-admins get both texts null, which hides the access code row.
            setAll(R.id.admin_users_access_code, null, null);
        }

        // This row is always hidden on this screen.
        setAll(R.id.admin_users_rubbery_code,    null, null);
        setAll(R.id.admin_users_groups,          getString(R.string.groups),           mUser.getItemsFormatted(activity, SystemItem.SystemItemType.GROUP));
        setAll(R.id.admin_users_24h_zones,       getString(R.string.zones_24h),        mUser.getItemsFormatted(activity, SystemItem.SystemItemType.ZONE));
        setAll(R.id.admin_users_outs,            getString(R.string.outs),             mUser.getItemsFormatted(activity, SystemItem.SystemItemType.OUT));
        setAll(R.id.admin_users_scenarios,       getString(R.string.scenarios),        mUser.getItemsFormatted(activity, SystemItem.SystemItemType.SCENARIOS));
        setAll(R.id.admin_users_basic_action,    getString(R.string.basic_action),     mUser.getBasicAction(activity));
        // The fast action row appears only for user type 1. For any other type the null value
        // hides it.
        setAll(R.id.admin_users_fast_action,     getString(R.string.fast_action),      mUser.getUserType() == 1
                                                                                            ? getString(mUser.isFastAction() ? R.string.switched_on : R.string.switched_off)
                                                                                            : null);
        setAll(R.id.admin_users_access_limitation,        getString(R.string.access_limitation), mUser.getAccessLimitationsFormatted(activity));
        setAll(R.id.admin_users_fast_sms,                 getString(R.string.sms_notifying), mUser.getSmsFormatted(activity));
        setAll(R.id.admin_users_control_call,             getString(R.string.control_call), getString(mUser.isControlCall() ? R.string.switched_on: R.string.switched_off));
        //noinspection ConstantConditions
        setString(R.id.admin_users_video_monitoring, R.id.admin_users_video_title, mDevice.getState().getCurrentUser().isAdmin() ? getString(R.string.video_monitoring) : null);

        // The image view is tagged with the user id, the same id passed to BitmapAsyncTask.
        mImageView.setTag(mUser.getUserId());

        // A cached photo file is decoded only when the user has an fbId and the file exists. With
        // an fbId but no file, the image view is left as it was; with no fbId it shows the default
        // icon.
        if (mUser.getFbId() != null) {
            File image = UserCredentials.getImageFile(activity, mUser.getFbId());
            if (image.exists()) {
                UserProfileFragment.BitmapAsyncTask task = new UserProfileFragment.BitmapAsyncTask(mImageView, mUser.getUserId());
                task.execute(image);
            }
        } else {
            mImageView.setImageResource(R.drawable.ic_user);
        }
    }

    /**
     * Sets the text of the "title" view inside the given row, with the visibility rule of
     * setString.
     */
    private void setTitle(int containerId, String title) {
        setString(containerId, R.id.title, title);
    }

    /**
     * Sets the text of the "subtitle" view inside the given row, with the visibility rule of
     * setString.
     */
    private void setSubtitle(int containerId, String subtitle) {
        setString(containerId, R.id.subtitle, subtitle);
    }

    /**
     * Each call sets the row's visibility, and the subtitle call runs last, so the subtitle
     * decides. For example, title "Name" with subtitle null first shows the row, then hides it.
     */
    private void setAll(int containerId, String title, String subtitle) {
        setTitle(containerId, title);
        setSubtitle(containerId, subtitle);
    }

    /**
     * Does nothing when the fragment has no view, or when the container or the text view is
     * missing. Otherwise a non-null text is written and its container shown, and a null text hides
     * the whole container.
     */
    private void setString(int containerId, int textId, String text) {
        if(getView() != null) {
            View parent = getView().findViewById(containerId);
            if (parent != null) {
                TextView textView = parent.findViewById(textId);
                if (textView != null) {
                    if (text != null) {
                        textView.setText(text);
                        parent.setVisibility(View.VISIBLE);
                    } else {
                        parent.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Routes each clickable row to its dialog or editor. The editable rows reach here only if
     * onViewCreated attached this listener to them.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // The invite button is matched through its own id rather than a resource constant.
        if (id == mInviteButton.getId()) {
            // Title, message and OK listener are set on the dialog before show. The OK listener
            // reads the typed address when the button is pressed.
            final EmailVerificationDialog dialog = new EmailVerificationDialog();

            dialog.setTitle(getString(R.string.invite_user))
                    .setMessage(getString(R.string.invite_user_explanation))
                    .setOnOkClickedListener((dialogInterface, i) -> {
                        final Context context = v.getContext();
                        // The text comes back trimmed, and OK is enabled only for a valid address.
                        final String email = dialog.getEnteredText();

                        // Sends the address together with this user's id. On success the address
                        // is stored into mUser and the rows redrawn.
                        new DeviceAddTask(mDevice, email, mUser.getUserId())
                                .setSuccessfulListener((task, result) -> {
                                    Toast.makeText(context, R.string.data_saved, Toast.LENGTH_LONG).show();

                                    mUser.setEmail(email);
                                    updateView();
                                })
                                .setFailedListener(task -> Toast.makeText(context, task.getStatusCodeString(context), Toast.LENGTH_LONG).show())
                                .execute();

                        // The dialog closes at once, without waiting for the server. The callbacks
                        // use the context captured from the clicked view.
                        dialogInterface.dismiss();
                    });
            dialog.show(getParentFragmentManager(), "invite_user");
        } else if (id == R.id.admin_users_video_monitoring) {
            // Replaces this screen in main_fragment and adds it to the back stack, so Back returns
            // here.
            CameraListLinkFragment fragment = CameraListLinkFragment.createInstance(mUser);
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, fragment)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        } else if(id == R.id.admin_users_access_code) {
            // Asks for the new code twice. The first dialog only collects it and closes, then a
            // second dialog asks again, and the request is sent only when both entries match. Both
            // dialogs use the device's maximum code length.
            EnterCodeDialog enterOldCode = new EnterCodeDialog.Builder()
                    .setCancelable(true)
                    .setCallback(new EnterCodeDialog.DialogCallback() {
                        @Override
                        public void onConfirmPressed(final EnterCodeDialog firstDialog, final String firstCode, final boolean uf) {
                            firstDialog.dismiss();
                            EnterCodeDialog newCode = new EnterCodeDialog.Builder()
                                    .setCancelable(true)
                                    .setTitle(getString(R.string.enter_new_code))
                                    .setActiveBiometric(false)
                                    .setDeviceId(mDevice.getId())
                                    .setMaxLength(mDevice.getMaxAccessCodeLength())
                                    .setCallback(new EnterCodeDialog.DialogCallback() {
                                        @Override
                                        public void onConfirmPressed(final EnterCodeDialog secondDialog, final String secondCode, boolean userFingerprint) {
                                            // On a mismatch a toast is shown and the second dialog
                                            // stays open for another attempt.
                                            if(firstCode.equals(secondCode)) {
                                                final FragmentActivity activity = getActivity();

                                                // The listener shows a loading dialog when the task
                                                // starts and dismisses it when the task finishes.
                                                new ChangeAccessCodeAdmin(
                                                        mDevice,
                                                        mUser.getUserId(),
                                                        secondCode
                                                )
                                                        .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                                                            private LoadingDialog loadingDialog;

                                                            @Override
                                                            public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                                                                loadingDialog = LoadingDialog.show(activity);
                                                            }

                                                            @Override
                                                            public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                                                                loadingDialog.dismiss();
                                                                // Only a TRUE result closes the second dialog. Any
                                                                // other result shows the status text and leaves the
                                                                // dialog open.
                                                                if (task.getResult() == Boolean.TRUE) {
                                                                    secondDialog.dismiss();
                                                                    Toast.makeText(activity, R.string.successfully_done, Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }).execute();
                                            } else {
                                                Toast.makeText(getActivity(), R.string.passwords_not_match, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        @Override
                                        public boolean onBackPressed() {
                                            return true;
                                        }

                                        @Override
                                        public void onClosed() {}
                                    })
                                    .build();
                            newCode.show(getParentFragmentManager(), "change_code_u2");
                        }

                        @Override
                        public boolean onBackPressed() {
                            return true;
                        }

                        @Override
                        public void onClosed() {}
                    }).setTitle(getString(R.string.enter_new_code))
                    .setActiveBiometric(false)
                    .setDeviceId(mDevice.getId())
                    .setMaxLength(mDevice.getMaxAccessCodeLength())
                    .build();
            enterOldCode.show(getParentFragmentManager(), "change_code_u1");
        } else if (id == R.id.admin_users_name) {
            // Text input limited to 40 characters and pre-filled with the current name.
            DialogUtils.showEditTextDialog(v.getContext(), getString(R.string.enter_name), mUser.getName(v.getContext()), InputType.TYPE_CLASS_TEXT, 40, new DialogUtils.EditTextDialogCallback() {
                @Override
                public void onPositiveClicked(String text) {
                    // The name is wrapped in a one-element list, so runChangeTask's "name" branch
                    // reads it with get(0).
                    runChangeTask("name", Collections.singletonList(text));
                }

                @Override
                public void onNegativeClicked(String text) {

                }

                @Override
                public void onTextChanged(AlertDialog alertDialog, String text) {
                    // OK is enabled only for more than 2 characters that differ from the current
                    // name. For example, "Al" stays disabled while "Ann" is enabled, unless Ann is
                    // already the name.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(text.length() > 2 && !text.equals(mUser.getName(v.getContext())));

                }
            });
        } else if(id == R.id.admin_users_role) {
            // Each row passes a key that names the property. runChangeTask uses the same key to
            // pick its request, and the editor uses it for its fragment result.
            openFragmentChangeProperty("usertype");
        } else if(id == R.id.admin_users_access_type) {
            openFragmentChangeProperty("accounttype");
        } else if(id == R.id.admin_users_rights) {
            openFragmentChangeProperty("userrights");
        } else if(id == R.id.admin_users_groups) {
            openFragmentChangeProperty("groups");
        } else if(id == R.id.admin_users_outs) {
            openFragmentChangeProperty("outs");

        } else if(id == R.id.admin_users_scenarios) {
            openFragmentChangeProperty("scenaries");
        } else if(id == R.id.admin_users_24h_zones) {
            openFragmentChangeProperty("zones");
        }
    }

    /**
     * Loads the device's available groups, scenarios, outs and 24h zones first, then opens
     * ChangeUserPropertyFragment above this one with the user, those items and the key. The
     * editor's answer arrives through the fragment result listener registered under that key.
     */
    private void openFragmentChangeProperty(String requestKey) {
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());

        new AvailableSystemItemsTask(mDevice)
                .setSuccessfulListener((task, result) -> {
                    loadingDialog.dismiss();
                    Bundle args = new Bundle();
                    args.putSerializable(USER_KEY, mUser);
                    args.putSerializable(AVAILABLE_KEY, result);
                    args.putString(REQUEST_KEY, requestKey);

                    Fragment fragment = new ChangeUserPropertyFragment();
                    fragment.setArguments(args);

                    // Any result still pending under this key is dropped. Otherwise the new
                    // listener could receive an earlier selection as soon as it is registered.
                    getParentFragmentManager().clearFragmentResult(requestKey);
                    // The listener is tied to this fragment's lifecycle, so results reach
                    // runChangeTask only while this fragment is alive.
                    getParentFragmentManager().setFragmentResultListener(requestKey,
                            this, (requestKey1, result1) -> {
                                if (requestKey1.equals(requestKey)) {
                                    // The menu comes back on any result, even one without a
                                    // selection.
                                    setMenuVisibility(true);

                                    // A missing "selected" list means the editor returned no
                                    // choice, and no request is sent.
                                    List<Integer> selected = result1.getIntegerArrayList("selected");
                                    if (selected != null) {
                                        runChangeTask(requestKey, selected);
                                    }
                                }
                            });
                    // The editor is added on top of this fragment, not put in its place, so this
                    // fragment keeps its view and state underneath.
                    getParentFragmentManager().beginTransaction()
                            .add(R.id.main_fragment, fragment, fragment.getClass().getSimpleName())
                            .addToBackStack(fragment.getClass().getSimpleName())
                            .commit();

                    // Hides this fragment's remove item while the editor is on screen. The result
                    // listener shows it again.
                    setMenuVisibility(false);
                })
                .setFailedListener(task -> loadingDialog.dismiss())
                .execute();
    }

    /**
     * Builds a ChangeUserPropertiesTask from the key and a pair of field name and value. List
     * properties send the whole list, while single-valued ones send the first element. An unknown
     * key, an empty list where one is checked, or a failed role guard leaves the task null, and
     * nothing is sent.
     */
    private <O> void runChangeTask(String requestKey, List<O> selected) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ChangeUserPropertiesTask task = null;

        // Groups, outs, scenarios and zones send the full list of selected ids, which may be
        // empty.
        if (Objects.equals(requestKey, "groups")) {
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("groups", selected));
        } else if (Objects.equals(requestKey, "outs")) {
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("outs", selected));
        } else if (Objects.equals(requestKey, "scenaries")) {
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("scenaries", selected));
        } else if (Objects.equals(requestKey, "zones")) {
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("zones", selected));
        } else if (Objects.equals(requestKey, "usertype") && !selected.isEmpty()) {
            // Counts the admins, installers and super users among the logged-in user's user list.
            // One user may add to several counts.
            int totalInstaller = 0;
            int totalAdmin = 0;
            int totalSuper = 0;

            for (UserForAdmin user : DataManager.INSTANCE.getCurrentUser().getUsers()) {
                if (user.isAdmin()) {
                    totalAdmin++;
                }
                if (user.isInstaller()) {
                    totalInstaller++;
                }
                if (user.isSuperUser()) {
                    totalSuper++;
                }
            }

            // The guards look at mUser's current role and these counts, not at the newly selected
            // type. For example, an admin with no super users and one admin in total gets the
            // one-admin message and nothing is sent.
            if (mUser.isSuperUser() && totalSuper <= 1 && totalAdmin == 0 && totalInstaller == 0) {
                Toast.makeText(activity, R.string.one_installer_at_least, Toast.LENGTH_LONG).show();
            } else if (mUser.isAdmin() && totalSuper == 0 && totalAdmin <= 1) {
                Toast.makeText(activity, R.string.one_admin_at_least, Toast.LENGTH_LONG).show();
            } else if (mUser.isInstaller() && totalSuper == 0 && totalInstaller <= 1) {
                Toast.makeText(activity, R.string.one_installer_at_least, Toast.LENGTH_LONG).show();
            } else {
                // The first selected element is cast to Integer, so the editor must return integer
                // role values.
                task = new ChangeUserPropertiesTask(
                        mDevice,
                        mUser,
                        requestKey,
                        Pair.create("usertype", (Integer) selected.get(0)));
            }
        } else if (Objects.equals(requestKey, "accounttype") && !selected.isEmpty()) {
            // Account type sends the first selected value and requires a non-empty selection.
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("accounttype", selected.get(0)));
        } else if (Objects.equals(requestKey, "userrights")) {
            // Rights send the first element of the selection.
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("userrights", selected.get(0)));
        } else if (Objects.equals(requestKey, "name")) {
            // Name sends the text from the rename dialog, which arrives as the list's only
            // element.
            task = new ChangeUserPropertiesTask(
                    mDevice,
                    mUser,
                    requestKey,
                    Pair.create("name", selected.get(0)));
        }

        if (task != null) {
            // The loading dialog is created when the task starts and dismissed when it finishes.
            // Success applies the returned pair to mUser; failure shows the status text.
            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Pair<String, Object> >>() {
                private LoadingDialog loadingDialog;

                @Override
                public void onTaskPrepare(AbstractSocketTask<Pair<String, Object>> task) {
                    loadingDialog = LoadingDialog.show(activity);
                }

                @Override
                public void onTaskFinished(AbstractSocketTask<Pair<String, Object>> task) {
                    loadingDialog.dismiss();

                    if (task.getStatusCode() == NovaStatusCode.OK) {
                        // The toast uses the image view's context rather than the captured
                        // activity.
                        Toast.makeText(mImageView.getContext(), R.string.data_saved, Toast.LENGTH_SHORT).show();
                        if (task.getResult() != null) {
                            Pair<String, Object> result = task.getResult();

                            // The returned field name picks the setter, and the cast must match
                            // what was sent. A name not listed leaves mUser unchanged, but the
                            // rows are still redrawn.
                            switch (result.first) {
                                case "userrights":
                                    mUser.setUserRights((Integer) result.second);
                                    break;
                                case "groups":
                                    mUser.setItems(SystemItem.SystemItemType.GROUP, (List<Integer>) result.second);
                                    break;
                                case "outs":
                                    mUser.setItems(SystemItem.SystemItemType.OUT, (List<Integer>) result.second);
                                    break;
                                case "zones":
                                    mUser.setItems(SystemItem.SystemItemType.ZONE, (List<Integer>) result.second);
                                    break;
                                case "scenaries":
                                    mUser.setItems(SystemItem.SystemItemType.SCENARIOS, (List<Integer>) result.second);
                                    break;
                                case "usertype":
                                    mUser.setUserType((Integer) result.second);
                                    break;
                                case "accounttype":
                                    mUser.setAccountType((Integer) result.second);
                                    break;
                                case "name":
                                    mUser.setName((String) result.second);
                                    break;
                            }
                        }

                        updateView();
                    } else {
                        Toast.makeText(mImageView.getContext(), task.getStatusCodeString(mImageView.getContext()), Toast.LENGTH_LONG).show();
                    }
                }
            }).execute();
        }
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }


    /**
     * Sends "getdevace" with the device id and session id on the "manage" channel. It parses
     * data.config, whose groups, scenaries, outs and zones24 objects are keyed by id strings, into
     * model objects collected in one AvailableSystemItems.
     */
    private static class AvailableSystemItemsTask extends AbstractSocketTask<AvailableSystemItems> {
        private final Device device;

        private AvailableSystemItemsTask(Device device) {
            this.device = device;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject request = new JSONObject();
            request.put("action", "getdevace");
            request.put("did", device.getId());
            request.put("sid", device.getSessionId());

            return request;
        }

        @Override
        public AvailableSystemItems onParseSuccessfulResult(JSONObject json) {
            AvailableSystemItems result = new AvailableSystemItems();

            // The current system state is passed to every model factory below.
            SystemState systemState = DataManager.INSTANCE.getState();

            // Missing data or config yields an empty result rather than a failure.
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                JSONObject config = data.optJSONObject("config");

                if (config != null) {
                    JSONObject groupsJson = config.optJSONObject("groups");
                    if (groupsJson != null) {
                        Iterator<String> keys = groupsJson.keys();
                        while (keys.hasNext()) {
                            String groupId = keys.next();
                            JSONObject groupJson = groupsJson.optJSONObject(groupId);
                            if (groupJson != null) {
                                String groupName = groupJson.optString("name");

                                //noinspection unused
                                JSONArray jsonArray = groupJson.optJSONArray("zones");
                                Group group = Group.createInstance(groupName, systemState);
                                // Keys must be numeric strings. A non-numeric key makes
                                // Integer.parseInt throw NumberFormatException.
                                group.setId(Integer.parseInt(groupId));

                                result.addItem(group);
                            }
                        }
                    }

                    JSONObject scenaries = config.optJSONObject("scenaries");
                    if (scenaries != null) {
                        Iterator<String> keys = scenaries.keys();
                        while (keys.hasNext()) {
                            String scenariosId = keys.next();
                            JSONObject scenariosJson = scenaries.optJSONObject(scenariosId);
                            if (scenariosJson != null) {
                                String scenariosName = scenariosJson.optString("name");

                                Scenario scenario = Scenario.createInstance(scenariosName, systemState);
                                scenario.setId(Integer.parseInt(scenariosId));

                                result.addItem(scenario);
                            }
                        }
                    }

                    JSONObject outs = config.optJSONObject("outs");
                    if (outs != null) {
                        Iterator<String> keys = outs.keys();
                        while (keys.hasNext()) {
                            String outId = keys.next();
                            JSONObject outJson = outs.optJSONObject(outId);
                            if (outJson != null) {
                                String outName = outJson.optString("name");
                                String outModuleId = outJson.optString("deviceid");

                                Out out = Out.createInstance(outName, systemState);
                                // An empty or missing deviceid gives module id 0. For example, "3"
                                // gives 3.
                                out.setModuleId(outModuleId.isEmpty() ? 0 : Integer.parseInt(outModuleId));
                                out.setId(Integer.parseInt(outId));

                                result.addItem(out);
                            }
                        }
                    }

                    JSONObject zones24 = config.optJSONObject("zones24");
                    if (zones24 != null) {
                        Iterator<String> keys = zones24.keys();
                        while (keys.hasNext()) {
                            String zoneId = keys.next();
                            JSONObject zoneJson = zones24.optJSONObject(zoneId);
                            if (zoneJson != null) {
                                String zoneName = zoneJson.optString("name");
                                JSONArray options = zoneJson.optJSONArray("options");

                                Zone zone = Zone.createInstance(zoneName, systemState);

                                // A missing type is read as 0 by optInt before the lookup in
                                // Zone.Type.
                                zone.setZoneType(Zone.Type.byValue(zoneJson.optInt("type")));
                                // Set only when the options array exists, is not empty and its
                                // first value is 1. For example, [1,0] gives true, while [] or [0]
                                // gives false.
                                zone.setSupportsIAmHome(options != null && options.length() > 0 && options.optInt(0) == 1);
                                zone.setId(Integer.parseInt(zoneId));

                                result.addItem(zone);
                            }
                        }
                    }
                }
            }


            return result;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Sends "deldevu" with the device id, the user's uid and the session id. Any successful
     * response counts as true.
     */
    private static class RemoveUserTask extends AbstractSocketTask<Boolean> {
        private final Device device;
        private final int uid;

        RemoveUserTask(Device device, int uid) {
            this.device = device;
            this.uid = uid;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject request = new JSONObject();
            request.put("action", "deldevu");
            request.put("did", device.getId());
            request.put("uid", uid);
            request.put("sid", device.getSessionId());

            return request;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject json) {
            return true;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Sends "adddevu" with the device id, the typed email, the user's id under "userid" and the
     * session id. Any successful response counts as true.
     */
    private static class DeviceAddTask extends AbstractSocketTask<Boolean> {
        private final String email;
        private final int userId;
        private final Device device;

        DeviceAddTask(Device device, String email, int userId) {
            this.email = email;
            this.userId = userId;
            this.device = device;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject request = new JSONObject();
            request.put("action", "adddevu");
            request.put("did", device.getId());
            request.put("email", email);
            request.put("userid", userId);
            request.put("sid", device.getSessionId());

            return request;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject json) {
            return true;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Dialog with one email field whose title, message and button listeners are set through
     * chained setters before show. OK stays disabled until the field holds a valid email address.
     */
    public static class EmailVerificationDialog extends DialogFragment {

        public static final String TAG = "EmailVerificationDialog";

        private EditText mEditText;

        private String mTitle = "";
        private String mMessage = "";

        /**
         * Default no-op listeners let the buttons work when a setter was never called.
         */
        private DialogInterface.OnClickListener mOkListener = (dialog, which) -> {};
        private DialogInterface.OnClickListener mCancelListener = (dialog, which) -> {};


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Not cancelable, so only the two buttons close it.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A new field is built each time the dialog is created, and getEnteredText reads
            // whichever field is current.
            mEditText = new EditText(getContext());
            onCreateEditText(mEditText);

            final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.NovaAlertDialogStyleMaterial)
                    .setCancelable(false)
                    .setView(mEditText)
                    .setTitle(mTitle)
                    .setMessage(mMessage)
                    .setNegativeButton(android.R.string.cancel, mCancelListener)
                    .setPositiveButton(android.R.string.ok, mOkListener)
                    .create();

            // The positive button exists only once the dialog is shown, so the button is disabled
            // and the watcher attached in this listener.
            alertDialog.setOnShowListener(dialog -> {
                final AlertDialog dialg = (AlertDialog)dialog;
                final Button button = dialg.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);

                this.mEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // no action needed
                    }

                    @Override
                    public void onTextChanged(CharSequence str, int start, int lenBefore, int lenAfter) {
                        button.setEnabled(!TextUtils.isEmpty(str) && Patterns.EMAIL_ADDRESS.matcher(str).matches());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // no action needed
                    }
                });
            });

            return alertDialog;
        }

        /**
         * Sets wrap-content size, the email input type, a single line, a minimum width from a
         * dimension resource and the email hint.
         */
        public void onCreateEditText(EditText input) {
            this.mEditText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,   //width
                    ViewGroup.LayoutParams.WRAP_CONTENT)); //height
            input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            this.mEditText.setLines(1);
            this.mEditText.setMinimumWidth(input.getResources().getDimensionPixelSize(ua.zalvovik.nova.R.dimen.verification_min_width));
            input.setHint(R.string.email);
        }

        public EmailVerificationDialog setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public EmailVerificationDialog setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public EmailVerificationDialog setOnOkClickedListener(DialogInterface.OnClickListener listener) {
            this.mOkListener = listener;
            return this;
        }

        public EmailVerificationDialog setOnCancelClickedListener(DialogInterface.OnClickListener listener) {
            this.mCancelListener = listener;
            return this;
        }

        public String getEnteredText() {
            // Returns the trimmed text, or an empty string if the dialog was never created.
            return this.mEditText != null ? this.mEditText.getText().toString().trim() : "";
        }
    }
}
