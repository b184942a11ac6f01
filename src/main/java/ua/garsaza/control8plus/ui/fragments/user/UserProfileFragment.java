/*
 * Shows the signed-in user's name, email, phone and photo from the app's stored UserCredentials
 * and lets each one be changed. A name edit goes to the Firebase profile first; only when that
 * succeeds are the credentials rebuilt, stored, and sent through AuthUtils.updateAccountUserData,
 * whose success refreshes the drawer and the label. Email and phone taps swap other fragments into
 * main_fragment with a back-stack entry. A password change reauthenticates with the hashed old
 * password before setting the new hash. onCreateView must assign every view field before updateUI
 * runs, and updateUI loads the photo off the main thread through BitmapAsyncTask.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.DialogUtils;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.garsaza.control8plus.ui.views.DialogFragmentIosStyle;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.fragments.AbstractPhotoChooserDialog;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Every callback that reaches the host activity casts it to MenuDrawerUpdater, so the fragment can
 * only be hosted by an activity implementing that interface.
 */
public class UserProfileFragment extends NovaFragment {

    /**
     * Phone-row views that updateUI shows or hides together; filled in onCreateView, and lookups
     * that return null are skipped by the Objects::nonNull filter.
     */
    private final List<View> phoneGroup = new ArrayList<>(5);

    /**
     * Set in onCreate, which runs before onCreateView, so the view callbacks and updateUI can use
     * it without a null check.
     */
    private NovaApp novaApp;

    private TextView login;

    private TextView email;

    private TextView phone;
    /**
     * Made INVISIBLE rather than GONE when the phone is read-only, so the row keeps its layout
     * space.
     */
    private View phoneChevron;

