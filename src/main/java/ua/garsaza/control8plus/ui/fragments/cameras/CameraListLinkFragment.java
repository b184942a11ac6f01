/*
 * Shows every camera of the object and marks those the user passed to createInstance may watch;
 * each tap saves a new allowed list. updateCameras loads the cameras through CameraUsersTask,
 * which adds each camera's user ids to the base parse, then rebuilds mAllowedCameras, which drives
 * the adapter's check marks. A tap builds the toggled set, orders it by the list, and sends
 * ChangeUserCamerasTask. mAllowedCameras takes the new ids only on success, and mSaving ignores
 * further taps while a save runs. The device is read from DataManager once, at creation.
 */
package ua.garsaza.control8plus.ui.fragments.cameras;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.managing.CamerasFragment;
import ua.garsaza.control8plus.ui.fragments.users.ChangeUserPropertiesTask;
import ua.garsaza.control8plus.ui.fragments.users.UserForAdminFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Camera;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.UserForAdmin;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

/**
 * Admin screen: which cameras of the object the given device user may watch.
 * A tap on a camera switches the permission and saves the user's new camera list at once.
 */
public class CameraListLinkFragment extends NovaFragment implements AdapterView.OnItemClickListener {

    /**
     * Used both as the property name given to ChangeUserPropertiesTask and as the key of the id
     * array in the request.
     */
    public static final String CAMERAS_PROPERTY = "cameras";

    private UserForAdmin mUser;
    private Device mDevice;

    private CameraLinkAdapter mAdapter;
    /**
     * Ids of the cameras the user may watch, as last loaded or confirmed by the server. getView
     * reads it for the check marks.
     */
    private final Set<String> mAllowedCameras = new HashSet<>();
    /**
     * True from sending a save until it finishes, so two quick taps cannot both start from the
     * same old set and overwrite each other.
     */
    private boolean mSaving;

