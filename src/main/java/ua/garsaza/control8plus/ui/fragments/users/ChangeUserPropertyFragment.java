/*
 * Shows a list of choices for one user property, lets the user pick one or several, and on leaving
 * hands the picks back to the parent fragment manager. onCreate reads the user, the available
 * system items and a request code from the arguments, then builds the rows, the selection mode and
 * the initial picks for that code. The adapter shows a check mark on rows whose id is in the
 * selection, and onItemClick edits that selection. onDetach, only when the selection changed,
 * turns it into the value that code needs and posts it as a fragment result under the request
 * code.
 */
package ua.garsaza.control8plus.ui.fragments.users;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemItem.SystemItemType;
import ua.zalvovik.control_core.models.UserForAdmin;

public class ChangeUserPropertyFragment extends NovaFragment implements AdapterView.OnItemClickListener {

    /**
     * The request codes are passed in as the request_key argument and are also the keys under
     * which results are posted.
     */
    public static final String REQUEST_CODE_NAME = "name";
    public static final String REQUEST_CODE_ACCESS_TYPE = "accounttype";
    public static final String REQUEST_CODE_ACCESS_RIGHTS = "userrights";
    public static final String REQUEST_CODE_BASIC_ACTION = "13";
    public static final String REQUEST_CODE_KEYBOARDS = "24";
    public static final String REQUEST_CODE_ROLE = "usertype";
    public static final String REQUEST_CODE_GROUPS = "groups";
    public static final String REQUEST_CODE_ZONES_24H = "zones";
    public static final String REQUEST_CODE_SCENARIOS = "scenaries";
    public static final String REQUEST_CODE_OUTS = "outs";
    /**
     * Separates an item id from its title in row labels, and getItemId splits on it to read the id
     * back.
     */
    public static final String DELIMITER = ". ";
    private String mHint;

    private String mTitle;

    /**
     * Each row is a title and an optional subtitle, and an empty or null subtitle hides the
     * subtitle view.
     */
    private ArrayList<Pair<String, String>> mPropertiesList;
    private PropertyListAdapter mAdapter;
    /**
     * Selected row ids are parsed item ids for system item lists, or row positions where a title
     * has no leading number.
     */
    private ArrayList<Integer> mSelectedProperties;
    /**
     * Holds the selection as it was at creation, kept so onDetach can detect changes.
     */
    private ArrayList<Integer> mInitialProperties;
    private SelectionMode mMode;
    private String requestCode = "";
    private UserForAdmin mUser;
    private AvailableSystemItems mSystemItems;

    public ChangeUserPropertyFragment() {
        mMode = SelectionMode.SINGLE;
    }

