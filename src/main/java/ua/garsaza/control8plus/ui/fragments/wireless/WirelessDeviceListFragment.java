/*
 * Shows the wireless devices held in an activity-scoped view model as a swipe-to-refresh list that
 * can be searched, and sends a tapped row to one of three screens depending on the device's state.
 * The fragment observes the view model's loading flag, error message and device list. Each list
 * emission or search keystroke builds a filtered list and submits it to a diffing adapter, which
 * also highlights the match in each title. Active devices open a detail screen. Inactive devices
 * that have a serial open activation, but only for admins or installers. Devices with no serial
 * open a dialog that takes a 10-character serial, typed or scanned from a QR code. onResume
 * restores the toolbar, resubmits the list and asks for a forced update when credentials exist.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import android.app.Dialog;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.user.DefaultTextWatcher;
import ua.garsaza.control8plus.ui.fragments.wireless.activation.WirelessDeviceActivationFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.fragments.QrCodeScannerDialog;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Acts as its own swipe listener, so a pull on the refresh layout goes to onRefresh, the same
 * method onResume calls.
 */
public class WirelessDeviceListFragment extends NovaFragment implements SwipeRefreshLayout.OnRefreshListener {

	private WirelessViewModel wirelessViewModel;

	private SwipeRefreshLayout mRefreshLayout;

	private WirelessDeviceAdapter mAdapter;

	private SearchView searchView;
	/**
	 * The current search text, or null when no search is active; updateItems filters by it and
	 * updateToolbar blanks the subtitle whenever it is non-null, even when it is empty.
	 */
	private String mSearchFilter;
	private View noDataView;
	private RecyclerView mRecyclerView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity activity = getActivity();

		// The adapter is built in onCreate rather than onCreateView, so it and its submitted list
		// outlive a recreated view.
		mAdapter = new WirelessDeviceAdapter(new DiffUtil.ItemCallback<WirelessDevice>() {
			@Override
			public boolean areItemsTheSame(@NonNull @NotNull WirelessDevice oldItem,
			                               @NonNull @NotNull WirelessDevice newItem) {
				// Rows are matched across submissions by device id alone.
				return oldItem.getId() == newItem.getId();
			}

			@Override
			public boolean areContentsTheSame(@NonNull @NotNull WirelessDevice oldItem,
			                                  @NonNull @NotNull WirelessDevice newItem) {
				// Only these fields count as content, so a change in any other field alone is
				// treated as unchanged and the row keeps its old binding.
				return oldItem.isActive() == newItem.isActive() &&
							 oldItem.getSerial().equals(newItem.getSerial()) &&
							 oldItem.getTemperatureAsInt() == newItem.getTemperatureAsInt() &&
							 oldItem.getBatteryLevel() == newItem.getBatteryLevel() &&
							 oldItem.getConnectionLevel() == newItem.getConnectionLevel() &&
							 oldItem.getType().equals(newItem.getType()) &&
							 oldItem.isOnline() == newItem.isOnline();
			}
		}, device -> {
			// Dropping the filter before leaving means the toolbar subtitle shows the list title
			// again when this screen resumes.
			mSearchFilter = null;
			// Routing mirrors the labels set in onBindViewHolder: active means details, a serial
			// means activation, no serial means the add dialog.
			if (device.isActive()) {
				WirelessDeviceFragment fragment = WirelessDeviceFragment.getInstance(device);
				getParentFragmentManager().beginTransaction()
				              .addToBackStack(WirelessDeviceFragment.class.getName())
				              .replace(R.id.main_fragment, fragment, WirelessDeviceFragment.class.getName())
				              .commit();
			} else if (!TextUtils.isEmpty(device.getSerial())) {
				// For any other user the tap does nothing; the row shows "not activated" with its
				// chevron hidden.
				User user = DataManager.INSTANCE.getCurrentUser();
				if (user != null && user.isAdminOrInstaller()) {
					WirelessDeviceActivationFragment activationFragment =
							WirelessDeviceActivationFragment.getInstance(device.getId(),
							                                             WirelessUiUtils.getTitle(activity, device),
							                                             device.getType(), device.getColor(),
							                                             device.getSerial());
					getParentFragmentManager().beginTransaction()
					              .addToBackStack(WirelessDeviceListFragment.class.getName())
					              .replace(R.id.main_fragment, activationFragment,
					                       WirelessDeviceActivationFragment.class.getName())
					              .commit();
				}
			} else {
				AddWirelessDialog addWirelessDialog = new AddWirelessDialog();
				// The target device is handed over through a field, and the dialog's positive
				// button reads its id and title from it.
				addWirelessDialog.device = device;
				addWirelessDialog.show(getParentFragmentManager(), "AddWirelessDialog");
			}
		});
		// Scoped to the activity, so other fragments of the same activity share this model and its
		// loaded list.
		wirelessViewModel = new ViewModelProvider(activity).get(WirelessViewModel.class);
		// Observers use the fragment itself as lifecycle owner, so they are registered once per
		// fragment instance and not once per view.
		wirelessViewModel.getIsLoading().observe(this, aBoolean -> {
			if (mRefreshLayout != null) mRefreshLayout.setRefreshing(aBoolean);
		});