    public static CameraListLinkFragment createInstance(UserForAdmin user) {
        CameraListLinkFragment fragment = new CameraListLinkFragment();
        Bundle bundle = new Bundle();
        // onCreateView uses mUser without a null check, so this fragment needs these arguments.
        bundle.putSerializable(UserForAdminFragment.USER_KEY, user);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUser = (UserForAdmin) bundle.getSerializable(UserForAdminFragment.USER_KEY);
        }
        mDevice = DataManager.INSTANCE.getDevice();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_user_property, container, false);

        TextView hint = rootView.findViewById(R.id.property_title);
        hint.setText(getString(ua.zalvovik.nova.R.string.select_cameras_for_user, mUser.getName(inflater.getContext())));

        ListView cameraList = rootView.findViewById(R.id.property_list);
        mAdapter = new CameraLinkAdapter(inflater.getContext());
        cameraList.setAdapter(mAdapter);
        cameraList.setOnItemClickListener(this);

        // The load starts each time the view is created, not on every resume.
        updateCameras();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView toolbarSubtitle = getActivity().findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(R.string.video_monitoring);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    private void updateCameras() {
        // Captured once; the dialog and toasts of this load use it even if the fragment detaches
        // meanwhile.
        final FragmentActivity activity = getActivity();

        new CameraUsersTask()
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<Camera>>>() {
                    private LoadingDialog loadingDialog;

                    @Override
                    public void onTaskPrepare(AbstractSocketTask<List<Camera>> task) {
                        loadingDialog = LoadingDialog.show(activity);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<List<Camera>> task) {
                        loadingDialog.dismiss();
                        List<Camera> result = task.getResult();
                        if (task.getStatusCode() == NovaStatusCode.OK && result != null) {
                            // Rebuilt from scratch, so cameras that lost the user since the last
                            // load lose their mark.
                            mAllowedCameras.clear();
                            for (Camera camera : result) {
                                if (camera.availableForUser(mUser.getUserId())) {
                                    mAllowedCameras.add(camera.getId());
                                }
                            }
                            List<Camera> sorted = new ArrayList<>(result);
                            // Sorted the same way as the admin camera list, so the numbered
                            // default titles match between the two screens.
                            CameraListFragment.sortCameras(sorted);
                            mAdapter.setNotifyOnChange(false);
                            mAdapter.clear();
                            mAdapter.addAll(sorted);
                            mAdapter.notifyDataSetChanged();
                            // An empty result leaves an empty list and shows a long toast.
                            if (sorted.isEmpty()) {
                                Toast.makeText(activity, ua.zalvovik.nova.R.string.no_cameras, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Camera camera = mAdapter.getItem(position);
        final FragmentActivity activity = getActivity();
        if (camera == null || activity == null || mSaving) {
            return;
        }

        // Works on a copy, so mAllowedCameras stays unchanged until the server confirms. The
        // tapped id is toggled: remove returns false when the id was absent, and then it is added.
        // With {1,3}, tapping 3 gives {1}, and tapping 2 gives {1,2,3}.
        final Set<String> allowed = new HashSet<>(mAllowedCameras);
        if (!allowed.remove(camera.getId())) {
            allowed.add(camera.getId());
        }

        // keep the order of the list in the request
        final List<String> ids = new ArrayList<>();
        // Ids follow the adapter's sorted order, and allowed ids that are not in the list are
        // dropped. With rows 1, 2, 3 and allowed {3,1}, the request carries [1, 3].
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Camera item = mAdapter.getItem(i);
            if (item != null && allowed.contains(item.getId())) {
                ids.add(item.getId());
            }
        }

        mSaving = true;
        new ChangeUserCamerasTask(mDevice, mUser, ids)
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Pair<String, Object>>>() {
                    private LoadingDialog loadingDialog;

                    @Override
                    public void onTaskPrepare(AbstractSocketTask<Pair<String, Object>> task) {
                        loadingDialog = LoadingDialog.show(activity);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<Pair<String, Object>> task) {
                        loadingDialog.dismiss();
                        mSaving = false;
                        // On success the sent ids become the allowed set and the marks are
                        // redrawn. On failure the old marks stay.
                        if (task.getStatusCode() == NovaStatusCode.OK) {
                            mAllowedCameras.clear();
                            mAllowedCameras.addAll(ids);
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .execute();
    }

    /**
     * Non-static so getView can read mAllowedCameras.
     */
    private class CameraLinkAdapter extends ArrayAdapter<Camera> {

        CameraLinkAdapter(@NonNull Context context) {
            super(context, R.layout.list_user_property);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_user_property, parent, false);
            }

            final Camera camera = getItem(position);

            TextView title = view.findViewById(R.id.users_list_item_title);
            title.setText(camera != null ? CameraListFragment.getCameraTitle(getContext(), camera, position) : "");

            // the link may hold the camera's login and password: not shown here
            TextView subtitle = view.findViewById(R.id.users_list_item_subtitle);
            subtitle.setVisibility(View.GONE);

            View ok = view.findViewById(R.id.ok_arrow);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the camera
            // is marked.
            ok.setVisibility(camera != null && mAllowedCameras.contains(camera.getId()) ? View.VISIBLE : View.INVISIBLE);

            ImageView icon = view.findViewById(R.id.users_list_item_icon);
            icon.setImageResource(R.drawable.ic_video_menu);
            icon.setVisibility(View.VISIBLE);

            return view;
        }
    }

    /**
     * The object's cameras ({@code cameras / getlstu}), each with the device users allowed to watch it:
     * {@code data.cameras.<camId>.users} (or {@code props.users}) = [userId, ...].
     */
    private static class CameraUsersTask extends CamerasFragment.CameraTask {

        @Override
        public List<Camera> onParseSuccessfulResult(JSONObject json) throws JSONException {
            // The base parse builds the cameras. Each one is then looked up in data.cameras by its
            // id to add its user ids; cameras with no entry get none.
            final List<Camera> cameras = super.onParseSuccessfulResult(json);

            final JSONObject data = json.optJSONObject("data");
            final JSONObject jsonCameras = data != null ? data.optJSONObject("cameras") : null;
            if (jsonCameras == null) {
                return cameras;
            }

            for (Camera camera : cameras) {
                JSONObject jsonCamera = jsonCameras.optJSONObject(camera.getId());
                if (jsonCamera == null) {
                    continue;
                }
                // Reads "users" first and falls back to "props.users". optInt with -1 skips
                // entries that are not integers, so [4, "x", 7] adds users 4 and 7.
                JSONArray users = jsonCamera.optJSONArray("users");
                if (users == null) {
                    JSONObject props = jsonCamera.optJSONObject("props");
                    users = props != null ? props.optJSONArray("users") : null;
                }
                if (users != null) {
                    for (int i = 0; i < users.length(); i++) {
                        int userId = users.optInt(i, -1);
                        if (userId != -1) {
                            camera.addUser(userId);
                        }
                    }
                }
            }
            return cameras;
        }
    }

    /**
     * {@code config {action:"edit", did, sid, data:{users:{<userId>:{cameras:[camId, ...]}}}}}:
     * the same user edit as the other properties of {@link UserForAdminFragment}, for the {@code cameras} property.
     */
    private static class ChangeUserCamerasTask extends ChangeUserPropertiesTask {

        private final int mUserId;
        private final List<String> mCameraIds;

        ChangeUserCamerasTask(Device device, UserForAdmin user, List<String> cameraIds) {
            // The base constructor gets the property name and a pair holding the id list.
            super(device, user, CAMERAS_PROPERTY, Pair.create(CAMERAS_PROPERTY, (Object) cameraIds));
            mUserId = user.getUserId();
            mCameraIds = cameraIds;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            // action, did and sid; the base class fills "data" only for the properties it knows
            JSONObject request = super.onCreateRequest();

            // Builds the "data" object and replaces whatever the base class put there. User 12
            // with ids ["3","5"] gives {"users":{"12":{"cameras":[3,5]}}}.
            JSONObject props = new JSONObject();
            props.put(CAMERAS_PROPERTY, toJsonIds(mCameraIds));
            JSONObject users = new JSONObject();
            users.put(String.valueOf(mUserId), props);
            JSONObject data = new JSONObject();
            data.put("users", users);
            request.put("data", data);

            return request;
        }

        /**
         * Ids that parse as int are sent as numbers, and the rest as strings. ["3","cam"] becomes
         * [3,"cam"], and an id too large for int also stays a string.
         */
        private static JSONArray toJsonIds(Collection<String> ids) {
            JSONArray array = new JSONArray();
            for (String id : ids) {
                try {
                    array.put(Integer.parseInt(id));
                } catch (NumberFormatException e) {
                    array.put(id);
                }
            }
            return array;
        }
    }
}
