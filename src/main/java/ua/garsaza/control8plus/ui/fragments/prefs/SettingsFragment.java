/*
 * Shows the system settings menu as a plain ListView of titles from a string array, each with an
 * icon, and opens the matching screen when a row is tapped. On every resume the list is pruned by
 * the current user's role and by whether wireless is available. Whenever the adapter drops a
 * title, it also drops the icon at the same index. A tap is resolved by comparing the row's text
 * with string resources, so the titles in the array must match those resources exactly.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.cameras.CameraListFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.users.UsersFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessDeviceListFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.User;

public class SettingsFragment extends NovaFragment implements AdapterView.OnItemClickListener {

    /**
     * Kept as a field so onResume can prune the rows built in onCreateView; onResume relies on
     * onCreateView having already run.
     */
    private SettingsAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState

    ) {
        ListView listView = new ListView(getActivity());
        // Transparent dividers of fixed height work as spacing between rows rather than as visible
        // lines.
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.settings_divider_height));
        // An empty header with header dividers enabled puts one divider gap above the first row.
        // The header also shifts click positions by one, which onItemClick handles through the
        // wrapping adapter.
        listView.addHeaderView(new View(inflater.getContext()));
        listView.setHeaderDividersEnabled(true);

        final String[] names = getResources().getStringArray(R.array.settings_list_titles);
        // A fresh ArrayList is needed because ArrayAdapter.remove fails on the fixed-size list
        // that Arrays.asList returns.
        adapter = new SettingsAdapter(getActivity(), R.layout.settings_list_item,
                R.id.settings_item_title, new ArrayList<String>(Arrays.asList(names)));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onResume() {
        ((TextView) getActivity().findViewById(R.id.toolbar_subtitle)).setText(R.string.system);
        User user = DataManager.INSTANCE.getCurrentUser();
        if (user != null) {
            // Installers and admins keep Users, and only admins keep video monitoring. Removal
            // repeats on each resume, but the adapter's remove skips titles that are already gone.
            if (!user.isAdminOrInstaller()) {
                adapter.remove(getString(R.string.users));
            }
            if (!user.isAdmin()) {
                adapter.remove(getString(R.string.video_monitoring));
            }
        }
        if (!DataManager.INSTANCE.getState().isWirelessAvailable()) {
            adapter.remove(getString(R.string.wireless_devices));
        }
        super.onResume();
    }

    @NonNull
    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Because of the header, the ListView wraps the adapter, so getItem here already accounts
        // for the offset. Tapping the header yields null, which matches no title and opens
        // nothing.
        final String item = ((String) parent.getAdapter().getItem(position));
        NovaFragment fragment = null;
        if (getString(R.string.object).equals(item)) {
            fragment = new ObjectPrefsFragment();
        } else if (getString(R.string.device).equals(item)) {
            fragment = new DevicePrefsFragment();
        } else if (getString(R.string.video_monitoring).equals(item)) {
            fragment = new CameraListFragment();
        } else if (getString(R.string.users).equals(item)) {
            fragment = new UsersFragment();
        } else if (getString(R.string.wireless_devices).equals(item)) {
            fragment = new WirelessDeviceListFragment();
        }
        if (fragment != null) {
            // Replacing the main container and adding the transaction to the back stack lets Back
            // return to this list.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, fragment)
                    .addToBackStack(fragment.getClass().getSimpleName())
                    .commit();
        }
    }

    private static class SettingsAdapter extends ArrayAdapter<String> {

        /**
         * Icon resources indexed by row position. They pair with the right titles only if the
         * string array lists its entries in the same order as these five icons.
         */
        private final List<Integer> icons;

        SettingsAdapter(Context context, int resId, int textFieldId, List<String> objects) {
            super(context, resId, textFieldId, objects);
            icons = new ArrayList<>(5);
            icons.add(R.drawable.ic_about_object);
            icons.add(R.drawable.ic_device_menu);
            icons.add(R.drawable.ic_wireless_menu);
            icons.add(R.drawable.ic_users);
            icons.add(R.drawable.ic_video_menu);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView imageView = view.findViewById(R.id.settings_list_icon);
            // The position indexes icons directly, so the icon list and the title list must always
            // have the same length.
            imageView.setImageResource(icons.get(position));
            return view;
        }

        // Removes the matching icon too, so icons stay aligned with titles
        @Override
        public void remove(String object) {
            // getPosition returns -1 for an absent title, and in that case nothing is removed from
            // either list.
            final int position = getPosition(object);
            if (position >= 0) {
                icons.remove(position);
                super.remove(object);
            }
        }
    }

}
