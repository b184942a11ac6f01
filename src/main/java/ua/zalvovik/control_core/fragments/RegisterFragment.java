/*
 * Drives a sign-up form that validates name, email, password, repeated password, phone and a terms
 * checkbox as the user types, and enables the register button only when all six pass. It then
 * creates a Firebase account, either by email and password or by phone verification, depending on
 * shouldUsePhoneNumberAuth. Subclasses supply the views through the onInit hooks and react through
 * onFieldReady and onRegistrationFinished. Both paths end the same way: set the display name, send
 * a confirmation email, upload the optional photo, fetch an ID token, store the account through
 * AuthUtils.addAccount and call onRegistrationFinished. The phone path also attaches the email and
 * password after sign-in. RegisterUserPhotoDialog holds the photo in a temporary file until
 * upload, and SmsVerificationDialog collects the SMS code when it is not retrieved automatically.
 */
package ua.zalvovik.control_core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthProcessingActivity;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.PreviewBitmapTask;
import ua.zalvovik.control_core.utils.PhoneUtil;

public abstract class RegisterFragment extends Fragment implements View.OnClickListener, Progressable {

    public static final String TAG = "register_fragment";

    /**
     * Name of the temporary photo file, which RegisterUserPhotoDialog places under the app's
     * files/images directory; it lives until the upload completes or a fresh form is created.
     */
    private static final String PHOTO_FILE_NAME = "temp_register_user.jpg";

    /**
     * Each validation flag is a distinct power of two (NAME 1, EMAIL 2, PASS1 4, PASS2 8, PHONE
     * 16, TERMS 32), and the same values are passed to onFieldReady so subclasses can tell which
     * field changed.
     */
    protected static final int EMAIL_MASK = 1 << 1;
    protected static final int PASS1_MASK = 1 << 2;
    protected static final int PASS2_MASK = 1 << 3;
    protected static final int PHONE_MASK = 1 << 4;
    protected static final int TERMS_MASK = 1 << 5;
    protected static final int NAME_MASK = 1;
    // Each valid field sets its bit; the register button is enabled once all bits are set
    private int mRegisterButtonBitSet = 0;

    /**
     * All six bits together equal 63; with only the terms box unchecked the set holds 31, 31 & 63
     * is 31, not 63, so the button stays disabled.
     */
    private static final int BUTTON_ENABLED_MASK = NAME_MASK | EMAIL_MASK | PASS1_MASK | PASS2_MASK | PHONE_MASK | TERMS_MASK;

    private EditText mName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mRepeatPassword;
    private EditText mPhone;
    private ImageView mUserPhoto;
    private Button mRegisterBtn;
    private CheckBox mUsingTermsCheckbox;
    /**
     * One chooser dialog instance is shared by onCreate, onViewCreated, onClick and
     * processUsersPhoto, which use it to locate the temporary photo file and its storage target.
     */
    private AbstractPhotoChooserDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new RegisterUserPhotoDialog();

