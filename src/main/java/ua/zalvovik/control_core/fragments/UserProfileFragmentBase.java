/*
 * Shows the signed-in user's profile (name, email, phone and photo) and lets the user save a new
 * name and phone, change the password or pick or delete the photo. The credentials field holds the
 * last saved profile: the fields are filled from it, the text watcher compares edits against it to
 * show or hide the confirm button, and each successful save replaces it. Saving goes through
 * Firebase first and then through AuthUtils.updateAccountUserData, with onProgressBegin and
 * onProgressFinish around the async work. Subclasses supply the credentials, the photo dialog and
 * the reaction to saved changes.
 */
package ua.zalvovik.control_core.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.io.File;
import java.lang.ref.WeakReference;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;

public abstract class UserProfileFragmentBase extends Fragment implements Progressable {

	/**
	 * Last saved profile, read once from the subclass at construction and then replaced only by
	 * the results of successful saves.
	 */
	private UserCredentials credentials;

	private EditText login;
    private EditText email;
	private EditText phone;
	private ImageView imgButton;
	private Button confirmButton;

	public UserProfileFragmentBase() {
		this.credentials = getUserCredentials();
	}

	/**
	 * Subclasses may return another layout, but it must still contain every view id looked up in
	 * onCreateView.
	 */
	@LayoutRes
	protected int getFragmentLayoutResource() {
		return R.layout.fragment_user_profile;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(getFragmentLayoutResource(), container, false);

		login = v.findViewById(R.id.profile_login);
		email = v.findViewById(R.id.profile_email);
		phone = v.findViewById(R.id.profile_phone);
		imgButton = v.findViewById(R.id.profile_user_photo);
		confirmButton = v.findViewById(R.id.profile_button);
		confirmButton.setOnClickListener(new OnConfirmButtonClickListener());

		v.findViewById(R.id.profile_change_password).setOnClickListener(new ChangePasswordClickListener());

		FilterTextWatcher filterTextWatcher = new FilterTextWatcher();

		login.addTextChangedListener(filterTextWatcher);
		// The Next key moves focus from the name straight to the phone field, and returning true
		// consumes the action.
		login.setOnEditorActionListener((v1, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				phone.requestFocus();
				return true;
			}
			return false;
		});
		// The email field shares the watcher, so editing it also recomputes the button, though
		// only name and phone take part in the comparison.
		phone.addTextChangedListener(filterTextWatcher);
		email.addTextChangedListener(filterTextWatcher);

		imgButton.setOnClickListener(new ImageButtonClickListener());
		updateUI();

