/*
 * Shows and edits the current device's settings: photo, name, alias and notes, plus links to the
 * notification and security sub-screens. Each resume and each swipe-to-refresh runs an
 * AboutDeviceTask. Its result is stored in mAbout, and updateUi redraws from it. Until that result
 * arrives, the alias stays blank and the alias and notes fields are not clickable. Tapping a field
 * opens an edit dialog, and a confirmed value goes to onPositiveResult. That method sends it with
 * PostDeviceSettings (name, notes) or AliasDeviceTask (alias), then updates the in-memory device
 * and, on a background thread, its cached copy.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.MainMenuActivity;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.DialogUtils;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.devices.DevicePhotoDialog;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.tasks.AboutDeviceTask;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AliasDeviceTask;
import ua.zalvovik.control_core.tasks.PostDeviceSettings;

public class ObjectPrefsFragment extends NovaFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Keys for the field being edited: onClick picks one and onPositiveResult switches on it to
	 * choose what to send.
	 */
	public static final String OBJECT_NAME = "object_name";
	public static final String OBJECT_ALIAS = "object_alias";
	public static final String OBJECT_NOTES = "object_notes";

	/**
	 * One listener shared by every AboutDeviceTask run, so the refresh spinner starts and stops
	 * with each request.
	 */
	private AboutTaskListener aboutListener;
	private EditText notesView;
	private EditText aliasView;
	private EditText nameView;
	private CircleImageView imageView;
	private SwipeRefreshLayout layout;

	/**
	 * Latest server answer about the device; null until the first AboutDeviceTask succeeds, and
	 * both updateUi and onPositiveResult treat null as not yet loaded.
	 */
	private AboutDeviceTask.Result mAbout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aboutListener = new AboutTaskListener();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_common_prefs_main, container, false);
		layout = view.findViewById(R.id.refresh_layout);
		layout.setColorSchemeColors(ContextCompat.getColor(view.getContext(), R.color.green_new));
		layout.setOnRefreshListener(this);

		imageView = view.findViewById(R.id.settings_object_photo);
		nameView = view.findViewById(R.id.name_value);
		nameView.setOnClickListener(this);
		aliasView = view.findViewById(R.id.alias_value);
		aliasView.setOnClickListener(this);
		notesView = view.findViewById(R.id.notes_value);
		notesView.setOnClickListener(this);

		View dataLayout = view.findViewById(R.id.object_data_layout);
		// Cut-corner shape filled with the monitoring color, used as the background of the data
		// block.
		MaterialShapeDrawable background = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
				.setAllCorners(new CutCornerTreatment())
				.setAllCornerSizes(view.getResources().getDimensionPixelSize(R.dimen.corner))
				.build());
		background.setFillColor(ContextCompat.getColorStateList(view.getContext(), R.color.blue_monitoring));
		dataLayout.setBackground(background);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Device device = getDevice();
		int deviceId = device.getId();
		// The photo path is built from the user's external uid and the device id, the same way as
		// EditDevicePhotoDialog.getFileName, so a photo saved there is found here.
		String photo = NovaApp.getInstance().getCredentials().getUidExternal();
		File file = Device.getPhoto(view.getContext(), photo, String.valueOf(deviceId));
		if (file.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			imageView.setImageResource(R.drawable.ic_object);
		}
		imageView.setOnClickListener(new ImageClickedListener());
		layout.setOnRefreshListener(this);
		setupButton(view, R.id.prefs_notifications);
		setupButton(view, R.id.prefs_security);
		// First fill uses local device data only, because mAbout is still null at this point.
		updateUi();
	}

	private Device getDevice() {
		return DataManager.INSTANCE.getDevice();
	}

	/**
	 * Shows the included row and sets its icon, title and target screen; any other id hides the
	 * row, and its click does nothing because the fragment stays null. A missing view is skipped.
	 */
	private void setupButton(View view, int buttonId) {
		View item = view.findViewById(buttonId);
		if (item != null) {
			ImageView itemImage = item.findViewById(R.id.settings_list_icon);
			TextView itemTitle = item.findViewById(R.id.settings_item_title);
			item.setVisibility(View.VISIBLE);
			Fragment fragment = null;
			if (buttonId == R.id.prefs_notifications) {
				fragment = new NotificationsPreferenceFragment();
				itemImage.setImageResource(R.drawable.ic_messages);
				itemTitle.setText(R.string.notifications);
			} else if (buttonId == R.id.prefs_security) {
				fragment = new NovaAccessCodePreferenceFragment();
				itemImage.setImageResource(R.drawable.ic_access);
				itemTitle.setText(R.string.safety);
			} else {
				item.setVisibility(View.GONE);
			}
			final Fragment finalFragment = fragment;
			item.setOnClickListener(v -> {
				if (finalFragment != null) {
					// Replaces the main container and pushes the transaction on the back stack
					// under the class name, so Back returns to this screen.
					getParentFragmentManager().beginTransaction()
							.replace(R.id.main_fragment, finalFragment)
							.addToBackStack(finalFragment.getClass().getSimpleName())
							.commit();
				}
			});
		}
	}

	@Override
	protected MenuDrawerController.Group getDrawerGroup() {
		return MenuDrawerController.Group.SETTINGS;
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) requireActivity().findViewById(R.id.toolbar_subtitle)).setText(R.string.object);
		// Refreshing on every resume reloads the data after returning from a sub-screen or the
		// photo dialog.
		runUpdateTask();
	}

	/**
	 * Fills the fields from mAbout when loaded; before that, the name falls back to the device's
	 * local title and the alias is empty.
	 */
	private void updateUi() {
		Device device = getDevice();

		final User user = device.getState().getCurrentUser();

		nameView.setText(mAbout == null ? device.getTitle(getContext()) : mAbout.getDeviceName());
		nameView.setClickable(user.isAdminOrInstaller() && mAbout != null);

		notesView.setText(device.getNotes());
		notesView.setClickable(mAbout != null);

		nameView.setClickable(user.isAdminOrInstaller());

		aliasView.setText(mAbout == null ? "" : mAbout.getDeviceAlias());
		aliasView.setClickable(mAbout != null);
	}

	@Override
	public void onClick(View v) {
		String prefKey;
		String currentValue;
		int titleId;
		// Maps the tapped view to its field key, current text and dialog title; taps on other
		// views open no dialog.
		if (v.getId() == aliasView.getId()) {
			currentValue = aliasView.getText().toString();
			prefKey = OBJECT_ALIAS;
			titleId = R.string.alias;
		} else if (v.getId() == nameView.getId()) {
			currentValue = nameView.getText().toString();
			prefKey = OBJECT_NAME;
			titleId = R.string.enter_name;
		} else if (v.getId() == notesView.getId()) {
			currentValue = notesView.getText().toString();
			prefKey = OBJECT_NOTES;
			titleId = R.string.object_additionally;
		} else {
			return;
		}

		DialogUtils.EditTextDialogCallback callback;
		callback = new DialogUtils.EditTextDialogCallback() {
			@Override
			public void onPositiveClicked(String value) {
				ObjectPrefsFragment.this.onPositiveResult(prefKey, value);
			}

			@Override
			public void onNegativeClicked(String value) {
				ObjectPrefsFragment.this.onNegativeResult(prefKey, value);
			}

			@Override
			public void onTextChanged(AlertDialog dialog, String value) {
				// OK is enabled for clearing a non-empty value or for a changed value longer than
				// two characters, e.g. current "Home": "Ho" disables it, "Hous" enables it, and ""
				// enables it.
				boolean enabled = value.length() == 0 && currentValue.length() > 0
						|| value.length() > 2 && !value.equals(currentValue);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
			}
		};

		DialogUtils.showEditTextDialog(v.getContext(), getString(titleId), currentValue, 1, 50, callback);
	}

	public void onPositiveResult(String prefKey, String value) {
		// One settings task serves both name and notes; for an alias change it is never executed
		// and AliasDeviceTask is used instead.
		PostDeviceSettings task = new PostDeviceSettings(getDevice());
		task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
			// The activity is captured when the listener is built; requireActivity throws
			// IllegalStateException if the fragment is already detached.
			final FragmentActivity activity = requireActivity();
			LoadingDialog dialog;

			@Override
			public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
				dialog = LoadingDialog.show(activity);
			}

			@Override
			public void onTaskFinished(AbstractSocketTask<Boolean> task) {
				if (dialog != null) dialog.dismiss();
				// Only failures are handled here, with an error dialog built from the task's
				// status text; success is handled by the listener set in each case below.
				if (task.getStatusCode() != NovaStatusCode.OK) {
					new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
							.setTitle(R.string.error)
							.setMessage(task.getStatusCodeString(activity))
							.setPositiveButton(android.R.string.ok, (d, w) -> d.dismiss())
							.show();
				}
			}
		});
		switch (prefKey) {
			case OBJECT_NAME:
				// A name is sent only once info has loaded, and only when it is changed and not
				// empty, so clearing the name sends nothing.
				if (mAbout != null && !value.equals(mAbout.getDeviceName()) && !value.isEmpty()) {
					task.setTitle(value);
					task.setSuccessfulListener((t, result) -> {
						// The local title follows a rename only when the old name equals the
						// alias, which is still the pre-refresh mAbout; e.g. name and alias both
						// "Garage", renamed to "Shed", also retitles the device.
						if (mAbout.getDeviceName().equals(mAbout.getDeviceAlias())) {
							final Device device = getDevice();
							device.setTitle(value);
							// Cache read and write run off the main thread; without a cached copy,
							// the already retitled in-memory device is saved instead.
							new Thread(() -> {
								Device cachedDevice = DataManager.INSTANCE.getCachedDevice(NovaApp.getContext(), String.valueOf(device.getId()));
								if (cachedDevice != null) {
									cachedDevice.setTitle(value);
								}
								DataManager.INSTANCE.saveCachedDevice(NovaApp.getContext(), cachedDevice != null ? cachedDevice : device);
							}).start();
						}
						Toast.makeText(NovaApp.getContext(), R.string.data_saved, Toast.LENGTH_LONG).show();
						runUpdateTask();
					});
					task.execute();
				}
				break;
			case OBJECT_ALIAS:
				// Unlike the name, an empty alias is sent as long as it differs from the loaded
				// one.
				if (mAbout != null && !value.equals(mAbout.getDeviceAlias())) {
					int deviceId = getDevice().getId();
					AliasDeviceTask aliasDeviceTask = new AliasDeviceTask(String.valueOf(deviceId), getDevice().getSessionId(), value);
					aliasDeviceTask.setSuccessfulListener((t, result) -> {
						// The fragment may have left the screen before the server answered, so the
						// toast and toolbar update run only while an activity is attached.
						FragmentActivity activity = getActivity();
						if (activity != null) Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_LONG).show();
						runUpdateTask();
						getDevice().setTitle(value);
						if (activity != null) ((TextView) activity.findViewById(R.id.toolbar_title)).setText(value);
						new Thread(() -> {
							Device cachedDevice = DataManager.INSTANCE.getCachedDevice(NovaApp.getContext(), String.valueOf(deviceId));
							if (cachedDevice == null) cachedDevice = getDevice();
							else cachedDevice.setTitle(value);
							DataManager.INSTANCE.saveCachedDevice(NovaApp.getContext(), cachedDevice);
						}).start();
					});
					aliasDeviceTask.execute();
				}
				break;
			case OBJECT_NOTES:
				// Compared with the device's local notes rather than mAbout, so notes can be saved
				// before info loads; on success the value is set locally and redrawn without
				// another server request.
				if (!value.equals(getDevice().getNotes())) {
					task.setNotes(value);
					task.setSuccessfulListener((t, result) -> {
						getDevice().setNotes(value);
						Toast.makeText(NovaApp.getContext(), R.string.data_saved, Toast.LENGTH_LONG).show();
						updateUi();
					});
					task.execute();
				}
				break;
		}
	}

	public void onNegativeResult(String key, String oldValue) {

	}

	@Override
	public void onRefresh() {
		runUpdateTask();
	}

	/**
	 * Builds a fresh task on each call; on success it stores the result in mAbout and redraws,
	 * while aboutListener drives the spinner.
	 */
	private void runUpdateTask() {
		AboutDeviceTask task = new AboutDeviceTask(getDevice());
		task.setListener(aboutListener);
		task.setSuccessfulListener((t, result) -> {
			this.mAbout = result;
			updateUi();
		});
		task.execute();
	}

	/**
	 * Points the shared photo dialog at the same per-user, per-device file that onViewCreated
	 * reads.
	 */
	public static class EditDevicePhotoDialog extends DevicePhotoDialog {
		@Override
		protected File getFileName(Context context) {
			Device device = DataManager.INSTANCE.getDevice();
			int deviceId = device.getId();
			String userUidExternal = NovaApp.getInstance().getCredentials().getUidExternal();
			return Device.getPhoto(context, userUidExternal, String.valueOf(deviceId));
		}
	}

	/**
	 * Shows the refresh spinner while an info request runs and hides it when the request finishes,
	 * whatever the outcome.
	 */
	private class AboutTaskListener implements AbstractSocketTask.TaskListener<AbstractSocketTask<AboutDeviceTask.Result>> {
		@Override
		public void onTaskPrepare(AbstractSocketTask<AboutDeviceTask.Result> task) {
			layout.setRefreshing(true);
		}

		@Override
		public void onTaskFinished(AbstractSocketTask<AboutDeviceTask.Result> task) {
			layout.setRefreshing(false);
		}
	}

	private class ImageClickedListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DevicePhotoDialog dialog = new EditDevicePhotoDialog();
			dialog.setTransferToStorage(true);
			dialog.show(ObjectPrefsFragment.this.getParentFragmentManager(), "photo_dialog");
			// Deleting the photo restores the default icon here and asks the hosting activity,
			// which must be a MainMenuActivity, to refresh its own icon.
			dialog.addDeletedListener(() -> {
				imageView.setImageResource(R.drawable.ic_object);
				((MainMenuActivity) imageView.getContext()).updateObjectIcon();
			});
			// A newly chosen photo is shown here directly and pushed to the activity's icon as
			// well.
			dialog.addFinishedListener(drawable -> {
				imageView.setImageDrawable(drawable);
				((MainMenuActivity) imageView.getContext()).updateObjectIcon();
			});
		}
	}

}