        File file = dialog.getFileName(getContext());
        // A leftover photo is removed only on a fresh creation; after a configuration change the
        // file is kept so onViewCreated can restore its preview.
        boolean firstCreation = savedInstanceState == null;
        if (file.exists() && firstCreation) {
            file.delete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmail = onInitEmailEditTextField(view);
        mPhone = onInitPhoneEditTextField(view);
        // The country code is prefilled only when the field is empty, so text restored after
        // recreation is not overwritten.
        if (mPhone.getText().length() == 0) {
            mPhone.setText(PhoneUtil.getCountryPhoneCode(view.getContext()));
        }
        mName = onInitNameEditTextField(view);
        mPassword = onInitPasswordEditTextField(view);
        mRepeatPassword = onInitConfirmPasswordEditTextField(view);
        mUserPhoto = onInitUserPhotoView(view);
        mRegisterBtn = onInitRegisterButton(view);
        mUsingTermsCheckbox = onInitUsingTermsCheckbox(view);

        // Starts disabled; only updateRegisterButton enables it again, once every bit is set.
        mRegisterBtn.setEnabled(false);
        mUserPhoto.setOnClickListener(this);
        mRegisterBtn.setOnClickListener(this);

        // Toggling the terms box sets or clears TERMS_MASK and re-evaluates the button each time.
        mUsingTermsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mRegisterButtonBitSet |= TERMS_MASK;
                onFieldReady(TERMS_MASK, true);
            } else {
                mRegisterButtonBitSet &= ~TERMS_MASK;
                onFieldReady(TERMS_MASK, false);
            }
            updateRegisterButton();
        });

        // The name passes when it is non-empty.
        mName.addTextChangedListener(new DefaultTextWatcher(seq -> !TextUtils.isEmpty(seq)) {
            @Override
            public void onPredicatePassed(CharSequence charSequence) {
                mRegisterButtonBitSet |= NAME_MASK;
                onFieldReady(NAME_MASK, true);
                updateRegisterButton();
            }

            @Override
            public void onPredicateFailed(CharSequence charSequence) {
                mRegisterButtonBitSet &= ~NAME_MASK;
                onFieldReady(NAME_MASK, false);
                updateRegisterButton();
            }
        });

        // The phone passes at 11 to 14 characters, prefix included: a 13-character number with its
        // "+" and country code passes, while the bare prefilled code fails.
        mPhone.addTextChangedListener(new DefaultTextWatcher(seq -> seq.length() > 10 && seq.length() <= 14) {
            @Override
            public void onPredicatePassed(CharSequence charSequence) {
                mRegisterButtonBitSet |= PHONE_MASK;
                onFieldReady(PHONE_MASK, true);
                updateRegisterButton();
            }

            @Override
            public void onPredicateFailed(CharSequence charSequence) {
                mRegisterButtonBitSet &= ~PHONE_MASK;
                onFieldReady(PHONE_MASK, false);
                updateRegisterButton();
            }
        });

        // Posting the selection defers it past the focus change, so the cursor ends up after the
        // prefilled text.
        mPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.post(() -> mPhone.setSelection(mPhone.getText().length()));
            }
        });

        // The email must pass LOGIN_PREDICATE and differ, ignoring case, from the email of any
        // user already signed in; with nobody signed in, only LOGIN_PREDICATE counts.
        mEmail.addTextChangedListener(new DefaultTextWatcher(seq -> {
            if (DefaultTextWatcher.LOGIN_PREDICATE.test(seq)) {
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                return currentUser == null || !seq.toString().equalsIgnoreCase(currentUser.getEmail());
            } else {
                return false;
            }
        }) {
            @Override
            public void onPredicatePassed(CharSequence charSequence) {
                mRegisterButtonBitSet |= EMAIL_MASK;
                onFieldReady(EMAIL_MASK, true);
                updateRegisterButton();
            }

            @Override
            public void onPredicateFailed(CharSequence charSequence) {
                mRegisterButtonBitSet &= ~EMAIL_MASK;
                onFieldReady(EMAIL_MASK, false);
                updateRegisterButton();
            }
        });

        // When the password becomes valid, the repeat field is checked again, so a confirmation
        // typed earlier is compared with the new value.
        mPassword.addTextChangedListener(new DefaultTextWatcher(DefaultTextWatcher.PASSWORD_PREDICATE) {
            @Override
            public void onPredicatePassed(CharSequence charSequence) {
                mRegisterButtonBitSet |= PASS1_MASK;
                onFieldReady(PASS1_MASK, true);
                updateRepeatPassword(mRepeatPassword.getText().toString());
                updateRegisterButton();
            }

            @Override
            public void onPredicateFailed(CharSequence charSequence) {
                mRegisterButtonBitSet &= ~PASS1_MASK;
                onFieldReady(PASS1_MASK, false);
                updateRegisterButton();
            }
        });

        // The repeat field uses a plain watcher calling updateRepeatPassword, because its validity
        // depends on the password field as well as its own text.
        mRepeatPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRepeatPassword(s.toString());
                updateRegisterButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // After recreation, a photo chosen earlier is decoded by PreviewBitmapTask and shown only
        // if both the original and the preview bitmap came back.
        if (savedInstanceState != null) {
            File file = dialog.getFileName(getContext());
            if (file.exists()) {
                PreviewBitmapTask previewBitmapTask = new PreviewBitmapTask();
                previewBitmapTask.setListener((original, bitmap) -> {
                    if (original != null && bitmap != null) {
                        mUserPhoto.setImageBitmap(bitmap);
                    }
                });
                previewBitmapTask.execute(file);
            }
        }
    }

    /**
     * Sets PASS2_MASK only when the repeat is at least six characters and equal to the password:
     * "abc123" in both passes, "abc12" in both fails on length. It does not touch the button, so
     * callers call updateRegisterButton afterwards.
     */
    private void updateRepeatPassword(String newPassword) {
        if (newPassword.length() >= 6 && newPassword.equals(mPassword.getText().toString())) {
            mRegisterButtonBitSet |= PASS2_MASK;
            onFieldReady(PASS2_MASK, true);
        } else {
            mRegisterButtonBitSet &= ~PASS2_MASK;
            onFieldReady(PASS2_MASK, false);
        }
    }

    /**
     * Locks the form while a request runs; the register button is hidden rather than disabled, and
     * enableFields reverses each step.
     */
    private void disableFields() {
        mName.setEnabled(false);
        mPassword.setEnabled(false);
        mEmail.setEnabled(false);
        mRepeatPassword.setEnabled(false);
        mPhone.setEnabled(false);
        mUserPhoto.setEnabled(false);
        mRegisterBtn.setVisibility(View.INVISIBLE);
        mUserPhoto.setEnabled(false);
        mUsingTermsCheckbox.setEnabled(false);
    }

    private void enableFields() {
        mName.setEnabled(true);
        mPassword.setEnabled(true);
        mEmail.setEnabled(true);
        mRepeatPassword.setEnabled(true);
        mPhone.setEnabled(true);
        mUserPhoto.setEnabled(true);
        mRegisterBtn.setVisibility(View.VISIBLE);
        mUserPhoto.setEnabled(true);
        mUsingTermsCheckbox.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A register click starts progress first; the cast requires the host activity to be an
        // AuthProcessingActivity, and a null activity stops the flow here.
        if (id == mRegisterBtn.getId()) {
            onProgressBegin();
            AuthProcessingActivity activity = (AuthProcessingActivity) getActivity();
            if (activity != null) {
                if (shouldUsePhoneNumberAuth()) {
                    verifyNumber(activity);
                } else {
                    registerWithEmailAndPassword(activity);
                }
            }
        } else if (id == mUserPhoto.getId()) {
            // The listeners reset the avatar to the default icon when the photo is deleted, or
            // show the chosen drawable when picking finishes.
            dialog.addDeletedListener(() -> mUserPhoto.setImageResource(R.drawable.ic_user));
            dialog.addFinishedListener(drawable -> mUserPhoto.setImageDrawable(drawable));
            dialog.show(getParentFragmentManager(), dialog.getClass().getName());
        }
    }

    /**
     * Starts phone verification with a 60-second timeout and marks SMS verification as in progress
     * on the activity. Either onVerificationCompleted delivers a credential directly, or
     * onCodeSent opens SmsVerificationDialog for the user to type the code; both lead to
     * registerWithPhoneNumber.
     */
    public void verifyNumber(@NonNull AuthProcessingActivity activity) {
        activity.setSmsVerificationInProgress(true);
        PhoneAuthProvider.verifyPhoneNumber(new PhoneAuthOptions.Builder(FirebaseAuth.getInstance())
                .setPhoneNumber(mPhone.getText().toString())
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    // The credential arrived without the user typing a code, so any SMS dialog
                    // already shown is found by its tag and dismissed.
                    @Override
                    public void onVerificationCompleted(@NonNull PhoneAuthCredential phoneAuthCredential) {
                        RegisterFragment.this.onProgressFinish();
                        activity.setSmsVerificationInProgress(false);
                        registerWithPhoneNumber(phoneAuthCredential, activity);
                        DialogFragment smsVerificationDialog = findSmsVerificationDialog();
                        if (smsVerificationDialog != null) {
                            smsVerificationDialog.dismissAllowingStateLoss();
                        }
                    }

                    // Invalid credentials at this stage are reported as an invalid phone number;
                    // any other error shows the exception's localized message.
                    @Override
                    public void onVerificationFailed(@NonNull FirebaseException e) {
                        RegisterFragment.this.onProgressFinish();
                        DialogFragment smsVerificationDialog = findSmsVerificationDialog();
                        if (smsVerificationDialog != null) {
                            smsVerificationDialog.dismissAllowingStateLoss();
                        }
                        if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            showErrorDialog(activity, getString(R.string.phone_number_invalid));
                        } else {
                            showErrorDialog(activity, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                        super.onCodeSent(verificationId, forceResendingToken);
                        RegisterFragment.this.onProgressFinish();
                        showSmsVerificationDialog(verificationId);
                    }

                    // The dialog is shown only while the fragment is attached; its OK handler
                    // builds a credential from the verification ID and the trimmed code the user
                    // entered.
                    private void showSmsVerificationDialog(String verificationId) {
                        if (isAdded()) {
                            SmsVerificationDialog dialog = new SmsVerificationDialog()
                                    .setPhoneNumber(mPhone.getText().toString());
                            dialog.setOnOkClickedListener(v -> {
                                registerWithPhoneNumber(PhoneAuthProvider.getCredential(verificationId
                                        , dialog.getEnteredText()), activity);
                                dialog.dismissAllowingStateLoss();
                            }).show(getParentFragmentManager(), "SmsVerificationDialog");
                        }
                    }
                }).build());
    }

    /**
     * Signs in with the phone credential. A new phone user has no email, so the form's email,
     * display name and hashed password are attached in that order, then the confirmation, photo,
     * token and account steps follow. A user who already has an email means the phone belongs to
     * an existing account, so it is signed out and an error is shown.
     */
    private void registerWithPhoneNumber(PhoneAuthCredential phoneAuthCredential, AuthProcessingActivity activity) {
        onProgressBegin();
        disableFields();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(phoneAuthCredential)
                .addOnSuccessListener(activity, authResult -> {
                    activity.setSmsVerificationInProgress(false);
                    FirebaseUser user = authResult.getUser();

                    if (user != null && user.getEmail() == null) {
                        String email = getTrimmedEmail();
                        // The password given to Firebase is the value UserCredentials.hash derives
                        // from the trimmed email and the typed password, and the same value goes
                        // into the stored credentials.
                        String hash = UserCredentials.hash(email, mPassword.getText().toString());
                        // updateProfile is followed by a complete listener, so the chain goes on
                        // to updatePassword even if setting the display name fails.
                        user.updateEmail(email)
                                .addOnSuccessListener(aVoid -> user.updateProfile(new UserProfileChangeRequest.Builder()
                                        .setDisplayName(mName.getText().toString())
                                        .build())
                                        .addOnCompleteListener(task -> user.updatePassword(hash).addOnSuccessListener(aVoid1 -> AuthUtils
                                                .sendConfirmationEmail(activity
                                                        , user
                                                        , aVoid12 -> {
                                                            // The photo upload is started without waiting for
                                                            // it, and the token is requested without forcing a
                                                            // refresh.
                                                            processUsersPhoto(activity, user.getUid());
                                                            user.getIdToken(false).addOnSuccessListener(token -> {
                                                                UserCredentials userCredentials = new UserCredentials.Builder(email, hash)
                                                                        .setUsername(user.getDisplayName())
                                                                        .setPhone(user.getPhoneNumber())
                                                                        .setUid(user.getUid())
                                                                        .setToken(token.getToken())
                                                                        .build();
                                                                AuthUtils.addAccount(activity, userCredentials);
                                                                RegisterFragment.this.onProgressFinish();
                                                                onRegistrationFinished();
                                                            });
                                                        }))
                                                .addOnFailureListener(e -> {
                                                    // If updating the password fails, the error is
                                                    // shown, the email and password fields are cleared
                                                    // and the partly set-up user is deleted.
                                                    showErrorDialog(activity, e.getLocalizedMessage());
                                                    enableFields();
                                                    mEmail.setText("");
                                                    mPassword.setText("");
                                                    mRepeatPassword.setText("");
                                                    user.delete();
                                                    RegisterFragment.this.onProgressFinish();
                                                }))).addOnFailureListener(activity, e -> {
                                    // A failed updateEmail re-enables the form; a collision or an
                                    // invalid email also clears the email field, deletes the new
                                    // user and shows a matching message.
                                    activity.setSmsVerificationInProgress(false);
                                    enableFields();
                                    RegisterFragment.this.onProgressFinish();

                                    if (e instanceof FirebaseAuthUserCollisionException) {
                                        mEmail.setText("");
                                        user.delete();
                                        showErrorDialog(activity, R.string.email_already_exists);
                                    } else if (e instanceof FirebaseAuthInvalidCredentialsException || e instanceof FirebaseAuthInvalidUserException) {
                                        mEmail.setText("");
                                        user.delete();
                                        showErrorDialog(activity, R.string.error_email_malformed);
                                    }
                                });
                    } else {
                        enableFields();
                        firebaseAuth.signOut();
                        RegisterFragment.this.onProgressFinish();
                        showErrorDialog(activity, R.string.phone_already_exists);
                    }
                }).addOnFailureListener(activity, e -> {
                    e.printStackTrace();
                    enableFields();
                    RegisterFragment.this.onProgressFinish();
                    // A wrong SMS code is recognised by its error code and gets a dedicated
                    // message; any other error shows the exception's message.
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        //invalid verification code
                        String errorCode = ((FirebaseAuthInvalidCredentialsException) e).getErrorCode();
                        if (errorCode.equals("ERROR_INVALID_VERIFICATION_CODE")) {
                            showErrorDialog(activity, R.string.invalid_verification_code);
                        } else {
                            showErrorDialog(activity, e.getMessage());
                        }
                    } else {
                        showErrorDialog(activity, e.getMessage());
                    }
                });
    }

    /**
     * Creates the account with the trimmed email and the hashed password, then follows the phone
     * path's steps minus the email update: display name, confirmation email, photo upload, token,
     * stored account and onRegistrationFinished.
     */
    private void registerWithEmailAndPassword(AuthProcessingActivity activity) {
        activity.setSmsVerificationInProgress(false);
        onProgressBegin();
        disableFields();
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        String email = getTrimmedEmail();
        String hash = UserCredentials.hash(email, mPassword.getText().toString());

        firebaseAuth.createUserWithEmailAndPassword(email, hash)
                .addOnSuccessListener(activity, authResult -> {
                    FirebaseUser user = authResult.getUser();
                    if (user != null) {
                        user.updateProfile(new UserProfileChangeRequest.Builder()
                                .setDisplayName(mName.getText().toString())
                                .build())
                                .addOnCompleteListener(task ->
                                        AuthUtils.sendConfirmationEmail(activity, user, aVoid -> {
                                            processUsersPhoto(activity, user.getUid());
                                            UserCredentials.Builder builder = new UserCredentials.Builder(email, hash);
                                            user.getIdToken(false).addOnSuccessListener(token -> {
                                                UserCredentials userCredentials = builder.setUsername(user.getDisplayName())
                                                        .setPhone(user.getPhoneNumber())
                                                        .setUid(user.getUid())
                                                        .setToken(token.getToken())
                                                        .build();
                                                AuthUtils.addAccount(activity, userCredentials);
                                                RegisterFragment.this.onProgressFinish();
                                                onRegistrationFinished();
                                            });
                                        }));
                    }
                }).addOnFailureListener(activity, e -> {
            e.printStackTrace();
            enableFields();
            activity.setSmsVerificationInProgress(false);
            enableFields();
            RegisterFragment.this.onProgressFinish();

            // A collision means the email is already taken, and invalid credentials or an invalid
            // user mean it is malformed; both cases clear the email field before showing the
            // message.
            if (e instanceof FirebaseAuthUserCollisionException) {
                mEmail.setText("");
                showErrorDialog(activity, R.string.email_already_exists);
            } else if (e instanceof FirebaseAuthInvalidCredentialsException || e instanceof FirebaseAuthInvalidUserException) {
                mEmail.setText("");
                showErrorDialog(activity, R.string.error_email_malformed);
            }
        });
    }

    /**
     * Resolves the string resource and delegates to the other overload; a null activity shows
     * nothing.
     */
    private void showErrorDialog(AuthProcessingActivity activity, @StringRes int resId) {
        if (activity != null) {
            showErrorDialog(activity, activity.getString(resId));
        }
    }

    /**
     * A finishing activity cannot host a new dialog, so the message falls back to a long toast.
     */
    private void showErrorDialog(AuthProcessingActivity activity, String message) {
        if (activity != null) {
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.attention)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * The email is lower-cased and trimmed, so an address typed in any letter case gives the same
     * account email and the same hash input.
     */
    private String getTrimmedEmail() {
        return mEmail.getText().toString().toLowerCase().trim();
    }

    /**
     * Looks up the SMS dialog by its tag; returns null when the fragment has no fragment manager.
     */
    private DialogFragment findSmsVerificationDialog() {
        FragmentManager supportFragmentManager = getFragmentManager();
        if (supportFragmentManager != null) {
            return (DialogFragment) supportFragmentManager.findFragmentByTag(SmsVerificationDialog.TAG);
        }
        return null;
    }

    /**
     * Subclasses return views from their own layout; onViewCreated calls these hooks before
     * attaching listeners and uses the results directly, so they must not return null.
     */
    @NonNull
    protected abstract CheckBox onInitUsingTermsCheckbox(@NonNull View v);

    @NonNull
    protected abstract Button onInitRegisterButton(@NonNull View v);

    @NonNull
    protected abstract ImageView onInitUserPhotoView(@NonNull View v);

    @NonNull
    protected abstract EditText onInitConfirmPasswordEditTextField(@NonNull View v);

    @NonNull
    protected abstract EditText onInitPasswordEditTextField(@NonNull View v);

    @NonNull
    protected abstract EditText onInitPhoneEditTextField(@NonNull View v);

    @NonNull
    protected abstract EditText onInitEmailEditTextField(@NonNull View v);

    @NonNull
    protected abstract EditText onInitNameEditTextField(@NonNull View v);

    /**
     * Called on every validation change with the field's mask and whether the field now passes;
     * the default does nothing.
     */
    protected void onFieldReady(int whatId, boolean isReady) {
    }

    /**
     * Chosen on each register click: true leads to verifyNumber, false to
     * registerWithEmailAndPassword.
     */
    public abstract boolean shouldUsePhoneNumberAuth();

    /**
     * Enabled only when every bit of BUTTON_ENABLED_MASK is set in the current bit set.
     */
    private void updateRegisterButton() {
        mRegisterBtn.setEnabled((mRegisterButtonBitSet & BUTTON_ENABLED_MASK) == BUTTON_ENABLED_MASK);
    }

    /**
     * Called on either path once the account is stored and progress has finished.
     */
    protected abstract void onRegistrationFinished();

    /**
     * Uploads the temporary photo as "<uid>.jpg" if one exists, and deletes the local file when
     * the upload completes, whether it succeeded or failed. Nothing happens when no photo was
     * chosen, and a file that cannot be opened is only logged.
     */
    private void processUsersPhoto(Context context, String uid) {
        try {
            File file = dialog.getFileName(context);
            String photoName = uid + ".jpg";
            StorageReference storageReference = dialog.getStorageReference(context, photoName);

            if (file.exists()) {
                storageReference.putStream(new FileInputStream(file))
                        .addOnCompleteListener(task -> file.delete());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the temporary photo in the app's private files directory and targets the usersV2
     * folder in storage.
     */
    public static class RegisterUserPhotoDialog extends AbstractPhotoChooserDialog {

        @Override
        protected File getFileName(@NonNull Context context) {
            File file = new File(context.getFilesDir(), "images");
            // Creates the images directory if it is missing; the result is ignored, since an
            // existing directory works as well.
            file.mkdir();
            return new File(file, PHOTO_FILE_NAME);
        }

        @Override
        protected StorageReference getStorageReference(@NonNull Context context, @NonNull String name) {
            // The bucket root comes from the storage_url string resource, and the object path is
            // images/usersV2/<name>.
            return FirebaseStorage.getInstance()
                    .getReferenceFromUrl(context.getString(R.string.storage_url))
                    .child("images")
                    .child("usersV2")
                    .child(name);
        }

    }
}
