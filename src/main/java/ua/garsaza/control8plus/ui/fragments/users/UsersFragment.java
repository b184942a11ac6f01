/*
 * Shows the users of the current device in a swipe-to-refresh list and opens an admin view of a
 * user when tapped. The fragment first fills its adapter from the user list cached on the current
 * user. It then fetches a fresh list over the socket when the view is created, on pull-to-refresh,
 * and whenever the socket reports CONNECTED while the fragment is started. A successful fetch
 * replaces both the cache and the adapter contents. Each row loads an avatar from a local file,
 * which is kept in step with Firebase Storage by comparing MD5 hashes.
 */
package ua.garsaza.control8plus.ui.fragments.users;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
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
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.user.UserProfileFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.models.UserForAdmin;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class UsersFragment extends NovaFragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreate, registered in onStart and removed in onStop, so reconnects trigger a
     * refresh only while the fragment is started.
     */
    private SocketIOHandler.StateListener mConnectionListener;
    private SwipeRefreshLayout mRefreshLayout;
    private UsersListAdapter mAdapter;
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; onCreateView reads its cached users and updateUsers writes
        // results back, so it must be non-null before the view is built.
        mUser = DataManager.INSTANCE.getCurrentUser();
        // Every transition to CONNECTED refetches the list; other states are ignored.
        mConnectionListener = state -> {
            if (state == SocketIOHandler.State.CONNECTED) {
                updateUsers();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users_list, container, false);

        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setOnRefreshListener(this::updateUsers);

        final ListView usersListView = view.findViewById(R.id.users_list);
        mAdapter = new UsersListAdapter(inflater.getContext());
        // Shows the cached list at once, so the screen is filled before the network reply arrives.
        mAdapter.addAll(mUser.getUsers());
        usersListView.setAdapter(mAdapter);
        usersListView.setOnItemClickListener(this);

        updateUsers();

        return view;
    }

    private void updateUsers() {
        new UsersUpdateTask()
                .setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<List<UserForAdmin>>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<List<UserForAdmin>> task) {
                        // The spinner covers the whole request, including manual pull-to-refresh.
                        mRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<List<UserForAdmin>> task) {
                        // Cleared on every finish, failed or not, so the spinner never stays on.
                        mRefreshLayout.setRefreshing(false);
                        List<UserForAdmin> result = task.getResult();
                        // Only an OK status with a non-null list replaces data; on failure the
                        // previously shown list stays untouched.
                        if (task.getStatusCode() == NovaStatusCode.OK && result != null) {
                            // Storing the result on the user means the next onCreateView starts
                            // from the newest list.
                            mUser.setUsers(result);
                            mAdapter.clear();
                            mAdapter.addAll(result);
                        }
                    }
                })
                .execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        SocketIOHandler.INSTANCE.addConnectionStateListener(mConnectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        SocketIOHandler.INSTANCE.removeConnectionStateListener(mConnectionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView toolbarSubtitle = getActivity().findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(R.string.users);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the main fragment with the tapped user's admin view and adds it to the back
        // stack, so Back returns to this list.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.main_fragment, UserForAdminFragment.createInstance(mAdapter.getItem(position)), UserForAdminFragment.TAG)
                .addToBackStack(UserForAdminFragment.TAG)
                .commit();
    }

    private static class UsersListAdapter extends ArrayAdapter<UserForAdmin> {

        UsersListAdapter(@NonNull Context context) {
            super(context, R.layout.list_users);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Rows are recycled, so one image view can serve different users over time; updateIcon
            // relies on the view tag to tell them apart.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.list_users, parent, false);
            }

            final UserForAdmin user = getItem(position);

            TextView titleView = convertView.findViewById(R.id.users_list_item_title);
            titleView.setText(user.getName(convertView.getContext()));

            TextView emailView = convertView.findViewById(R.id.users_list_item_email);
            emailView.setText(user.getEmail());
            // Hides the email line when it is empty, so such a user's row takes no extra space.
            emailView.setVisibility(TextUtils.isEmpty(user.getEmail())
                    ? View.GONE
                    : View.VISIBLE);

            TextView subtitleView = convertView.findViewById(R.id.users_list_item_subtitle);
            // The subtitle reads as "<user type>: <access type>", both localized through the
            // context.
            subtitleView.setText(user.userType(getContext())
                    .concat(": ")
                    .concat(user.accessType(getContext())));

            ImageView imageView = convertView.findViewById(R.id.user_image);
            updateIcon(imageView, user.getFbId());

            return convertView;
        }

        private void updateIcon(ImageView imageView, String userId) {

            // The tag records which user this image view currently shows; async callbacks compare
            // against it so a recycled row is not given another user's default icon late.
            imageView.setTag(userId);

            // Without a storage id there is nothing to fetch, so the default icon is shown and no
            // network call is made.
            if (userId == null || userId.isEmpty()) {
                if (Objects.equals(imageView.getTag(), userId)) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            R.drawable.ic_user));
                }
                return;
            }

            // The local cache file's name doubles as the remote object name, so each local file
            // maps to exactly one stored image.
            File file = UserCredentials.getImageFile(getContext(), userId);

            StorageReference reference = FirebaseStorage.getInstance()
                    .getReferenceFromUrl(imageView.getResources().getString(ua.zalvovik.nova.R.string.storage_url))
                    .child("images")
                    .child("usersV2")
                    .child(file.getName());

            // With a local copy, the cached image is shown immediately and the remote metadata is
            // checked afterwards to decide whether to refresh it.
            if (file.exists()) {
                new UserProfileFragment.BitmapAsyncTask(imageView, userId).execute(file);
                reference.getMetadata()
                        .addOnSuccessListener(storageMetadata -> {
                            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                                // The whole file is read into one array sized from its length, so
                                // the hash covers the full image.
                                byte[] data = new byte[(int) file.length()];
                                if (fileInputStream.read(data) != -1) {
                                    // re-download when the local copy differs from the stored one
                                    final MessageDigest messageDigest = MessageDigest.getInstance("md5");
                                    // Storage reports the MD5 as Base64; trim removes the line
                                    // terminator Base64.DEFAULT appends, otherwise the strings
                                    // would never match.
                                    final String fileHash = Base64.encodeToString(messageDigest.digest(data), Base64.DEFAULT).trim();
                                    if (!fileHash.equals(storageMetadata.getMd5Hash())) {
                                        // Overwrites the local file with the remote one and
                                        // decodes it again; if the download fails the default icon
                                        // replaces the stale image.
                                        reference.getFile(file)
                                                .addOnSuccessListener(taskSnapshot -> new UserProfileFragment.BitmapAsyncTask(imageView, userId).execute(file))
                                                .addOnFailureListener(e -> imageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                                        R.drawable.ic_user)));
                                    }
                                }
                            } catch (IOException | NoSuchAlgorithmException e) {
                                // On read or hash errors the local image already shown simply
                                // stays.
                                e.printStackTrace();
                            }
                        })
                        .addOnFailureListener(e -> {
                            // the remote image no longer exists, drop the local copy
                            if (e instanceof StorageException && ((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND && file.delete()) {
                                // Resets the icon only if the row still belongs to this user.
                                if (Objects.equals(imageView.getTag(), userId)) {
                                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                            R.drawable.ic_user));
                                }
                            }
                        });
            } else {
                // No local copy: download first, then decode; any failure, such as a missing
                // remote object, falls back to the default icon if the row is still this user's.
                reference
                        .getFile(file)
                        .addOnSuccessListener(taskSnapshot -> new UserProfileFragment.BitmapAsyncTask(imageView, userId).execute(file))
                        .addOnFailureListener(e -> {
                            if (Objects.equals(imageView.getTag(), userId)) {
                                imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_user));
                            }
                        });
            }

        }

    }

    /**
     * Builds the device-users request and turns the server's reply into UserForAdmin objects for
     * the fragment.
     */
    private static class UsersUpdateTask extends AbstractSocketTask<List<UserForAdmin>> {

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            final JSONObject request = new JSONObject();

            Device device = DataManager.INSTANCE.getDevice();

            // Asks for the user list of the currently selected device, identified by its id, on
            // the "manage" channel.
            request.put("action", "getdevuserslst");
            request.put("did", device.getId());

            return request;
        }

        @Override
        public List<UserForAdmin> onParseSuccessfulResult(JSONObject data) {
            final List<UserForAdmin> result = new ArrayList<>();
            // Missing "data" yields an empty list, which still counts as success and so clears the
            // list on screen; keys of "data" are ignored and only the values are parsed.
            final JSONObject usersJSON = data.optJSONObject("data");
            if (usersJSON != null) {
                for (Iterator<String> it = usersJSON.keys(); it.hasNext(); ) {
                    JSONObject userJSON = usersJSON.optJSONObject(it.next());
                    // Entries that are not JSON objects are skipped.
                    if (userJSON == null) {
                        continue;
                    }
                    String name = userJSON.optString("name");
                    int userId = userJSON.optInt("userid", -1);
                    // Entries without a userid are dropped, e.g. {"name":"A"} produces no user.
                    if (userId == -1) {
                        continue;
                    }
                    // Absent fields fall back to defaults: uid -1, registered and banned false
                    // unless exactly 1, usertype 1, accounttype 0, userrights 1, empty strings for
                    // text.
                    UserForAdmin user = new UserForAdmin(name, userId);
                    user.setUid(userJSON.optInt("uid", -1));
                    user.setEmail(userJSON.optString("email"));
                    user.setRegistered(userJSON.optInt("registered", 0) == 1);
                    user.setBanned(userJSON.optInt("banned", 0) == 1);
                    user.setUserType(userJSON.optInt("usertype", 1));
                    user.setAccountType(userJSON.optInt("accounttype", 0));
                    user.setUserRights(userJSON.optInt("userrights", 1));
                    user.setPhone(userJSON.optString("phone"));
                    user.setFbId(userJSON.optString("fbid"));

                    // One array per system item type is read under that type's tag name; a missing
                    // array is passed on as null.
                    for (SystemItem.SystemItemType systemItemType : SystemItem.SystemItemType.values()) {
                        user.addItems(systemItemType, userJSON.optJSONArray(systemItemType.tagName));
                    }

                    user.setSms(userJSON.optJSONArray("smss"));

                    user.setZonesAll(userJSON.optJSONArray("zonesall"));

                    JSONObject dact = userJSON.optJSONObject("dact");
                    if (dact != null) {
                        // The default action is set only when "dact" exists; missing act or id
                        // become 0.
                        user.setBasicAction(dact.optInt("act"), dact.optInt("id"));
                    }

                    JSONObject restrict = userJSON.optJSONObject("restrict");
                    if (restrict != null) {
                        // Limits stay null unless state is 1 with a list, e.g.
                        // {"state":1,"list":[3,5]} gives [3,5] and {"state":0} gives null; without
                        // "restrict" the setter is not called at all.
                        int[] limits = null;
                        if (restrict.optInt("state", 0) == 1) {
                            JSONArray restrictList = restrict.optJSONArray("list");
                            if (restrictList != null) {
                                limits = new int[restrictList.length()];
                                for (int i = 0; i < restrictList.length(); i++) {
                                    limits[i] = restrictList.optInt(i);
                                }
                            }
                        }
                        user.setAccessLimitations(limits);
                    }

                    JSONArray optionsJSON = userJSON.optJSONArray("opts");
                    if (optionsJSON != null) {
                        try {
                            // getInt(0) throws when the first element is missing or not numeric,
                            // which also skips the control-call flag; a missing second element
                            // reads as 0, i.e. false.
                            user.setFastAction(optionsJSON.getInt(0) == 1);
                            user.setControlCall(optionsJSON.optInt(1) == 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The user is kept even if option parsing failed, with those flags left unset.
                    result.add(user);
                }
            }
            return result;
        }

        @Override
        public String getChannelName() {
            // Socket channel the request is sent on; it must match the server's handler for
            // "getdevuserslst".
            return "manage";
        }
    }

}