		wirelessViewModel.getErrorMessage().observe(this, errorMsg -> {
			if (errorMsg != null) {
				Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
			}
		});

		// The emitted list is ignored; updateItems rereads the current value so the active search
		// filter is applied to it.
		wirelessViewModel.getLiveData().observe(this, wirelessDevices -> updateItems());

		// Needed for onCreateOptionsMenu to be called, which installs the search view.
		setHasOptionsMenu(true);

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_devices_rv_list, container, false);

		FloatingActionButton floatingAddButton = view.findViewById(R.id.floating_add_button);
		noDataView = view.findViewById(R.id.no_data);
		mRefreshLayout = view.findViewById(R.id.swipe_refresh);
		mRefreshLayout.setColorSchemeResources(R.color.green_light);
		mRefreshLayout.setOnRefreshListener(this);
		mRecyclerView = view.findViewById(R.id.list);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(inflater.getContext());
		linearLayoutManager.setOrientation(RecyclerView.VERTICAL);

		mRecyclerView.setLayoutManager(linearLayoutManager);
		// Refreshes the placeholder after every kind of adapter change. updateNoDataView looks at
		// the unfiltered view-model list, so a search that matches nothing still shows the empty
		// list and not the placeholder.
		mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				updateNoDataView();
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				updateNoDataView();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				super.onItemRangeChanged(positionStart, itemCount);
				updateNoDataView();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				super.onItemRangeInserted(positionStart, itemCount);
				updateNoDataView();
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount, @Nullable @org.jetbrains.annotations.Nullable Object payload) {
				super.onItemRangeChanged(positionStart, itemCount, payload);
				updateNoDataView();
			}
		});
		// Sets the initial state before any list has been submitted to the adapter.
		updateNoDataView();
		mRecyclerView.setAdapter(mAdapter);

		floatingAddButton.hide();
		floatingAddButton.setOnClickListener(v -> {
		});

		return view;
	}

	/**
	 * Example: a null or empty list shows the placeholder and hides the list; one device or more
	 * does the opposite.
	 */
	private void updateNoDataView() {
		List<WirelessDevice> items = wirelessViewModel.getLiveData().getValue();
		noDataView.setVisibility(items != null && !items.isEmpty() ? View.GONE : View.VISIBLE);
		mRecyclerView.setVisibility(items != null && !items.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull @NotNull Menu menu, @NonNull @NotNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search, menu);
		MenuItem searchItem = menu.findItem(R.id.appSearchBar);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getString(R.string.search));

		// Returning false keeps the search view's default close handling after the filter has been
		// reset here.
		searchView.setOnCloseListener(() -> {
			closeSearching();
			return false;
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting adds nothing, because filtering already runs on every text change.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Both copies are needed: the fragment's copy drives filtering and the toolbar,
				// the adapter's copy drives title highlighting.
				mSearchFilter = newText;
				mAdapter.searchFilter = newText;

				FragmentActivity activity = getActivity();
				if (activity != null) updateToolbar(activity);

				updateItems();
				// The highlight depends on the adapter's filter, which the diff callback never
				// compares, so rows the diff judges unchanged must be forced to rebind.
				mAdapter.notifyDataSetChanged();
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		FragmentActivity activity = getActivity();
		if (activity != null) updateToolbar(activity);

		updateItems();

		// Every return to the screen asks for fresh data on top of showing the cached list.
		onRefresh();
	}

	@Override
	protected MenuDrawerController.Group getDrawerGroup() {
		return MenuDrawerController.Group.SETTINGS;
	}

	@Override
	public void onRefresh() {

		// Without credentials no update is requested.
		if (NovaApp.getInstance().getCredentials() != null) {
			wirelessViewModel.forceUpdate();
		}
	}

	/**
	 * Builds the list to display from the view model's current value, using an empty list when
	 * there is none yet.
	 */
	private void updateItems() {
		List<WirelessDevice> items = wirelessViewModel.getLiveData().getValue();
		List<WirelessDevice> deviceList = items != null ? items : Collections.emptyList();
		// Matching ignores case and checks the displayed title or the serial. Example: filter
		// "Door" becomes "door" and matches a title "Front Door". String.valueOf turns a null
		// serial into the text "null" instead of throwing.
		if (!TextUtils.isEmpty(mSearchFilter)) {
			String search = mSearchFilter.toLowerCase();

			deviceList = CollectionUtils.filterItems(new ArrayList<>(), deviceList,
			                                         wd -> WirelessUiUtils.getTitle(getActivity(), wd)
			                                                               .toLowerCase().contains(search) ||
					                                            String.valueOf(wd.getSerial())
					                                                  .toLowerCase()
					                                                  .contains(search));
		}
		// Each call submits a newly built list, which ListAdapter diffs against the one it shows.
		mAdapter.submitList(deviceList);
	}

	@Override
	public void onDestroyView() {
		// Runs before super so the filter is cleared and the full list resubmitted while the view
		// still exists.
		closeSearching();
		super.onDestroyView();
	}

	private void updateToolbar(FragmentActivity activity) {
		// Expects the host activity to have a toolbar with this id and a subtitle view inside it.
		Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
		toolbar.setVisibility(View.VISIBLE);
		((TextView) toolbar.findViewById(R.id.toolbar_subtitle))
				.setText(mSearchFilter == null ? activity.getString(R.string.wireless_devices) : "");

	}

	/**
	 * Always clears both filter copies and resubmits the full list. Focus, toolbar and keyboard
	 * are handled only when the search view currently has focus.
	 */
	private void closeSearching() {
		mSearchFilter = null;
		mAdapter.searchFilter = null;
		if (searchView != null && searchView.hasFocus()) {
			searchView.clearFocus();
			FragmentActivity activity = getActivity();
			if (activity != null) {
				updateToolbar(activity);
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Focus has already been cleared, so the keyboard is hidden explicitly through the
				// window token.
				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
			}
		}
		updateItems();
		// Forces a rebind so highlights from the old filter disappear even from rows whose data
		// did not change.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds each device row and passes taps back through the listener given at construction.
	 */
	private static class WirelessDeviceAdapter extends ListAdapter<WirelessDevice, WirelessViewHolder> {

		private final DeviceClickedListener mClickListener;

		/**
		 * Set directly by the fragment and read only while binding; changing it has no effect
		 * until rows are rebound.
		 */
		private String searchFilter;

		protected WirelessDeviceAdapter(@NonNull @NotNull DiffUtil.ItemCallback<WirelessDevice> diffCallback,
		                                DeviceClickedListener clickListener) {
			super(diffCallback);
			mClickListener = clickListener;
		}

		@NonNull
		@NotNull
		@Override
		public WirelessViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_wireless_device, parent, false);
			return new WirelessViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull @NotNull WirelessViewHolder holder, int position) {
			WirelessDevice wd = getItem(position);
			Context context = holder.itemView.getContext();
			String title = WirelessUiUtils.getTitle(holder.title.getContext(), wd);
			if (searchFilter == null || searchFilter.isEmpty()) {
				holder.title.setText(title);
			} else {
				// Looks for the filter in the lowercased title. Example: title "Front Door" with
				// filter "door" gives startPos 6, so characters 6 to 9 are coloured.
				int startPos = title.toLowerCase().indexOf(searchFilter);
				if (startPos == -1) {
					holder.title.setText(title);
				} else {
					Spannable spannable = new SpannableString(title);
					ForegroundColorSpan
							span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green_light));
					// Exclusive on both ends, so the colour covers exactly the matched characters.
					spannable.setSpan(span, startPos, startPos + searchFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.title.setText(spannable);
				}
			}

			holder.subtitle.setText(wd.getSubtitle(context));
			holder.subtitle.setVisibility(
					wd.getType() != WirelessDevice.Type.UNKNOWN ? View.VISIBLE : View.GONE);
			// For active devices the serial view is reused as a red "no connection" warning and
			// shown only when the device is offline.
			if (wd.isActive()) {

				if (!wd.isOnline()) {
					holder.serial.setText(R.string.no_connection);
					holder.serial.setTextColor(ContextCompat.getColor(context, R.color.red_offline));
					holder.serial.setVisibility(View.VISIBLE);
				} else {
					holder.serial.setVisibility(View.GONE);
				}
				// Signal and temperature are shown only for a non-X_KEY device that is not off,
				// has battery and connection levels above zero and reports a temperature.
				if (wd.getType() == WirelessDevice.Type.X_KEY) {
					holder.signal.setVisibility(View.GONE);
					holder.temperature.setVisibility(View.GONE);
				} else if (wd.isOff() || wd.getBatteryLevel() <= 0 || wd.getConnectionLevel() <= 0 ||
								wd.getTemperature() == null) {
					holder.signal.setVisibility(View.GONE);
					holder.temperature.setVisibility(View.GONE);
				} else {
					holder.signal.setVisibility(View.VISIBLE);
					holder.temperature.setVisibility(View.VISIBLE);
				}
				// The battery icon hides only when the device is off, whatever its level.
				holder.battery.setVisibility(wd.isOff() ? View.GONE : View.VISIBLE);
			} else {
				// Inactive devices show their serial in grey when they have one, and never show
				// signal, temperature or battery.
				if (wd.getSerial().isEmpty()) {
					holder.serial.setVisibility(View.GONE);
				} else {
					holder.serial.setVisibility(View.VISIBLE);
					holder.serial.setText(wd.getSerial());
					holder.serial.setTextColor(ContextCompat.getColor(context, R.color.grey_font_color_1));
				}
				holder.signal.setVisibility(View.GONE);
				holder.temperature.setVisibility(View.GONE);
				holder.battery.setVisibility(View.GONE);
			}
			holder.icon.setImageResource(WirelessUiUtils.getDrawableSmallIcon(wd.getType(), wd.getColor()));
			// The icon stays full colour and opaque only when the device is active, online and not
			// off; otherwise it is greyscale at half alpha.
			ColorMatrix colorMatrix = new ColorMatrix();

			if (wd.isActive() && wd.isOnline() && !wd.isOff()) {
				holder.icon.setAlpha(1f);
				colorMatrix.setSaturation(1);
			} else {
				holder.icon.setAlpha(.5f);
				colorMatrix.setSaturation(0);
			}
			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
			holder.icon.setColorFilter(filter);
			// "--" stands in when no temperature is reported.
			holder.temperature.setText(wd.getTemperature() != null ? wd.getTemperature() : "--");
			holder.battery.setImageResource(WirelessUiUtils.getBatteryLevelIcon(wd.getBatteryLevel()));
			holder.signal.setImageResource(WirelessUiUtils.getConnectionLevelIcon(wd.getConnectionLevel()));
			User user = DataManager.INSTANCE.getCurrentUser();
			// The label follows the click routing: "Add" when there is no serial, "Activate" for
			// admins or installers, otherwise "Not activated" with the chevron set invisible, so
			// it keeps its space in the layout.
			if (TextUtils.isEmpty(wd.getSerial())) {
				holder.activate.setText(R.string.add);
				holder.chevron.setVisibility(View.VISIBLE);
			} else if (user != null && user.isAdminOrInstaller()) {
				holder.activate.setText(R.string.activate);
				holder.chevron.setVisibility(View.VISIBLE);
			} else {
				holder.activate.setText(R.string.not_activated);
				holder.chevron.setVisibility(View.INVISIBLE);
			}

			// The label is shown only for inactive devices.
			holder.activate.setVisibility(wd.isActive() ? View.GONE : View.VISIBLE);
			holder.offIcon.setVisibility(wd.isOff() ? View.VISIBLE : View.GONE);

			// Set on every bind so a recycled row reports the device it currently shows.
			holder.itemView.setOnClickListener(v -> mClickListener.onDeviceClicked(wd));
		}

		interface DeviceClickedListener {
			void onDeviceClicked(WirelessDevice device);
		}

		@Override
		public long getItemId(int position) {
			WirelessDevice device = getItem(position);
			// Returns -1 when the item at that position is null.
			return device != null ? device.getId() : -1L;
		}
	}

	/**
	 * Looks up the row's child views once, so binding does not search the view tree again.
	 */
	public static class WirelessViewHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView title;
		final TextView subtitle;
		final TextView serial;
		final TextView activate;

		final TextView temperature;
		final ImageView signal;
		final ImageView battery;
		final ImageView offIcon;
		final ImageView chevron;

		public WirelessViewHolder(@NonNull @NotNull View itemView) {
			super(itemView);
			icon = itemView.findViewById(R.id.wireless_image);
			title = itemView.findViewById(R.id.wireless_device_title);
			subtitle = itemView.findViewById(R.id.wireless_device_type);
			serial = itemView.findViewById(R.id.wireless_device_serial);
			activate = itemView.findViewById(R.id.wireless_device_activate);

			temperature = itemView.findViewById(R.id.wireless_device_temperature);
			signal = itemView.findViewById(R.id.wireless_device_signal);
			battery = itemView.findViewById(R.id.wireless_device_battery);
			offIcon = itemView.findViewById(R.id.wireless_device_off_icon);
			chevron = itemView.findViewById(R.id.wireless_chevron);
		}
	}

	public static class AddWirelessDialog extends DialogFragment {

		/**
		 * Matches the tag the list fragment passes to show.
		 */
		public static final String TAG = "AddWirelessDialog";

		private View qrCode;
		private EditText editText;

		private WirelessDevice device;

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only the buttons can close the dialog; back presses and outside taps cannot.
			setCancelable(false);
		}

		@NonNull
		@NotNull
		@Override
		public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

			// No parent is given, because the AlertDialog supplies the container for its custom
			// view.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_add_wireless, null);
			qrCode = view.findViewById(R.id.barcode_btn);
			qrCode.setOnClickListener(v1 -> showSerialScanner());
			editText = view.findViewById(R.id.wireless_serial);

			AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.NovaAlertDialogStyleMaterial)
					                     .setCancelable(false)
					                     .setView(view)
					                     .setNegativeButton(android.R.string.cancel,
					                                        (dialog1, which) -> dialog1.dismiss())
					                     .setPositiveButton(R.string.activate, (dialog12, which) -> {
						                     // The dialog is dismissed before parsing, so a serial
						                     // that fails to parse just closes it with no
						                     // navigation.
						                     dialog12.dismiss();
						                     String serial = editText.getText().toString();
						                     try {
							                     // The first two characters are read as a hex type
							                     // id, and the character at index 3 is the colour id.
							                     // Example: "0C" parses to 12. Text too short or not
							                     // hex throws and is caught below.
							                     final WirelessDevice.Type deviceType = WirelessDevice.Type.byId(
									                     Integer.parseInt(serial.substring(0, 2), 16));
							                     final WirelessDevice.Color deviceColor = WirelessDevice.Color.byId(
									                     serial.charAt(3));
							                     // An unknown type navigates nowhere.
							                     if (deviceType != WirelessDevice.Type.UNKNOWN) {
								                     WirelessDeviceActivationFragment activationFragment =
										                     WirelessDeviceActivationFragment.getInstance(device.getId(),
										                                                                  WirelessUiUtils.getTitle(getActivity(), device),
										                                                                  deviceType,
										                                                                  deviceColor,
										                                                                  serial);
								                     getParentFragmentManager().beginTransaction()
								                                   .addToBackStack(WirelessDeviceListFragment.class.getName())
								                                   .replace(R.id.main_fragment, activationFragment,
								                                            WirelessDeviceActivationFragment.class.getName())
								                                   .commit();
							                     }
						                     } catch (Exception e) {
							                     e.printStackTrace();
						                     }
					                     }).create();

			// The positive button starts disabled and is looked up only after the dialog is shown,
			// when its buttons exist.
			dialog.setOnShowListener(dialog1 -> {
				((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				editText.addTextChangedListener(new DefaultTextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Stays UNKNOWN when fewer than two characters are typed or they are not
						// hex; parse errors are caught.
						WirelessDevice.Type deviceType = WirelessDevice.Type.UNKNOWN;
						if (s.length() >= 2) {
							try {
								deviceType = WirelessDevice.Type.byId(
										Integer.parseInt(s.toString().substring(0, 2), 16));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE)
						        .setEnabled(s.length() == 10 && deviceType != WirelessDevice.Type.UNKNOWN);
					}
				});
			});

			return dialog;
		}

		/**
		 * A 10-character scan is used as it is. A scan starting with "SN:" and longer than 13
		 * characters gives characters 3 to 12; for example "SN:0123456789X" gives "0123456789".
		 * Other scans are ignored. Setting the text fires the watcher, which then re-evaluates the
		 * positive button.
		 */
		private void showSerialScanner() {
			QrCodeScannerDialog scannerDialog = new QrCodeScannerDialog();
			scannerDialog.onQrCodeScanned((dialog, scanned) -> {
				dialog.dismiss();
				if (scanned.length() == 10) {
					editText.setText(scanned);
				} else {
					if (scanned.startsWith("SN:") && scanned.length() > 13) {
						editText.setText(scanned.substring(3, 13));
					}
				}
				return null;
			});
			scannerDialog.show(getParentFragmentManager(), "QrCodeScannerDialog");
		}
	}
}
