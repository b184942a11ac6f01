/*
 * Drives the navigation drawer: it fills the header with the user's name, email and avatar, and
 * routes row clicks to fragment transactions in main_fragment. Most screens follow one rule. If a
 * fragment with the screen's tag exists, the back stack pops back to it; otherwise a new one is
 * pushed, using the tag as the back-stack name. Row highlighting goes through updateSelected, both
 * for clicks and for updateSelectedItem. The avatar is kept in sync with Firebase Storage by
 * comparing MD5 hashes.
 */
package ua.garsaza.control8plus.ui.fragments.drawer;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.garsaza.control8plus.ui.fragments.info.InfoFragment;
import ua.garsaza.control8plus.ui.fragments.managing.MainFragment;
import ua.garsaza.control8plus.ui.fragments.monitoring.MonitoringFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.NotificationsGlobalPreferenceFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.SettingsFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.TestPreferencesFragment;
import ua.garsaza.control8plus.ui.fragments.support.NovaSupportFragment;
import ua.garsaza.control8plus.ui.fragments.user.UserProfileFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.UserCredentials;

public class MenuDrawerController implements MenuDrawerInterface, View.OnClickListener, MenuDrawerUpdater {
    /**
     * Maps each selectable drawer row to its view id, so callers can highlight a row through
     * updateSelectedItem.
     */
    public enum Group {
        USER_INFO(R.id.drawer_user),
        MANAGING(R.id.drawer_manage),
        MONITORING(R.id.drawer_remote_monitoring),
        DEVICE_LIST(R.id.drawer_all_objects),
        SETTINGS(R.id.drawer_settings),
        TEST_SETTINGS(R.id.test_settings),
        INFO(R.id.drawer_info);

        private final int resId;

        Group(int resId) {
            this.resId = resId;
        }
    }

    private final FragmentActivity mActivity;
    private final DrawerLayout drawerLayout;

    /**
     * Leaves the header unfilled until updateDrawer is called.
     */
    public MenuDrawerController(FragmentActivity activity, DrawerLayout drawerLayout) {
        this(activity, drawerLayout, null);
    }

    public MenuDrawerController(FragmentActivity activity, DrawerLayout drawerLayout, UserCredentials credentials) {
        this.mActivity = activity;
        this.drawerLayout = drawerLayout;

        // With credentials, the header is filled right away, before the listeners are attached.
        if (credentials != null) {
            updateDrawer(credentials);
        }
        // The test settings row is hidden and gets no listener here. The six other rows all route
        // to onClick.
        drawerLayout.findViewById(R.id.test_settings).setVisibility(View.GONE);
        drawerLayout.findViewById(R.id.drawer_manage).setOnClickListener(this);
        drawerLayout.findViewById(R.id.drawer_user).setOnClickListener(this);
        drawerLayout.findViewById(R.id.drawer_settings).setOnClickListener(this);
        drawerLayout.findViewById(R.id.drawer_remote_monitoring).setOnClickListener(this);
        drawerLayout.findViewById(R.id.drawer_all_objects).setOnClickListener(this);
        drawerLayout.findViewById(R.id.drawer_info).setOnClickListener(this);

        ((TextView) drawerLayout.findViewById(R.id.drawer_version)).setText(activity.getString(R.string.version_n, "1.9.3", 287));
    }

    @Override
    public void doUserClickedAction() {
        // Shows the user_profile_chooser list, and the chosen index picks the action. The drawer
        // is closed after any choice, so onClick leaves it open for this row.
        new AlertDialog.Builder(mActivity, R.style.NovaAlertDialogStyleMaterial).setItems(R.array.user_profile_chooser, (dialog, which) -> {
            FragmentManager fm = mActivity.getSupportFragmentManager();
            switch (which) {
                case 0:// Профайл
                    // The tag doubles as the back-stack name. If the fragment already exists,
                    // popBackStack with flag 0 pops only the entries above it, bringing it back to
                    // the top instead of adding a second copy.
                    if (fm.findFragmentByTag("UserProfileFragment") == null) {
                        fm.beginTransaction().addToBackStack("UserProfileFragment").replace(R.id.main_fragment, new UserProfileFragment(), "UserProfileFragment").commit();
                    } else {
                        fm.popBackStack("UserProfileFragment", 0);
                    }
                    break;
                case 1:// Настройка уведомлений
                    if (fm.findFragmentByTag("NotificationsGlobalPreferenceFragment") == null) {
                        fm.beginTransaction().addToBackStack("NotificationsGlobalPreferenceFragment").replace(R.id.main_fragment, new NotificationsGlobalPreferenceFragment(), "NotificationsGlobalPreferenceFragment").commit();
                    } else {
                        fm.popBackStack("NotificationsGlobalPreferenceFragment", 0);
                    }
                    break;
                case 2:// Выйти
                    doLogout();
                    break;
            }
            drawerLayout.closeDrawer(Gravity.START);
        }).show();
    }