    /**
     * Everything here depends on the request code. With no arguments the code stays empty, and the
     * default branch shows an empty single-choice list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mUser = (UserForAdmin) args.getSerializable("user_key");
            mSystemItems = (AvailableSystemItems) args.getSerializable("available_items");
            requestCode = args.getString("request_key");
        }
        mSelectedProperties = new ArrayList<>();
        mInitialProperties = new ArrayList<>();
        switch (requestCode) {
            case REQUEST_CODE_ROLE:
                Device device = DataManager.INSTANCE.getDevice();
                // Newer devices use the gen3 role arrays. onDetach repeats this test, so positions
                // map into the same value array there.
                boolean isGen3 = device.getGen() > 2 || device.getVersionAsInt() >= 380;
                mPropertiesList = new ArrayList<>();
                for (String prop : getResources().getStringArray(isGen3 ? R.array.user_mode_props_gen3 : R.array.user_mode_props)) {
                    // The entry matching the su string is shown as installer, with an admin-rights
                    // subtitle.
                    if (prop.equals(getString(ua.zalvovik.nova.R.string.su))) {
                        mPropertiesList.add(new Pair<>(getString(ua.zalvovik.nova.R.string.installer), getString(R.string.with_admin_rights)));
                    } else {
                        mPropertiesList.add(new Pair<>(prop, null));
                    }
                }
                mMode = SelectionMode.SINGLE;
                mHint = getString(R.string.select_user_role);
                mTitle = getString(R.string.user_role);
                // Role titles and values are parallel arrays. The initial pick is the position of
                // the first value equal to the user's type, and there is none if no value matches.
                int[] roleValues = getResources().getIntArray(isGen3 ? R.array.user_mode_values_gen3 : R.array.user_mode_values);
                int currentRoleValue = mUser.getUserType();
                for (int i = 0; i < roleValues.length; i++) {
                    int value = roleValues[i];
                    if (value == currentRoleValue) {
                        mInitialProperties.add(i);
                        break;
                    }
                }
                break;
            case REQUEST_CODE_ACCESS_TYPE:
                mPropertiesList = new ArrayList<>();
                for (String prop : getResources().getStringArray(R.array.user_access_type_props)) {
                    mPropertiesList.add(new Pair<>(prop, null));
                }
                mMode = SelectionMode.SINGLE;
                mHint = getString(R.string.select_user_access_type);
                mTitle = getString(R.string.access_type);
                int[] accessTypes = getResources().getIntArray(R.array.user_access_type_values);
                int currentAccessType = mUser.getAccountType();
                for (int i = 0; i < accessTypes.length; i++) {
                    int value = accessTypes[i];
                    if (value == currentAccessType) {
                        mInitialProperties.add(i);
                        break;
                    }
                }
                break;
            case REQUEST_CODE_ACCESS_RIGHTS:
                mPropertiesList = new ArrayList<>();
                for (String prop : getResources().getStringArray(R.array.user_access_rights_props)) {
                    mPropertiesList.add(new Pair<>(prop, null));
                }
                mMode = SelectionMode.MULTI;
                mHint = getString(R.string.select_user_authority);
                mTitle = getString(R.string.authority);
                // Positions 0 to 3 stand for arm, disarm, bypass zones and bypass fault. onDetach
                // packs them back into a bit mask in this same order.
                if (mUser.canArm()) {
                    mInitialProperties.add(0);
                }
                if (mUser.canDisarm()) {
                    mInitialProperties.add(1);
                }
                if (mUser.canBypassZones()) {
                    mInitialProperties.add(2);
                }
                if (mUser.canBypassFault()) {
                    mInitialProperties.add(3);
                }
                break;
            case REQUEST_CODE_SCENARIOS:
                // The TreeMap keys rows by item id, so they show in ascending id order and a
                // repeated id keeps only the last item.
                Map<Integer, Pair<String, String>> scriptsMap = new TreeMap<>();
                mSystemItems.iterateSystemItems(SystemItemType.SCENARIOS,
                        it -> scriptsMap.put(it.getId(), new Pair<>(it.getId() + DELIMITER + it.getTitle(getContext()), "")));
                mPropertiesList = new ArrayList<>(scriptsMap.values());
                mMode = SelectionMode.MULTI;
                mHint = getString(R.string.select_scripts_for_user);
                mTitle = getString(R.string.scenarios);
                // Initial picks here are item ids, matching the ids the adapter parses from
                // labels, not row positions.
                for (int id : mUser.getItems(SystemItemType.SCENARIOS)) {
                    mInitialProperties.add(id);
                }
                break;
            case REQUEST_CODE_GROUPS:
                Map<Integer, Pair<String, String>> groupsMap = new TreeMap<>();
                mSystemItems.iterateSystemItems(SystemItemType.GROUP,
                        it -> groupsMap.put(it.getId(), new Pair<>(it.getId() + DELIMITER + it.getTitle(getContext()), "")));
                mPropertiesList = new ArrayList<>(groupsMap.values());
                mMode = SelectionMode.MULTI;
                mHint = getString(R.string.select_groups_for_user);
                mTitle = getString(R.string.groups);
                for (int id : mUser.getItems(SystemItemType.GROUP)) {
                    mInitialProperties.add(id);
                }
                break;
            case REQUEST_CODE_OUTS:
                Map<Integer, Pair<String, String>> outsMap = new TreeMap<>();
                mSystemItems.iterateSystemItems(SystemItemType.OUT,
                        it -> outsMap.put(it.getId(), new Pair<>(it.getId() + DELIMITER + it.getTitle(getContext()), "")));
                mPropertiesList = new ArrayList<>(outsMap.values());
                mMode = SelectionMode.MULTI;
                mHint = getString(R.string.select_out_for_user);
                mTitle = getString(R.string.outs);
                for (int id : mUser.getItems(SystemItemType.OUT)) {
                    mInitialProperties.add(id);
                }
                break;
            case REQUEST_CODE_ZONES_24H:
                Map<Integer, Pair<String, String>> zonesMap = new TreeMap<>();
                mSystemItems.iterateSystemItems(SystemItemType.ZONE,
                        it -> zonesMap.put(it.getId(), new Pair<>(it.getId() + DELIMITER + it.getTitle(getContext()), "")));
                mPropertiesList = new ArrayList<>(zonesMap.values());
                mMode = SelectionMode.MULTI;
                mHint = getString(R.string.select_zones_for_user);
                mTitle = getString(R.string.zones);
                for (int id : mUser.getItems(SystemItemType.ZONE)) {
                    mInitialProperties.add(id);
                }
                break;
            default:
                mPropertiesList = new ArrayList<>();
                mMode = SelectionMode.SINGLE;
                break;
        }
        // The working selection starts as a copy, so comparing the two later shows whether
        // anything changed.
        mSelectedProperties.addAll(mInitialProperties);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_user_property, container, false);
        TextView hint = (TextView) rootView.findViewById(R.id.property_title);
        hint.setText(mHint);
        ListView propertyList = (ListView) rootView.findViewById(R.id.property_list);
        // Built here, after onCreate has filled the rows, and kept so clicks can refresh the check
        // marks.
        mAdapter = new PropertyListAdapter(inflater.getContext());
        mAdapter.addAll(mPropertiesList);
        propertyList.setAdapter(mAdapter);
        propertyList.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        // The toolbar subtitle belongs to the activity, so it is set again each time this fragment
        // resumes.
        super.onResume();
        ((TextView) (getActivity().findViewById(R.id.toolbar_subtitle))).setText(mTitle);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onDetach() {
        // List equals also compares order, so in multi mode unticking and reticking items can
        // count as a change. With no change, nothing is posted.
        if (!mSelectedProperties.equals(mInitialProperties)) {
            Bundle result = new Bundle();
            ArrayList<Integer> triggerList;
            // For role and access type, the single selected position is mapped to its value from
            // the same array onCreate used. An empty selection posts an empty list.
            if (REQUEST_CODE_ROLE.equals(requestCode)) {
                triggerList = new ArrayList<>(1);
                if (!mSelectedProperties.isEmpty()) {
                    Device device = DataManager.INSTANCE.getDevice();
                    boolean isGen3 = device.getGen() > 2 || device.getVersionAsInt() >= 380;
                    int[] roleValues = getResources().getIntArray(isGen3 ? R.array.user_mode_values_gen3 : R.array.user_mode_values);
                    triggerList.add(roleValues[mSelectedProperties.get(0)]);
                }
            } else if (REQUEST_CODE_ACCESS_TYPE.equals(requestCode)) {
                triggerList = new ArrayList<>(1);
                if (!mSelectedProperties.isEmpty()) {
                    int[] accessTypes = getResources().getIntArray(R.array.user_access_type_values);
                    triggerList.add(accessTypes[mSelectedProperties.get(0)]);
                }
            } else if (REQUEST_CODE_ACCESS_RIGHTS.equals(requestCode)) {
                triggerList = new ArrayList<>(1);
                // Each ticked position i adds 2 to the power i, and the compound assignment turns
                // the double back into an int. For example, positions 0 and 2 give 1 + 4 = 5, and
                // all four give 15.
                int trigger = 0;
                for (int i = 0; i < 4; i++) {
                    if (mSelectedProperties.contains(i)) {
                        trigger += Math.pow(2, i);
                    }
                }
                triggerList.add(trigger);
            } else {
                // System item lists post the selected item ids as they are.
                triggerList = mSelectedProperties;
            }
            result.putIntegerArrayList("selected", triggerList);
            // The listener registered for this request code receives the list under the key
            // selected.
            getParentFragmentManager().setFragmentResult(requestCode, result);
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id comes from getItemId, so it is either an item id or a row position. Boxing it to
        // Integer makes remove below drop that value rather than the element at that index.
        Integer item = (int) id;
        // A tap on a ticked row unticks it, and in single mode that leaves nothing selected. A tap
        // on an unticked row replaces the pick in single mode or adds it in multi mode.
        if (mSelectedProperties.contains(item)) {
            if (mMode == SelectionMode.MULTI) {
                mSelectedProperties.remove(item);
            } else {
                mSelectedProperties.clear();
            }
        } else {
            if (mMode == SelectionMode.SINGLE) {
                mSelectedProperties.clear();
            }
            mSelectedProperties.add(item);
        }
        // Redraws the rows so the check marks follow the new selection.
        mAdapter.notifyDataSetChanged();
    }

    public enum SelectionMode {
        SINGLE, MULTI
    }

    private class PropertyListAdapter extends ArrayAdapter<Pair<String, String>> {

        PropertyListAdapter(Context context) {
            super(context, R.layout.list_users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list offers one, and otherwise inflates
            // list_user_property for a new row.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_user_property, parent, false);
            }

            Pair<String, String> item = getItem(position);
            TextView title = view.findViewById(R.id.users_list_item_title);
            title.setText(item.first);

            TextView subtitle = view.findViewById(R.id.users_list_item_subtitle);
            if (!TextUtils.isEmpty(item.second)) {
                subtitle.setText(item.second);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            View ok = view.findViewById(R.id.ok_arrow);
            // The check mark uses the same id rule as onItemClick, so the two agree on which row
            // is ticked.
            if (mSelectedProperties.contains((int) getItemId(position))) {
                ok.setVisibility(View.VISIBLE);
            } else {
                ok.setVisibility(View.INVISIBLE);
            }

            ImageView icon = view.findViewById(R.id.users_list_item_icon);
            // System item lists show an icon for their type, and all other lists hide it.
            switch (requestCode) {
                case REQUEST_CODE_GROUPS :
                    icon.setImageResource(R.drawable.ic_group_1);
                    icon.setVisibility(View.VISIBLE);
                    break;
                case REQUEST_CODE_OUTS :
                    icon.setImageResource(R.drawable.ic_out);
                    icon.setVisibility(View.VISIBLE);
                    break;
                case REQUEST_CODE_SCENARIOS :
                    icon.setImageResource(R.drawable.ic_script);
                    icon.setVisibility(View.VISIBLE);
                    break;
                case REQUEST_CODE_ZONES_24H :
                    icon.setImageResource(R.drawable.ic_zone);
                    icon.setVisibility(View.VISIBLE);
                    break;
                default :
                    icon.setVisibility(View.GONE);
                    break;
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            // Reads the number before the first delimiter, such as 12 from "12. Hall". A title
            // that does not start with a number falls back to the row position.
            Pair<String, String> item = getItem(position);
            if (item != null) {
                String title = item.first;
                String[] split = title.split(DELIMITER);
                if (split.length > 0) {
                    try {
                        return Integer.parseInt(split[0]);
                    } catch (NumberFormatException ex) {
                        // return default behavior
                    }
                }
            }
            return super.getItemId(position);
        }
    }
}