    /**
     * Its tag holds the uid whose photo it should show; BitmapAsyncTask compares against this tag
     * before drawing.
     */
    private ImageView imgButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        novaApp = NovaApp.getInstance();
        // Without this flag onCreateOptionsMenu is never called and the remove item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies remove_item, which onOptionsItemSelected turns into the delete confirmation
        // dialog.
        inflater.inflate(R.menu.remove_red, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        login = view.findViewById(R.id.profile_user_photo_name_value);

        login.setOnClickListener(clickedView -> {
            // Captured when the dialog opens, so onTextChanged compares edits against the name
            // shown at that moment, not against later changes.
            final String userName = login.getText().toString();
            DialogUtils.showEditTextDialog(clickedView.getContext(),
                    getString(R.string.name),
                    userName,
                    1,
                    50,
                    new DialogUtils.EditTextDialogCallback() {
                        @Override
                        public void onPositiveClicked(String username) {
                            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            // With no signed-in Firebase user the confirmed name is dropped
                            // without any message.
                            if (firebaseUser != null) {
                                firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                                        .setDisplayName(username)
                                        .build())
                                        .addOnSuccessListener(task -> {
                                            // Runs only after Firebase accepts the new display
                                            // name, so local and server data change only when the
                                            // profile update succeeded.
                                            final UserCredentials oldCredentials = novaApp.getCredentials();
                                            final UserCredentials newCredentials = new UserCredentials.Builder(oldCredentials)
                                                    .setUsername(username)
                                                    .build();
                                            // Token and uid are copied onto the built object by
                                            // hand, so the new credentials keep the old session
                                            // values.
                                            newCredentials.setTokenInternal(oldCredentials.getTokenInternal());
                                            newCredentials.setUidInternal(oldCredentials.getUidInternal());
                                            // Stored before the server call, so the new name stays
                                            // in the local credentials even when onTaskFailed
                                            // runs.
                                            novaApp.setCredentials(newCredentials);

                                            AuthUtils.updateAccountUserData(novaApp,
                                                    newCredentials,
                                                    new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
                                                        @Override
                                                        public void onTaskFailed(final AuthTask task) {
                                                            Toast.makeText(novaApp, R.string.data_not_saved, Toast.LENGTH_LONG).show();
                                                        }

                                                        @Override
                                                        public void onTaskSucceeded(final AuthTask task, final UserCredentials response) {
                                                            // The fragment may be detached by the time the task
                                                            // returns; then only the drawer update is skipped,
                                                            // while the label and toast still run.
                                                            final FragmentActivity activity = getActivity();
                                                            if (activity != null) {
                                                                ((MenuDrawerUpdater)activity).updateDrawer(response);
                                                            }
                                                            login.setText(response.getName());
                                                            Toast.makeText(novaApp, R.string.data_saved, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                        });
                            }
                        }

                        @Override
                        public void onTextChanged(AlertDialog dialog, String text) {
                            // Save is enabled only for text longer than two characters that
                            // differs from the original: "Al" stays disabled, "Ali" is enabled
                            // unless the current name is already "Ali".
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(text.length() > 2 && !text.equals(userName));
                        }

                        @Override
                        public void onNegativeClicked(String text) {
                        }
                    });
        });

        email = view.findViewById(R.id.profile_user_photo_email_value);

        // The back-stack entry lets Back return to this profile screen from the email change
        // screen.
        email.setOnClickListener(clicked -> getParentFragmentManager().beginTransaction()
                .addToBackStack("NovaChangeEmailNewFragment")
                .replace(R.id.main_fragment, new NovaChangeEmailNewFragment(), "NovaChangeEmailNewFragment")
                .commit());

        phone = view.findViewById(R.id.profile_user_photo_phone_value);
        // Clickability is set in updateUI from a remote config flag, so this listener only fires
        // when phone validation is enabled.
        phone.setOnClickListener(clicked -> getParentFragmentManager().beginTransaction()
                .addToBackStack("NovaChangePhoneFragment")
                .replace(R.id.main_fragment, new NovaChangePhoneFragment(), "NovaChangePhoneFragment")
                .commit());
        phoneChevron = view.findViewById(R.id.profile_user_photo_phone_chevron);

        phoneGroup.add(phone);
        phoneGroup.add(phoneChevron);
        // The divider belongs to the phone row, so it is hidden with the phone and no stray line
        // remains when there is no number.
        phoneGroup.add(view.findViewById(R.id.divider4));
        phoneGroup.add(view.findViewById(R.id.profile_user_photo_phone_value));

        imgButton = view.findViewById(R.id.profile_user_photo);

        view.findViewById(R.id.profile_user_photo_password_value).setOnClickListener(new ChangePasswordClickListener());
        imgButton.setOnClickListener(new ImageButtonClickListener());

        // Must follow all the findViewById calls above, because updateUI writes to login, email,
        // phone, phoneChevron and imgButton.
        updateUI();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.remove_item) {
            new DeleteUserDialog().show(getParentFragmentManager(), "DeleteUserDialog");
        }
        // Returns false in every case, so the selection is not reported as consumed even after the
        // dialog is shown.
        return false;
    }

    private void updateUI() {
        final UserCredentials credentials = novaApp.getCredentials();
        login.setText(credentials.getName());
        email.setText(credentials.getEmail());
        final String phoneText = credentials.getPhone();
        phone.setText(phoneText);
        // With no phone number, every phone-row view is hidden. Otherwise the row is visible, and
        // the config flag decides whether it is tappable with a chevron.
        if (phoneText == null || phoneText.isEmpty()) {
            CollectionUtils.doIfFound(phoneGroup, Objects::nonNull, view -> view.setVisibility(View.GONE));
        } else if (!NovaApp.getInstance().getConfigBooleanValue("use_phone_validation_on_registration_android")) {
            phone.setClickable(false);
            CollectionUtils.doIfFound(phoneGroup, Objects::nonNull, view -> view.setVisibility(View.VISIBLE));
            phoneChevron.setVisibility(View.INVISIBLE);
        } else {
            phone.setClickable(true);
            CollectionUtils.doIfFound(phoneGroup, Objects::nonNull, view -> view.setVisibility(View.VISIBLE));
            phoneChevron.setVisibility(View.VISIBLE);
        }

        // When no image file exists, the ImageView keeps whatever image the layout gave it.
        final File file = credentials.getImageFile(NovaApp.getContext());
        // The tag is set before the task starts. If updateUI later runs for a different uid, the
        // older task sees a mismatching tag and discards its bitmap.
        imgButton.setTag(credentials.getUidInternal());
        if (file.exists()) {
            new BitmapAsyncTask(imgButton, credentials.getUidInternal()).execute(file);
        }
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.USER_INFO;
    }

    /**
     * Opens the photo chooser. Both a new photo and a deletion update the ImageView and then
     * refresh the drawer from the current app credentials.
     */
    private class ImageButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Captured activity is reused in both listeners, so they cast the activity seen at
                // click time, not one looked up later.
                final AbstractPhotoChooserDialog dialog = new UserPhotoDialog();
                dialog.addFinishedListener(drawable -> {
                    imgButton.setImageDrawable(drawable);
                    ((MenuDrawerUpdater)activity).updateDrawer(novaApp.getCredentials());
                });
                dialog.addDeletedListener(() -> {
                    imgButton.setImageResource(R.drawable.ic_user);
                    ((MenuDrawerUpdater)activity).updateDrawer(novaApp.getCredentials());
                });
                // Shown on the activity's fragment manager, unlike the delete dialog, which uses
                // this fragment's parent manager.
                dialog.show(activity.getSupportFragmentManager(), "photo_dialog");
            }
        }
    }

    /**
     * Public and static, so the fragment framework can re-create it by class without an enclosing
     * profile fragment instance.
     */
    public static class DeleteUserDialog extends DialogFragmentIosStyle {

        // Button ids: 1 - "next", 2 - hidden, 3 - "cancel"
        @Override
        protected void onButtonCreated(final int id, final TextView view) {
            switch (id) {
                case 2: {
                    // getView() is dereferenced directly, so this callback relies on the dialog's
                    // layout already existing when buttons are created.
                    getView().findViewById(R.id.divider2).setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    getView().findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                    view.setTypeface(view.getTypeface(), Typeface.NORMAL);
                    view.setText(R.string.next);
                    view.setOnClickListener(clicked -> {
                        // The dialog was shown on the profile fragment's parent manager, so
                        // getParentFragmentManager here returns that same manager, which hosts
                        // main_fragment.
                        dismiss();
                        NovaSelfExclusionFragment fragment = new NovaSelfExclusionFragment();
                        FragmentManager fragmentManager = getParentFragmentManager();

                        // The tag check stops repeated taps from stacking a second self-exclusion
                        // screen on the back stack.
                        if (fragmentManager.findFragmentByTag("NovaSelfExclusionFragment") == null) {
                            fragmentManager
                                    .beginTransaction()
                                    .addToBackStack("NovaSelfExclusionFragment")
                                    .replace(R.id.main_fragment, new NovaSelfExclusionFragment(), "NovaSelfExclusionFragment")
                                    .commit();
                        }
                    });
                    break;
                }
                // Cancel is the bold button and only closes the dialog; it is the last case, so
                // falling off the switch has no effect.
                case 3: {
                    getView().findViewById(R.id.divider3).setVisibility(View.VISIBLE);
                    view.setTypeface(view.getTypeface(), Typeface.BOLD);
                    view.setVisibility(View.VISIBLE);
                    view.setText(android.R.string.cancel);
                    view.setOnClickListener(clicked -> dismiss());
                }
            }
        }

        @Override
        protected void onTitleCreated(final TextView view) {
            // The title view carries the explanatory text, and the separate description view is
            // hidden below.
            view.setText(R.string.user_removing_description);
        }

        @Override
        protected void onDescriptionCreated(final TextView view) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the old password and the new one twice, validates them locally, then runs Firebase
     * reauthentication, the Firebase password update and the server account update in sequence.
     */
    private class ChangePasswordClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View v) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                // Inflated with a null parent because AlertDialog attaches the view itself through
                // setView.
                final View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_profile_new_pass, null);
                final TextView oldPass = dialogView.findViewById(R.id.profile_old_pass);
                final TextView newPass = dialogView.findViewById(R.id.profile_new_pass);
                final TextView newPassConfirm = dialogView.findViewById(R.id.profile_new_pass1);

                new AlertDialog.Builder(activity,
                        R.style.NovaAlertDialogStyleMaterial)
                        .setView(dialogView)
                        .setTitle(R.string.password_change)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            final String oldPassStr = oldPass.getText().toString();
                            final String newPassStr = newPass.getText().toString();
                            final String newPassConfirmStr = newPassConfirm.getText().toString();

                            final UserCredentials cred = NovaApp.getInstance().getCredentials();
                            // The new password must be at least six characters, match its
                            // confirmation and differ from the old one, and both fields must be
                            // filled. Old "secret1", new "abc12": five characters, so the
                            // password_too_short text is shown and nothing is sent.
                            if (oldPassStr.isEmpty() || newPassStr.isEmpty() || !newPassStr.equals(newPassConfirmStr) || newPassStr.length() <= 5 || newPassStr.equals(oldPassStr)) {
                                // Each failed rule appends its own string, so one toast can report
                                // several problems at once.
                                String errorMsg = "";
                                if (oldPassStr.isEmpty() || newPassStr.isEmpty() || newPassStr.length() < 6) {
                                    errorMsg += getString(R.string.password_too_short);
                                }
                                if (!newPassStr.equals(newPassConfirmStr)) {
                                    errorMsg += getString(R.string.passwords_not_match);
                                }
                                if (newPassStr.equals(oldPassStr)) {
                                    errorMsg += getString(R.string.passwords_old_new_same);
                                }

                                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                                return;
                            }

                            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                            if (firebaseUser != null) {
                                // The Firebase password is the UserCredentials.hash of email and
                                // plain password, so reauthentication passes the hash of the old
                                // password, not the typed text.
                                firebaseUser.reauthenticate(EmailAuthProvider.getCredential(cred.getEmail(), UserCredentials.hash(cred.getEmail(), oldPassStr)))
                                        .addOnSuccessListener(task -> {
                                            // The update only runs after reauthentication
                                            // succeeds, which Firebase needs before it will accept
                                            // a password change.
                                            final String newPassHash = UserCredentials.hash(novaApp.getCredentials().getEmail(), newPassStr);
                                            firebaseUser.updatePassword(newPassHash)
                                                    .addOnSuccessListener(task2 -> {
                                                        // Built from the credentials read when OK was
                                                        // pressed. Unlike the name edit,
                                                        // novaApp.setCredentials is not called here, so only
                                                        // the server update receives the new hash.
                                                        final UserCredentials newCredentials = new UserCredentials.Builder(cred)
                                                                .setPassword(newPassHash)
                                                                .build();
                                                        AuthUtils.updateAccountUserData(activity,
                                                                newCredentials,
                                                                new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
                                                                    @Override
                                                                    public void onTaskFailed(final AuthTask task) {
                                                                        Toast.makeText(activity, R.string.data_not_saved, Toast.LENGTH_LONG).show();
                                                                    }

                                                                    @Override
                                                                    public void onTaskSucceeded(final AuthTask task, final UserCredentials response) {
                                                                        ((MenuDrawerUpdater)activity).updateDrawer(response);
                                                                        Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_LONG).show();
                                                                    }
                                                                });
                                                        // Runs as soon as Firebase accepts the password,
                                                        // without waiting for the server update, whose
                                                        // result arrives later as a toast.
                                                        dialog.dismiss();
                                                    })
                                                    .addOnFailureListener(error -> Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show());
                                        })
                                        .addOnFailureListener(error -> Toast.makeText(activity,
                                                R.string.error_password,
                                                Toast.LENGTH_LONG)
                                                .show());

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Decodes a photo file on a background thread and shows it only if the ImageView still exists
     * and still belongs to the same id.
     */
    public static class BitmapAsyncTask extends AsyncTask<File, Void, Bitmap> {

        /**
         * Held weakly so a pending decode does not keep the view, and through it the screen, from
         * being garbage collected.
         */
        private final WeakReference<ImageView> imageViewWeakReference;
        /**
         * Compared with the ImageView tag in onPostExecute; a null id never matches, so nothing is
         * drawn.
         */
        private final Object id;

        public BitmapAsyncTask(ImageView imageView, Object id) {
            this.id = id;
            imageViewWeakReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(final File... files) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes at the file's own pixel size, with no density scaling.
            // RGB_565 uses two bytes per pixel and no alpha: a 1000x1000 photo takes about 2 MB
            // instead of 4 MB in ARGB_8888.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Only the first file is decoded; execute is called with exactly one in updateUI.
            return BitmapFactory.decodeFile(files[0].getPath(), options);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            final ImageView imageView = imageViewWeakReference.get();
            // Runs on the main thread. The tag check drops results for a view that has since been
            // retargeted to another uid.
            if (imageView != null && id != null && id.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