		return v;
	}

	/**
	 * The photo is decoded in the background only when the file exists; otherwise the image
	 * already set in the layout stays.
	 */
	private void updateUI() {
		login.setText(credentials.getName());
		email.setText(credentials.getEmail());
		phone.setText(credentials.getPhone());

		final File userPhotoFile = credentials.getImageFile(getActivity());
		if (userPhotoFile.exists()) {
            new BitmapAsyncTask(imgButton).execute(userPhotoFile);
		}
	}

	@LayoutRes
	protected int getChangePasswordDialogLayoutResource() {
		return R.layout.dialog_profile_new_pass;
	}

	protected abstract UserCredentials getUserCredentials();

	/**
	 * Called after a save succeeds, and after a photo is picked or deleted; in the photo case the
	 * credentials passed in are unchanged.
	 */
	protected abstract void onUserDataChanged(UserCredentials userCredentials);

	protected abstract AbstractPhotoChooserDialog onCreateUserPhotoDialogChooser();

	private class OnConfirmButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// Progress begins before any check, so each branch below that gives up has to finish
			// it again.
			UserProfileFragmentBase.this.onProgressBegin();
			FragmentActivity activity = getActivity();
			if (activity != null) {

				final String newName = login.getText().toString();
				final String newPhone = phone.getText().toString();

				// The display name is updated in Firebase first, and the account data is written
				// only once that succeeds; the phone is stored through AuthUtils alone, as the
				// Firebase profile request carries only the name.
				FirebaseAuth auth = FirebaseAuth.getInstance();
				FirebaseUser user = auth.getCurrentUser();
				if (user != null) {
					final UserProfileChangeRequest changeRequest = new UserProfileChangeRequest.Builder()
							.setDisplayName(newName)
							.build();
					user.updateProfile(changeRequest).addOnSuccessListener(aVoid -> {
						// Copies the current credentials and overwrites only name and phone; email
						// and password carry over.
						credentials = new UserCredentials.Builder(credentials)
								.setUsername(newName)
								.setPhone(newPhone)
								.build();
						AuthUtils.updateAccountUserData(view.getContext(), credentials, new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
							@Override
							public void onTaskFailed(AuthTask progressDialog) {
								UserProfileFragmentBase.this.onProgressFinish();
								Toast.makeText(view.getContext(), R.string.data_not_saved, Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onTaskSucceeded(AuthTask progressDialog, UserCredentials newCredentials) {
								UserProfileFragmentBase.this.onProgressFinish();
								// Takes the credentials returned by the task, so the watcher
								// compares later edits against what was actually saved.
								credentials = newCredentials;
								Toast.makeText(view.getContext(), R.string.data_saved, Toast.LENGTH_SHORT).show();
								onUserDataChanged(newCredentials);
								confirmButton.setVisibility(View.INVISIBLE);
							}
						});
					}).addOnFailureListener(e -> {
						UserProfileFragmentBase.this.onProgressFinish();
					});
				} else {
					UserProfileFragmentBase.this.onProgressFinish();
				}
			}
		}
	}

	private class ImageButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				AbstractPhotoChooserDialog dialog = onCreateUserPhotoDialogChooser();
				// Both listeners are added before show, so the dialog has them when it reports a
				// picked or deleted photo.
				dialog.addFinishedListener(picture -> {
					imgButton.setImageDrawable(picture);
					onUserDataChanged(credentials);
				});
				dialog.addDeletedListener(() -> {
					imgButton.setImageResource(R.drawable.ic_user);
					onUserDataChanged(credentials);
				});
				dialog.show(activity.getSupportFragmentManager(), "photo_dialog");
			}
		}
	}

	private class ChangePasswordClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				LayoutInflater inflater = LayoutInflater.from(activity);
				// Inflated with no parent because the AlertDialog hosts the view through setView.
				View dialogView = inflater.inflate(getChangePasswordDialogLayoutResource(), null);
				final TextView passOld = dialogView.findViewById(R.id.profile_old_pass);
				final TextView passNew = dialogView.findViewById(R.id.profile_new_pass);
				final TextView passNewRepeat = dialogView.findViewById(R.id.profile_new_pass1);
				new AlertDialog.Builder(activity)
						.setView(dialogView)
						.setTitle(R.string.password_change)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							UserProfileFragmentBase.this.onProgressBegin();
							final String strPassOld = passOld.getText().toString();
							final String strPassNew = passNew.getText().toString();
							final String strPassNewRepeat = passNewRepeat.getText().toString();
							// The new password must differ from the old one, match the repeat and
							// be at least 6 characters, and the old one must not be empty. For
							// example, old "secret1" and new "abc12" fail on length even when the
							// repeat matches.
							if (!strPassOld.isEmpty() &&
									!strPassNew.isEmpty() &&
									strPassNew.equals(strPassNewRepeat) &&
									strPassNew.length() > 5 &&
									!strPassNew.equals(strPassOld)) {
								FirebaseAuth auth = FirebaseAuth.getInstance();
								final FirebaseUser firebaseUser = auth.getCurrentUser();
								if (firebaseUser != null) {
									// Firebase holds the hashed value, not the typed text, so the
									// old password has to be hashed with the email in the same way
									// before reauthentication can match.
									AuthCredential authCredential = EmailAuthProvider.getCredential(credentials.getEmail(), UserCredentials.hash(credentials.getEmail(), strPassOld));
									firebaseUser.reauthenticate(authCredential).addOnSuccessListener(aVoid -> {
										// Hashed the same way as the old password, so the next
										// reauthentication or sign-in with the typed text matches
										// what Firebase stores.
										final String newPassword = UserCredentials.hash(credentials.getEmail(), strPassNew);
										firebaseUser.updatePassword(newPassword).addOnSuccessListener(aVoid1 -> {
											final UserCredentials newCredentials = new UserCredentials.Builder(credentials)
													.setPassword(newPassword)
													.build();
											AuthUtils.updateAccountUserData(view.getContext(), newCredentials, new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
												@Override
												public void onTaskFailed(AuthTask progressDialog) {
													UserProfileFragmentBase.this.onProgressFinish();
													Toast.makeText(view.getContext(), R.string.data_not_saved, Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onTaskSucceeded(AuthTask progressDialog, UserCredentials newCredentials1) {
													UserProfileFragmentBase.this.onProgressFinish();
													credentials = newCredentials1;
													Toast.makeText(view.getContext(), R.string.data_saved, Toast.LENGTH_SHORT).show();
													onUserDataChanged(newCredentials1);
													confirmButton.setVisibility(View.INVISIBLE);
												}
											});
											// Runs once Firebase has taken the new password,
											// without waiting for the account data update, whose
											// listener reports its own result.
											dialog.dismiss();
										}).addOnFailureListener(e -> {
											UserProfileFragmentBase.this.onProgressFinish();
											Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
										});
									}).addOnFailureListener(e -> {
										// Reauthentication failing is reported as a wrong-password
										// error, since the old password is the only input it
										// checks.
										UserProfileFragmentBase.this.onProgressFinish();
										Toast.makeText(activity, R.string.error_password, Toast.LENGTH_SHORT).show();
									});

								} else {
									UserProfileFragmentBase.this.onProgressFinish();
								}
							} else {
								UserProfileFragmentBase.this.onProgressFinish();
								// Every failed rule adds its message, so one toast can carry
								// several. For example, new "abc" with repeat "abd" gives the
								// too-short text followed by the not-matching text.
								String msg = "";
								if (strPassOld.isEmpty() || strPassNew.isEmpty() || strPassNew.length() < 6) {
									msg += getString(R.string.password_too_short);
								}
								if (!strPassNew.equals(strPassNewRepeat))
									msg += getString(R.string.passwords_not_match);
								if (strPassNew.equals(strPassOld))
									msg += getString(R.string.passwords_old_new_same);
								Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
							}
						})
						.show();
			}
		}
	}

	private class FilterTextWatcher implements TextWatcher {

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The button appears only when the name or phone differs from the saved values and the
			// name is not empty. For example, clearing the name hides it even though it differs.
			final boolean phoneEquals = phone.getText().toString().equals(credentials.getPhone());
			final boolean nameEquals = login.getText().toString().equals(credentials.getName());
			if (phoneEquals && nameEquals) {
				confirmButton.setVisibility(View.GONE);
			} else {
				confirmButton.setVisibility(login.getText().length() > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Static and holding the view only weakly, so a pending decode does not keep a destroyed
	 * fragment's view in memory.
	 */
	public static class BitmapAsyncTask extends AsyncTask<File, Void, Bitmap> {

		private final WeakReference<ImageView> imageViewWeakReference;

		public BitmapAsyncTask(ImageView imageView) {
			imageViewWeakReference = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(File... args) {
			Bitmap myBitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the file's own pixel size with no density scaling, and RGB_565 takes 2
			// bytes per pixel instead of 4, so a 1000x1000 photo needs about 2 MB rather than 4
			// MB.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// decodeFile returns null when the file cannot be decoded, and that null is then
			// passed on to setImageBitmap.
			myBitmap = BitmapFactory.decodeFile(args[0].getPath(), options);
			return myBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			final ImageView imageView = imageViewWeakReference.get();
			// Null when the view has already been garbage-collected, in which case the decoded
			// bitmap is dropped.
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