    @Override
    public void showManage() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // 1. Когда мы перешли из "Профайла" во вкладку Управление. В этом случае надо сперва удалить
        // все фрагменты из бэкстэка и показать пустой экран с вкладками.
        if (fm.getBackStackEntryCount() > 0) {
            // Popping inclusively from the id of entry 0 empties the whole stack. For example,
            // with three entries all three are removed.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        //2. Если уже в фрагменте со вкладками, то надо выбрать вкладку "Управление"
        MainFragment fragment = ((MainFragment) fm.findFragmentByTag("main_fragment"));
        if (fragment != null) {
            // Tab index 0 is the managing tab. If no MainFragment with tag main_fragment is found,
            // no tab is selected.
            fragment.setCurrentTab(0);
        }
    }

    @Override
    public void showRemoteMonitoring() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Если перешли во вкладку Мониторинг
        if (fm.findFragmentByTag("MonitoringFragment") != null) {
            fm.popBackStack("MonitoringFragment", 0);
        } else {
            fm.beginTransaction().addToBackStack("MonitoringFragment").replace(R.id.main_fragment, new MonitoringFragment(), "MonitoringFragment").commit();
        }
    }

    @Override
    public void openSettings() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Если перешли во вкладку Настроек
        if (fm.findFragmentByTag("SettingsFragment") != null) {
            fm.popBackStack("SettingsFragment", 0);
        } else {
            Fragment fragment = new SettingsFragment();
            fm.beginTransaction().addToBackStack("SettingsFragment").replace(R.id.main_fragment, fragment, "SettingsFragment").commit();
        }
    }

    @Override
    public void changeObject() {
        // Если это главное активити, то нужно вернуться по бэкстэку
        if (mActivity instanceof StartMenuActivity) {
            // Inside StartMenuActivity, popping one entry returns to the screen beneath the
            // current fragment.
            mActivity.getSupportFragmentManager().popBackStack();
        } else {
            // 1. Если это-НЕ))) главное активити, а фрагмент во вкладке "Мой объект", в таком случае нужно открыть главное активити с фрагментом-диалогом "Список объектов"
            Intent intent = new Intent(mActivity, StartMenuActivity.class);
            // CLEAR_TOP removes any activities above an existing StartMenuActivity. The current
            // activity is finished as well, so it does not remain in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("auto_connect_device_id", false);// Не нужно делать загрузку Объекта по телефону пользователя
            intent.putExtra("choose_device", true);// Загрузится фрагмент-диалог "Список Объектов"
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }

    @Override
    public void showInfo() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Uses the same reuse-or-push rule, keyed by "InfoFragment".
        if (fm.findFragmentByTag("InfoFragment") != null) {
            fm.popBackStack("InfoFragment", 0);
        } else {
            Fragment fragment = new InfoFragment();
            fm.beginTransaction().addToBackStack("InfoFragment").replace(R.id.main_fragment, fragment, "InfoFragment").commit();
        }
    }

    private void openTestSettings() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        boolean isFragmentBacked = false;
        // Scans the back-stack names for "test_settings". Only when none matches is a
        // TestPreferencesFragment pushed, under the back-stack name "settings".
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            String tag = fm.getBackStackEntryAt(i).getName();
            if (tag != null && tag.equals("test_settings")) {
                isFragmentBacked = true;
                break;
            }
        }
        if (!isFragmentBacked) {
            Fragment fragment = new TestPreferencesFragment();
            fm.beginTransaction().replace(R.id.main_fragment, fragment).addToBackStack("settings").commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Every row except the user row closes the drawer. That row opens a dialog that closes the
        // drawer after a choice. An unknown id only closes the drawer.
        boolean close = true;
        int id = v.getId();
        if (id == R.id.drawer_info) {
            updateSelected(v);
            showInfo();
        } else if (id == R.id.drawer_user) {
            doUserClickedAction();
            close = false;
        } else if (id == R.id.drawer_all_objects) {
            updateSelected(v);
            changeObject();
        } else if (id == R.id.drawer_manage) {
            updateSelected(v);
            showManage();
        } else if (id == R.id.drawer_remote_monitoring) {
            updateSelected(v);
            showRemoteMonitoring();
        } else if (id == R.id.drawer_settings) {
            updateSelected(v);
            openSettings();
        } else if (id == R.id.test_settings) {
            updateSelected(v);
            openTestSettings();
        }
        if (close) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    private void updateSelected(View v) {
        // Assumes all rows share one parent. Every child with the clicked view's id is marked
        // selected, and all others are cleared.
        ViewGroup vg = (ViewGroup) v.getParent();
        int count = vg.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = vg.getChildAt(i);
            if (view.getId() == v.getId()) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Переход на фрагмент "Поддержка"
     */
    private void openSupport() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // Uses the same reuse-or-push rule, keyed by "NovaSupportFragment".
        if (fm.findFragmentByTag("NovaSupportFragment") != null) {
            fm.popBackStack("NovaSupportFragment", 0);
        } else {
            Fragment fragment = new NovaSupportFragment();
            fm.beginTransaction().addToBackStack("NovaSupportFragment").replace(R.id.main_fragment, fragment, "NovaSupportFragment").commit();
        }
    }

    public void lobbyMode(boolean active) {
        // In lobby mode the manage row, the settings row and the first divider are hidden. The
        // all-objects row is visible in both modes.
        drawerLayout.findViewById(R.id.drawer_manage).setVisibility(active ? View.GONE : View.VISIBLE);
        drawerLayout.findViewById(R.id.drawer_settings).setVisibility(active ? View.GONE : View.VISIBLE);
        drawerLayout.findViewById(R.id.drawer_all_objects).setVisibility(View.VISIBLE);
        drawerLayout.findViewById(R.id.drawer_first_divider).setVisibility(active ? View.GONE : View.VISIBLE);
        SystemState state = DataManager.INSTANCE.getState();
        // Monitoring shows only outside lobby mode, and only when DataManager holds a state that
        // reports isPcn.
        boolean visible = !active && state != null && state.isPcn();
        drawerLayout.findViewById(R.id.drawer_remote_monitoring).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateDrawer(UserCredentials args) {
        String userName = args.getName();
        ((TextView) drawerLayout.findViewById(R.id.drawer_user_name)).setText((userName == null || userName.isEmpty()) ? drawerLayout.getContext().getString(R.string.no_name) : userName);
        ((TextView) drawerLayout.findViewById(R.id.drawer_email)).setText(args.getEmail());
        File imageFile = args.getImageFile(drawerLayout.getContext());
        ImageView imageView = drawerLayout.findViewById(R.id.drawer_user_icon);
        // The default user icon stays until a decoded file replaces it.
        imageView.setImageResource(R.drawable.ic_user);
        imageView.setTag(userName);
        // The remote path is images/usersV2/<local file name> under the storage_url bucket, so the
        // local and remote copies share a name.
        StorageReference reference = FirebaseStorage.getInstance().getReferenceFromUrl(mActivity.getString(ua.zalvovik.nova.R.string.storage_url)).
                child("images").child("usersV2").child(imageFile.getName());
        // If the local file exists, it is checked against the remote MD5 before use. If not, the
        // file is downloaded, and on success this method runs again and takes the existing-file
        // branch.
        if (imageFile.exists()) {
            reference.getMetadata().addOnSuccessListener(storageMetadata -> {
                try (FileInputStream in = new FileInputStream(imageFile)) {
                    // The whole file is read into one buffer sized by its length. The digest is
                    // Base64-encoded and trimmed because Base64.DEFAULT ends its output with a
                    // newline. When read returns -1, nothing is decoded and the default icon
                    // stays.
                    byte[] bytes = new byte[(int) imageFile.length()];
                    int i = in.read(bytes);
                    if (i != -1) {
                        byte[] digest = MessageDigest.getInstance("md5").digest(bytes);
                        String base64 = Base64.encodeToString(digest, Base64.DEFAULT).trim();
                        // Matching hashes mean the local copy is current, so it is decoded
                        // directly. Otherwise the remote copy is downloaded over it, and the same
                        // file is decoded once the download completes, whether it succeeded or
                        // not.
                        if (base64.equals(storageMetadata.getMd5Hash())) {
                            new UserProfileFragment.BitmapAsyncTask(imageView, userName).execute(imageFile);
                        } else {
                            reference.getFile(args.getImageFile(mActivity)).addOnCompleteListener(task -> new UserProfileFragment.BitmapAsyncTask(imageView, userName).execute(imageFile));
                        }
                    }
                } catch (IOException | NoSuchAlgorithmException e) {
                    // A read or digest error still shows the local file as it is.
                    e.printStackTrace();
                    new UserProfileFragment.BitmapAsyncTask(imageView, userName).execute(imageFile);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // If the remote object is missing, the local file is deleted and updateDrawer
                    // runs again. That rerun's download fails for the same missing object, so the
                    // default icon remains. Other storage errors keep the local copy, and failures
                    // that are not StorageException leave the default icon.
                    if (e instanceof StorageException) {
                        if (((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                            if (imageFile.delete()) {
                                updateDrawer(args);
                                Log.d(getClass().getCanonicalName(), "Img file deleted");
                            }
                        } else {
                            new UserProfileFragment.BitmapAsyncTask(imageView, userName).execute(imageFile);
                        }
                    }
                }
            });
        } else {
            reference.getFile(args.getImageFile(mActivity)).addOnSuccessListener(task -> updateDrawer(args));
        }
    }

    @Override
    public void updateSelectedItem(Group selected) {
        // Highlights the row for the given group, using the same sibling scan as a click.
        updateSelected(drawerLayout.findViewById(selected.resId));
    }

    public void doLogout() {
        NovaApp.getInstance().doLogout(mActivity);
    }
}
